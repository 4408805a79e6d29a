package com.qh.tesla.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.widget.NotificationDialog;

import cz.msebera.android.httpclient.Header;

/**
 * Whether the app may post notifications, the way to the system switch, and the two statistics
 * reports about it.
 */
public class NotificationUtils {

    /**
     * Report results only go to the log.
     */
    static TextHttpResponseHandler reportCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e("NotificationUtils", "onFailure: " + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.i("NotificationUtils", "onSuccess: " + responseString);
        }
    };

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings (O and later), else its details page.
     */
    public static void openNotificationSettings(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }

    /**
     * With notifications off, offers the prompt whose open button leads to the settings.
     */
    public static void checkNotification(final Activity activity) {
        if (isNotificationEnabled(activity)) return;
        NotificationDialog dialog = new NotificationDialog();
        dialog.setOnClickListener(new NotificationDialog.DialogActionListener() {
            @Override
            public void onOpen() {
                openNotificationSettings(activity);
            }

            @Override
            public void onClose() {
            }
        });
        dialog.show(activity.getFragmentManager(), "notification");
    }

    /**
     * "0" notifications on, "1" off.
     */
    public static void reportNotificationState(String status) {
        ApiRequests.reportNotificationStatus(status, reportCallback);
    }

    /**
     * Records that the user went to the system switch from the given place.
     */
    public static void saveNotificationFlag(String sourceType) {
        ApiRequests.reportOpenSystemNotification(sourceType, reportCallback);
    }
}
