/*
 * Sends user-behavior records to the authenticated "behavior/record" endpoint. Each public report
 * method builds a JSON object with the device ID, the device model, the fixed source "3", an
 * operation code for the event kind and event-specific fields, logs it, and hands it to
 * postRecord, which drops it when there is no access token. The timed events (enjoy, scanWatch,
 * screenMusic) read a start time set by the matching start method, send only spans longer than
 * five seconds and then restart the timer. BehaviorCallback logs each response and, on a first
 * 401, refreshes the token on a background thread and resends the same record.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.api.TokenRefresher;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Ad;
import com.qh.tesla.bean.MediaPub;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BehaviorStats {
    private static final String TAG = "c";
    private static String KEY_DEVICE_ID = "deviceId";
    private static String KEY_DEVICE_BRAND = "deviceBrand";
    private static String KEY_OPER_SOURCE = "operSource";
    private static String KEY_OPER_NAME = "operaName";
    private static String KEY_OPER_ELEMENT = "operaElement";
    private static String KEY_START_DATE = "startDate";
    private static String KEY_END_DATE = "endDate";
    private static String KEY_ELEMENT1 = "element1";
    private static String KEY_ELEMENT2 = "element2";
    private static String KEY_ELEMENT4 = "element4";
    private static String KEY_ELEMENT_ID = "elementId";

    /**
     * Returns an empty string when the application instance is not available yet; otherwise reads
     * the Android ID setting through the app's content resolver.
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

    private static String getOperSource() {
        return "3";
    }

    /**
     * Despite the name, returns the time as a decimal string of epoch milliseconds, not a
     * formatted date; a time of 0 means now, so formatTime(0L) stamps the end of a span.
     */
    private static String formatTime(long time) {
        if (0L == time) {
            time = System.currentTimeMillis();
        }
        return String.valueOf(time);
    }

    /**
     * Login uses operation code "1"; the start, end and element fields are sent as empty strings
     * so the record has the same keys as the others. Returns early when the application instance
     * is not available.
     */
    public static void reportLogin() {
        AppContext application = AppContext.getInstance();
        if (application == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "1");
            object.put(KEY_OPER_ELEMENT, "");
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, "");
            object.put(KEY_ELEMENT2, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        logStat("login", object);
        postRecord(new BehaviorCallback("login",object), object);


    }

    /**
     * Logout uses operation code "2" and has no application check of its own; postRecord still
     * returns without sending when the application or the token is missing.
     */
    public static void reportLogout() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "2");
            object.put(KEY_OPER_ELEMENT, "");
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, "");
            object.put(KEY_ELEMENT2, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        logStat("logout", object);
        postRecord(new BehaviorCallback("logout",object), object);

    }

    /**
     * Ad records use operation code "3" with the ad's name as the element; a null ad sends
     * nothing.
     */
    public static void reportAd(Ad ad) {
        if (ad == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "3");
            object.put(KEY_OPER_ELEMENT, ad.getName());
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, "");
            object.put(KEY_ELEMENT2, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        logStat("AD", object);
        postRecord(new BehaviorCallback("AD",object), object);
    }

    /**
     * Downloads use operation code "4"; element1 and element2 carry the video's version and
     * year-month, as reportCollect and reportEnjoy also send.
     */
    public static void reportDownload(MediaPub video) {
        if (video == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "4");
            object.put(KEY_OPER_ELEMENT, video.getName());
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, video.getVersion());
            object.put(KEY_ELEMENT2, video.getYearMonth());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        logStat("download", object);
        postRecord(new BehaviorCallback("download",object), object);

    }

    /**
     * Collect records use operation code "5" with the same fields as reportDownload.
     */
    public static void reportCollect(MediaPub video) {
        if (video == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "5");
            object.put(KEY_OPER_ELEMENT, video.getName());
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, video.getVersion());
            object.put(KEY_ELEMENT2, video.getYearMonth());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        logStat("collect", object);
        postRecord(new BehaviorCallback("collect",object), object);

    }

    /**
     * Start of the current play span in epoch milliseconds; 0 means startPlay has not been called,
     * and reportEnjoy sends nothing until it has. logStat also reads it for every event it logs.
     */
    private static long playStartTime = 0L;

    public static void startPlay() {
        playStartTime = System.currentTimeMillis();
    }

    /**
     * Reports a play span with operation code "6", adding the device type and video ID. A span of
     * 5000 ms or less is not sent; the start is moved to now instead. Example: startPlay at 10000
     * and a report at 13000 restart the span at 13000 with nothing sent; a later report at 20000
     * sends start 13000 and end 20000.
     */
    public static void reportEnjoy(MediaPub video, String deviceType) {
        if (video == null) {
            return;
        }

        if (playStartTime <= 0L) {
            return;
        }

        if (playStartTime <= 0L) {
            return;
        }

        if(System.currentTimeMillis() - playStartTime <= 5000) {
            playStartTime = System.currentTimeMillis() ;
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "6");
            object.put(KEY_OPER_ELEMENT, video.getName());
            object.put(KEY_START_DATE, formatTime(playStartTime));
            object.put(KEY_END_DATE, formatTime(0L));
            object.put(KEY_ELEMENT1, video.getVersion());
            object.put(KEY_ELEMENT2, video.getYearMonth());
            object.put(KEY_ELEMENT4, deviceType);
            object.put(KEY_ELEMENT_ID, video.getId());

            // logStat runs before startPlay so the log line still shows this span's start;
            // startPlay then opens the next span at the current time.
            logStat("enjoy", object);

            startPlay();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The post sits outside the try, so the record is sent even if a put fails part-way.
        postRecord(new BehaviorCallback("enjoy",object), object);

    }

    /**
     * Start of the current scan-watch span; works like playStartTime but is set only by
     * startScanWatch.
     */
    private static long scanWatchStartTime = 0L;

    public static void startScanWatch() {
        scanWatchStartTime = System.currentTimeMillis();
    }

    /**
     * Same span rules as reportEnjoy and the same operation code "6", but element1 and element2
     * are empty strings.
     */
    public static void reportScanWatch(MediaPub video, String deviceType) {
        if (video == null) {
            return;
        }

        if (scanWatchStartTime <= 0L) {
            return;
        }

        if(System.currentTimeMillis() - scanWatchStartTime <= 5000) {
            scanWatchStartTime = System.currentTimeMillis() ;
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "6");
            object.put(KEY_OPER_ELEMENT, video.getName());
            object.put(KEY_START_DATE, formatTime(scanWatchStartTime));
            object.put(KEY_END_DATE, formatTime(0L));
            object.put(KEY_ELEMENT1, "");
            object.put(KEY_ELEMENT2, "");
            object.put(KEY_ELEMENT4, deviceType);
            object.put(KEY_ELEMENT_ID, video.getId());
            // logTime gets the old start before startScanWatch resets it, so the log shows the
            // span being sent.
            logTime("scanWatch", scanWatchStartTime);

            startScanWatch();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRecord(new BehaviorCallback("scanWatch",object), object);

    }

    private static long screenMusicStartTime = 0L;

    public static void startScreenMusic() {
        screenMusicStartTime = System.currentTimeMillis();
    }

    /**
     * Reports a screen-music span with operation code "23"; same five-second rule and restart as
     * reportEnjoy, but without device type or video ID.
     */
    public static void reportScreenMusic(MediaPub video) {
        if (video == null) {
            return;
        }

        if (screenMusicStartTime <= 0L) {
            return;
        }

        if(System.currentTimeMillis() - screenMusicStartTime <= 5000) {
            screenMusicStartTime = System.currentTimeMillis() ;
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "23");
            object.put(KEY_OPER_ELEMENT, video.getName());
            object.put(KEY_START_DATE, formatTime(screenMusicStartTime));
            object.put(KEY_END_DATE, formatTime(0L));
            object.put(KEY_ELEMENT1, video.getVersion());
            object.put(KEY_ELEMENT2, video.getYearMonth());
            logTime("screenMusic", screenMusicStartTime);
            startScreenMusic();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRecord(new BehaviorCallback("screenMusic",object), object);
    }

    /**
     * Open-ad records use operation code "24" with the screen name as the element; a null or empty
     * name sends nothing.
     */
    public static void reportOpenAd(String screenName) {
        if (screenName == null || screenName.length() <= 0) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ID, getDeviceId());
            object.put(KEY_DEVICE_BRAND, getDeviceModel());
            object.put(KEY_OPER_SOURCE, getOperSource());
            object.put(KEY_OPER_NAME, "24");
            object.put(KEY_OPER_ELEMENT, screenName);
            object.put(KEY_START_DATE, "");
            object.put(KEY_END_DATE, "");
            object.put(KEY_ELEMENT1, "");
            object.put(KEY_ELEMENT2, "");

            logStat("openAd", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postRecord(new BehaviorCallback("openAd",object), object);
    }


    /**
     * Logs at warn level; whenever playStartTime is non-zero the line shows it as start and now as
     * end, whatever event info names, otherwise only now as start. A new SimpleDateFormat is built
     * on each call.
     */
    private static void logStat(String info, JSONObject object) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String content;
        if (0L == playStartTime) {
            content = String.format("%s:  开始时间 %s", info, simpleDateFormat.format(System.currentTimeMillis()));
        } else {
            content = String.format("%s:  开始时间：%s 结束时间: %s", info, simpleDateFormat.format(playStartTime), simpleDateFormat.format(System.currentTimeMillis()));
        }

        LogUtil.logWarn(TAG, content);
    }

    /**
     * Like logStat but takes the start time as an argument, so scan-watch and screen-music logs
     * show their own span.
     */
    private static void logTime(String info, long time) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String content;
        if (0L == time) {
            content = String.format("%s:  开始时间 %s", info, simpleDateFormat.format(System.currentTimeMillis()));
        } else {
            content = String.format("%s:  开始时间：%s 结束时间: %s", info, simpleDateFormat.format(time), simpleDateFormat.format(System.currentTimeMillis()));
        }

        LogUtil.logWarn(TAG, content);
    }

    /**
     * Sends nothing, and triggers no callback, when the application instance or access token is
     * missing. Authorization headers are set on every call, including resends from
     * BehaviorCallback.
     */
    private static void postRecord(TextHttpResponseHandler handler, JSONObject object) {
        AppContext application = AppContext.getInstance();
        if (application == null) {
            return;
        }

        if (TextUtils.isEmpty(application.getAccessToken())) {
            return;
        }

        ApiClient.setAuthorizationHeaders();

        String str = JsonUtil.toJson(object);
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(str.getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ApiClient.postJsonToAuthApi("behavior/record", entity, handler);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, so the
     * class must first be used on a thread that has a looper; resends posted to it run on that
     * thread.
     */
    private static Handler handler = new Handler();
    /**
     * A single background thread runs the token refreshes, so refreshes for several failing
     * records run one after another.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Response handler that keeps the record's name and JSON object so a failed post can be resent
     * unchanged.
     */
    static class BehaviorCallback extends TextHttpResponseHandler {
        /**
         * Set before the first retry; because the resend reuses this same callback instance, a
         * second 401 for the record is only logged and the record is dropped.
         */
        private boolean retried = false;
        private String name;
        private JSONObject object;

        public BehaviorCallback(String name,JSONObject object) {
            this.name = name;
            this.object = object;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
            String info=String.format("统计 用户行为 %s onFailure %s", name,responseBody);
            LogUtil.logWarn(TAG, info);

            // on 401, refresh the token once and resend the record
            if (401 == statusCode&&!retried) {
                retried = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If refreshToken throws, the exception is printed and the record is
                            // not resent.
                            TokenRefresher.getInstance().refreshToken();
                            // The resend is posted to the handler's thread rather than made from
                            // the executor thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    postRecord(BehaviorCallback.this,object);
                                }
                            });
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onSuccess(int i, Header[] headers, String s) {
            String info=String.format("统计 用户行为 %s onSuccess %s", name,s);
            LogUtil.logWarn(TAG, info);
        }
    }
}
