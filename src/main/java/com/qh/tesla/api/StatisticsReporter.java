/*
 * Sends usage statistics (first open, daily activity, plays, play time, downloads, collections,
 * logins, ad clicks, errors, peak hours and batches) to the server through ApiRequests, pairing
 * each report with its own async HTTP response handler. One shared instance keeps the last
 * arguments of several reports in fields, so a failure handler can resend them later through an
 * Android Handler. Counted retries keep their attempt count under a preference key. They give up
 * after five or ten tries and reset the count to 0 on success or when giving up. Several handlers
 * only log the response.
 */
package com.qh.tesla.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.util.CarrierUtil;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PreferenceUtil;
import cz.msebera.android.httpclient.Header;

public class StatisticsReporter {

    /**
     * Created lazily by getInstance. Every report method and callback below runs on this one
     * object, so the fields after it are shared by all callers.
     */
    private static StatisticsReporter instance;
    private MediaPub mediaPub;
    private String playArg1;
    private String playArg2;
    private String playArg3;
    private String playArg4;
    private String adId;
    private String adName;
    private String errorKey;
    private String errorValue;
    private String errorDetail;
    private String errorExtra;
    private String peakPeriod;
    private String collectionId;
    private boolean collectionFinished;
    /**
     * Built with the no-argument constructor, so retries are posted to the Looper of the thread
     * that first creates the instance. That thread must have a Looper, or construction throws.
     */
    private Handler handler = new Handler();

    private StatisticsReporter() {

    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance and end up with
     * separate retry fields and Handlers.
     */
    public static synchronized StatisticsReporter getInstance() {
        if (instance == null) {
            instance = new StatisticsReporter();
        }
        return instance;
    }

    public void reportFirstOpen() {
        String vid = AppContext.getInstance().getAppVersion();
        // Formatting the current time with DateUtil's day-start format and parsing it back gives a
        // time at that format's granularity. The other daily reports below use the same round
        // trip.
        Long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        ApiRequests.reportActivationRate(AppContext.getInstance(), vid, time, firstOpenCallback);
    }

    /**
     * Retry state lives in the preference key statisticsFistOpen rather than in a field, so the
     * count is read back on each failure. Success resets it to 0.
     */
    private TextHttpResponseHandler firstOpenCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsFistOpen", 0);
            LogUtil.logError("statistics_new", "新用户首次打开app统计onSuccess" + responseString);

            // first_install is cleared only after a successful report; a failed report leaves it
            // as it was.
            PreferenceUtil.putPreference(AppContext.getInstance(), "first_install", false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, final String responseString, Throwable throwable) {
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticsFistOpen", 0);
            // Trace: the first failure reads 0, resends after one second and stores 1. Failures
            // reading 1 to 4 do the same. A failure that reads 5 stores 0 and stops, so at most
            // five resends follow the first request.
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportFirstOpen();
                        // The count is stored only when the delayed runnable runs, right after the
                        // resend is issued, not at failure time.
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsFistOpen", handlerCount + 1);
                    }
                }, 1000);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsFistOpen", 0);
            }
            LogUtil.logError("statistics_new", "新用户首次打开app统计onFailure" + responseString);
        }
    };


    public void reportDailyActive() {
        long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        // Sends the day value together with the exact current time. Its handler only logs, so a
        // failed daily-active report is not resent.
        ApiRequests.reportActive(time, System.currentTimeMillis(), dailyActiveCallback);
    }

    private TextHttpResponseHandler dailyActiveCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };


    public void reportLocation() {
        Long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));

        // The value passed as province is whatever DateUtil.currentYearMonth returns.
        String province = DateUtil.currentYearMonth();

        ApiRequests.reportUserCount(time, province, locationCallback);
    }

    private TextHttpResponseHandler locationCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLocation", 0);
            // Success also sets a per-user flag to true, keyed by the user sub followed by
            // location.
            PreferenceUtil.putPreference(AppContext.getInstance(), AppContext.getInstance().getUserSub() + "location", true);
            LogUtil.logError("statistics_new", "用户地域分布统计onSuccess" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            //handle the failure
            LogUtil.logError("statistics_new", "用户地域分布统计onFailure" + responseString);

            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticLocation", 0);
            // Same retry scheme as the first-open handler but with a limit of 10. Counts 0 to 9
            // schedule a resend one second later; a count of 10 resets the key to 0 and stops.
            if (handlerCount < 10) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportLocation();
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLocation", handlerCount + 1);
                    }
                }, 1000);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLocation", 0);
            }
        }
    };

    /**
     * The arguments are kept in fields so mediaPlayCallback can resend exactly these values. A
     * later call made before the retry fires overwrites them, and the retry then sends the newer
     * ones.
     */
    public void reportMediaPlay(MediaPub mediaPub, String playClientIp, String playPosition, String resolution, String vid) {
        //把参数存到成员变量，根据情况重试调用
        this.mediaPub = mediaPub;
        this.playArg1 = playClientIp;
        this.playArg2 = playPosition;
        this.playArg3 = resolution;
        this.playArg4 = vid;
        // A non-null, non-empty cookie key list marks a member; otherwise the non-member endpoints
        // are used. Media type 0 counts as video and any other type as audio, which gives four
        // possible report names.
        if (AppContext.getInstance().getCookieKeys() != null &&
                AppContext.getInstance().getCookieKeys().size() > 0) {        //会员
            if (mediaPub.getType() == 0) {        //视频播放量
                ApiRequests.reportMediaPlay("video-play-quantity", mediaPub, playClientIp, playPosition, resolution, vid, mediaPlayCallback);
            } else {        //音频播放量
                ApiRequests.reportMediaPlay("audio-play-quantity", mediaPub, playClientIp, playPosition, resolution, vid, mediaPlayCallback);
            }
        } else {        //非会员
            if (mediaPub.getType() == 0) {        //视频播放量
                ApiRequests.reportMediaPlayNoVip("non-member-video-play", mediaPub, playClientIp, playPosition, resolution, vid, mediaPlayCallback);
            } else {        //音频播放量
                ApiRequests.reportMediaPlayNoVip("non-member-audio-play", mediaPub, playClientIp, playPosition, resolution, vid, mediaPlayCallback);
            }
        }
    }

    /**
     * Uses the statisticsMediaPlay key with a limit of 10 resends, one second apart. The count is
     * written inside the runnable after each resend is issued.
     */
    private TextHttpResponseHandler mediaPlayCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsMediaPlay", 0);
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticsMediaPlay", 0);
            if (handlerCount < 10) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds the request from the stored fields rather than from the failed
                        // request. Running reportMediaPlay again also re-stores those same fields.
                        reportMediaPlay(mediaPub, playArg1, playArg2, playArg3, playArg4);
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsMediaPlay", handlerCount + 1);
                    }
                }, 1000);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsMediaPlay", 0);
            }

        }
    };

    /**
     * Not retried. The media id becomes a string by concatenation, and type 0 picks the video
     * counter while any other type picks the audio counter.
     */
    public void reportCollection(MediaPub mediaPub) {
        if (mediaPub.getType() == 0) {
            ApiRequests.reportMediaCollection("video-collection-count", DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis())), mediaPub.getYearMonth(), mediaPub.getName(), mediaPub.getId() + "", mediaPub.getAlbumId(), collectionCountCallback);
        } else {
            ApiRequests.reportMediaCollection("audio-collection-count", DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis())), mediaPub.getYearMonth(), mediaPub.getName(), mediaPub.getId() + "", mediaPub.getAlbumId(), collectionCountCallback);
        }
    }

    private TextHttpResponseHandler collectionCountCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    public void reportDownload(int mediaType, String mediaId, String mediaName, String albumId, String albumName,
                               String quality, String yearMonth, String idProof) {
        if (mediaType == 0) {
            // Only video downloads are also logged through StatisticsLogger; audio downloads are
            // only sent to the server.
            StatisticsLogger.logVideoDownload(mediaId, mediaName, albumId, idProof, quality, albumName, yearMonth);
            ApiRequests.reportMediaDownload("video-download-quantity", DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis())),
                    mediaId, mediaName, albumId, albumName, quality, yearMonth, downloadCallback);
        } else {
            ApiRequests.reportMediaDownload("audio-download-quantity", DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis())),
                    mediaId, mediaName, albumId, albumName, quality, yearMonth, downloadCallback);
        }
    }

    /**
     * Unlike the other handlers, this one is static and shared at class level. It only logs, so
     * failed downloads are not resent.
     */
    private static TextHttpResponseHandler downloadCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    public void reportLogin() {
        long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        // Login reports use the statisticLogin key with a limit of five resends, one second apart.
        // The count is written after each resend is issued.
        ApiRequests.reportLoginCount(time, loginCallback);
    }

    private TextHttpResponseHandler loginCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLogin", 0);
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, final String responseString, Throwable throwable) {
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticLogin", 0);
            if (handlerCount < 5)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportLogin();
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLogin", handlerCount + 1);
                    }
                }, 1000);
            else
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticLogin", 0);
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    public void reportAdClick(String adId, String adName) {
        // adId and adName are stored so the retry in adClickCallback can call this method again
        // with them.
        this.adId = adId;
        this.adName = adName;
        long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        ApiRequests.reportAdClick(time, adId, adName, adClickCallback);
    }

    private TextHttpResponseHandler adClickCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsAdClick", 0);
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticsAdClick", 0);
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportAdClick(adId, adName);
                    }
                }, 2000);
                // Here the count is written at failure time, before the two-second delay elapses,
                // unlike the handlers that write it inside the runnable.
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsAdClick", handlerCount + 1);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticsAdClick", 0);
            }

            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    //各版本用户点击广告的数量统计
    public void reportVersionAdClick(String adId, String adName, String appNumber, String appName) {
        // These fields are shared with reportAdClick, so whichever ad call ran last supplies the
        // values for either ad retry.
        this.adId = adId;
        this.adName = adName;
        // Uses DateUtil's hour format and parse round trip instead of the day one, so this report
        // carries an hour-level time.
        long time = DateUtil.parseHour(DateUtil.formatHour(System.currentTimeMillis()));
        ApiRequests.reportAdClickDetail(time, adId, adName, appNumber, appName, versionAdClickCallback);
    }

    private TextHttpResponseHandler versionAdClickCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "everyVersinAdClickHandler", 0);
            LogUtil.logError("statistics_new", "各版本广告点击量onSuccess" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "everyVersinAdClickHandler", 0);
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The app number and name are not stored in fields, so the resend passes
                        // null for both.
                        reportVersionAdClick(adId, adName, null, null);
                    }
                }, 2000);
                PreferenceUtil.putPreference(AppContext.getInstance(), "everyVersinAdClickHandler", handlerCount + 1);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "everyVersinAdClickHandler", 0);
            }
            LogUtil.logError("statistics_new", "各版本广告点击量onFailure" + responseString);
        }
    };

    public void reportError(String errorKey, String errorValue, String errorDetail, String errorExtra) {
        this.errorKey = errorKey;
        this.errorValue = errorValue;
        this.errorDetail = errorDetail;
        this.errorExtra = errorExtra;
        // The carrier name is looked up on each call, including each resend, so a retry may carry
        // a different carrier from the first attempt.
        String carrier = CarrierUtil.getCarrierName();
        long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        ApiRequests.reportErrorCollect(time, errorKey, errorValue, carrier, errorDetail, errorExtra, errorCallback);
    }

    private TextHttpResponseHandler errorCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticError", 0);
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Uses the statisticError key with a limit of five resends, two seconds apart. The
            // count is written at failure time, and the resend uses the four stored error fields.
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticError", 0);
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportError(errorKey, errorValue, errorDetail, errorExtra);
                    }
                }, 2000);
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticError", handlerCount + 1);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticError", 0);
            }

            LogUtil.logError("statistics_new", "" + responseString);
        }
    };


    public void reportVersionUsers() {
        long time = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        // Reports through reportLoginCountWithUser. Its handler retries under statisticVersionUser
        // with a limit of five, one second apart, and writes the count after each resend.
        ApiRequests.reportLoginCountWithUser(time, versionUserCallback);
    }

    private TextHttpResponseHandler versionUserCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticVersionUser", 0);
            LogUtil.logError("statistics_new", "各版本登录人数与占比onSuccess" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            //handle the failure
            LogUtil.logError("statistics_new", "各版本登录人数与占比onFailure" + responseString);

            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticVersionUser", 0);
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportVersionUsers();
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticVersionUser", handlerCount + 1);
                    }
                }, 1000);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticVersionUser", 0);
            }
        }
    };

    public void reportPlayTime(String vidType, MediaPub mediaPub, String clientIp, String vid, String browserUserInfo, String resolution, int playTime) {
        // vidType is sent unchanged for members. For non-members it is only checked for the
        // substring video, to choose the video or the audio play-time name.
        if (AppContext.getInstance().getCookieKeys() != null &&
                AppContext.getInstance().getCookieKeys().size() > 0) {        //会员
            ApiRequests.reportMediaPlayTime(vidType, mediaPub, clientIp, vid, browserUserInfo, resolution, playTime, playTimeCallback);
        } else {        //非会员
            if (vidType.contains("video")) {//视频播放时间
                ApiRequests.reportMediaPlayTimeNoVip("non-member-video-playTime", mediaPub, clientIp, vid, browserUserInfo, resolution, playTime, playTimeCallback);
            } else {    //音频播放时间
                ApiRequests.reportMediaPlayTimeNoVip("non-member-audio-playTime", mediaPub, clientIp, vid, browserUserInfo, resolution, playTime, playTimeCallback);
            }
        }
        // Only play times above 10 trigger the extra reports. A play time of 10 sends just the
        // play-time report; 11 also sends the new-year play time, logs a play-time node and sends
        // a play count.
        if (playTime > 10) {
            reportNewYearPlayTime(mediaPub, playTime);
            StatisticsLogger.logPlayTimeNode(mediaPub.getYearMonth(), mediaPub.getName(), mediaPub.getId() + "", resolution, vid, clientIp, browserUserInfo, playTime + "");
            // reportMediaPlay overwrites the stored play fields with these values, so a later
            // media-play retry resends them.
            reportMediaPlay(mediaPub, clientIp, vid, browserUserInfo, resolution);
        }
    }

    private TextHttpResponseHandler playTimeCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", statusCode + "媒体播放时间onSuccess" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", statusCode + "媒体播放时间onFailure " + responseString);
        }
    };

    /**
     * 新年季统计音视频播放时长
     */
    public void reportNewYearPlayTime(MediaPub mediaPub, int playTime) {
        // Both values come from preferences with empty defaults, and an empty month skips the
        // report entirely.
        String newYearMaxMonth = PreferenceUtil.getString(AppContext.getInstance(), "newYearMaxMonth", "");
        String newYearMaxVersion = PreferenceUtil.getString(AppContext.getInstance(), "newYearMaxVersion", "");

        // Example: a stored month of 202101 is skipped, while 202103 is sent. A non-empty value
        // that is not an integer makes Integer.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(newYearMaxMonth) && Integer.valueOf(newYearMaxMonth) >= 202102) {    //末班月份为2021年2月以上时，调用新年季统计播放时长接口
            ApiRequests.reportNewYearActive(mediaPub.getId(), mediaPub.getName(), newYearMaxMonth, newYearMaxVersion, playTime, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.e("新年活动媒体播放时间", "onSuccess: " + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("新年活动媒体播放时间", "onFailure: " + responseString);
                    if (statusCode == 401) {
                        // The handler keeps a reference to itself, so the resend after a token
                        // refresh uses this same handler. Another 401 on the resend therefore
                        // triggers another refresh and another resend.
                        final TextHttpResponseHandler newYearCallback = this;
                        ApiRequests.refreshToken((AsyncHttpResponseHandler) new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                ApiRequests.reportNewYearActive(mediaPub.getId(), mediaPub.getName(), newYearMaxMonth, newYearMaxVersion, playTime, newYearCallback);
                            }

                            // A failed token refresh is ignored, so the play time is not sent
                            // again.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            }
                        });
                    }
                }
            });
        }
    }

    public void reportPeakTime(String peakPeriod) {
        // peakPeriod is stored so the retry can resend it; the time sent is at hour granularity.
        this.peakPeriod = peakPeriod;
        ApiRequests.reportPeakTime(DateUtil.parseHour(DateUtil.formatHour(System.currentTimeMillis())), peakPeriod, peakTimeCallback);
    }

    private TextHttpResponseHandler peakTimeCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(AppContext.getInstance(), "statisticPeakTime", 0);
            LogUtil.logError("statistics_new", "播放高峰时段onSuccess" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            //handle the failure
            final int handlerCount = PreferenceUtil.getIntOrDefault(AppContext.getInstance(), "statisticPeakTime", 0);
            // Limit of five resends, one second apart, under statisticPeakTime. The count is
            // written inside the runnable after each resend.
            if (handlerCount < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportPeakTime(peakPeriod);
                        PreferenceUtil.putPreference(AppContext.getInstance(), "statisticPeakTime", handlerCount + 1);
                    }
                }, 1000);
            } else {
                PreferenceUtil.putPreference(AppContext.getInstance(), "statisticPeakTime", 0);
            }
            LogUtil.logError("statistics_new", "播放高峰时段onFailure" + responseString);
        }
    };

    public void reportEvent(String ip, String vid, int generateTime, String userInfo) {
        // A null vid returns at once, so nothing is sent.
        if (vid == null) return;
        // remaps a few known values before sending
        int caseIndex = -1;
        int hashCode = vid.hashCode();
        if (hashCode != 2238) {
            if (hashCode != 2424) {
                if (hashCode != 2517) {
                    if (hashCode == 2641 && vid.equals("")) {
                        caseIndex = 2;
                    }
                } else if (vid.equals("")) {
                    caseIndex = 3;
                }
            } else if (vid.equals("")) {
                caseIndex = 1;
            }
        } else if (vid.equals("")) {
            caseIndex = 0;
        }
        switch (caseIndex) {
            case 0:
                vid = "";
                break;
            case 1:
                vid = "";
                break;
            case 2:
                vid = "";
                break;
            case 3:
                vid = "";
                break;
            default:
                break;
        }
        // Sends vid with an hour-level time. eventCallback only logs, so failures are not resent.
        ApiRequests.reportVideoDefinition(DateUtil.parseHour(DateUtil.formatHour(System.currentTimeMillis())), ip, vid, generateTime, userInfo, eventCallback);
    }

    private TextHttpResponseHandler eventCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    public void reportCollectionWatch(boolean isCollectionFinished, String action, long userId, String userName, String mediaId, String mediaName, String albumId, String albumName, String collectionId) {
        // collectionId and the finished flag are stored in fields because the response handler
        // reads them when the answer arrives. An overlapping call replaces them before that.
        this.collectionId = collectionId;
        this.collectionFinished = isCollectionFinished;
        ApiRequests.reportWatchedPerson(action, userId, userName, mediaId, mediaName, albumId, albumName, collectionId, collectionWatchCallback);
    }

    private TextHttpResponseHandler collectionWatchCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A finished watch sets the preference keyed by the collection id followed by end; an
            // opened collection sets the key that is the id alone. Both are set to true.
            if (collectionFinished) {
                LogUtil.logError("statistics_new", "合集观看完毕统计onSuccess" + responseString);
                PreferenceUtil.putPreference(AppContext.getInstance(), String.valueOf(collectionId) + "end", true);
            } else {
                LogUtil.logError("statistics_new", "合集打开统计onSuccess" + responseString);
                PreferenceUtil.putPreference(AppContext.getInstance(), String.valueOf(collectionId), true);
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Failure only logs and writes no flag, so no collection preference is set.
            if (collectionFinished) {
                LogUtil.logError("statistics_new", "合集观看完毕统计onSuccess" + responseString);
            } else {
                LogUtil.logError("statistics_new", "合集打开统计onSuccess" + responseString);
            }
        }
    };

    private TextHttpResponseHandler fallbackCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

    public void reportBatch() {
        // Sends the string stored under the statistics preference, or the empty JSON array [] when
        // none is stored. The stored value is not cleared here, whatever the outcome.
        ApiRequests.sendStatistics(batchCallback, PreferenceUtil.getString(AppContext.getInstance(), "statistics", "[]"));
    }

    private TextHttpResponseHandler batchCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "" + responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "" + responseString);
        }
    };

}
