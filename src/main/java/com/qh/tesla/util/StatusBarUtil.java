package com.qh.tesla.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status-bar colour and icon helpers. Colours are ARGB values, not resource ids.
 */
public class StatusBarUtil {

    /**
     * Alpha 0 gives the colour as it is; 255 covers it with black.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        float a = 1 - alpha / 255f;
        int mixed = Color.argb(255, (int) (Color.red(color) * a), (int) (Color.green(color) * a), (int) (Color.blue(color) * a));
        setStatusBarColor(activity, mixed, null);
    }

    /**
     * A transparent bar with the content drawn under it.
     */
    public static void setTranslucent(Activity activity) {
        setStatusBarColor(activity, Color.TRANSPARENT, null);
    }

    /**
     * Paints the bar. A fully transparent colour lets the content draw under the bar (the layout
     * then sizes its own placeholder with setStatusBarHeight); any other colour keeps the content
     * below it. A placeholder view, when given, gets the same colour.
     */
    public static void setStatusBarColor(Activity activity, int color, View statusBarView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            View decor = window.getDecorView();
            int under = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(Color.alpha(color) == 0 ? flags | under : flags & ~under);
        }
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(color);
        }
    }

    /**
     * Dark icons for a light bar (API 23 and later).
     */
    public static void setLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Sizes a placeholder view to the status-bar height, for layouts drawn under the bar.
     */
    public static void setStatusBarHeight(View view, Activity activity) {
        if (view == null || activity == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        lp.height = getStatusBarHeight(activity);
        view.setLayoutParams(lp);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
