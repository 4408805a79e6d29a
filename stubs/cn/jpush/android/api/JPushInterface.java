// Stand-in for the JPush client SDK (not served): init registers the device under a new random id; no push service here.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static String registrationId = "";

    public static void init(Context context) {
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString();
    }

    /** Empty until init has registered the device, as the SDK answers. */
    public static String getRegistrationID(Context context) {
        return registrationId;
    }
}
