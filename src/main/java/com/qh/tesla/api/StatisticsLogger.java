/*
 * Each public method turns its arguments into alternating key and value strings and hands them to
 * log with a fixed event id. log packs them into one JAnalytics CountEvent, sends it with the
 * application context, and writes the id and map to the warn log under tag.
 * AppContext.getInstance() has to be set, so calls only work once the application is created.
 */
package com.qh.tesla.api;

import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.qh.tesla.app.AppContext;
import com.qh.tesla.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The local log kept before a statistic goes to the server: one JAnalytics count event per call,
 * its arguments in the ext map, also written to the log under tag.
 */
public class StatisticsLogger {
    public static final String tag = "StatisticsLogger";

    /** keyValues: key, value, key, value, ... */
    private static void log(String eventId, String... keyValues) {
        CountEvent event = new CountEvent(eventId);
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time; a trailing key without a value is dropped, e.g. ("a", "1",
        // "b") gives {a=1}. A repeated key keeps its last value, and the HashMap does not keep the
        // order given.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        event.addExtMap(map);
        event.setEventId(eventId);
        JAnalyticsInterface.onEvent(AppContext.getInstance(), event);
        LogUtil.logWarn(tag, eventId + " " + map);
    }

    public static void logLogin(String account) {
        // The account is sent under key "account" of event "login".
        log("login", "account", account);
    }

    public static void logActive() {
        // No ext values: the event carries an empty map.
        log("active");
    }

    public static void logShowScreenAds(String adId, String adName, int linkType, String payFlag) {
        // The int is turned into text, e.g. linkType 2 becomes "2"; the three screen-ad methods
        // differ only in the event id.
        log("show_screen_ads", "adId", adId, "adName", adName, "linkType", "" + linkType, "payFlag", payFlag);
    }

    public static void logIgnoreScreenAds(String adId, String adName, int linkType, String payFlag) {
        log("ignore_screen_ads", "adId", adId, "adName", adName, "linkType", "" + linkType, "payFlag", payFlag);
    }

    public static void logClickScreenAds(String adId, String adName, int linkType, String payFlag) {
        log("click_screen_ads", "adId", adId, "adName", adName, "linkType", "" + linkType, "payFlag", payFlag);
    }

    public static void logScreenAdsClick(String adId, String username, Integer ageRange) {
        // A null ageRange becomes the text "null" through the concatenation.
        log("screen_ads_click", "adId", adId, "username", username, "ageRange", "" + ageRange);
    }

    public static void logVideoDownload(String mediaId, String mediaName, String albumId, String idProof,
                                        String quality, String albumName, String yearMonth) {
        log("video_download", "mediaId", mediaId, "mediaName", mediaName, "albumId", albumId,
                "idProof", idProof, "quality", quality, "albumName", albumName, "yearMonth", yearMonth);
    }

    public static void logPlayTimeNode(int startTime, int endTime, String mediaName, String mediaId,
                                       String albumFlag, String albumId, String albumName) {
        // Start and end times are sent as decimal text, e.g. 30 and 95 become "30" and "95".
        log("play_time_node", "startTime", "" + startTime, "endTime", "" + endTime, "mediaName", mediaName,
                "mediaId", mediaId, "albumFlag", albumFlag, "albumId", albumId, "albumName", albumName);
    }

    /**
     * This overload sends event "play_time", not "play_time_node", and stores browserUserInfo
     * under key "userInfo".
     */
    public static void logPlayTimeNode(String yearMonth, String mediaName, String mediaId, String resolution,
                                       String vid, String clientIp, String browserUserInfo, String playTime) {
        log("play_time", "yearMonth", yearMonth, "mediaName", mediaName, "mediaId", mediaId,
                "resolution", resolution, "vid", vid, "clientIp", clientIp, "userInfo", browserUserInfo,
                "playTime", playTime);
    }
}
