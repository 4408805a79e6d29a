package com.qh.tesla.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Brings the current activity to the front when the notification is clicked.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
  


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ClickReceiver","通知栏点击");
        // getCurrent returns null when no activity was set or it was collected; nothing to bring
        // to the front then.
        Activity activity = CurrentActivity.getCurrent();
        if (activity == null) {
            return;
        }
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClass(context, activity.getClass());
        // NEW_TASK is required to start an activity from a receiver context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launchIntent);
    }
}
