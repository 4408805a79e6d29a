/*
 * Application subclass created once per process: onCreate stores the instance, installs the crash
 * handler, reads the saved theme colour and app version, starts push and analytics, records each
 * resumed activity, and finally calls AppInitializer.runApp(). Other classes reach the shared
 * state through the static getInstance(): tokens that ApiClient puts into its headers, the login
 * user, purchase and version maps, player and timer flags. The fields are plain and
 * unsynchronized, so they are read and written from whichever thread calls. logout resets the
 * session part of this state and leaves preferences, database session, theme and player flags
 * alone.
 */
package com.qh.tesla.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CountDownTimer;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jpush.android.api.JPushInterface;

import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.NewABVersion;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.service.CurrentActivity;
import com.qh.tesla.ui.AppInitializer;
import com.qh.tesla.util.CrashHandler2;
import com.qh.tesla.util.PreferenceUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.MediaDaoSession;

/**
 * The application: starts the process and holds the session and subscription state the screens
 * share. The stored login user is restored from the database by AppInitializer.runApp().
 */
public class AppContext extends Application {

    /** Album ids above this mark "virtual/tab" albums; the real id is id - maxSize. */
    public static int maxSize = 10000000;
    /** NetEase captcha id. */
    public static final String appKey = "YOUR_CAPTCHA_ID";
    public static boolean debugLogEnabled = true;
    public static boolean analyticsEnabled = true;
    public static boolean scanEnabled = true;
    /** Deep-link / QR video tag, "" when none is pending. */
    public static String appTag = "";
    public static boolean showFirstMessage = true;

    /**
     * Null until onCreate runs; anything calling getInstance() earlier, such as ApiClient's static
     * setup, gets null.
     */
    private static AppContext instance;

    // Subscription and trial state (see SplashActivity/LoginActivity): loginType "E" = no trial;
    // userAvatarUrl/userPhone = next version/month, userEmail = purchase time, userRegion = base day.
    public String loginType = "E";
    public String userPhone;
    public String userAvatarUrl;
    public String userEmail;
    public String userRegion;
    /** maxVersion / maxMonth of the purchase history. */
    public String cacheToken;
    public String cacheKey;
    public String currentVersion;
    public String cookie;
    public String cbsNumber;
    public String cbsVersion;
    public boolean enabled;
    /** Row positions playable in trial. */
    public List<Integer> allowedTypes = new ArrayList<>();
    public boolean loginPending;

    /**
     * Starts as "" and logout resets it to "", not null.
     */
    private String userSub = "";
    private String nickname;
    /**
     * ApiClient.putBearer reads it; null or "" means requests carry no Authorization header.
     */
    private String accessToken;
    private String refreshToken;
    private boolean loggedIn;
    private String appVersion;
    /**
     * Lazy cache for getAppSignature: null means not yet computed, "" means the certificate could
     * not be read, and that result is kept without retrying.
     */
    private String appSignature;
    private String latestVersion;
    private boolean guideShown;
    private boolean forceUpdate;
    /**
     * Loaded from the "current_bg" preference in onCreate.
     */
    private int primaryColor;

    /**
     * These collections are replaced wholesale by their setters and by logout, so a reference
     * taken earlier keeps the old contents.
     */
    private Map<String, List<String>> categoryMonthMap = new HashMap<>();
    private Map<String, List<String>> purchaseTime = new HashMap<>();
    private Map<String, List<String>> multiVersion = new HashMap<>();
    private List<NewABVersion> abVersions = new ArrayList<>();
    private List<String> cookieKeys = new ArrayList<>();
    private List<String> roundNames = new ArrayList<>();
    private String defaultVersion;
    private String createDay;

    private AgeSelectBean ageSelect;
    private List<Integer> collectedMedPubIds = new ArrayList<>();
    private Map<Integer, Object> collectionMap;
    private boolean syncing;
    private boolean needRefresh;

    private String lastVid;
    private MediaPub currentMedia;
    private boolean downloadActive;
    private boolean paused;
    private boolean adEnabled;
    private boolean autoPlay;
    private boolean adShown;
    private boolean adLoaded;

    /**
     * Only stored here; the countdown is created, started and cancelled by whoever sets it.
     */
    private CountDownTimer countDownTimer;
    private long untilFinishTime;
    private long timerStartTime;
    private int timeLimit;

    private boolean tipShown;
    private boolean ready;
    private boolean timerRunning;
    private boolean fullscreen;
    private boolean returnToMain;
    private boolean openTab;
    private boolean newUser;
    private boolean historyLoaded;
    private boolean hasTrial;
    private boolean trialLoaded;
    private boolean networkAvailable;

    private String selectedVersion = "";
    private int appMode;
    private int giftMode = -1;
    private MediaDaoSession daoSession;
    private List<String> searchHistory = new ArrayList<>();
    private DownloadTask videoConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so the crash handler, push, analytics and runApp can already
        // call getInstance().
        instance = this;
        CrashHandler2.getInstance().init(this);
        // The saved theme colour is read before any screen exists.
        primaryColor = PreferenceUtil.getInt(this, "current_bg");
        try {
            // On NameNotFoundException the version stays null and start-up continues.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JPushInterface.init(this);
        JAnalyticsInterface.init(this);
        // Only onActivityResumed does anything: CurrentActivity ends up holding the most recently
        // resumed activity and is not cleared when it is paused or destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { CurrentActivity.setCurrent(activity); }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        // Runs last, after the instance, crash handler and SDKs are set up.
        AppInitializer.runApp();
    }

    /**
     * Same object as the two Context getters below, typed as AppContext.
     */
    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Returns the same single instance as getInstance(), typed as Context.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    // ---- user, login and tokens ----

    public String getUserSub() { return userSub; }

    public void setUserSub(String userSub) { this.userSub = userSub; }

    public String getNickname() { return nickname; }

    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getAccessToken() { return accessToken; }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public String getRefreshToken() { return refreshToken; }

    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    public boolean isLoggedIn() { return loggedIn; }

    public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

    /** After a password login: the user and its tokens become the session. */
    public void setLoginUser(LoginUserBean user) {
        // A null user leaves the previous session unchanged.
        if (user == null) {
            return;
        }
        setUserSub(user.getSub());
        setAccessToken(user.getAccess_token());
        setRefreshToken(user.getRefresh_token());
        setNickname(user.getNickname());
        // Tokens and user are in place before the session is marked logged in.
        setLoggedIn(true);
    }

    /**
     * Ends the session: tokens, user and the purchased/trial state go; "action.LOGOUT" tells the
     * screens to fall back to the tourist mode.
     */
    public void logout() {
        // Going through the setters leaves the tokens null, so the next ApiClient setter omits
        // Authorization.
        setLoggedIn(false);
        setAccessToken(null);
        setRefreshToken(null);
        setUserSub("");
        setNickname(null);
        loginType = "E";
        // Chained assignment: all four fields become null.
        userPhone = userAvatarUrl = userEmail = userRegion = null;
        cacheToken = cacheKey = currentVersion = null;
        allowedTypes.clear();
        loginPending = false;
        categoryMonthMap = new HashMap<>();
        purchaseTime = new HashMap<>();
        multiVersion = new HashMap<>();
        abVersions = new ArrayList<>();
        cookieKeys = new ArrayList<>();
        roundNames = new ArrayList<>();
    }

    /** A named value kept in the preferences (e.g. "nickName"). */
    public String getValue(String key) {
        // Passes null as the default for a key that was never saved.
        return PreferenceUtil.getString(this, key, null);
    }

    public void saveValue(String key, String value) {
        PreferenceUtil.putString(this, key, value);
    }

    /** Value of the "code" header: MD5 of the app's signing certificate, "" when unreadable. */
    public String getAppSignature() {
        // Computed at most once per process; the "" set first is what remains if anything below
        // throws.
        if (appSignature == null) {
            appSignature = "";
            try {
                Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
                // Only the first signature of the package is hashed.
                if (signatures != null && signatures.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
                        // Each digest byte becomes two upper-case hex digits, negative bytes
                        // included (-1 gives "FF"), so the 16-byte MD5 gives 32 characters.
                        sb.append(String.format("%02X", b));
                    }
                    appSignature = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appSignature;
    }

    // ---- app version ----

    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getLatestVersion() { return latestVersion; }

    public void setLatestVersion(String latestVersion) { this.latestVersion = latestVersion; }

    /** True when the server offers a newer app version. */
    public boolean isGuideShown() { return guideShown; }

    public void setGuideShown(boolean guideShown) { this.guideShown = guideShown; }

    public void setForceUpdate(boolean forceUpdate) { this.forceUpdate = forceUpdate; }

    // ---- theme: an R.color id, 0 = none chosen ----

    public int getPrimaryColor() { return primaryColor; }

    public void setPrimaryColor(int primaryColor) { this.primaryColor = primaryColor; }

    // ---- purchased versions ----

    /** Purchased category/version -> its year-months. */
    public Map<String, List<String>> getCategoryMonthMap() { return categoryMonthMap; }

    public void setCategoryMonthMap(Map<String, List<String>> categoryMonthMap) { this.categoryMonthMap = categoryMonthMap; }

    public Map<String, List<String>> getPurchaseTime() { return purchaseTime; }

    public void setPurchaseTime(Map<String, List<String>> purchaseTime) { this.purchaseTime = purchaseTime; }

    /** Category -> version marks (A/B). */
    public Map<String, List<String>> getMultiVersion() { return multiVersion; }

    public void setMultiVersion(Map<String, List<String>> multiVersion) { this.multiVersion = multiVersion; }

    public List<NewABVersion> getAbVersions() { return abVersions; }

    public void setAbVersions(List<NewABVersion> abVersions) { this.abVersions = abVersions; }

    /** Purchased version names, sorted by PlanComparator; non-empty means a member. */
    public List<String> getCookieKeys() { return cookieKeys; }

    public void setCookieKeys(List<String> cookieKeys) { this.cookieKeys = cookieKeys; }

    public List<String> getRoundNames() { return roundNames; }

    public void setRoundNames(List<String> roundNames) { this.roundNames = roundNames; }

    public void setCurrentVersion(String currentVersion) { this.currentVersion = currentVersion; }

    public void setDefaultVersion(String defaultVersion) { this.defaultVersion = defaultVersion; }

    public void setCreateDay(String createDay) { this.createDay = createDay; }

    // ---- age and collections ----

    public AgeSelectBean getAgeSelect() { return ageSelect; }

    public void setAgeSelect(AgeSelectBean ageSelect) { this.ageSelect = ageSelect; }

    public List<Integer> getCollectedMedPubIds() { return collectedMedPubIds; }

    public void setCollectedMedPubIds(List<Integer> ids) { this.collectedMedPubIds = ids; }

    public Map<Integer, Object> getCollectionMap() { return collectionMap; }

    public boolean isSyncing() { return syncing; }

    /** The download/collection lists changed and are to be reloaded. */
    public boolean isNeedRefresh() { return needRefresh; }

    public void setNeedRefresh(boolean needRefresh) { this.needRefresh = needRefresh; }

    // ---- player ----

    public void setLastVid(String lastVid) { this.lastVid = lastVid; }

    public MediaPub getCurrentMedia() { return currentMedia; }

    public void setCurrentMedia(MediaPub currentMedia) { this.currentMedia = currentMedia; }

    public boolean isDownloadActive() { return downloadActive; }

    public void setDownloadActive(boolean downloadActive) { this.downloadActive = downloadActive; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /** Audio loop-single mode. */
    public boolean isAdEnabled() { return adEnabled; }

    public void setAdEnabled(boolean adEnabled) { this.adEnabled = adEnabled; }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public void setAdShown(boolean adShown) { this.adShown = adShown; }

    /** The "allow download on mobile data" switch. */
    public boolean isAdLoaded() { return adLoaded; }

    public void setAdLoaded(boolean adLoaded) { this.adLoaded = adLoaded; }

    // ---- watch-time limit ----

    public CountDownTimer getCountDownTimer() { return countDownTimer; }

    public void setCountDownTimer(CountDownTimer countDownTimer) { this.countDownTimer = countDownTimer; }

    public void setUntilFinishTime(long untilFinishTime) { this.untilFinishTime = untilFinishTime; }

    public void setTimerStartTime(long timerStartTime) { this.timerStartTime = timerStartTime; }

    /** Minutes, 0 = unlimited. */
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }

    // ---- navigation and flags ----

    public boolean isTipShown() { return tipShown; }

    public void setTipShown(boolean tipShown) { this.tipShown = tipShown; }

    public boolean isReady() { return ready; }

    /**
     * One-way: nothing shown here sets ready back to false.
     */
    public void markReady() { ready = true; }

    public boolean isTimerRunning() { return timerRunning; }

    public void setTimerRunning(boolean timerRunning) { this.timerRunning = timerRunning; }

    public void setFullscreen(boolean fullscreen) { this.fullscreen = fullscreen; }

    public boolean isReturnToMain() { return returnToMain; }

    public void setReturnToMain(boolean returnToMain) { this.returnToMain = returnToMain; }

    public void setOpenTab(boolean openTab) { this.openTab = openTab; }

    public void onHomePause() { }

    public boolean isNewUser() { return newUser; }

    public void setNewUser(boolean newUser) { this.newUser = newUser; }

    public void setHistoryLoaded(boolean historyLoaded) { this.historyLoaded = historyLoaded; }

    public void setHasTrial(boolean hasTrial) { this.hasTrial = hasTrial; }

    public void setTrialLoaded(boolean trialLoaded) { this.trialLoaded = trialLoaded; }

    public void setNetworkAvailable(boolean networkAvailable) { this.networkAvailable = networkAvailable; }

    /** The selected edition name, "" when none. */
    public String getSelectedVersion() { return selectedVersion; }

    public void setSelectedVersion(String selectedVersion) { this.selectedVersion = selectedVersion; }

    /** 0 = online/API albums. */
    public int getAppMode() { return appMode; }

    /** -1 = none. */
    public int getGiftMode() { return giftMode; }

    public void setGiftMode(int giftMode) { this.giftMode = giftMode; }

    public MediaDaoSession getDaoSession() { return daoSession; }

    public void setDaoSession(MediaDaoSession daoSession) { this.daoSession = daoSession; }

    /**
     * The live list is returned, so callers add to and clear the shared history directly.
     */
    public List<String> getSearchHistory() { return searchHistory; }

    public DownloadTask getVideoConfig() { return videoConfig; }

    public void setVideoConfig(DownloadTask videoConfig) { this.videoConfig = videoConfig; }
}
