/*
 * Briefly enters the foreground with an empty notification under id 1. After 100 ms it leaves the
 * foreground, cancels that notification and stops itself. The delayed Runnable runs on the looper
 * of the thread that created the service. Binding is not supported, since onBind returns null.
 */
package com.qh.tesla.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class MusicInnerService extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, new Notification.Builder(this)
                .build());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopForeground(true);
                NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mManager != null ) {
                    // Uses the same id passed to startForeground, so it removes that notification
                    // if it is still shown.
                    mManager.cancel(1);
                } else {
                    Log.e("TAG", "notification is null!");
                }
                stopSelf();
            }
        }, 100);
    }
}
