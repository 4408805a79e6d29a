// Stand-in for the JPush client SDK (not served): no push service here; a fixed registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    private static final String REGISTRATION_ID = "1a0018970af0000000";

    public static void init(Context context) {
        Log.d("JPushInterface", "init (stand-in, no push service)");
    }

    public static String getRegistrationID(Context context) {
        return REGISTRATION_ID;
    }
}
