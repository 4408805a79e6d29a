/*
 * Sends page start and end events to JAnalytics under the given name plus the suffix
 * "_android_phone". A null context or an empty name makes the call return without reporting
 * anything.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

public class AnalyticsUtil {

    public static void onPageStart(Context context, String pageName) {
        if (context == null) return;
        if (TextUtils.isEmpty(pageName)) return;
        // For example, "home" is reported as "home_android_phone". onPageEnd builds the name the
        // same way, so a start and end given the same argument report the same page.
        String pageComplete = pageName + "_android_phone";
        if (context != null) {
            JAnalyticsInterface.onPageStart(context, pageComplete);
        }
    }

    public static void onPageEnd(Context context, String pageName) {
        if (context == null) return;
        if (TextUtils.isEmpty(pageName)) return;
        String pageComplete = pageName + "_android_phone";
        if (context != null) {
            JAnalyticsInterface.onPageEnd(context, pageComplete);
        }
    }
}
