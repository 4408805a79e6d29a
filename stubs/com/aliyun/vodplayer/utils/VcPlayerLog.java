// Stand-in for the Aliyun legacy VOD SDK (not served): its log, handed to android.util.Log.
package com.aliyun.vodplayer.utils;

import android.util.Log;

public class VcPlayerLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
