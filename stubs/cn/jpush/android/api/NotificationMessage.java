// Stand-in for the JPush client SDK (not served): a notification shown by the push service.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;

    @Override
    public String toString() {
        return "NotificationMessage{msgId=" + msgId + "}";
    }
}
