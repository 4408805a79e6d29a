/*
 * Runs the launch screen: a first-run image pager or a normal start with an update check, an
 * optional full-screen ad with a five-second skip countdown, and a preload of login, purchase
 * history, rounds, collections and albums before MainActivity starts. Control passes through
 * chained HTTP callbacks: setupSplashFlow, versionCallback, requestAdInfo, adCallback,
 * loadDataThenEnter, historyCallback, baseDayCallback or roundCallback, collectionCallback,
 * allAlbumCallback, then fetchAlbumDetails. The shared flags adReady and dataReady decide when to
 * leave: whichever finishes last, the ad countdown or the preload, starts MainActivity. Failed
 * requests go through handleError, which refreshes the token or retries by a numeric code that
 * retryRequest maps back to a request. A ten-second timeout enters MainActivity if the chain
 * stalls while no ad is showing.
 */
package com.qh.tesla.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.TextHttpResponseHandler;
import com.hejunlin.superindicatorlibray.CircleIndicator;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.PushService;
import com.qh.tesla.api.StatisticsLogger;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.adapter.BlockViewPagerAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Apps;
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.HomeRoundBean;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.bean.NewABVersion;
import com.qh.tesla.bean.OpenScreenAD;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.db.MigrationOpenHelper;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.FileDownloader;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.NextStageCalculator;
import com.qh.tesla.util.PermissionHelper;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.TrialStatisticsUtil;
import com.qh.tesla.widget.PrivacyDialog;

import ralrono.th.greeandao.MediaDaoMaster;
import ralrono.th.greeandao.MediaEntity;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener {

    private static String TAG = "SplashActivity";

    private TextView goButton;
    private CircleIndicator indicator;
    private ViewPager viewPager;

    private ImageView splashImage;
    private FrameLayout viewPageLayout;

    private RelativeLayout openAdLayout;
    private LinearLayout splashView;
    private ImageView adImage;
    private Button skipButton;
    /**
     * Created only in startCountdown, so it exists only once an ad response with code 200 has
     * arrived.
     */
    private CountDownTimer countDownTimer;
    private ProgressDialog downloadDialog;

    private List<CollectionMedia> collectionMedias = new ArrayList<>();
    /**
     * Request code saved by handleError before a token refresh, so tokenCallback can replay that
     * request through retryRequest.
     */
    protected int retryType = 0;
    private PopupWindow updatePopup;
    /**
     * Taken from the version response; downloadApk fetches from it.
     */
    private String apkUrl;
    /**
     * Fixed target under the external storage root, computed when the activity is constructed and
     * shared by downloadApk and installApk.
     */
    private String apkPath = buildApkPath();
    /**
     * Set by measurePopupSize to 70% of the display and read when the update PopupWindow is built,
     * so they must be measured first.
     */
    private int popupWidth;
    private int popupHeight;
    /**
     * Carries the short delayed posts and the timeout; onDestroy removes everything still queued
     * on it.
     */
    private Handler mainHandler = new Handler();
    private List<String> tempNames = new ArrayList<>();
    private String albumCode;
    private String albumVersion;
    private String albumYearMonth;
    private List<AlbumXMedias> albumMedias = new ArrayList<>();
    private AlbumPublish albumPublish;
    private SQLiteDatabase database;
    /**
     * Replaced with a new list for each key in historyCallback, so each map entry owns its own
     * list.
     */
    private List<String> historyVersionList;
    /**
     * Read per user from preferences in loadDataThenEnter.
     */
    private boolean hasHistory = false;

    /**
     * Kept from historyCallback so baseDayCallback can pass them to
     * TrialStatisticsUtil.sendRecord.
     */
    private String maxMonth;
    private String maxVersion;
    /**
     * Created only when the update button is tapped; the permission and activity result overrides
     * forward to it.
     */
    private PermissionHelper permissionHelper;


    /**
     * One pager page per drawable, shown only on the first-run path.
     */
    private int[] splashImages = new int[]{
            R.drawable.icon_splash1,
            R.drawable.icon_splash2,
            R.drawable.icon_splash3};
    /**
     * Starts at 5 and is decremented on each countdown tick to label the skip button.
     */
    private Integer countdownSeconds = 5;

    /**
     * Remains -1 until an ad response arrives; onClick picks its branch by this value.
     */
    private int linkType = -1;
    private int adId = -1;
    private String adName;
    private String linkAddress;
    private String adPicUrl;

    /**
     * adReady is true while an ad is on screen, and enterMainActivity starts nothing while it is
     * true. dataReady marks that the preload finished or was skipped, letting the skip button or
     * the countdown end go straight to MainActivity.
     */
    private boolean adReady = false;
    private boolean dataReady = false;

    /**
     * Posted ten seconds after each loadDataThenEnter call; once the activity is finishing or an
     * ad is showing it does nothing, otherwise it shows a server error toast and enters anyway.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "run: 服务器内部错误，请稍后重试~");
            if (SplashActivity.this.isFinishing() || adReady) {
                return;
            }
            Toast.makeText(AppContext.getInstance(), "服务器内部错误，请稍后重试~", Toast.LENGTH_SHORT).show();
            enterMainActivity();
        }
    };
    /**
     * Every outcome leads either to an update popup or to requestAdInfo; guideShown ends up true
     * only when the server offers a newer version with a download URL.
     */
    private TextHttpResponseHandler versionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Retry code 6 lets handleError replay the version check after a token refresh or a
            // 429.
            handleError(statusCode, responseString, 6);
            AppContext.getInstance().setGuideShown(false);
            requestAdInfo();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

            final Apps apps = JsonUtil.fromJson(responseString, Apps.class);
            if (apps != null) {
                apkUrl = apps.getAppUrl();
                AppContext.getInstance().setLatestVersion(apps.getVersion());
                // Update only when the URL is present and the server version is greater. Example:
                // server "2.10.0" against installed "2.9.3" compares 10 with 9 and returns 1, so
                // the update path runs.
                if (!TextUtils.isEmpty(apkUrl) && compareVersion(apps.getVersion(), getVersionName()) > 0) {
                    AppContext.getInstance().setGuideShown(true);
                    // After 10 ms the raw JSON's isForced field picks the popup: "1" shows the
                    // forced layout, "2" the optional one, and an empty or other value or a parse
                    // error goes on to the ad request.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(responseString);
                                String isForced = object.optString("isForced");
                                if (TextUtils.isEmpty(isForced)) {
                                    requestAdInfo();
                                } else {
                                    if ("1".equals(isForced)) {
                                        showForcedUpdate();
                                    } else if ("2".equals(isForced)) {
                                        showOptionalUpdate();
                                    } else {
                                        requestAdInfo();
                                    }
                                }
                            } catch (Exception e) {
                                requestAdInfo();
                                e.printStackTrace();
                            }

                        }
                    }, 10);
                } else {
                    AppContext.getInstance().setGuideShown(false);
                    requestAdInfo();
                }
            } else {
                AppContext.getInstance().setGuideShown(false);
                requestAdInfo();
            }
        }
    };
    /**
     * Set to "0", "1" or "00" by requestAdInfo and sent with every ad statistics event.
     */
    private String payFlag = "00";
    /**
     * On code 200 the ad is shown and counted; either way loadDataThenEnter runs, so the data
     * chain loads during the countdown.
     */
    TextHttpResponseHandler adCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e(TAG, "onFailure: " + responseString);
            loadDataThenEnter();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: " + responseString);

            OpenScreenAD openScreenAd = com.alibaba.fastjson.JSONObject.parseObject(responseString, OpenScreenAD.class);
            // With any other code adReady stays false and the splash image stays visible.
            if (openScreenAd.code == 200) {
                adReady = true;
                adPicUrl = openScreenAd.data.pic;
                adId = openScreenAd.data.id;
                adName = openScreenAd.data.name;
                linkType = openScreenAd.data.linkType;
                linkAddress = openScreenAd.data.linkAddressAndroid;

                openAdLayout.setVisibility(View.VISIBLE);
                splashImage.setVisibility(View.GONE);
                // Glide loads with the application context, so the load is skipped once this
                // activity is finishing or destroyed; the countdown still starts.
                if (!isActivityGone(SplashActivity.this)) {
                    Glide.with(AppContext.getInstance()).load(adPicUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).into(adImage);
                }
                startCountdown();
                // A failure here uses retry code 10, which resends the same ad impression record.
                TrialStatisticsUtil.saveAndSend(adId, adName, adStatCallback);
                StatisticsLogger.logShowScreenAds(adId + "", adName, linkType, payFlag);

            }
            // With adReady true the data chain still runs, but enterMainActivity waits for the
            // skip button or the countdown end.
            loadDataThenEnter();
        }
    };
    /**
     * Only logs its results; failures go to handleError with code 10 for a possible retry.
     */
    TextHttpResponseHandler adStatCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 10);
            Log.e(TAG, "onFailure: " + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: " + responseString);
        }
    };

    /**
     * Keyed by the history response's keys, each holding year-month strings; purchaseTimes and
     * multiVersions hold lists parallel to historyVersions by index.
     */
    private Map<String, List<String>> historyVersions = new HashMap<>();
    private Map<String, List<String>> purchaseTimes = new HashMap<>();
    private Map<String, List<String>> multiVersions = new HashMap<>();

    /**
     * Starts the data chain for a logged-in user with network access; success ends in
     * baseDayCallback or roundCallback.
     */
    private TextHttpResponseHandler historyCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A 401 goes to handleError with code 1, which may refresh the token and replay this
            // sync; any other failure enters MainActivity with what is already cached.
            if (statusCode == 401) {
                handleError(statusCode, responseString, 1);
            } else {
                dataReady = true;
                enterMainActivity();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (responseString != null) {
                AppContext.getInstance().setNetworkAvailable(true);
                // The raw response is cached per user under "buy_history" plus the user sub.
                PreferenceUtil.putPreference(SplashActivity.this, "buy_history" + AppContext.getInstance().getUserSub(),
                        responseString);
                final HistoryVersion version = JsonUtil.fromJson(responseString, HistoryVersion.class);
                if (version != null) {

                    if (version.getHistoryVersions() != null) {
                        for (Map.Entry<String, List<String>> entry : version.getHistoryVersions().entrySet()) {
                            // A fresh list per key, so filterOldVersions removes from this copy
                            // rather than from the parsed object's list.
                            historyVersionList = new ArrayList<>();
                            for (String v : entry.getValue()) {
                                historyVersionList.add(v);
                            }
                            historyVersions.put(entry.getKey(), historyVersionList);
                        }
                        for (Map.Entry<String, List<String>> entry : version.getPurchaseTime().entrySet()) {
                            List<String> value = entry.getValue();
                            // purchaseTimes stores the parsed list itself, so filtering removes
                            // from the response object's list.
                            purchaseTimes.put(entry.getKey(), value);
                        }
                        for (Map.Entry<String, List<String>> entry : version.getMultiVersion().entrySet()) {
                            List<String> temp = new ArrayList<>();
                            for (String v : entry.getValue()) {
                                temp.add(v);
                            }
                            multiVersions.put(entry.getKey(), temp);
                        }
                        filterOldVersions();
                        List<NewABVersion> abVersions = new ArrayList<>();
                        // Flattens the filtered map into one NewABVersion per key and month.
                        // purchaseTime and multiVersion are attached by index only when their list
                        // has the same length; for key "A" with months ["201801","201802"] and two
                        // purchase times, entry i gets purchase time i, while with one purchase
                        // time both stay unset.
                        for (Map.Entry<String, List<String>> entry : historyVersions.entrySet()) {
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                NewABVersion abVersion = new NewABVersion();
                                abVersion.version = entry.getKey();
                                abVersion.yearsMonth = entry.getValue().get(i);
                                if (purchaseTimes.get(entry.getKey()) != null
                                        && purchaseTimes.get(entry.getKey()).size() == entry.getValue().size()) {
                                    abVersion.purchaseTime = purchaseTimes.get(entry.getKey()).get(i);
                                }
                                if (multiVersions.get(entry.getKey()) != null
                                        && multiVersions.get(entry.getKey()).size() == entry.getValue().size()) {
                                    abVersion.multiVersion = multiVersions.get(entry.getKey()).get(i);
                                }
                                abVersions.add(abVersion);
                            }
                        }
                        AppContext.getInstance().setAbVersions(abVersions);
                        AppContext.getInstance().setCategoryMonthMap(historyVersions);
                        AppContext.getInstance().setPurchaseTime(purchaseTimes);
                        AppContext.getInstance().setMultiVersion(multiVersions);
                        AppContext.getInstance().setCurrentVersion(version.getVersion());
                        version.setCreateDay(PhoneUtils.getCurrentDay());
                        version.setHistoryVersions(historyVersions);
                        MediaDbManager.getInstance().saveHistoryVersion(version);
                    } else {
                        AppContext.getInstance().setCategoryMonthMap(version.getHistoryVersions());
                        AppContext.getInstance().setMultiVersion(version.getMultiVersion());
                        AppContext.getInstance().setCurrentVersion(version.getVersion());
                        version.setCreateDay(PhoneUtils.getCurrentDay());
                        version.setHistoryVersions(version.getHistoryVersions());
                        MediaDbManager.getInstance().saveHistoryVersion(version);
                    }
                }
                // A response that does not parse skips the caching below and goes straight to the
                // rounds.
                if (version == null) {
                    ApiRequests.getHistoryVersionRound(roundCallback);
                    return;
                }
                // The max version and max month are stored in AppContext as cacheToken and
                // cacheKey, as they stand.
                AppContext.getInstance().cacheToken = version.getMaxVersion();
                AppContext.getInstance().cacheKey = version.getMaxMonth();
                String orderCategory = version.getOrderCategory();
                // Saved under "isDQS"; requestAdInfo reads it on later launches to set roleFlag
                // and payFlag.
                PreferenceUtil.putString(getApplicationContext(), "isDQS", orderCategory);
                // Only order categories containing "G1" look up the next stage. A result longer
                // than 3 characters is expected to be a comma-separated pair, and both parts are
                // stored and sent to the base-day request. Anything shorter goes on to the rounds.
                if (!TextUtils.isEmpty(orderCategory) && orderCategory.contains("G1")) {
                    maxMonth = version.getMaxMonth();
                    maxVersion = version.getMaxVersion();
                    String nextStage = NextStageCalculator.getNextStage(maxVersion, maxMonth);
                    if (nextStage.length() > 3) {
                        String[] split = nextStage.split(",");
                        AppContext.getInstance().userAvatarUrl = split[0];
                        AppContext.getInstance().userPhone = split[1];
                        ApiRequests.postExpireRule(split[0], split[1], baseDayCallback);
                    } else {
                        ApiRequests.getHistoryVersionRound(roundCallback);
                    }
                } else {
                    ApiRequests.getHistoryVersionRound(roundCallback);
                }
            }
        }
    };
    /**
     * Both outcomes go on to the rounds, as the login does. A response code other than "200" leaves
     * the user fields as historyCallback set them.
     */
    TextHttpResponseHandler baseDayCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A failed base-day request leaves loginType "E" and the chain continues.
            AppContext.getInstance().loginType = "E";
            ApiRequests.getHistoryVersionRound(roundCallback);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(responseString);
            String code = jsonObject.getString("code");
            if ("200".equals(code)) {
                com.alibaba.fastjson.JSONObject dataObject = jsonObject.getJSONObject("data");
                String baseDay = dataObject.getString("baseDay");
                String purchaseTime = dataObject.getString("purchaseTime");
                String type = dataObject.getString("type");
                // A base day of today or later clears the user fields and ends with loginType "E";
                // an earlier base day sends the trial record and stores type in loginType,
                // purchaseTime in userEmail and baseDay in userRegion.
                if (!DateUtil.isBeforeToday(baseDay)) {
                    AppContext.getInstance().loginType = "";
                    AppContext.getInstance().userRegion = "";
                    AppContext.getInstance().userEmail = "";
                    AppContext.getInstance().userPhone = "";
                    AppContext.getInstance().userAvatarUrl = "";
                    AppContext.getInstance().loginType = "E";
                } else {
                    TrialStatisticsUtil.sendRecord(type, maxMonth, maxVersion);
                    AppContext.getInstance().loginType = type;
                    AppContext.getInstance().userEmail = purchaseTime;
                    AppContext.getInstance().userRegion = baseDay;
                }
            }
            ApiRequests.getHistoryVersionRound(roundCallback);
        }
    };
    /**
     * Failure uses retry code 3; success saves the deduplicated round names and moves on to
     * collections.
     */
    private TextHttpResponseHandler roundCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 3);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: mRoundHandler = " + responseString);
            List<HomeRoundBean> rounds = JsonUtil.parseArray(responseString, HomeRoundBean.class);
            List<String> names = new ArrayList<String>();
            // Names are collected in response order, duplicates included, before deduplication.
            for (HomeRoundBean round : rounds) {
                names.add(round.getName());
            }
            // Remove duplicate names, keeping the first occurrence
            if (names.size() > 0) {
                // j runs downward so removing index j never shifts an index still to be visited.
                // Example: [A,B,A,C,B] loses index 2 when i is 0, giving [A,B,C,B], then index 3
                // when i is 1, giving [A,B,C].
                for (int i = 0; i < names.size() - 1; i++) {
                    for (int j = names.size() - 1; j > i; j--) {
                        if (names.get(j).equals(names.get(i))) {
                            names.remove(j);
                        }
                    }
                }
            }
            AppContext.getInstance().setRoundNames(names);
            // Stored as a JSON array string.
            MediaDbManager.getInstance().saveRoundVersion(JsonUtil.toJson(names));
            // Collections are requested only after the round names are set and saved.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getCollectionMedias(collectionCallback);
                }
            }, 10);
        }
    };
    /**
     * Failure uses retry code 2. Success rebuilds the collected media id set from scratch, so ids
     * from an earlier load do not linger.
     */
    private TextHttpResponseHandler collectionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 2);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: mCollectionHandler = " + responseString);
            collectionMedias = JsonUtil.parseArray(responseString, CollectionMedia.class);

            AppContext.getInstance().getCollectedMedPubIds().clear();
            for (CollectionMedia media : collectionMedias) {
                AppContext.getInstance().getCollectedMedPubIds().add(media.getMedia().getMedPubId());
            }
            scheduleAlbumFetch();
        }
    };
    /**
     * Caches the purchase history response per user and then schedules the album fetch; failure
     * uses retry code 1.
     */
    private TextHttpResponseHandler buyHistoryCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (responseString != null) {
                PreferenceUtil.putPreference(SplashActivity.this, "buy_history" + AppContext.getInstance().getUserSub(),
                        responseString);
                scheduleAlbumFetch();
            }
        }
    };
    /**
     * Replayed by retry code 4 with albumCode, albumVersion and albumYearMonth. A parsed publish
     * is synced, then each album group's medias are saved under its cbsNumber and year-month.
     */
    private TextHttpResponseHandler albumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 4);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (albumPublish != null) {
                albumMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(),
                        AlbumXMedias.class);
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias album : albumMedias) {
                    MediaDbManager.getInstance().saveMedias(album.getMedias(), albumPublish.getCbsNumber(),
                            album.getYearsMonth());
                }
            }
        }
    };
    /**
     * Failure uses retry code 5. Success calls fetchAlbumDetails even when the response does not
     * parse, so the chain always moves on.
     */
    private TextHttpResponseHandler allAlbumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 5);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: mTHandler = " + responseString);
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (albumPublish != null) {
                albumMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(),
                        AlbumXMedias.class);
                // Stale albums are cleaned for every group before the sync and the saves, so the
                // new medias are not removed by the cleanup.
                for (AlbumXMedias album : albumMedias) {
                    MediaDbManager.getInstance().cleanStaleAlbums(album, albumPublish.getCbsNumber());
                }
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias album : albumMedias) {
                    MediaDbManager.getInstance().saveMedias(album.getMedias(), albumPublish.getCbsNumber(),
                            album.getYearsMonth());
                }
            }
            fetchAlbumDetails();
        }
    };
    /**
     * One request per round name; neither outcome enters MainActivity, because fetchAlbumDetails
     * has already done so.
     */
    private TextHttpResponseHandler albumRoundCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 3);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: mRHandler = " + responseString);
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);

            if (albumPublish != null) {
                albumMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);

                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias album : albumMedias) {
                    MediaDbManager.getInstance().saveMedias(album.getMedias(), albumPublish.getCbsNumber(),
                            album.getYearsMonth());
                }
            }
        }
    };
    /**
     * Runs the delayed version-popup choice and the one-second retries of the trial and age
     * requests.
     */
    private Handler delayHandler = new Handler();
    private List<AgeSelectBean> ageSelects = new ArrayList<>();
    /**
     * A failure retries after one second with no limit. On success the first AgeSelectBean becomes
     * the selected age and its age requests albums; an empty list enters MainActivity directly.
     */
    private TextHttpResponseHandler trialCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("tiyanbao", responseString);
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getExpackages(trialCallback);
                }
            }, 1000L);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("tiyanbao", responseString);
            if (responseString != null) {
                ageSelects = JsonUtil.parseArray(responseString, AgeSelectBean.class);
                if (ageSelects.size() > 0) {
                    AppContext.getInstance().setAgeSelect(ageSelects.get(0));
                    ApiRequests.getAlbumsRound(ageSelects.get(0).getAge(), ageCallback);
                } else {
                    enterMainActivity();
                }
            }
        }
    };
    /**
     * A failure retries the same first age after 1000 ms. Success marks the ad as shown, keeps the
     * first age as selected only when the response has album groups and clears it otherwise, and
     * then always enters MainActivity.
     */
    private TextHttpResponseHandler ageCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getAlbumsRound(ageSelects.get(0).getAge(), ageCallback);
                }
            }, 1000);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AppContext.getInstance().setAdShown(true);
            AlbumPublish publish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (publish != null) {
                List<AlbumXMedias> albumXMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);
                MediaDbManager.getInstance().syncAlbumPublish(publish, responseString);
                for (AlbumXMedias album : albumXMedias) {
                    MediaDbManager.getInstance().saveMedias(album.getMedias(), publish.getCbsNumber(),
                            album.getYearsMonth());
                }
                if (albumXMedias.size() > 0) {
                    AppContext.getInstance().setAgeSelect(ageSelects.get(0));
                } else {
                    AppContext.getInstance().setAgeSelect(null);
                }
            } else {
                AppContext.getInstance().setAgeSelect(null);
            }
            enterMainActivity();
        }
    };

    /**
     * Time of the last accepted entry; enterMainActivity ignores calls within 2000 ms of it, since
     * the timeout, failures and album details can each call it.
     */
    private long lastExitTime = 0L;
    /**
     * Built from the external storage root as Tesla/download.
     */
    public final String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "Tesla" + File.separator + "download";
    /**
     * Failure uses code 0, which makes handleError log the user out on an expired token. Success
     * stores both new tokens and replays the request saved in retryType.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            String access_token = JsonUtil.parseMap(responseString).get("access_token").
                    toString();
            AppContext.getInstance().setAccessToken(access_token);
            String refresh_token = JsonUtil.parseMap(responseString).get("refresh_token").
                    toString();
            AppContext.getInstance().setRefreshToken(refresh_token);
            retryRequest(retryType);
        }
    };
    /**
     * Message 1 carries a progress percentage as text in obj: below 100 it updates the dialog, at
     * 100 or more it closes the dialog and installs. Message 2 reports missing storage permission.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                String size = msg.obj.toString();
                int increase = Integer.parseInt(size);
                if (increase < 100) {
                    downloadDialog.setProgress(increase);
                } else {
                    downloadDialog.dismiss();
                    ToastUtils.showToast(SplashActivity.this, "下载完成");
                    installApk();
                }
            } else if (msg.what == 2) {
                downloadDialog.dismiss();
                ToastUtils.showToast(SplashActivity.this, "应用的存储权限未打开");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second launcher start while the app's task already exists finishes here, so the
        // running task comes back instead of a new splash.
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        // Lets the layout draw into a display cutout and logs any notch rectangles.
        com.smarx.notchlib.NotchScreenManager.getInstance().setDisplayInNotch(SplashActivity.this);
        com.smarx.notchlib.NotchScreenManager.getInstance().getNotchInfo(SplashActivity.this, new com.smarx.notchlib.INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(com.smarx.notchlib.INotchScreen.NotchScreenInfo info) {
                Log.i(TAG, "Is this screen notch? " + info.hasNotch);
                if (info.hasNotch) {
                    List<Rect> rects = info.notchRects;
                    for (Rect rect : rects) {
                        Log.i(TAG, "notch screen Rect =  " + rect.toShortString());
                    }
                }
            }
        });

        // Fullscreen and no-title must be set before setContentView, or requestWindowFeature
        // fails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        initViews();
    }

    private void initViews() {
        openAdLayout = (RelativeLayout) findViewById(R.id.ll_openAD);
        ImageView bottom_image = (ImageView) findViewById(R.id.bottom_image);
        ViewGroup.LayoutParams params = bottom_image.getLayoutParams();
        WindowManager windowManager = getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int x = point.x;
        int y = point.y;
        Log.e(TAG, "initView: " + y + "//" + x);
        // Integer division, so this log shows only the truncated ratio.
        Log.e(TAG, "initView: y/x=" + y / x + "----19/9=2");
        // On tall screens the bottom image fills what remains below a 450:800 area
        if (((float) y / x) > 2) {
            // Example: 1080 by 2340 gives a ratio of about 2.17, so a is 800 * 1080 / 450 = 1920
            // and the height is 420; 1080 by 1920 gives 1.78, so the height is 1920 / 6 = 320.
            int a = 800 * x / 450;
            Log.e(TAG, "initView: a=" + a);
            params.height = (y - a);
        } else {
            params.height = y / 6;
        }
        bottom_image.setLayoutParams(params);
        splashView = (LinearLayout) this.findViewById(R.id.splash_view);
        adImage = (ImageView) findViewById(R.id.ad_image);
        skipButton = (Button) findViewById(R.id.ad_timer);
        adImage.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        splashImage = (ImageView) findViewById(R.id.iv_splash_image);
        splashImage.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPageLayout = (FrameLayout) findViewById(R.id.fl_view_page);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        goButton = (TextView) findViewById(R.id.btn_gogogo);
        goButton.setOnClickListener(this);

        List<View> viewList = new ArrayList<>();
        // One ImageView per splash drawable feeds the first-run pager.
        for (int i = 0; i < splashImages.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(splashImages[i]);
            viewList.add(iv);

        }

        BlockViewPagerAdapter adapter = new BlockViewPagerAdapter(viewList);
        viewPager.setAdapter(adapter);

        // The privacy dialog appears only while "showprivacy" is true and analytics is enabled.
        // Cancel only shows a toast and the dialog cannot be dismissed otherwise, so the flow
        // waits until commit, which runs setupSplashFlow and clears the flag.
        if (PreferenceUtil.getBoolean(this, "showprivacy", true)) {
            if (AppContext.analyticsEnabled) {
                PrivacyDialog privacyDialog = new PrivacyDialog();
                privacyDialog.setOnCheckListener(new PrivacyDialog.PrivacyActionListener() {
                    @Override
                    public void onCancel() {
                        Toast.makeText(SplashActivity.this, "需要获取您的同意后才可继续使用巧虎视频乐园", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCommit() {
                        setupSplashFlow();
                        PreferenceUtil.putBoolean(SplashActivity.this, "showprivacy", false);
                    }
                });
                privacyDialog.setCancelable(false);
                privacyDialog.show(getFragmentManager(), "123");
            } else {
                setupSplashFlow();
            }
        } else {
            setupSplashFlow();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ends the first-run pager and stores the values setupSplashFlow checks, so this call
            // and every later launch take the normal path.
            case R.id.btn_gogogo:
                splashImage.setVisibility(View.VISIBLE);
                viewPageLayout.setVisibility(View.GONE);
                PreferenceUtil.putPreference(this, "fristJoinApp", false);
                PreferenceUtil.putPreference(this, "savelastVersionCode", 32800);
                PreferenceUtil.putPreference(this, "saveNowDate", DateUtil.currentDate());
                setupSplashFlow();
                break;
            // Skipping is treated like the countdown end: the timer stops, adReady is cleared, and
            // MainActivity starts at once if the data is ready, otherwise the data chain runs.
            case R.id.ad_timer:
                TrialStatisticsUtil.recordSkip(adId, adName);
                StatisticsLogger.logIgnoreScreenAds(adId + "", adName, linkType, payFlag);
                countDownTimer.cancel();
                adReady = false;
                if (dataReady) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    loadDataThenEnter();
                }
                break;
            // Records the click, then opens the ad link according to linkType; the countdown is
            // cancelled only after a link actually opens.
            case R.id.ad_image:
                TrialStatisticsUtil.recordClick(adId, adName, linkType);
                StatisticsLogger.logClickScreenAds(adId + "", adName, linkType, payFlag);
                BehaviorStats.reportOpenAd(adName);

                if (!TextUtils.isEmpty(linkAddress)) {

                    // Type 0 opens linkAddress with ACTION_VIEW.
                    if (linkType == 0) {
                        Uri webUri = Uri.parse(linkAddress);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                        startActivity(intent);
                    } else if (linkType == 1) {

                        // Type 1 builds the request from linkAddress split on commas, with the
                        // first part and, if present, the second part; the early return leaves the
                        // countdown running.
                        com.tencent.b.a.e.c_2 api = com.tencent.b.a.e.e_2.a(this, AppConstants.wechatAppId);
                        api.c();
                        if (!api.a()) return;

                        com.tencent.b.a.c.d_2.a_2 req = new com.tencent.b.a.c.d_2.a_2();
                        String[] split = linkAddress.split(",");
                        req.c = split[0];
                        if (split.length > 1) {
                            req.d = split[1];
                        }
                        req.e = 0;
                        api.a(req);

                    } else if (linkType == 2) {
                        String[] split = linkAddress.split(",");
                        Intent intent = getPackageManager().getLaunchIntentForPackage(split[0]);
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            if (split.length != 2) return;
                            if (TextUtils.isEmpty(split[1])) return;
                            Uri webUri = Uri.parse(split[1]);
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                            startActivity(webIntent);
                        }

                    } else if (linkType == 3) {


                        // Type 3 plays a video id in ADPlayActivity, and only for a logged-in
                        // user.
                        if (!AppContext.getInstance().isLoggedIn()) {
                            return;
                        }
                        Intent adIntent = new Intent(this, ADPlayActivity.class);
                        adIntent.putExtra("vid", linkAddress);
                        startActivity(adIntent);
                    } else {
                        return;
                    }
                    // adReady is not cleared here; when the user returns, onResume sees it still
                    // true and continues to MainActivity or the data chain.
                    countDownTimer.cancel();
                }
                break;
        }
    }

    public void startCountdown() {
        // Five one-second ticks; each tick shows the current count and then decrements it.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipButton.setText("跳过 " + String.valueOf(countdownSeconds) + " s");
                countdownSeconds--;
            }

            // Same exit as the skip button: adReady is cleared and MainActivity or the data chain
            // follows.
            @Override
            public void onFinish() {
                skipButton.setText("跳过 " + String.valueOf(countdownSeconds) + " s");
                countDownTimer.cancel();
                adReady = false;
                if (dataReady) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                } else {
                    loadDataThenEnter();
                }

            }
        }.start();
    }

    /**
     * Hides every splash view, then picks the normal start or the first-run pager. It also reports
     * a first open while "first_install" is true and copies the bundled asset on every call.
     */
    private void setupSplashFlow() {
        indicator.setViewPager(viewPager);
        openAdLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.GONE);
        viewPageLayout.setVisibility(View.GONE);
        goButton.setVisibility(View.GONE);

        boolean fristJoinApp = PreferenceUtil.getBoolean(this, "fristJoinApp", true);
        int savedVersionCode = PreferenceUtil.getIntOrDefault(this, "savelastVersionCode", 0);
        // Normal start when the app was opened before or the saved code is at least 32800. A fresh
        // install reads true and 0 and shows the pager; after the go button it reads false and
        // 32800.
        if (!fristJoinApp || savedVersionCode >= 32800) {
            viewPageLayout.setVisibility(View.GONE);
            goButton.setVisibility(View.GONE);
            splashImage.setVisibility(View.VISIBLE);

            // With network the version check runs after 10 ms; offline it goes straight to the ad
            // request.
            if (DeviceUtil.isNetworkAvailable()) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiRequests.getAppLatest("1", versionCallback);
                    }
                }, 10);
            } else {
                requestAdInfo();
            }

        } else {
            viewPageLayout.setVisibility(View.VISIBLE);
            goButton.setVisibility(View.VISIBLE);
            splashImage.setVisibility(View.GONE);
        }
        boolean aBoolean = PreferenceUtil.getBoolean(this, "first_install", true);
        if (aBoolean) {
            StatisticsReporter.getInstance().reportFirstOpen();
        }
        copyEncryptedAsset(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/DingTalk");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning while an ad is still marked showing, for example after opening its link,
        // counts as the ad being finished.
        if (adReady) {
            adReady = false;
            if (dataReady) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                loadDataThenEnter();
            }
        }
    }

    /**
     * Opens the database and restores the login before anything reads the token. Without a token,
     * or offline, it enters MainActivity with cached data; otherwise it starts the history sync.
     * Each call posts another ten-second timeout.
     */
    private void loadDataThenEnter() {
        openDatabase();
        restoreLogin();
        PreferenceUtil.putPreference(this, "already_show", true);
        hasHistory = PreferenceUtil.getBoolean(this, "hashistory" + AppContext.getInstance().getUserSub(), false);

        if (AppContext.getInstance().getAccessToken() == null) {
            dataReady = true;
            enterMainActivity();
        } else if (DeviceUtil.isNetworkAvailable()) {
            // Reloads the stored history versions through MediaDbManager before the request,
            // despite the method's name.
            clearCache();
            loadHistoryVersions();
        } else {
            clearCache();
            dataReady = true;
            enterMainActivity();
        }
        mainHandler.postDelayed(timeoutRunnable, 10000L);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionHelper is created only by the update button, so these results belong to its
        // requests.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void loadHistoryVersions() {
        // The history sync and the push device binding start together; only the sync continues the
        // chain.
        ApiRequests.syncHistoryVersion(historyCallback);
        PushService.bindDevice();
    }

    /**
     * Compares dotted version strings numerically; returns 1, 0 or -1.
     */
    public int compareVersion(String version1, String version2) {
        int i = 0, res = 0;
        if (version1.equals(version2)) {
            return res;
        } else {
            String[] versionArr1 = version1.split("\\.");
            String[] versionArr2 = version2.split("\\.");
            int min = Math.min(versionArr1.length, versionArr2.length);
            int diff = 0;
            while (i < min) {
                diff = Integer.parseInt(versionArr1[i]) - Integer.parseInt(versionArr2[i]);
                if (diff != 0) {
                    break;
                }
                i++;
            }
            // With equal shared parts, any extra non-zero part decides. Example: "1.2.1" against
            // "1.2" returns 1, "1.2" against "1.2.0" returns 0, and "1.10" against "1.9" returns 1
            // because parts compare as integers. Each part must parse as an integer, or parseInt
            // throws.
            if (diff == 0) {
                for (int j = i; j < versionArr1.length; j++) {
                    if (Integer.parseInt(versionArr1[j]) > 0) {
                        return 1;
                    }
                }

                for (int k = i; k < versionArr2.length; k++) {
                    if (Integer.parseInt(versionArr2[k]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                return diff > 0 ? 1 : -1;
            }
        }
    }

    /**
     * Logged-in users are targeted by the keys of the category month map, or by a fixed single label when
     * the map is empty. Guests get a different fixed label. roleFlag and payFlag become "1" when
     * the stored order category contains "G1" and "0" otherwise, and guests end with payFlag "00".
     */
    private void requestAdInfo() {
        PreferenceUtil.getString(this, "saveNowDate", "");
        MediaDbManager.getInstance().loadHistoryVersions();
        Map<String, List<String>> categoryMonthMap = AppContext.getInstance().getCategoryMonthMap();
        // The current date is saved on every ad request.
        PreferenceUtil.putPreference(this, "saveNowDate", DateUtil.currentDate());
        String isDQS = PreferenceUtil.getString(getApplicationContext(), "isDQS", "");
        String roleFlag = "0";
        payFlag = "0";
        if (!TextUtils.isEmpty(isDQS) && isDQS.contains("G1")) {
            roleFlag = "1";
            payFlag = "1";
        }
        if (AppContext.getInstance().isLoggedIn()) {
            // Example: a logged-in user whose map has keys "A" and "B" sends ["A","B"] as the ad
            // targets.
            if (categoryMonthMap != null && categoryMonthMap.size() > 0) {
                Set<String> keySet = categoryMonthMap.keySet();
                ApiRequests.postScreenAds(new ArrayList<>(keySet), roleFlag, adCallback);
            } else {
                ApiRequests.postScreenAds(new ArrayList<String>(Arrays.asList(new String[]{"非会员"})), roleFlag, adCallback);
            }
        } else {
            ApiRequests.postScreenAds(new ArrayList<String>(Arrays.asList(new String[]{"游客"})), roleFlag, adCallback);
            // Set after the request call, which is safe because adCallback reads payFlag later on
            // the same thread.
            payFlag = "00";
        }

    }

    private void scheduleAlbumFetch() {
        AppContext.getInstance().getCategoryMonthMap();
        // After 10 ms the tourist album list is requested, which leads on to fetchAlbumDetails.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAlbumList();
            }
        }, 10);
    }

    /**
     * Drops entries older than 201709 and keys left without entries.
     */
    private void filterOldVersions() {
        // String comparison works as date order here because the values are six-digit year-months:
        // "201708" is removed and "201709" and "201801" are kept. Removal goes through the
        // iterators so the map and lists can shrink while being walked.
        Iterator<String> iterator = historyVersions.keySet().iterator();
        String limit = "201709";
        while (iterator.hasNext()) {
            List<String> values = historyVersions.get(iterator.next());
            Iterator<String> temp = values.iterator();
            while (temp.hasNext()) {
                String value = temp.next();
                if (value.compareTo(limit) < 0) {
                    temp.remove();
                }
            }
            if (values.size() == 0) {
                iterator.remove();
            }
        }
        // Purchase times and multi-versions are filtered against the same limit, which keeps their
        // lengths in step with the history lists only when their values sort the same way.
        iterator = purchaseTimes.keySet().iterator();
        while (iterator.hasNext()) {
            List<String> values = purchaseTimes.get(iterator.next());
            Iterator<String> temp = values.iterator();
            while (temp.hasNext()) {
                String value = temp.next();
                if (value.compareTo(limit) < 0) {
                    temp.remove();
                }
            }
            if (values.size() == 0) {
                iterator.remove();
            }
        }
        iterator = multiVersions.keySet().iterator();
        while (iterator.hasNext()) {
            List<String> values = multiVersions.get(iterator.next());
            Iterator<String> temp = values.iterator();
            while (temp.hasNext()) {
                String value = temp.next();
                if (value.compareTo(limit) < 0) {
                    temp.remove();
                }
            }
            if (values.size() == 0) {
                iterator.remove();
            }
        }
    }


    private void fetchAlbumList() {
        ApiRequests.getTouristAlbums(allAlbumCallback);
    }

    private void fetchAlbumDetails() {
        // All round requests are fired without waiting for any response; their results are written
        // to the database whenever they arrive.
        for (int i = 0; i < AppContext.getInstance().getRoundNames().size(); i++) {
            ApiRequests.getAlbumsRound(AppContext.getInstance().getRoundNames().get(i), albumRoundCallback);
        }
        // The data counts as ready right after the requests are sent, so MainActivity may start
        // before the round albums are saved.
        dataReady = true;
        enterMainActivity();
    }

    private void enterMainActivity() {
        // With debugLogEnabled, a VIEW intent sets AppContext.appTag from its "vid" query
        // parameter; for the qhapp scheme a non-empty "qrNumber" replaces it.
        if (AppContext.debugLogEnabled) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                AppContext.appTag = data.getQueryParameter("vid");
                if ("qhapp".equals(data.getScheme())) {
                    String qrNumber = data.getQueryParameter("qrNumber");
                    if (!TextUtils.isEmpty(qrNumber)) {
                        AppContext.appTag = qrNumber;
                    }
                }
            }
        }
        long currentTime = System.currentTimeMillis();
        // lastExitTime is updated even when adReady blocks the start, so a second call within 2000
        // ms is ignored as well.
        if ((currentTime - lastExitTime) > 2000) {
            lastExitTime = currentTime;
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, removing this splash
            // from it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            if (!adReady) {
                startActivity(mainIntent);
                finish();
            }
        }
    }

    private void clearCache() {
        MediaDbManager.getInstance().loadHistoryVersions();
    }

    private void openDatabase() {
        // Reuses an open database, so repeated loadDataThenEnter calls do not reopen it; otherwise
        // it opens "tesla-db" and installs a new DAO session in AppContext.
        if (database != null && database.isOpen()) {
            return;
        }
        database = new MigrationOpenHelper(this, "tesla-db", null).getWritableDatabase();
        AppContext.getInstance().setDaoSession(new MediaDaoMaster(database).newSession());
    }

    private void restoreLogin() {
        LoginUserBean user = loadLoginUser();
        // Only a stored user with a sub counts as logged in; the tokens and nickname are copied
        // into AppContext and the download directories are set.
        if (user != null && user.getSub() != null) {
            AppContext.getInstance().setLoggedIn(true);
            AppContext.getInstance().setUserSub(user.getSub());
            AppContext.getInstance().setAccessToken(user.getAccess_token());
            AppContext.getInstance().setRefreshToken(user.getRefresh_token());
            AppContext.getInstance().setNickname(user.getNickname());
            setupStorageDirs();
        }
    }

    public LoginUserBean loadLoginUser() {
        return MediaDbManager.getInstance().getLoginUser();
    }

    private void setupStorageDirs() {
        // Allows two downloads at once and uses a per-user video path built from the user sub. The
        // encrypted file path matches where copyEncryptedAsset writes.
        DownloadManager.getInstance(this).setMaxTaskCount(2);
        DownloadManager.getInstance(this).setDownloadPath(getExternalFilesDir("video") + AppContext.getInstance().getUserSub());
        DownloadManager.getInstance(this).
                setEncryptedFilePath(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/DingTalk/encryptedApp.dat");
    }

    /**
     * On a 401 whose description contains "expired": retryType 0 means the token refresh itself
     * failed, so the user is logged out and sent to login, and the timeout is removed first so it
     * cannot also start MainActivity. Any other retryType is stored and a refresh is started;
     * tokenCallback then replays that request. A 429 replays the request after 800 ms.
     */
    public void handleError(int statusCode, String responseString, final int retryType) {
        // The offline toast appears for any error, and handling then goes on as usual.
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(this, "当前网络不佳,请检查网络");
        }
        ErrorMessage msg = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (msg != null && statusCode == 401) {
            if (msg.getError_description().contains("expired")) {
                if (retryType == 0) {
                    AppContext.getInstance().logout();
                    LoginNavigator.startLoginActivity(this);
                    mainHandler.removeCallbacks(timeoutRunnable);
                    finish();

                } else {
                    this.retryType = retryType;
                    ApiRequests.refreshToken(tokenCallback);
                }
            }
        }
        // A 429 retries after 800 ms whether or not the body parsed.
        if (statusCode == 429) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryRequest(retryType);
                }
            }, 800);
        }
    }

    private void retryRequest(int retryType) {
        // Codes: 0 token refresh, 1 history sync, 2 collections, 3 rounds, 4 album by version, 5
        // tourist albums, 6 version check, 10 ad impression record. Any other code does nothing.
        if (retryType == 0) {
            ApiRequests.refreshToken(tokenCallback);
        } else if (retryType == 1) {
            ApiRequests.syncHistoryVersion(historyCallback);
        } else if (retryType == 2) {
            ApiRequests.getCollectionMedias(collectionCallback);
        } else if (retryType == 3) {
            ApiRequests.getHistoryVersionRound(roundCallback);
        } else if (retryType == 4) {
            ApiRequests.getAlbumsByVersion(albumCode, albumVersion, albumYearMonth, "", albumCallback);
        } else if (retryType == 5) {
            ApiRequests.getTouristAlbums(allAlbumCallback);
        } else if (retryType == 6) {
            ApiRequests.getAppLatest("1", versionCallback);
        } else if (retryType == 10) {
            TrialStatisticsUtil.saveAndSend(adId, adName, adStatCallback);
        }
    }

    private String getVersionName() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null when the package info cannot be read.
        return null;
    }

    private int getVersionCode() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 when the package info cannot be read.
        return -1;
    }

    private void showForcedUpdate() {
        // Forced and optional updates differ only in the layout they inflate.
        measurePopupSize(this);
        showUpdatePopup(splashView, R.layout.update_view);
    }

    private void showOptionalUpdate() {
        measurePopupSize(this);
        showUpdatePopup(splashView, R.layout.update_view1);
    }

    private void showUpdatePopup(View parent, int layoutId) {
        View contentView = LayoutInflater.from(this).inflate(layoutId, null);
        // Both layouts must contain btn_update and btn_cancel, since listeners are set on both
        // without checks.
        Button updateButton = (Button) contentView.findViewById(R.id.btn_update);
        Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHelper = new PermissionHelper(SplashActivity.this);
                permissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }
                });

                // Missing permissions end the tap after the request, and the listener does
                // nothing, so the user must tap update again once they are granted.
                if (!permissionHelper.hasPermissions()) {
                    permissionHelper.requestPermissions();
                    return;
                }
                // From Android O, installing an APK needs the per-app unknown-sources permission;
                // without it the settings screen opens and the user taps update again afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean installAllowed = getPackageManager().canRequestPackageInstalls();
                    if (!installAllowed) {
                        openInstallSettings();
                        return;
                    }
                }
                // An installed version code of 5 or less clears every downloaded media record
                // before the new package downloads.
                if (getVersionCode() <= 5) {
                    List<MediaEntity> downloadedMedias = MediaDbManager.getInstance().getDownloadedMedias();
                    if (downloadedMedias.size() > 0) {
                        for (MediaEntity mediaEntity : downloadedMedias) {
                            MediaDbManager.getInstance().clearDownload(mediaEntity.getMedPubId());
                        }
                    }
                }

                // The progress dialog cannot be cancelled; downloadHandler closes it on completion
                // or on a permission error.
                if (updatePopup.isShowing()) {
                    downloadDialog = new ProgressDialog(SplashActivity.this);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setMax(100);
                    downloadDialog.setTitle("正在下载");
                    downloadDialog.setCancelable(false);
                    downloadDialog.show();
                    downloadApk();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing restores the window alpha through the listener below, and the flow
                // continues to the ad request.
                updatePopup.dismiss();
                requestAdInfo();
            }
        });
        updatePopup = new PopupWindow(contentView, popupWidth, popupHeight);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The activity window is dimmed while the popup shows and restored to full alpha when it
        // is dismissed.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        updatePopup.setTouchable(true);
        // Not outside-touchable and not focusable, so taps outside do not dismiss it; with back
        // ignored, only its buttons act.
        updatePopup.setOutsideTouchable(false);
        updatePopup.setFocusable(false);
        // 0x000000 as ARGB has alpha 0, so the background is fully transparent.
        ColorDrawable dw = new ColorDrawable(0x000000);
        updatePopup.setBackgroundDrawable(dw);
        updatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        updatePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    private void measurePopupSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Example: a 1080 by 1920 display gives a 756 by 1344 popup.
        popupWidth = (int) (dm.widthPixels * 0.7);
        popupHeight = (int) (dm.heightPixels * 0.7);
    }

    private void downloadApk() {
        // FileDownloader reports progress and errors to downloadHandler with the messages handled
        // above.
        FileDownloader.getInstance().downloadFile(downloadHandler, apkUrl, apkPath);
    }

    private void installApk() {
        File target = new File(apkPath);
        if (target.exists()) {
            // A package whose name or signatures differ from this app is deleted instead of
            // installed.
            if (!isSignedLikeInstalledApp(target)) {
                target.delete();
                ToastUtils.showToast(SplashActivity.this, "安装包校验失败");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N a FileProvider content URI with a read grant is required; earlier
            // versions take a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(this, "com.qh.tesla.fileProvider", target);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private boolean isSignedLikeInstalledApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be parsed, or one with another package name, fails at once.
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Both signature arrays must be present and the archive's non-empty; Arrays.equals
            // then needs the same signatures in the same order.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String buildApkPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "qh_tv" + File.separator + "qh_tesla.apk";
    }

    private void copyEncryptedAsset(String mAppDirPath) {
        File mAppDir = new File(mAppDirPath);
        if (!mAppDir.exists()) {
            // mkdir creates only the last level, so the parent directory must already exist.
            mAppDir.mkdir();
        }
        OutputStream os = null;
        InputStream is = null;
        try {
            // The asset is copied again on every call, overwriting the earlier copy.
            os = new FileOutputStream(mAppDirPath + "/encryptedApp.dat");
            is = getAssets().open("encryptedApp.dat");
            byte[] readBytes = new byte[1024];
            int size = is.read(readBytes);
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the bytes actually read into the 1 KB buffer.
            while (size > 0) {
                os.write(readBytes, 0, size);
                size = is.read(readBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    // The output is flushed before the streams close; close errors are only
                    // printed.
                    os.flush();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
    }

    public static boolean isActivityGone(Activity activity) {
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        return null == activity || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued download progress messages and all pending delayed posts, including the
        // timeout, so none runs after destruction.
        downloadHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        Glide.with(AppContext.getInstance()).pauseRequests();
    }

    private void openInstallSettings() {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        // Opens the unknown-sources screen for this package only.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivity(intent);
    }
}
