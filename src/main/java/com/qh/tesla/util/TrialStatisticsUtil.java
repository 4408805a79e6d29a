/*
 * Sends usage and ad statistics to the server, each method passing its arguments to a single
 * ApiRequests call. Most methods share the static responseCallback, which only logs the outcome;
 * queryAdStatus and saveAndSend take the caller's handler instead. reportScreenAdClick also logs
 * through StatisticsLogger before it sends.
 */
package com.qh.tesla.util;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsLogger;

import cz.msebera.android.httpclient.Header;

public class TrialStatisticsUtil {

    /**
     * This one handler is shared by all the fire-and-forget calls. It logs both outcomes at error
     * level under the TrialStatistics tag and passes nothing back to callers.
     */
    static TextHttpResponseHandler responseCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e("TrialStatistics", "onFailure: " + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e("TrialStatistics", "onSuccess: " + responseString);
        }
    };

    public static void reportDayZero(String type, String dayZero, String nickName) {
        ApiRequests.sendDayZero(type, dayZero, nickName, responseCallback);
    }

    public static void reportUserIdentity(String username, String identity, String requested_product_api_key, String dayZeroDate, String nickName) {
        ApiRequests.sendUserIdentity(username, identity, requested_product_api_key, dayZeroDate, nickName, responseCallback);
    }

    public static void reportUserId(String userid) {
        ApiRequests.sendUserId(userid, responseCallback);
    }

    public static void reportDayZeroUpdate(String type, String dayZero, String nickName) {
        ApiRequests.sendDayZeroUpdate(type, dayZero, nickName, responseCallback);
    }

    public static void reportUserIdUpdate(String userid) {
        ApiRequests.sendUserIdUpdate(userid, responseCallback);
    }

    public static void reportSubscribe(String doSubsribe, String userid, String subscribeId, String siteName) {
        ApiRequests.sendSubscribe(doSubsribe, userid, subscribeId, siteName, responseCallback);
    }

    public static void reportUnsubscribe(String doUnSubsribe, String userid, String subscribeId, String siteName, String keyword) {
        ApiRequests.sendUnsubscribe(doUnSubsribe, userid, subscribeId, siteName, keyword, responseCallback);
    }

    public static void reportAdLink(String adId, String userid, String identity, String intent, String link, String requested_product_api_key) {
        ApiRequests.sendAdLink(adId, userid, identity, intent, link, requested_product_api_key, responseCallback);
    }

    public static void queryAdStatus(Integer adId, String userid, TextHttpResponseHandler responseHandler) {
        // adId must be non-null because toString is called on it; the caller's handler receives
        // the server's reply.
        ApiRequests.fetchAdStatus(adId.toString(), userid, responseHandler);
    }

    public static void reportScreenAdClick(Integer adId, String username, Integer ageRange) {

        // Concatenation turns a null adId into the text null here, but the toString calls below
        // still need adId and ageRange to be non-null.
        StatisticsLogger.logScreenAdsClick("" + adId, username, ageRange);

        // The id and age range go out as decimal strings: adId 12 and ageRange 2 send "12" and
        // "2".
        ApiRequests.sendScreenAdClick(adId.toString(), username, ageRange.toString(), responseCallback);

    }

    public static void reportAdView(Integer adId, String userid) {
        // adId is sent as its decimal string and must be non-null.
        ApiRequests.sendAdView(adId.toString(), userid, responseCallback);
    }

    public static void reportModule(String modType, String requested_product_api_key) {
        ApiRequests.sendModule(modType, requested_product_api_key, responseCallback);
    }

    public static void reportModuleUpdate(String modType, String requested_product_api_key) {
        ApiRequests.sendModuleUpdate(modType, requested_product_api_key, responseCallback);
    }

    public static void reportTimeDelta(String requested_product_api_key, String requested_product_api_cmdparam, int app_to_server_time_delta) {
        // The time delta is passed as an int, unlike the string arguments of the other reports.
        ApiRequests.sendTimeDelta(requested_product_api_key, requested_product_api_cmdparam, app_to_server_time_delta, responseCallback);
    }

    public static void reportAppEvent() {
        // Sends no caller data and only triggers the event request with the shared callback.
        ApiRequests.sendAppEvent(responseCallback);
    }

    /** A trial starts: its type and the month/version it expires with. */
    public static void sendRecord(String type, String maxMonth, String maxVersion) {
        ApiRequests.reportPartakeUser(type, maxMonth, maxVersion, responseCallback);
    }

    /** The expiry dialog opened on an album; flag "1" = home, "2" = album screen. */
    public static void sendRecordDetail(String albumId, String albumName, String nextVersion, String nextMonth, String flag) {
        ApiRequests.reportClickAlbumCover(albumId, albumName, nextVersion, nextMonth, flag, responseCallback);
    }

    /** "继续观看": the trial of the next month/version is used. */
    public static void sendUpdate(String flag, String nextMonth, String nextVersion) {
        ApiRequests.reportTrial(flag, nextMonth, nextVersion, responseCallback);
    }

    /** "前往解锁". */
    public static void sendReport(String flag) {
        ApiRequests.reportUnlock(flag, responseCallback);
    }

    /** The parent lock was passed. */
    public static void sendStatus(String type) {
        ApiRequests.reportInputParentLock(type, responseCallback);
    }

    public static void sendAll() {
        ApiRequests.reportNewYearEnterMiniapps(responseCallback);
    }

    /** The splash screen ad is shown. */
    public static void saveAndSend(int adId, String adName, TextHttpResponseHandler callback) {
        // adId + "" turns the int into its decimal text; the caller's callback, not the shared
        // one, gets the result.
        ApiRequests.reportShowAppScreenAds(adId + "", adName, callback);
    }

    public static void recordSkip(int adId, String adName) {
        // Uses the same id conversion as saveAndSend, but the outcome goes only to the shared
        // logging callback.
        ApiRequests.reportIgnoreAppScreenAds(adId + "", adName, responseCallback);
    }

    public static void recordClick(int adId, String adName, int linkType) {
        // linkType is sent as decimal text next to the id, so 7 and 2 become "7" and "2".
        ApiRequests.reportClickAppScreenAds(adId + "", adName, linkType + "", responseCallback);
    }

}
