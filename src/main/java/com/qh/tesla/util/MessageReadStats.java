/*
 * Sends a read record for a message to the authenticated "message/record" endpoint, once per
 * unread message as judged by its isRead flag. reportMessageRead builds a JSON object from the
 * device ID, the device model, fixed request, type and response codes, the current time, and the
 * message's purpose, title, marketing ID and message ID, then passes it to postRecord.
 * MessageReadCallback only logs the outcome; unlike the behavior records, there is no retry on
 * failure.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MessageBean;

import java.io.UnsupportedEncodingException;

public class MessageReadStats {
    private static final String TAG = "b";
    private static String KEY_DEVICE_ID = "deviceId";
    private static String KEY_DEVICE_BRAND = "deviceBrand";
    private static String KEY_SEND_REQUEST = "sendRequest";
    private static String KEY_MSG_TYPE = "msgType";
    private static String KEY_MSG_TIME = "msgTime";
    private static String KEY_MSG_PURPOSE = "msgPurpose";
    private static String KEY_SEND_RESPONSE = "sendResponse";
    private static String KEY_SEND_MSG = "sendMsg";
    private static String KEY_MARKETING_ID = "marketingID";
    private static String KEY_MSG_ID = "msgID";

    /**
     * Returns an empty string before the application instance exists, otherwise the Android ID
     * setting.
     */
    private static String getDeviceId() {
        Context application = AppContext.getInstance();
        if (application == null) {
            return "";
        }
        return Settings.System.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getDeviceModel() {
        return android.os.Build.MODEL;
    }


    public static void reportMessageRead(MessageBean msg) {
        if (msg == null) {
            return;
        }

        AppContext application = AppContext.getInstance();
        if(application ==null) {
            return ;
        }
        // A null, empty or "0" isRead value counts as unread and is reported; any other value,
        // such as "1", is logged and skipped. The flag is only read here, never updated, so
        // callers decide when it changes.
        if(!TextUtils.isEmpty(msg.getIsRead()) && !"0".equals(msg.getIsRead())) {
            LogUtil.logWarn(TAG,"has flag read");
            return;
        }
        JSONObject object=new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND,getDeviceModel());
            object.put(KEY_SEND_REQUEST, "3");
            object.put(KEY_MSG_TYPE,"4");
            // The time is sent as epoch milliseconds written as a decimal string.
            object.put(KEY_MSG_TIME, String.format("%d", System.currentTimeMillis()));
            object.put(KEY_MSG_PURPOSE,msg.getMarketingActivitiesType());
            object.put(KEY_SEND_RESPONSE, "5");
            object.put(KEY_SEND_MSG, msg.getTitle());
            object.put(KEY_MARKETING_ID,msg.getMarketingActivitiesId());
            object.put(KEY_MSG_ID,msg.getMessageId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageReadCallback callback=new MessageReadCallback("msg_read");
        postRecord(callback,object);
    }

    /**
     * Returns without sending or calling back when the application instance or access token is
     * missing; otherwise sets authorization headers before every post and sends the object as
     * UTF-8 JSON.
     */
    private static void postRecord(TextHttpResponseHandler handler,JSONObject object) {
        AppContext application = AppContext.getInstance();
        if(application ==null) {
            return ;
        }
        if(TextUtils.isEmpty(application.getAccessToken())) {
            return;
        }
        ApiClient.setAuthorizationHeaders();

        String str=JsonUtil.toJson(object);
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(str.getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ApiClient.postJsonToAuthApi("message/record", entity, handler);
    }


    /**
     * Logs success or failure at warn level with the label passed in as msgType; "msg_read" is the
     * only value used here.
     */
    static class MessageReadCallback extends TextHttpResponseHandler {

        private String msgType;

        public MessageReadCallback(String msgType) {
            this.msgType = msgType;
        }

        @Override
        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            String info=String.format("统计 用户行为 %s onFailure %s", msgType,s);
            LogUtil.logWarn(TAG, info);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String s) {
            String info=String.format("统计 用户行为 %s onSuccess %s", msgType,s);
            LogUtil.logWarn(TAG, info);
        }
    }
}
