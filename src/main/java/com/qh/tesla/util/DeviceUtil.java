/*
 * Reads screen size and density, converts dp to pixels, reports network state and build fields,
 * and styles an activity's system bars. Metrics and most network calls reach system services
 * through AppContext, while the width, height, dipToPxWithContext and Wi-Fi methods use the
 * Context passed in. Both status bar methods request a no-title window, so they must run before
 * the activity sets its content view.
 */
package com.qh.tesla.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;

public class DeviceUtil {

    public static DisplayMetrics getDisplayMetrics() {
        // Metrics come from the default display through WindowManager, not from the resources'
        // metrics that dipToPx uses.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int dipToPx(float dipValue) {
        DisplayMetrics metrics = AppContext.getAppContext().getResources().getDisplayMetrics();
        // The cast truncates the applyDimension result: at density 1.5, 3dp gives 4.5 and returns
        // 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static int dipToPxByDensity(float dpValue) {
        final float scale = getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds the value: at density 1.5, 3dp gives 4.5 + 0.5 and
        // returns 5, one more than dipToPx.
        return (int) (dpValue * scale + 0.5f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize gives the display area available to the app, which may exclude system
        // decorations such as the navigation bar.
        wm.getDefaultDisplay().getSize(size);
        return size.x;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int dipToPxWithContext(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // 0: no network, 1: wifi, 2: mobile, 3: mobile via cmnet
    public static int getNetworkType() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the method returns 0. A mobile network with empty extra info also
        // falls through to the final return 0, so 2 and 3 come back only when the APN name is
        // present.
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo == null) {
            return 0;
        }
        int netType = mNetworkInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            return 1;
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = mNetworkInfo.getExtraInfo();
            if (!PhoneUtils.isEmpty(extraInfo)) {
                // Lowercasing makes the match case-insensitive: CMNET returns 3, and any other
                // non-empty value returns 2.
                return extraInfo.toLowerCase().equals("cmnet") ? 3 : 2;
            }
        } else {
            return 0;
        }

        return 0;
    }

    public static boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns true whenever the system reports an active network at all; no connected-state
        // check is made here.
        return info != null;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void setStatusBarTransparent(Activity ten3Activity) {
        // requestFeature throws if it is called after content has been added, so call this method
        // before setContentView.
        ten3Activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Below Lollipop only the no-title feature is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ten3Activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // These layout flags let content draw under both bars; the status bar is then painted
            // black and the navigation bar left transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public static void setStatusBarDefault(Activity ten3Activity) {
        ten3Activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ten3Activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Lays content out under the status bar and asks for dark status bar icons over the
            // color_default background; the navigation bar is not touched.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ten3Activity.getResources().getColor(R.color.color_default));
        }
    }


    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A Wi-Fi network that is still connecting also counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }

}
