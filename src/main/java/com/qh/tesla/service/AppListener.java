/*
 * Polls the top running task's package once a second to detect when the app enters or leaves the
 * foreground, and sends usage reports on those changes. A Timer thread posts message 1 to
 * taskHandler, which runs on the thread that created the service. Entering the app sends the
 * daily-active and use reports, leaving it sends a sign-out report, and the first poll of each
 * stay may restart the player and sends a sign-in report. Failed reports retry after two seconds,
 * with counters kept in preferences. A 401 mentioning expiry refreshes the token and then resends
 * the report.
 */
package com.qh.tesla.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PreferenceUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能:app后台监听服务，完成一些持久的业务控制<br>
 */
public class AppListener extends Service {


    /**
     * Package seen on the previous poll; it starts empty, so the first poll counts as a change.
     */
    private String lastPackageName = "";
    /**
     * Makes the foreground block below run once per stay in the app; every package change resets
     * it.
     */
    private boolean foregroundHandled = false;
    /**
     * Runs the delayed retries; onDestroy empties its queue so none of them fire after the service
     * stops.
     */
    private Handler mainHandler = new Handler();




    /**
     * Bound to the looper of the thread that constructs the service, so polling and reporting run
     * there rather than on the Timer thread.
     */
    @SuppressLint("HandlerLeak")
    Handler taskHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // get the info from the currently running task
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                String packageName = taskInfo.get(0).topActivity
                        .getPackageName();


                // Example: polls that see the launcher, then com.qh.tesla, then the launcher again
                // sync the login stats on the second poll. The third poll reports sign-out because
                // wasInApp is true, and a switch between two other packages does neither.
                if (!lastPackageName.equals(packageName)) {
                    // Computed before lastPackageName is overwritten, because it must describe the
                    // previous poll.
                    boolean wasInApp = lastPackageName.equals("com.qh.tesla");
                    lastPackageName = packageName;
                    foregroundHandled = false;
                    if (packageName.equals("com.qh.tesla")) {
                        LogUtil.logVerbose("程序正在前台运行");
                        syncLoginStats();
                    } else if (wasInApp) {
                        clearStatistics();
                    }
                }

                // Runs on the first poll after entering the app, including the very first poll
                // when the app is already on top, and not again until the package changes.
                if (packageName.equals("com.qh.tesla") && !foregroundHandled) {
                    foregroundHandled = true;
                    // The player is restarted only when downloads are active, a player exists and
                    // its play state equals 4.
                    if (AppContext.getInstance().isDownloadActive() && MediaPlayManager.getInstance(getApplicationContext()).getPlayer() != null &&
                            MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
                        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
                    }
                    // The sign-in report is sent once per stay; statisticsUploadCallback then
                    // trims the stored statistics list.
                    uploadStatistics();
                }



            }

            super.handleMessage(msg);
        }
    };

    // 任务定义
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread, so it only posts message 1 and leaves all work to
     * taskHandler.
     */
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {

            Message message = new Message();
            message.what = 1;
            taskHandler.sendMessage(message);

        }
    };
    /**
     * Set by syncLoginStats and whenever the daily report is sent again. Together with the user sub it forms the key of the "already reported
     * today" flag.
     */
    private String dateKey;
    /**
     * Handles the daily-active report. A 401 whose body contains "expired" refreshes both tokens,
     * and refreshLoginCallback then resends the report. Any other failure retries after two
     * seconds while the stored "dayLive" count is below 5, and otherwise resets the count to 0.
     * Example: counts 0 to 4 each allow a retry, so the sixth failure in a row resets the count
     * instead of retrying.
     */
    private TextHttpResponseHandler dayLiveCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String object, Throwable throwable) {

            LogUtil.logError("statistics_new", statusCode + "会员用户日常打开统计onFailure" + object);

            if (statusCode == 401) {
                if (object.contains("expired")) {
                    expiredType = 2;
                    ApiRequests.refreshToken(refreshLoginCallback);
                }
            } else {

                int liveCount = PreferenceUtil.getIntOrDefault(AppContext.getAppContext(),"dayLive",0);
                if (liveCount<5){

                    // liveCount is captured at the moment of failure; the incremented value is
                    // written only when the delayed retry runs, just after its request is sent.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry recomputes the shared date key, so a later success stores
                            // the flag for the day the retry actually ran.
                            dateKey = DateUtil.formatDate(System.currentTimeMillis());
                            // dayStart is obtained by formatting now as a day-start string and
                            // parsing it back; loginTime falls back to now when no login time is
                            // stored for this user sub.
                            Long dayStart = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
                            long loginTime = PreferenceUtil.getLong(getApplicationContext(), AppContext.getInstance().getUserSub() + "logintime", System.currentTimeMillis());
                            ApiRequests.reportActive(dayStart,loginTime,dayLiveCallback);

                            // 重新上传  并保存一下统计
                            PreferenceUtil.putPreference(AppContext.getAppContext(),"dayLive",liveCount+1);
                        }
                    },2000);

                }else {
                    // 清零
                    PreferenceUtil.putPreference(AppContext.getAppContext(),"dayLive",0);
                }
            }
        }

        @Override
        public void onSuccess(int i, Header[] headers, String object) {

            // 成功后清零
            PreferenceUtil.putPreference(AppContext.getAppContext(),"dayLive",0);
            LogUtil.logError("statistics_new", "会员用户日常打开统计" + "onSuccess" + object);

            // Stores the "reported today" flag for this date key and user sub, so syncLoginStats
            // skips reportActive while the date key stays the same.
            PreferenceUtil.putPreference(getApplicationContext(), dateKey + AppContext.getInstance().getUserSub(), true);
        }
    };


    /**
     * Set to 1 when the use report hits an expired token and to 2 when the daily-active report
     * does.
     */
    private int expiredType = 0;
    /**
     * Handles the use-and-start report with its own "everyopen" counter and a limit of 3. Counts
     * 0, 1 and 2 each allow a retry, so the fourth failure in a row resets the counter. A 401
     * containing "expired" refreshes only the access token, through loginCallback.
     */
    private TextHttpResponseHandler everyOpenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String object, Throwable throwable) {

            LogUtil.logError("statistics_new", statusCode + "会员用户日常使用统计onFailure" + object);
            if (statusCode == 401) {
                if (object.contains("expired")) {
                    expiredType = 1;
                    ApiRequests.refreshToken(loginCallback);
                }
            } else {
                int openCount = PreferenceUtil.getIntOrDefault(AppContext.getAppContext(),"everyopen",0);
                if (openCount<3){
                    // Retries reuse this same callback, so each further failure comes back into
                    // this branch with the stored count.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiRequests.reportUseAndStart(everyOpenCallback);
                            PreferenceUtil.putPreference(AppContext.getInstance(),"everyopen",openCount+1);
                        }
                    },2000);

                }else {
                    PreferenceUtil.putPreference(AppContext.getInstance(),"everyopen",0);
                }
                // 三次失败清0
            }
        }

        @Override
        public void onSuccess(int i, Header[] headers, String object) {
            PreferenceUtil.putPreference(AppContext.getInstance(),"everyopen",0);
            LogUtil.logError("statistics_new", "会员用户日常使用统计" + "onSuccess" + object);

        }
    };

    protected TextHttpResponseHandler loginCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String object) {

            // The body must parse to a map holding access_token. Only the access token is replaced
            // here, whereas refreshLoginCallback replaces both tokens.
            String access_token = JsonUtil.parseMap(object).get("access_token").toString();
            AppContext.getInstance().setAccessToken(access_token);
            //token更新后,重新上报日常使用统计
            ApiRequests.reportUseAndStart(everyOpenCallback);
        }

        @Override
        public void onFailure(int i, Header[] headers, String object, Throwable throwable) {

        }
    };
    protected TextHttpResponseHandler refreshLoginCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, String object) {

            // The body is parsed twice and must hold both access_token and refresh_token.
            String access_token = JsonUtil.parseMap(object).get("access_token").toString();
            String refresh_token = JsonUtil.parseMap(object).get("refresh_token").toString();
            AppContext.getInstance().setAccessToken(access_token);
            AppContext.getInstance().setRefreshToken(refresh_token);

            //token更新后,重新上报日常打开统计
            dateKey = DateUtil.formatDate(System.currentTimeMillis());
            Long dayStart = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
            long loginTime = PreferenceUtil.getLong(getApplicationContext(), AppContext.getInstance().getUserSub() + "logintime", System.currentTimeMillis());
            ApiRequests.reportActive(dayStart,loginTime,dayLiveCallback);
        }

        @Override
        public void onFailure(int i, Header[] headers, String object, Throwable throwable) {

        }
    };

    @Override
    public void onCreate() {

        // The first poll is sent at once; the Timer then polls every second, starting after a
        // one-second delay.
        Message message = new Message();
        message.what = 1;
        taskHandler.sendMessage(message);
        timer.schedule(timerTask, 1000, 1000);
        super.onCreate();
    }

    /**
     * Called on each entry into the app. The daily-active report is skipped once a success has
     * stored the flag for today's date key and user sub, while the use-and-start report is sent on
     * every entry.
     */
    private void syncLoginStats() {
        dateKey = DateUtil.formatDate(System.currentTimeMillis());
        Long dayStart = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        long loginTime = PreferenceUtil.getLong(getApplicationContext(), AppContext.getInstance().getUserSub() + "logintime", System.currentTimeMillis());
        if (!PreferenceUtil.getBoolean(getApplicationContext(), dateKey + AppContext.getInstance().getUserSub(), false)) {
            ApiRequests.reportActive(dayStart,loginTime,dayLiveCallback);
        }

        ApiRequests.reportUseAndStart(everyOpenCallback);
    }

    @Override
    public void onDestroy() {
        //任务取消
        timer.cancel();

        // Drops pending retries so no delayed report runs once the service is gone.
        mainHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Handles the sign-in report. A failure other than 401 or 429 replaces the stored "statistics"
     * list with an empty one, while those two codes leave it as it is. A success removes the first
     * ten entries.
     */
    private TextHttpResponseHandler statisticsUploadCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String object, Throwable throwable) {
            if (statusCode != 401 && statusCode != 429) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");
            } else {
                String statisticsJson = PreferenceUtil.getString(getApplicationContext(),
                        "statistics", "[]");
                LogUtil.logVerbose("read", statisticsJson);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String object) {
            String statisticsJson = PreferenceUtil.getString(getApplicationContext(),
                    "statistics", "[]");
            List statisticsList = JsonUtil.parseList(statisticsJson);

            // Example: 25 stored entries keep entries 10 to 24, so 15 remain; 7 entries become
            // "[]"; an empty list is left unchanged.
            if (statisticsList.size() == 0) {
                LogUtil.logVerbose("dataLogin_success_0", "");

            } else if (statisticsList.size() < 10) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");

            } else {

                PreferenceUtil.putPreference(
                        getApplicationContext(),
                        "statistics",
                        JsonUtil.toJson(statisticsList.subList(10,
                                statisticsList.size())));

            }

        }
    };

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    private void uploadStatistics() {
        ApiRequests.reportSignIn(getApplicationContext(),
                statisticsUploadCallback);

    }

    /**
     * Applies the same keep-or-discard and trim-by-ten rules as statisticsUploadCallback, here
     * after the sign-out report and without logging.
     */
    private TextHttpResponseHandler statisticsClearCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String object, Throwable throwable) {
            if (statusCode != 401 && statusCode != 429) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");
            } else {
                String statisticsJson = PreferenceUtil.getString(getApplicationContext(),
                        "statistics", "[]");
            }
        }

        @Override

        public void onSuccess(int statusCode, Header[] headers, String object) {
            String statisticsJson = PreferenceUtil.getString(getApplicationContext(),
                    "statistics", "[]");
            List statisticsList = JsonUtil.parseList(statisticsJson);

            if (statisticsList.size() == 0) {

            } else if (statisticsList.size() < 10) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");

            } else {

                PreferenceUtil.putPreference(
                        getApplicationContext(),
                        "statistics",
                        JsonUtil.toJson(statisticsList.subList(10,
                                statisticsList.size())));
            }
        }
    };

    /**
     * Called when the top package moves from this app to another one.
     */
    private void clearStatistics() {
        ApiRequests.reportSignOut(getApplicationContext(), statisticsClearCallback);

    }

}
