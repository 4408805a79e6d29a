// Stand-in for the JAnalytics SDK (not served): sends nothing, logs the events.
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {
    private static final String TAG = "JAnalyticsInterface";

    public static void init(Context context) {
    }

    /**
     * Only logs the event, unlike the SDK, which reports it to the analytics service.
     */
    public static void onEvent(Context context, CountEvent event) {
        Log.d(TAG, "onEvent " + event);
    }

    public static void onPageStart(Context context, String page) {
        Log.d(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.d(TAG, "onPageEnd " + page);
    }

    public static void identifyAccount(Context context, Account account, AccountCallback callback) {
        Log.d(TAG, "identifyAccount " + account);
        if (callback != null) callback.callback(0, "ok");
    }
}
