/*
 * Runs the app's home screen: a tab pager whose tabs depend on login state and purchase data, plus
 * ads, recommendations, notice and message popups, and statistics uploads. onCreate registers the
 * logout and theme receivers, sets loggedOut, seeds monthVersions and calls refreshData, which
 * sends message 4369 to messageHandler to start the recommendation and ad requests. onCreateView
 * builds the view once, runs initTabs (tab labels → tabCallback → setupViewPager) and onLazyLoad,
 * which fills tabVersions and loads cached ads. onResume refreshes version selection and the
 * unread badge, and when purchase data is missing runs syncHistoryVersion → purchaseCallback →
 * refreshData and submitPurchaseHistory → uploadStatistics → purchaseStatsCallback →
 * sendStatistics. The many response handlers share mutable fields (recommends, allRecommends,
 * pendingVersions, ads, notices, tabTitles, loggedOut), so the order in which responses arrive
 * decides what those lists hold.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.bumptech.glide.d.d.a.d_2;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.adapter.HomeFragmentPagerAdapter;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.PushService;
import com.qh.tesla.api.RetryResponseHandler;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.HomeAd;
import com.qh.tesla.bean.HomeTabBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.bean.Notice;
import com.qh.tesla.bean.NoticePublish;
import com.qh.tesla.bean.RecPublish;
import com.qh.tesla.bean.Recommend;
import com.qh.tesla.cache.SerialFileCache;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.ui.HelpActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.MessageDetailActivity;
import com.qh.tesla.ui.MessageVideoActivity;
import com.qh.tesla.ui.ScanActivity;
import com.qh.tesla.ui.SearchActivity;
import com.qh.tesla.util.AccountUtil;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.ChildStageUtil;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.WelcomeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import cz.msebera.android.httpclient.Header;
import ralrono.th.greeandao.MediaEntity;

/**
 * Also acts as the quality picker callback for downloads. Requests that can fail pass a numeric
 * retry code to handleError, and onRetry switches on the same codes to repeat the request.
 */
public class HomeFragment extends BaseFragment implements BottomDialogFragment.QualityCallback {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomeFragmentPagerAdapter pagerAdapter;
    /**
     * Server-defined tabs parsed in tabCallback. setupViewPager matches them by position to the
     * non-fixed titles in tabTitles, so their order must follow the order in which those titles
     * were appended.
     */
    private List<HomeTabBean> tabBeans;
    private HomeCallback callback;
    private boolean firstLoad = true;
    private boolean dataRequested = false;
    /**
     * Recommendations for the current view. The logout receiver, versionCallback and
     * activityVersionCallback clear it, and refreshData does not.
     */
    private List<Recommend> recommends = new ArrayList<>();
    /**
     * Accumulates every recommendation fetched since the last refreshData, which is the only place
     * it is cleared. Tourist recommendations from visitorCallback are not added here.
     */
    private List<Recommend> allRecommends = new ArrayList<>();
    /**
     * Versions whose latest purchase month equals the newest month across all versions, filled by
     * updateVersionSelection. requestNextRecommend reads the head, and recommendCallback drops the
     * head on success.
     */
    private List<String> pendingVersions = new ArrayList<>();
    /**
     * Copy of the cookie keys with every key whose months are all before 201709 removed. A
     * non-empty list adds the "每月视频" tab.
     */
    private List<String> monthVersions = new ArrayList<>();
    /**
     * Versions used for the home banner: the cookie keys plus the peripheral edition, minus every
     * "月龄" key except monthAgeKey. messageHandler reads only element 0.
     */
    private List<String> tabVersions = new ArrayList<>();
    /**
     * Earliest purchase month of each "月龄" version, sorted so that the last element is the newest
     * one.
     */
    private List<String> ageVersions = new ArrayList<>();
    private List<Notice> notices = new ArrayList<>();
    private List<HomeAd> ads = new ArrayList<>();
    private DownloadManager downloadManager;
    private ProgressDialog loadingDialog;
    private Handler uiHandler = new Handler();
    /**
     * True in tourist mode. It is set from AppContext in onCreate and onResume, and the logout
     * broadcast sets it to true.
     */
    private boolean loggedOut;
    private RelativeLayout searchLayout;
    private AnimationDrawable loadingAnim;
    /**
     * True between onResume and onPause. showNoticePopup uses it to decide whether the welcome
     * dialog can be shown now or must wait for the next onResume.
     */
    private boolean resumed = false;
    private MediaPub cachedMedia;
    private PopupWindow noticePopup;
    private PopupWindow guidePopup;
    private int popupWidth, popupHeight;
    private WelcomeDialog welcomeDialog;
    private List<AgeSelectBean> ageSelects = new ArrayList<>();
    private HistoryVersion historyVersion;
    private boolean ageSelectPending = false;
    private List<Fragment> pages = new ArrayList<>();
    private MediaPub currentAlbum;
    private String pendingId;
    /**
     * The "月龄" cookie key whose first purchase month is the newest, set by collectMonthVersions
     * and kept in tabVersions.
     */
    private String monthAgeKey;
    private List<String> tabTitles = new ArrayList<>();
    private View rootView;
    /**
     * Switches the fragment to tourist mode when the logout broadcast arrives. tadCallback then
     * sees loggedOut and follows its tourist branch, which caches the ads and requests tourist
     * recommendations.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "action.LOGOUT" is registered for this receiver in onCreate, so this check
            // passes for every broadcast it gets.
            if (intent.getAction().equals("action.LOGOUT")) {
                //请求游客版本的广告
                loggedOut = true;
                recommends.clear();
                ApiRequests.getTouristAds(tadCallback);
            }
        }
    };
    private RelativeLayout titleBar;
    /**
     * Handles message 0, which is sent 500 ms after the monthly page reports its data, 4 s after
     * initTabs for tourists or users without monthly versions, and 20 s after the loading dialog
     * opens. Several of these can be queued at once, so each delivery runs this logic again.
     */
    Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // isAdded guards against dismissing after the fragment has left its activity, since a
            // 20 s delayed message can outlive it.
            if (loadingDialog != null && isAdded() && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }

            // The "isHomeRefresh" flag suppresses exactly one message fetch: a delivery that finds
            // it true resets it, and the next delivery requests the first message page for
            // messageCallback.
            if (!PreferenceUtil.getBoolean(getContext(),"isHomeRefresh",false)){
                PushService.fetchMessages(0,1,messageCallback);
            }else {
                PreferenceUtil.putBoolean(getContext(),"isHomeRefresh",false);
            }
        }
    };


    /**
     * Returns the cache key "ad" under which adDisplayCallback saves the logged-in ad list and
     * onLazyLoad checks for it. No request or task state is touched.
     */
    public String cancelPendingTask() {
        return new StringBuilder("ad").toString();
    }

    /**
     * Cache key "tad" for the tourist ad list, written by tadCallback and read in onLazyLoad.
     */
    private String getTadKey() {
        return new StringBuilder("tad").toString();
    }

    private View titleView;
    private ImageView helpIcon;
    private ImageView moreIcon;
    private ImageView messageIcon;
    private RelativeLayout messageLayout;
    private HelpBean helpBean;

    /**
     * True when the last tab build used the fixed fallback list (request failure or no network).
     * onResume then calls initTabs again to retry the label request.
     */
    private boolean tabsLoaded = false;
    /**
     * Builds tabTitles from the server tab labels. It only appends, so it relies on initTabs
     * having cleared tabTitles before the request.
     */
    TextHttpResponseHandler tabCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e("HomeFragment", "onSuccess: responseString" + responseString);
            tabBeans = JsonUtil.parseArray(responseString, HomeTabBean.class);
            // "精选" is first in every branch here, in onFailure and in the offline list, so it is
            // always page 0.
            tabTitles.add("精选");
            tabsLoaded = false;
            // Tourist order: 精选, 体验专区, 可爱巧虎岛, then the server tabs.
            if (loggedOut) {//游客
                tabTitles.add("体验专区");
                tabTitles.add("可爱巧虎岛");
                for (int i = 0; i < tabBeans.size(); i++) {
                    tabTitles.add(tabBeans.get(i).name);
                }
            } else {//正式用户
                // Example with monthly versions, round names and server tabs A and B: [精选, 每月视频,
                // 周边商品, A, B, 可爱巧虎岛, 体验专区]. "每月视频" is second whenever it is added, which
                // onPageSelected depends on.
                if (monthVersions != null && monthVersions.size() > 0) {//月龄视频
                    tabTitles.add("每月视频");
                    if (AppContext.getInstance().getRoundNames() != null && AppContext.getInstance().getRoundNames().size() > 0) {//周边商品
                        tabTitles.add("周边商品");
                    }
                    for (int i = 0; i < tabBeans.size(); i++) {
                        tabTitles.add(tabBeans.get(i).name);
                    }
                    tabTitles.add("可爱巧虎岛");
                    tabTitles.add("体验专区");
                } else {//周边商品
                    if (AppContext.getInstance().getRoundNames() != null && AppContext.getInstance().getRoundNames().size() > 0) {//周边商品
                        tabTitles.add("周边商品");
                        for (int i = 0; i < tabBeans.size(); i++) {
                            tabTitles.add(tabBeans.get(i).name);
                        }
                        tabTitles.add("可爱巧虎岛");
                        tabTitles.add("体验专区");
                    } else {//无视频，无商品
                        tabTitles.add("体验专区");
                        tabTitles.add("可爱巧虎岛");
                        for (int i = 0; i < tabBeans.size(); i++) {
                            tabTitles.add(tabBeans.get(i).name);
                        }
                    }
                }
            }
            setupViewPager();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Fallback list with only fixed titles. setupViewPager therefore never reaches its
            // server-tab branch, which reads tabBeans.
            tabTitles.add("精选");
            // Marks the fallback so that the next onResume rebuilds the tabs.
            tabsLoaded = true;
            if (!loggedOut) {//正式用户
                if (monthVersions != null && monthVersions.size() > 0) {//月龄视频
                    tabTitles.add("每月视频");
                }
                if (AppContext.getInstance().getRoundNames() != null && AppContext.getInstance().getRoundNames().size() > 0) {//周边商品
                    tabTitles.add("周边商品");
                }
            }
            tabTitles.add("可爱巧虎岛");
            tabTitles.add("体验专区");
            setupViewPager();
        }
    };

    /**
     * Turns tabTitles into page fragments one by one, so page i always has title i.
     */
    private void setupViewPager() {
        Log.e("HomeFragment", "stringList: " + tabTitles.toString());
        pages.clear();
        int tabIndex = 0;
        // The five fixed titles map to fixed fragment types. Any other title is taken as the next
        // server tab in tabBeans order. Example: titles [精选, A, B] give pages [selected, tab(A),
        // tab(B)] with tabIndex running 0 and 1.
        for (int i = 0; i < tabTitles.size(); i++) {
            if (tabTitles.get(i).equals("每月视频")) {
                HomeMainBodyFragment mainBodyFragment = new HomeMainBodyFragment();
                mainBodyFragment.setOnDataLoadListener(new HomeMainBodyFragment.OnDataLoadListener() {
                    @Override
                    public void onDataLoaded() {
                        // Waits 500 ms after the monthly page has loaded, then dismisses the
                        // loading dialog through message 0.
                        refreshHandler.sendEmptyMessageDelayed(0,500);
                    }
                });
                pages.add(mainBodyFragment);
            } else if (tabTitles.get(i).equals("体验专区")) {
                pages.add(HomeNewPagerFragment.newInstance(tabTitles.get(i)));
            } else if (tabTitles.get(i).equals("精选")) {
                pages.add(new HomeSelectedFragment());
            }else if (tabTitles.get(i).equals("周边商品")) {
                pages.add(new HomeRoundFragment());
            } else if (tabTitles.get(i).equals("可爱巧虎岛")) {
                pages.add(HomeNewPagerFragment.newInstance(tabTitles.get(i)));
            } else {
                // Skips a title when tabBeans has no matching entry, so no index past the list's
                // end is read.
                if (tabIndex < tabBeans.size()) {
                    pages.add(HomeTabFragment.newInstance(tabBeans.get(tabIndex)));
                }
                tabIndex++;
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the monthly page whenever "每月视频" exists, because every tab builder
                // places it right after "精选".
                if (tabTitles.contains("每月视频") && position == 1) {
                    boolean showMainbodyGuide = PreferenceUtil.getBoolean(getContext(), guideKey, true);
                    // The preference is set to false before the delayed popup runs, so the guide
                    // shows at most once even if the page is selected again within the 200 ms
                    // delay.
                    if (showMainbodyGuide) { //引导只显示一次
                        PreferenceUtil.putPreference(getContext(), guideKey, false);
                        // The delay is posted on uiHandler, so onStop cancels it if the fragment
                        // stops first.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showGuidePopup(tabLayout, R.layout.mainbody_guide_layout);
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter is created once. Later calls only swap its fragment list, which keeps the
        // pager and TabLayout wiring in place.
        if (pagerAdapter == null) {
            // getChildFragmentManager needs the fragment to be attached, and a tab response can
            // arrive after detach, so the first build is abandoned in that case.
            if (!isAdded()) {
                Log.e("HomeFragment", "initViewPager: 该Fragment对象没有被添加到了它的Activity中");
                return;
            }

            pagerAdapter = new HomeFragmentPagerAdapter(getChildFragmentManager(), pages) {
                @Override
                public CharSequence getPageTitle(int position) {
                    return tabTitles.get(position);
                }
            };
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            // Keeps every page alive off screen, so switching tabs does not reload their content.
            viewPager.setOffscreenPageLimit(pages.size());
        } else {
            pagerAdapter.setFragments(pages);
        }
    }

    /**
     * Preference key for the one-time guide on the monthly page. The flag defaults to true,
     * meaning not yet shown.
     */
    private String guideKey = "mainBody_guide";

    /**
     * Despite its name, this handles the user's collected media list. Each item's publish id is
     * added to the in-memory collected ids and the item is marked collected in the database.
     */
    private TextHttpResponseHandler ageCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            List<CollectionMedia> collectionMedias = JsonUtil.parseArray(responseString, CollectionMedia.class);
            for (CollectionMedia media : collectionMedias) {
                AppContext.getInstance().getCollectedMedPubIds().add(media.getMedPubId());
                MediaDbManager.getInstance().markMediaCollected(media.getId());
            }
            // A non-empty response adds ids without removing stale ones, so the in-memory set is
            // reset only when the server returns no items.
            if (collectionMedias.size() == 0) {
                AppContext.getInstance().getCollectedMedPubIds().clear();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }
    };

    /**
     * Only completions are handled: a finished task is recorded as downloaded in the database.
     * initDownloadManager registers this listener and onDestroy removes it.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onAdd(DownloadTask task) {
        }

        @Override
        public void onProgress(DownloadTask task, int duration) {
        }

        @Override
        public void onError(DownloadTask task, ErrorCode code, String extra, String msg) {
        }

        @Override
        public void onAddAll(List<DownloadTask> successList) {
        }

        @Override
        public void onStart(DownloadTask task) {
        }

        @Override
        public void onStop(DownloadTask task) {

        }

        @Override
        public void onCompletion(DownloadTask task) {
            MediaDbManager.getInstance().markMediaDownloaded(task);
        }

        @Override
        public void onWait(DownloadTask task) {

        }

        @Override
        public void onDelete(DownloadTask task) {

        }

        @Override
        public void onPrepare(DownloadTask task) {

        }
    };

    /**
     * Receives recommendations for one pending version. On failure it reports retry code 3, which
     * onRetry maps back to requestNextRecommend.
     */
    private TextHttpResponseHandler recommendCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 3);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // Message 13107 is sent before parsing, so the round and tourist requests that
            // messageHandler chains from it go out even if this body fails to parse.
            messageHandler.sendEmptyMessage(13107);
            // Consumes the version just requested. requestNextRecommend can send several delivery
            // requests for one "月龄" version, and each success removes one head entry.
            if (pendingVersions.size() > 0) pendingVersions.remove(0);
            RecPublish recPublish = JsonUtil.fromJson(responseString, RecPublish.class);
            if (recPublish != null && recPublish.getCbsNumber().contains("月龄")) {
            }
            if (recPublish != null) {
                for (Recommend rec : recPublish.getRecommends()) {
                    // Each recommendation is tagged with the publish number of the response, so
                    // lists that mix versions can be told apart later.
                    rec.setVersion(recPublish.getCbsNumber());
                    recommends.add(rec);
                    allRecommends.add(rec);
                    cacheRecommend(rec);
                }
            }
        }
    };

    /**
     * Logged-in ad request started by message 4369. On success the ad is kept and the peripheral
     * banner request follows. On failure it reports code 1, which onRetry ignores.
     */
    private TextHttpResponseHandler adCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("homelog", "mADHandler:" + responseString);
            handleError(statusCode, responseString, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            HomeAd ad = JsonUtil.fromJson(responseString, HomeAd.class);
            if (ad != null) {
                ads.add(ad);
            }
            ApiRequests.getCategoryAdsBanner(AppConstants.peripheralEdition, adDisplayCallback);
        }
    };

    /**
     * Second step of the logged-in ad chain. After it runs, the whole ads list is saved under the
     * "ad" key, whether or not this response added anything.
     */
    private TextHttpResponseHandler adDisplayCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 14);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            HomeAd ad = JsonUtil.fromJson(responseString, HomeAd.class);
            // The peripheral banner is kept only when the user has round product names. Otherwise
            // only the first ad, if any, is cached.
            if (ad != null && AppContext.getInstance().getRoundNames().size() > 0) {
                ads.add(ad);
            }
            saveData(JsonUtil.toJson(ads), cancelPendingTask());

            if (refreshing == true) {

            }
        }
    };

    /**
     * Tourist ad response. If the user is still a tourist, the ads are cached under "tad", cached
     * recommendations are cleared and tourist recommendations are requested.
     */
    private TextHttpResponseHandler tadCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("homelog", "mTADHandler:" + responseString);
            handleError(statusCode, responseString, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            HomeAd ad = JsonUtil.fromJson(responseString, HomeAd.class);
            if (ad != null) {
                ads.add(ad);
            }
            if (loggedOut) {
                saveData(JsonUtil.toJson(ads), getTadKey());
                MediaDbManager.getInstance().clearRecommends(); // clear cached recommends
                ApiRequests.getTouristRecommends(visitorCallback);
            } else {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiRequests.getCategoryAdsBanner(AppConstants.peripheralEdition, adDisplayCallback);
                    }
                }, 1000);
            }
        }
    };

    /**
     * Handles round recommendations for the selected age. The current list is replaced with them,
     * and allRecommends keeps accumulating.
     */
    private TextHttpResponseHandler versionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("tiyanbao", responseString);
            // Failure still sends 13107, so the fallback round or tourist recommendation request
            // runs either way.
            messageHandler.sendEmptyMessage(13107);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            RecPublish publish = JsonUtil.fromJson(responseString, RecPublish.class);
            if (publish != null) {
                recommends.clear();
                for (Recommend rec : publish.getRecommends()) {
                    rec.setVersion(publish.getCbsNumber());
                    recommends.add(rec);
                    allRecommends.add(rec);
                }
            }
            messageHandler.sendEmptyMessage(13107);
        }
    };

    /**
     * Handles round recommendations for the first round name. Message 8738 goes out first, so
     * tourist recommendations are always requested after this response.
     */
    private TextHttpResponseHandler activityVersionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 3);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            messageHandler.sendEmptyMessage(8738);
            RecPublish publish = JsonUtil.fromJson(responseString, RecPublish.class);
            // When the response parses, the host must be a MainActivity, because its setVersion is
            // called with the publish number.
            MainActivity activity = (MainActivity) getActivity();
            if (publish != null) {
                activity.setVersion(publish.getCbsNumber());
                recommends.clear();
                for (Recommend rec : publish.getRecommends()) {
                    // These are tagged with the peripheral edition rather than with the publish
                    // number that goes to the activity.
                    rec.setVersion(AppConstants.peripheralEdition);
                    recommends.add(rec);
                    allRecommends.add(rec);
                }
            }
        }
    };

    /**
     * Tourist recommendations are tagged "游客" and cached in the database. They go only into
     * recommends, not allRecommends. On failure, code 6 makes onRetry repeat this request.
     */
    private TextHttpResponseHandler visitorCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 6);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            RecPublish publish = JsonUtil.fromJson(responseString, RecPublish.class);
            if (publish != null) {
                for (Recommend rec : publish.getRecommends()) {
                    rec.setVersion("游客");
                    recommends.add(rec);
                    cacheRecommend(rec);
                }
            }
        }
    };

    /**
     * Notice response. At most one notice popup is shown overall, because "already_show" is
     * checked before showing and set right after.
     */
    private TextHttpResponseHandler noticeCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("homelog", "mNoticeHandler:" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            NoticePublish noticePublish = JsonUtil.fromJson(responseString, NoticePublish.class);
            if (noticePublish != null) {
                // Only the first published notice is used, so the response must contain at least
                // one.
                Notice notice = (Notice) noticePublish.getNotices().get(0);
                notices.add(notice);
            }
            boolean alreadyShow = PreferenceUtil.getBoolean(getContext(), "already_show", false);
            if (notices != null && notices.size() > 0) {
                if (!alreadyShow) {
                    computePopupSize(getActivity());
                    showNoticePopup(rootView, R.layout.popup_home, notices, null);
                    PreferenceUtil.putPreference(getContext(), "already_show", true);
                }
            } else { //获取需要弹窗的消息
                if (!alreadyShow) {
                    PushService.fetchMessageIndex(popupCallback);
                }
            }
        }
    };

    /**
     * Notice request used by retry code 13. On failure, reporting the error is delayed 1 s on
     * uiHandler, so onStop can cancel the retry prompt.
     */
    private TextHttpResponseHandler retryNoticeCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleError(statusCode, responseString, 13);
                }
            }, 1000);
            LogUtil.logError("homelog", "mRNoticeHandler:" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A response can arrive after the fragment is detached, and the preference calls below
            // need a context.
            if (getContext() == null) {
                return;
            }
            // The old value is read and the flag is set to true at once, so only the first
            // successful response can show the popup, even if this handler runs again through
            // retries.
            boolean alreadyShow = PreferenceUtil.getBoolean(getContext(), "already_show", false);
            PreferenceUtil.putPreference(getContext(), "already_show", true);
            NoticePublish noticePublish = JsonUtil.fromJson(responseString, NoticePublish.class);
            if (noticePublish != null && !noticePublish.getNotices().isEmpty()) {
                Notice notice = (Notice) noticePublish.getNotices().get(0);
                if (AppContext.getInstance().getRoundNames().size() > 0) notices.add(notice); //有周边商品时才加入弹窗
            }
            if (notices != null && notices.size() > 0) {
                if (!alreadyShow) {
                    computePopupSize(getActivity());
                    showNoticePopup(rootView, R.layout.popup_home, notices, null);
                }
            } else { //获取需要弹窗的消息
                if (!alreadyShow) {
                    PushService.fetchMessageIndex(popupCallback);
                }
            }
        }
    };


    /**
     * mediaId is the id that favoriteCallback, unfavoriteCallback and retry codes 4 and 5 act on,
     * so it must be set before either request is sent.
     */
    private List<MediaPub> favorites = new ArrayList<>();
    private int mediaId;
    private MediaPub favoriteMedia;
    /**
     * On success the id is recorded in memory and in the database, and the collected media is
     * reported to both statistics services. On failure, code 4 makes onRetry send the add request
     * again.
     */
    private TextHttpResponseHandler favoriteCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            ToastUtils.showToast(getActivity(), "收藏失败");
            handleError(statusCode, responseString, 4);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            ToastUtils.showToast(getActivity(), "收藏成功");
            AppContext.getInstance().getCollectedMedPubIds().add(mediaId);
            MediaDbManager.getInstance().markMediaCollected(mediaId);
            // Analytics
            StatisticsReporter.getInstance().reportCollection(favoriteMedia);
            BehaviorStats.reportCollect(favoriteMedia);
        }
    };

    private TextHttpResponseHandler unfavoriteCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            ToastUtils.showToast(getActivity(), "取消收藏失败");
            handleError(statusCode, responseString, 5);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            ToastUtils.showToast(getActivity(), "取消收藏成功");
            // Removes only the first matching id. Because mediaId is an int, each Integer is
            // unboxed, so the comparison is by value.
            List<Integer> favoriteIds = AppContext.getInstance().getCollectedMedPubIds();
            for (int i = 0; i < favoriteIds.size(); i++) {
                if (favoriteIds.get(i) == mediaId) {
                    favoriteIds.remove(i);
                    break;
                }
            }
            MediaDbManager.getInstance().unmarkMediaCollected(mediaId);
        }
    };

    private String vid;

    /**
     * Stores the play auth from the response. On failure, code 8 makes onRetry request it again
     * for the same vid.
     */
    private TextHttpResponseHandler aiyunPlayCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 8);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay aiyunPlay = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = aiyunPlay.getPlayAuth().getPlayAuth();
        }
    };

    /**
     * Stores the play auth and pairs it with vid in a VidAuth. On failure, code 12 makes onRetry
     * call the second play-info request for vid.
     */
    private TextHttpResponseHandler aiyunPlayAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 12);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay aiyunPlay = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = aiyunPlay.getPlayAuth().getPlayAuth();
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(vid);
            vidAuth.setPlayAuth(playAuth);
        }
    };

    /**
     * Static, so the auth is shared by every HomeFragment instance and outlives any one of them.
     */
    private static String playAuth = "";

    /**
     * Maintains the "statistics" preference, a JSON list of pending records. Each success drops
     * the first ten entries.
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (statusCode == 401 || statusCode == 429) {
                PreferenceUtil.getString(getActivity(), "statistics", "[]");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            List infoBeanList = JsonUtil.parseList(PreferenceUtil.getString(getActivity(), "statistics", "[]"));
            if (infoBeanList.size() != 0) {
                // Example: 7 entries reset the list to "[]". 23 entries keep indices 10 to 22, 13
                // records. Exactly 10 take the else branch and leave an empty list.
                if (infoBeanList.size() < 10) {
                    PreferenceUtil.putPreference(getActivity(), "statistics", "[]");
                } else {
                    List list = infoBeanList.subList(10, infoBeanList.size());
                    String statistics = JsonUtil.toJson(list);
                    PreferenceUtil.putPreference(getActivity(), "statistics", statistics);
                }
            }
        }
    };

    /**
     * Turns the purchase history response into the AppContext maps and a saved HistoryVersion,
     * then restarts the data load. The raw body is kept under "buy_history" plus the user sub, for
     * offline rebuilding in uploadStatistics and requestNextRecommend.
     */
    private TextHttpResponseHandler purchaseCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (responseString != null) {
                PreferenceUtil.putPreference(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), responseString);
                Map<String, List<String>> purchaseHistory = new HashMap<String, List<String>>();
                Map<String, List<String>> purchaseTime = new HashMap<String, List<String>>();
                Map<String, List<String>> multiVersion = new HashMap<String, List<String>>();
                AppContext.getInstance().setHistoryLoaded(true);
                HistoryVersion version = JsonUtil.fromJson(responseString, HistoryVersion.class);

                if (version != null && version.getHistoryVersions() != null) {
                    AppContext.getInstance().getCookieKeys().clear();
                    List<String> version_order= new ArrayList<String>();
                    // Removes repeated entries from each version's month list, keeping the order
                    // of first appearance, and collects every version key.
                    for (Map.Entry<String, List<String>> history : version.getHistoryVersions().entrySet()) { //去掉重复版本号
                        List<String> everyHis = new ArrayList<String>();
                        for (String eHis : history.getValue()) {
                            if (!everyHis.contains(eHis)) {
                                everyHis.add(eHis);
                            }
                        }
                        purchaseHistory.put(history.getKey(), everyHis);
                        String title=history.getKey();
                        version_order.add(title);
                        Log.e("HomeFragment", "onSuccess: "+title );
                    }

                    // synchronizedList returns a view backed by version_order, so sorting it also
                    // sorts version_order, and the cookie keys are stored in PlanComparator order.
                    List<String> list = Collections.synchronizedList(version_order);//创建版本号的线程安全列表
                    Collections.sort(list, new PlanComparator());     // 根据计划名称排序
                    AppContext.getInstance().setCookieKeys(version_order);

                    // Keeps only the first entry for each year-month prefix. Example: [201801A,
                    // 201801B, 201802C] becomes [201801A, 201802C]. The lists from the response
                    // are changed in place, and each entry needs at least six characters for
                    // substring(0, 6).
                    for (Map.Entry<String, List<String>> time : version.getPurchaseTime().entrySet()) { //去掉相同月份的版本
                        List<String> t = time.getValue();
                        for (int i = 0; i < t.size() - 1; i++) {
                            // j runs downward, so removing index j never shifts an index this loop
                            // has not yet visited.
                            for (int j = t.size() - 1; j > i; j--) {
                                if (t.get(j).substring(0, 6).equals(t.get(i).substring(0, 6))) {
                                    t.remove(j);
                                }
                            }
                        }
                        purchaseTime.put(time.getKey(), t);
                    }

                    for (Map.Entry<String, List<String>> time : version.getMultiVersion().entrySet()) { //去重多版本
                        List<String> everyHis = new ArrayList<String>();
                        for (String eHis : time.getValue()) {
                            if (!everyHis.contains(eHis)) {
                                everyHis.add(eHis);
                            }
                        }
                        multiVersion.put(time.getKey(), everyHis);
                    }
                    AppContext.getInstance().setCategoryMonthMap(purchaseHistory);
                    AppContext.getInstance().setPurchaseTime(purchaseTime);
                    AppContext.getInstance().setMultiVersion(multiVersion);
                    AppContext.getInstance().setCurrentVersion(version.getVersion());
                    version.setCreateDay(PhoneUtils.getCurrentDay());
                    // The saved record holds the de-duplicated history, not the raw lists from the
                    // response.
                    version.setHistoryVersions(purchaseHistory);
                    MediaDbManager.getInstance().saveHistoryVersion(version);
                }
            }
            // Runs even when the body is null, so the home data reloads using whatever purchase
            // state AppContext already had.
            refreshData();
            submitPurchaseHistory();
        }
    };

    /**
     * Album publish response for one batch of purchased months. Records stale albums, saves the
     * medias, and builds one statistics record per album for upload in groups of ten.
     */
    private TextHttpResponseHandler purchaseStatsCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // 源系统时间转化
            Long systemTime = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));

            List<JSONObject> infoBeanList = new ArrayList<>();
            AlbumPublish publish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (publish != null) {
                // The raw "albumXMedias" field is parsed again into typed objects, so the response
                // must contain that key.
                Object object = JsonUtil.parseMap(responseString).get("albumXMedias");
                List<AlbumXMedias> albumXMediasList = JsonUtil.parseArray(object.toString(), AlbumXMedias.class);
                for (AlbumXMedias m : albumXMediasList) {
                    MediaDbManager.getInstance().cleanStaleAlbums(m, publish.getCbsNumber());
                }

                for (AlbumXMedias albumXMedias : albumXMediasList) {

                    List<Media> medias = albumXMedias.getMedias();
                    if (medias.size() > 0) {
                        for (int i = 0; i < medias.size(); i++) {
                            medias.get(i).setCopyright(albumXMedias.getCopyright());
                        }
                    }

                    JSONObject object1 = new JSONObject();
                    try {
                        object1.put("systemVersion", "1"); // 系统编号
                        object1.put("appVersion", AppContext.getInstance().getAppVersion()); // 应用版本号
                        object1.put("op", "open-rest"); // 操作码
                        object1.put("module", "qh-tesla-app"); // 模块名
                        object1.put("time", systemTime);
                        object1.put("userid", AppContext.getInstance().getUserSub()); // 用户id
                        object1.put("personVersion", publish.getCbsNumber()); // 当前意愿
                        object1.put("personVersionType", ChildStageUtil.getStageLabel(publish.getCbsNumber()) == "" ? "非会员" : ChildStageUtil.getStageLabel(publish.getCbsNumber()));
                        object1.put("monthNumber", albumXMedias.getYearsMonth()); // 购买月份（201709）
                        object1.put("album", albumXMedias.getName()); // 专辑/对象名称
                        object1.put("albumId", String.valueOf(albumXMedias.getId())); // 专辑/对象Id

                        object1.put("devm", DeviceUtil.getModel());
                        object1.put("devs", "Android " + DeviceUtil.getOsVersion());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    infoBeanList.add(object1);
                }
                MediaDbManager.getInstance().syncAlbumPublish(publish, responseString);
                for (AlbumXMedias albumXMedias : albumXMediasList) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias.getMedias(), publish.getCbsNumber(), albumXMedias.getYearsMonth());
                }
            }
            // Number of batches is size divided by ten, rounded up. Example: 23 records give 3
            // uploads, [0,10), [10,20) and [20,23). 20 records give 2 uploads. 0 records give
            // none.
            int num = 0;
            if (infoBeanList.size() % 10 > 0) {
                num = infoBeanList.size() / 10 + 1;
            } else {
                num = infoBeanList.size() / 10;
            }
            for (int i = 0; i < num; i++) {
                String stats = "";
                // Only the last batch can be short, so it alone runs to the end of the list.
                if (i == num - 1) { //最后一次
                    stats = JsonUtil.toJson(infoBeanList.subList(10 * i, infoBeanList.size()));
                    ApiRequests.sendStatistics(statsUploadCallback, stats);
                } else {
                    stats = JsonUtil.toJson(infoBeanList.subList(10 * i, 10 * i + 10));
                    ApiRequests.sendStatistics(statsUploadCallback, stats);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

        }
    };

    /**
     * On success, true is stored under a key equal to the user sub, marking this user's purchase
     * history as uploaded.
     */
    private TextHttpResponseHandler statsUploadCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "用户的订购历史采集onFailure" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            PreferenceUtil.putPreference(getContext(), AppContext.getInstance().getUserSub(), true);
            LogUtil.logError("statistics_new", "用户的订购历史采集onSuccess" + responseString);
        }
    };

    /**
     * Sends each purchased version's months from 201709 on to uploadStatistics. longTerm is shared
     * across entries, but uploadStatistics drains it to empty, so each entry starts with only its
     * own months.
     */
    private void submitPurchaseHistory() {
        List<String> longTerm = new ArrayList<>();
        if (AppContext.getInstance().getCategoryMonthMap() != null) {
            for (Map.Entry<String, List<String>> entry : AppContext.getInstance().getCategoryMonthMap().entrySet()) {
                List<String> list = entry.getValue();
                String album = entry.getKey().toString();
                longTerm.addAll(list);
                removeOldVersions(longTerm);
                if (longTerm.size() > 0) {
                    uploadStatistics(album, longTerm);
                }
            }
        }

    }

    /**
     * Removes months before 201709. Same-length YYYYMM strings sort as dates, so compareTo gives
     * date order. Iterating from the end keeps removals from skipping items. Example: [201708,
     * 201709, 201801] becomes [201709, 201801].
     */
    private void removeOldVersions(List<String> versions) {
        for (int index = versions.size() - 1; index >= 0; index--) {
            if (versions.get(index).compareTo("201709") < 0) {
                versions.remove(index);
            }
        }
    }

    private void uploadStatistics(String
                                          albumId, List<String> longTerm) {
        // If purchase times were never loaded, they are rebuilt from the saved history with the
        // same one-entry-per-month rule as purchaseCallback.
        Map<String, List<String>> purchaseTime = AppContext.getInstance().getPurchaseTime();
        if (purchaseTime.size() == 0) {
            HistoryVersion version = JsonUtil.fromJson(PreferenceUtil.getString(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), ""), HistoryVersion.class);
            if (version != null && version.getHistoryVersions() != null) {
                for (Map.Entry<String, List<String>> time : version.getPurchaseTime().entrySet()) {
                    List<String> t = time.getValue();
                    for (int i = 0; i < t.size() - 1; i++) {
                        for (int j = t.size() - 1; j > i; j--) {
                            if (t.get(j).substring(0, 6).equals(t.get(i).substring(0, 6))) {
                                t.remove(j);
                            }
                        }
                    }
                    purchaseTime.put(time.getKey(), t);
                }
                AppContext.getInstance().setPurchaseTime(purchaseTime);
            }
        }

        Map<String, List<String>> singleVersion = AppContext.getInstance().getMultiVersion();
        // A copy is taken because batches remove items. multiVersion and purchaseTime must both
        // hold albumId.
        List<String> planVersion = new ArrayList<>(singleVersion.get(albumId)); //计划
        List<String> timeVersion = purchaseTime.get(albumId); //时间

        List<String> cancelTime = new ArrayList<>();
        // For every purchase time that contains a requested month, the text after the
        // six-character month, or an empty string if there is none, is queued as that month's
        // delivery code.
        for (String time : timeVersion) {
            for (String c : longTerm) {
                if (time.contains(c)) {
                    if (time.length() > 6)
                        cancelTime.add(time.substring(6));
                    else cancelTime.add("");
                }
            }
        }
        List<String> sub = new ArrayList<>();
        List<String> cancel = new ArrayList<>();
        List<String> plan = new ArrayList<>();
        // Sends requests of at most four months each, with the matching delivery codes and plan
        // versions. Example: 6 months go out as 4 and then 2.
        while (longTerm.size() != 0) { //循环取出长期版本，每次最多请求4条
            if (longTerm.size() > 4) {
                for (String s : longTerm.subList(0, 4)) {
                    sub.add(s);
                }
                for (String s : cancelTime.subList(0, Math.min(4, cancelTime.size()))) {
                    cancel.add(s);
                }
                for (String s : planVersion.subList(0, Math.min(4, planVersion.size()))) {
                    plan.add(s);
                }
                // Removal is by value and takes out one matching occurrence per taken item, so
                // each pass shrinks longTerm by four and the loop ends.
                for (String s : sub) {
                    longTerm.remove(s);
                }
                for (String s : cancel) {
                    cancelTime.remove(s);
                }
                for (String s : plan) {
                    planVersion.remove(s);
                }

            } else {
                for (String s : longTerm) {
                    sub.add(s);
                }
                for (String s : cancelTime) {
                    cancel.add(s);
                }
                for (String s : planVersion) {
                    plan.add(s);
                }
                longTerm.clear();
                cancelTime.clear();
                planVersion.clear();
            }
            String end = "";
            if (plan.size() > 0) {
                // List.toString gives "[a, b]". Stripping the brackets sends "a, b" as the
                // parameter, and an empty list sends "".
                end = plan.toString().substring(1, plan.toString().length() - 1);
            }
            ApiRequests.getAlbumsByVersion(albumId, sub.toString().substring(1, sub.toString().length() - 1), cancel.toString().substring(1, cancel.toString().length() - 1), end, (AsyncHttpResponseHandler) purchaseStatsCallback);
            sub.clear();
            cancel.clear();
            plan.clear();
        }
    }

    /**
     * Replaces the callback that onAttach set from the host context.
     */
    public void setCallback(HomeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement HomeCallback, or this cast throws.
        callback = (HomeCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered on the activity and unregistered in onDestroy.
        IntentFilter filter2 = new IntentFilter("action.LOGOUT");
        getActivity().registerReceiver(logoutReceiver, filter2);

        IntentFilter filter3 = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, filter3);

        if (AppContext.getInstance().isLoggedIn()) {
            loggedOut = false;
        } else {
            loggedOut = true;
        }
        // Taken once per fragment. Later purchase syncs do not refresh this list, so the "每月视频"
        // tab decision uses the cookie keys known at creation.
        monthVersions.addAll(AppContext.getInstance().getCookieKeys());
        filterOutdatedAges(monthVersions);

        loadInitialData();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view and its tab and data setup are built once per instance. Later calls reuse
        // rootView, and the block below detaches it from its previous parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            onViewSetup(rootView);
            initTabs();
            onLazyLoad();
            initListeners();
        }

        // Fix IllegalStateException: The specified child already has a parent.
        // You must call removeView() on the child's parent first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * A newer dialog replaces any one still showing. The dialog cannot be cancelled by the user,
     * so message 0, sent after at most 20 s, is what dismisses it.
     */
    private void showLoadingDialog(){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("加载中，请不要关闭应用");
        if (!loggedOut){
            loadingDialog.setMessage("数据同步中，请不要关闭应用");
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        refreshHandler.sendEmptyMessageDelayed(0,1000*20);//20s后取消加载框
    }

    private void initTabs() {
        showLoadingDialog();
        // For tourists, and for users without monthly versions, the dialog is dismissed after 4 s.
        // With monthly versions it waits for that page's load signal, with 20 s as the limit.
        if (!loggedOut){
            if (!(monthVersions.size() > 0)) {
                refreshHandler.sendEmptyMessageDelayed(0,1000*4);
                Log.e("HomeFragment", "initTab: 周边");
            }else {
                Log.e("HomeFragment", "initTab: 主体");
            }
        }else {
            refreshHandler.sendEmptyMessageDelayed(0,1000*4);
            Log.e("HomeFragment", "initTab: 未登录");
        }

        // Styles the tabs that already exist: the first gets the selected style and a visible bar,
        // the others the plain style.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.tablayout_textview);
                TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                ImageView view_bottom_bar = (ImageView) tab.getCustomView().findViewById(R.id.iv_bottom_bar);
                if (i == 0) {
                    view_bottom_bar.setVisibility(View.VISIBLE);
                    tv.setTextAppearance(getContext(), R.style.TabLayoutTextSize);
                } else {
                    view_bottom_bar.setVisibility(View.GONE);
                    tv.setTextAppearance(getContext(), R.style.TabLayoutTextSize_two);
                }
            }

        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Switches the pager, shows the selected style and bar, and starts analytics timing
            // under the tab's title. Tabs that have no custom view yet get the layout inflated
            // here.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.tablayout_textview);
                }
                TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                tv.setTextAppearance(getContext(), R.style.TabLayoutTextSize);
                ImageView view_bottom_bar = (ImageView) tab.getCustomView().findViewById(R.id.iv_bottom_bar);
                view_bottom_bar.setVisibility(View.VISIBLE);
                AnalyticsUtil.onPageStart(getActivity(), tab.getText().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.tablayout_textview);
                }
                TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
                tv.setTextAppearance(getContext(), R.style.TabLayoutTextSize_two);
                ImageView view_bottom_bar = (ImageView) tab.getCustomView().findViewById(R.id.iv_bottom_bar);
                view_bottom_bar.setVisibility(View.GONE);
                AnalyticsUtil.onPageEnd(getActivity(), tab.getText().toString());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Every tab rebuild starts from an empty title list, which tabCallback and the offline
        // branch then append to.
        tabTitles.clear();
        if (DeviceUtil.isNetworkAvailable()) {
            ApiRequests.getTabLabels(tabCallback);
            tabsLoaded = false;
        } else {
            // Offline fallback with the same fixed titles as a failed label request. tabsLoaded
            // lets onResume retry once the network is back.
            tabTitles.add("精选");
            tabsLoaded = true;
            if (!loggedOut) {
                if (monthVersions != null && monthVersions.size() > 0) {
                    tabTitles.add("每月视频");
                }
                if (AppContext.getInstance().getRoundNames() != null && AppContext.getInstance().getRoundNames().size() > 0) {
                    tabTitles.add("周边商品");
                }
            }
            tabTitles.add("可爱巧虎岛");
            tabTitles.add("体验专区");
            setupViewPager();
        }
    }

    /**
     * Remove outdated ages
     */
    private void filterOutdatedAges(List<String> ages) {
        // Removes a version from ages when every one of its months is before 201709. Versions not
        // in ages are skipped, and a null map leaves ages as it is. Example: [201705, 201708]
        // counts 2 of 2 and is removed, while [201705, 201710] stays. An empty month list counts 0
        // of 0 and is also removed.
        Map<String, List<String>> monthlyAges = AppContext.getInstance().getCategoryMonthMap();
        if (monthlyAges == null) {
            return;
        }

        for (String key : monthlyAges.keySet()) {
            if (!ages.contains(key)) {
                continue;
            }

            List<String> versions = monthlyAges.get(key);
            int count = 0;
            for (String version : versions) {
                if (version.compareTo("201709") < 0) {
                    count += 1;
                }
            }
            if (count == versions.size()) {
                ages.remove(key);
            }
        }
    }


    /**
     * The popup is built and shown only while guidePopup is null, so at most once per fragment
     * instance. The window is dimmed to 0.4 alpha until the popup is dismissed.
     */
    private void showGuidePopup(View anchor, int layout) {
        View contentView = LayoutInflater.from(getContext()).inflate(layout, null);
        ImageView guide_button = (ImageView) contentView.findViewById(R.id.media_guide_iv);
        guide_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guidePopup.dismiss();
            }
        });
        if (guidePopup == null) {
            guidePopup = new android.widget.PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 0.4f;
            getActivity().getWindow().setAttributes(lp);
            guidePopup.setOutsideTouchable(true);
            guidePopup.setFocusable(true);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            guidePopup.setBackgroundDrawable(colorDrawable);
            guidePopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                }
            });
            guidePopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tourists get the plain message icon. Logged-in users recompute the default version and
        // fetch the unread count, which unreadCallback shows as the badge.
        if (!AppContext.getInstance().isLoggedIn()) {
            if (loadingAnim != null) {
                loadingAnim.stop();
            }
            messageIcon.setImageResource(R.drawable.ic_home_new_message);
        } else {
            selectDefaultVersion(); //设置播放的默认版本
            PushService.fetchMessageIndex(unreadCallback);
        }

        AnalyticsUtil.onPageStart(getActivity(), "首页");
        if (!DeviceUtil.isNetworkAvailable()) {
            // Without a network, purchase history versions are loaded from the local database.
            MediaDbManager.getInstance().loadHistoryVersions();
        }

        resumed = true;
        // Make sure the welcome dialog is shown only once
        if (welcomeDialog != null) {
            welcomeDialog.show(getFragmentManager(), "WelcomeDialog");
            welcomeDialog = null;
        }
        if (AppContext.getInstance().isNeedRefresh()) {
            AppContext.getInstance().setNeedRefresh(false);
        }

        initDownloadManager();
        if (AppContext.getInstance().getAccessToken() != null) {
            checkVersionUpgrade();
        }
        // Fetches tourist media id 3 for the help screen. helpCallback shows the help icon only
        // when the media has an origin URL.
        ApiRequests.getTouristMediaById(3, helpCallback);

        // The steps below need a logged-in user with a category month map and a ready account.
        if (!AppContext.getInstance().isLoggedIn() || !(AppContext.getInstance().getCategoryMonthMap() != null)) {
            return;
        }
        if (AppContext.getInstance().isLoggedIn()) {
            loggedOut = false;
        } else {
            loggedOut = true;
        }
        if (!AccountUtil.isAccountReady()) {
            return;
        }
        // When either purchase map is empty, the history is synced, and purchaseCallback then
        // refreshes data and uploads statistics.
        if (AppContext.getInstance().getCategoryMonthMap().isEmpty() || AppContext.getInstance().getPurchaseTime().isEmpty()) {
            ApiRequests.syncHistoryVersion(purchaseCallback);
        }

        if (tabsLoaded) {
            initTabs();
        }
    }

    @Override
    public void onPause() {
        if (loadingAnim != null) loadingAnim.stop();
        AppContext.getInstance().onHomePause();
        AnalyticsUtil.onPageEnd(getActivity(), "首页");
        super.onPause();
        resumed = false;
    }

    /**
     * The current version code is stored before the check, so the redownload and migration run
     * once per user whenever the stored code was at most 5. A first run, with -1 as the default,
     * counts as at most 5.
     */
    private void checkVersionUpgrade() {
        int cachedVersionCode = PreferenceUtil.getIntOrDefault(getContext(), "appversion" + AppContext.getInstance().getUserSub(), -1);
        PreferenceUtil.putPreference(getContext(), "appversion" + AppContext.getInstance().getUserSub(), getVersionCode());
        if (cachedVersionCode <= 5) { //由于播放器版本的升级导致离线视频无法播放，由当前版本的播放器重新缓存
            showRedownloadDialog();
            migrateMediaRecords();
        }
    }

    /**
     * Copies each played media record's fields into a MediaPub and saves it as watch history. The
     * entity's vid becomes the data path.
     */
    private void migrateMediaRecords() {
        List<MediaEntity> entities = MediaDbManager.getInstance().getPlayedMedias();
        for (int i = 0; i < entities.size(); i++) {
            MediaPub pub = new MediaPub();
            pub.setDataPath(entities.get(i).getVid());
            pub.setDuration(entities.get(i).getDuration());
            pub.setAlbumId(entities.get(i).getAlbumId());
            pub.setCopyright(entities.get(i).getCopyright());
            pub.setDescription(entities.get(i).getDescription());
            pub.setName(entities.get(i).getName());
            pub.setOriginUrl(entities.get(i).getOriginUrl());
            pub.setPictureUrl(entities.get(i).getPictureUrl());
            pub.setType(entities.get(i).getType());
            pub.setVersion(entities.get(i).getAlbumVersion());
            pub.setTimeUpdated(entities.get(i).getTimeUpdated());
            pub.setMedPubId(entities.get(i).getMedPubId());
            pub.setYearMonth(entities.get(i).getAlbumYearMonth());
            MediaDbManager.getInstance().saveWatchHistory(pub);
        }
    }

    private void showRedownloadDialog() {
        // Each downloaded media is queued again at quality "FD" and its old download record is
        // cleared before the user answers. The dialog below only decides whether the queue starts
        // now.
        List<MediaEntity> entities = MediaDbManager.getInstance().getDownloadedMedias();
        if (entities.size() > 0) {
            for (MediaEntity entity : entities) {
                DownloadTask task = new DownloadTask();
                task.setQuality("FD");
                task.setVid(entity.getVid());
                task.setRetryCount(1);
                task.setPlayUrl("m3u8");
                downloadManager.prepareDownload(task, 0, new DownloadManager.PrepareCallback() {
                    @Override
                    public void onPrepared(MediaInfo mediaInfo) {
                    }
                });
                downloadManager.addTask(task);

                MediaPub pub = new MediaPub();
                pub.setDataPath(entity.getVid());
                pub.setMedPubId(entity.getMedPubId());
                MediaDbManager.getInstance().clearDownload(entity.getMedPubId());
            }

            // Not cancellable, so the user must pick a button. On Wi-Fi the queue starts at once,
            // on mobile data a confirmation is asked first, and "stop_or_start_all" stores the
            // choice.
            AlertDialog dlg = new AlertDialog.Builder(getContext())
                    .setTitle("更新提示")
                    .setMessage("由于新版本播放器优化，为了更好地体验，我们将为您重新下载已有的离线视频，是否现在进行下载？")
                    .setPositiveButton("一键下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!DeviceUtil.isWifiConnected(getContext())) {
                                showDownloadConfirmDialog();
                            } else {
                                // Start redownload
                                for (DownloadTask task : downloadManager.getDownloadingQueue()) {
                                    downloadManager.startDownload(task);
                                }
                                PreferenceUtil.putPreference(getContext(), "stop_or_start_all", true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("稍后自行下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceUtil.putPreference(getContext(), "stop_or_start_all", false);
                            dialog.dismiss();
                        }
                    }).create();
            dlg.setCancelable(false);
            dlg.show();
        }
    }

    /**
     * Confirms downloading over mobile data. Yes starts every queued task and stores true under
     * "stop_or_start_all". Cancel stores false and leaves the queue as it is.
     */
    private void showDownloadConfirmDialog() {
        AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setMessage("是否允许4G网络下，下载该视频？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start redownload
                        for (DownloadTask task : downloadManager.getDownloadingQueue()) {
                            downloadManager.startDownload(task);
                        }
                        PreferenceUtil.putPreference(getContext(), "stop_or_start_all", true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtil.putPreference(getContext(), "stop_or_start_all", false);
                        dialog.dismiss();
                    }
                }).create();
        dlg.setCancelable(false);
        dlg.show();
    }


    @Override
    public void onViewSetup(View root) {
        tabLayout = (TabLayout) root.findViewById(R.id.tab_home_new);
        viewPager = (ViewPager) root.findViewById(R.id.vp_home_new);

        StatusBarUtil.setStatusBarHeight(root.findViewById(R.id.view_status_bar), getActivity());

        ImageView view = (ImageView) root.findViewById(R.id.iv_top_bg);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Header background height is 82 dp plus the status bar height, so it also covers the area
        // under the status bar.
        lp.height = DeviceUtil.dipToPx(82) + StatusBarUtil.getStatusBarHeight(getContext());
        view.setLayoutParams(lp);

        double screenWidth = DeviceUtil.getScreenWidth(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.44));

        titleView = root.findViewById(R.id.home_titile_view);
        helpIcon = (ImageView) root.findViewById(R.id.iv_help);
        helpIcon.setOnClickListener(this);
        moreIcon = (ImageView) root.findViewById(R.id.iv_home_more);
        moreIcon.setOnClickListener(this);
        searchLayout = (RelativeLayout) root.findViewById(R.id.iv_home_search);
        searchLayout.setOnClickListener(this);
        messageIcon = (ImageView) root.findViewById(R.id.iv_home_message);
        messageLayout = (RelativeLayout) root.findViewById(R.id.rl_msg);
        messageLayout.setOnClickListener(this);
        ImageView scan = (ImageView) root.findViewById(R.id.iv_scan);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchLayout.getLayoutParams();
        // The search box's right margin leaves room for the icons to its right: 84 dp when the
        // scan icon shows, 44 dp when only the message icon is there.
        if (AppContext.scanEnabled) {
            scan.setVisibility(View.VISIBLE);
            params.rightMargin = DeviceUtil.dipToPx(84);//搜索框右侧对齐扫码
        } else {
            scan.setVisibility(View.GONE);//在搜索框右侧对齐消息
            params.rightMargin = DeviceUtil.dipToPx(44);
        }
        searchLayout.setLayoutParams(params);
        scan.setOnClickListener(this);
        titleBar = (RelativeLayout) root.findViewById(R.id.home_titile_view);
    }

    private void loadInitialData() {
        // With an empty access token the collected media list is requested. refreshData then runs
        // in either case.
        if (TextUtils.isEmpty(AppContext.getInstance().getAccessToken())) {
            loadAgeSelect();
        }
        refreshData();
    }

    private void loadAgeSelect() {
        ApiRequests.getCollectionMedias(ageCallback);
    }

    private boolean refreshing;

    /**
     * Resets the lists that a reload refills. For logged-in users it clears cached recommendations
     * and sends 4369 to start version selection, recommendations and ads. Tourist data comes
     * instead from onLazyLoad and the logout receiver.
     */
    private void refreshData() {
        LogUtil.logError("homelog", "refreshData被调用");
        allRecommends.clear();
        pendingVersions.clear();
        ads.clear();

        refreshing = true;
        if (!loggedOut) {
            MediaDbManager.getInstance().clearRecommends(); // clear cached data
            messageHandler.sendEmptyMessage(4369);
        }
    }

    /**
     * Bound to the main looper, so every request below starts on the UI thread. onDestroy removes
     * pending messages.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Recomputes pendingVersions, loads the saved history that requestNextRecommend
                // needs, and requests the banner for tabVersions element 0. onLazyLoad must have
                // filled tabVersions, which always includes the peripheral edition.
                case 4369:
                    selectDefaultVersion();
                    historyVersion = JsonUtil.fromJson(PreferenceUtil.getString(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), ""), HistoryVersion.class);
                    requestNextRecommend();
                    ApiRequests.getCategoryAdsBanner(tabVersions.get(0), adCallback);
                    break;
                case 13107:
                    if (AppContext.getInstance().getRoundNames().size() > 0) {
                        ApiRequests.getRecommendsRound((String) AppContext.getInstance().getRoundNames().get(0), (AsyncHttpResponseHandler) activityVersionCallback);
                        break;
                    }
                    // 没有周边版本时请求游客推荐
                case 8738:
                    ApiRequests.getTouristRecommends(visitorCallback);
                    break;
            }
        }
    };

    /**
     * Shows the help icon only when the help media has an origin URL, and keeps the parsed bean
     * for the help screen.
     */
    private TextHttpResponseHandler helpCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logWarn("HomeFragment", "mHelpHandler:" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            helpBean = JsonUtil.fromJson(responseString, HelpBean.class);
            if (helpBean == null || TextUtils.isEmpty(helpBean.getOriginUrl())) {
                return;
            }
            helpIcon.setVisibility(View.VISIBLE);
        }
    };

    ApiClient.Listener apiListener = new ApiClient.Listener() {
    };

    @Override
    public void onClick(View v) {
        // Help works for everyone. Every other click from a tourist opens the login prompt
        // instead.
        if (v == helpIcon) {
            Intent i = new Intent(getActivity(), HelpActivity.class);
            i.putExtra("help_bean", helpBean);
            startActivity(i);
            return;
        } else if (!AppContext.getInstance().isLoggedIn()) {
            showLoginDialog();
            return;
        } else {
            switch (v.getId()) {
                case R.id.iv_home_search:
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                    break;
                case R.id.rl_msg:
                    // Request code 1 lets the message screen's result come back to this fragment.
                    startActivityForResult(new Intent(getActivity(), MessageActivity.class), 1);
                    break;
                case R.id.iv_scan:
                    startActivity(new Intent(getContext(), ScanActivity.class));
                    break;
            }
        }
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.load_hint);
        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginNavigator.startLoginActivity(getContext());
                dialog.dismiss();
            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This later call overrides the earlier setCancelable(true), so the prompt closes only
        // through its buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // Tourists use the cached "tad" ad list when it exists, and otherwise request tourist ads.
        if (loggedOut) {
            LogUtil.logError("homelog", "未登录");
            String key = getTadKey();
            if (SerialFileCache.exists2(getActivity(), key)) {
                loadString(key);
            } else {
                ApiRequests.getTouristAds(tadCallback);
            }
        } else {
            // monthAgeKey must be set before the filter below, which keeps only that "月龄" key.
            // Example: keys [A月龄, B月龄, C] with monthAgeKey B月龄 give tabVersions [B月龄, C,
            // peripheral edition].
            collectMonthVersions();
            tabVersions.addAll(AppContext.getInstance().getCookieKeys());
            tabVersions.add(AppConstants.peripheralEdition);
            if (AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().size() > 0) {
                for (String version : AppContext.getInstance().getCookieKeys()) {
                    if (version.contains("月龄") && !version.equals(monthAgeKey)) {
                        tabVersions.remove(version);
                    }
                }
            }
            String key = cancelPendingTask();
            if (SerialFileCache.exists2(getActivity(), key)) {//广告是否加载过
                loadString(key);
            }
        }
    }

    /**
     * Picks the versions whose latest month is the newest overall. The last entry of each month
     * list is taken as its latest. Example: A→[201801, 201803], B→[201802], C→[201803] give the
     * maximum 201803, pendingVersions [A, C] and default version A.
     */
    private void updateVersionSelection() {
        List<String> versions = new ArrayList<String>();
        if (AppContext.getInstance().getCookieKeys().size() > 0) {
            for (String version : AppContext.getInstance().getCookieKeys()) {
                if (AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().get(version) != null) {
                    int num = AppContext.getInstance().getCategoryMonthMap().get(version).size();
                    // Each month list must be non-empty, since num - 1 is its last index.
                    versions.add(AppContext.getInstance().getCategoryMonthMap().get(version).get(num - 1));
                }
            }
            Collections.sort(versions);
            for (String version : AppContext.getInstance().getCookieKeys()) {
                if (AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().get(version) != null) {
                    int num = AppContext.getInstance().getCategoryMonthMap().get(version).size();
                    if (AppContext.getInstance().getCategoryMonthMap().get(version).get(num - 1).equals(versions.get(versions.size() - 1))) {//最新的版本
                        // Appends without clearing, so callers that need a fresh list, such as
                        // refreshData, clear pendingVersions first.
                        pendingVersions.add(version);
                    }
                }
            }
            if (pendingVersions.size() > 0) {
                AppContext.getInstance().setDefaultVersion(pendingVersions.get(0));
            }
        }
    }

    /**
     * Takes the first month of each "月龄" version, sorts them, and keeps as monthAgeKey the version
     * whose list contains the newest of those months. If several match, the last one in cookie-key
     * order wins.
     */
    private void collectMonthVersions() {
        if (AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().size() > 0) {
            for (String version : AppContext.getInstance().getCookieKeys()) {
                if (version.contains("月龄")) {
                    List<String> list = AppContext.getInstance().getCategoryMonthMap().get(version);
                    if (list != null && list.size() > 0) {
                        ageVersions.add(list.get(0));
                    }
                }
            }
        }
        Collections.sort(ageVersions);
        if (AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().size() > 0) {
            for (String version : AppContext.getInstance().getCookieKeys()) {
                // contains("月龄") is checked first, so when there are no such keys the empty
                // ageVersions is never read.
                if (version.contains("月龄") && AppContext.getInstance().getCategoryMonthMap().get(version).contains(ageVersions.get(ageVersions.size() - 1))) {//最新的月龄版本
                    monthAgeKey = version;//得到月龄版本key
                }
            }
        }
    }


    private void initDownloadManager() {
        // Uses the shared download manager instance. This runs on every resume, and the listener
        // is registered each time.
        downloadManager = DownloadManager.getInstance(getActivity());
        downloadManager.addDownloadListener(downloadListener);
    }

    private void selectDefaultVersion() {
        updateVersionSelection();
    }

    @Override
    public void onStringLoaded(String types) {
        // Parses a cached string as an ad list. In tourist mode a fresh tourist ad request
        // follows, so the cache is followed by a network refresh.
        List<HomeAd> ads = JsonUtil.parseArray(types, HomeAd.class);
        if (ads != null) {
            ads.size();
        }
        if (loggedOut)
            ApiRequests.getTouristAds(tadCallback);
    }

    /**
     * Exceptions are swallowed so that one failed save does not stop the loop over the remaining
     * recommendations.
     */
    private void cacheRecommend(final Recommend obj) {
        try {
            MediaDbManager.getInstance().saveRecommend(obj);
        } catch (Exception e) {
        }
    }

    /**
     * Requests recommendations for the first pending version only. historyVersion must already be
     * loaded, which message 4369 does before calling this.
     */
    private void requestNextRecommend() {

        if (pendingVersions.size() > 0) {
            String age = pendingVersions.get(0);
            if (historyVersion.getHistoryVersions().get(age) == null) return;
            int num = historyVersion.getHistoryVersions().get(age).size();
            List<String> list = historyVersion.getHistoryVersions().get(age);
            // Sorting in place makes the last entry the latest purchased month, which becomes
            // timeNeed.
            Collections.sort(list);
            String timeNeed = list.get(num - 1);
            if (age.contains("月龄")) {//如果版本是月龄
                Map<String, List<String>> purchaseTime = AppContext.getInstance().getPurchaseTime();
                if (purchaseTime.size() == 0) {
                    HistoryVersion version = JsonUtil.fromJson(PreferenceUtil.getString(getContext(), "buy_history" + AppContext.getInstance().getUserSub(), ""), HistoryVersion.class);
                    if (version != null && version.getHistoryVersions() != null) {
                        for (Map.Entry<String, List<String>> time : version.getPurchaseTime().entrySet()) {
                            List<String> t = time.getValue();
                            for (int i = 0; i < t.size() - 1; i++) {
                                for (int j = t.size() - 1; j > i; j--) {
                                    if (t.get(j).substring(0, 6).equals(t.get(i).substring(0, 6))) {
                                        t.remove(j);
                                    }
                                }
                            }
                            purchaseTime.put(time.getKey(), t);
                        }
                        AppContext.getInstance().setPurchaseTime(purchaseTime);
                    }
                }
                // Sends one delivery request for each purchase entry that contains timeNeed, using
                // the text after its first six characters. Example: "201803X" with timeNeed
                // "201803" sends delivery "X".
                List<String> purchaseAllVersion = purchaseTime.get(age);
                for (int i = 0; i < purchaseAllVersion.size(); i++) {
                    if (purchaseAllVersion.get(i).contains(timeNeed)) {
                        String japCurrentVersion = purchaseAllVersion.get(i).substring(6);
                        ApiRequests.getRecommendsByDelivery(age, japCurrentVersion, timeNeed, (AsyncHttpResponseHandler) recommendCallback);
                    }
                }

            } else {
                ApiRequests.getRecommends(age, timeNeed, (AsyncHttpResponseHandler) recommendCallback);
            }
        } else {
            // With no pending version: a selected age gets round recommendations for that age,
            // otherwise the first round name is used, otherwise tourist recommendations.
            if ((AppContext.getInstance().getAgeSelect() != null)) {
                ApiRequests.getRecommendsRound(AppContext.getInstance().getAgeSelect().getAge(), (AsyncHttpResponseHandler) versionCallback);
                ageSelectPending = true;
            } else if (AppContext.getInstance().getRoundNames().size() > 0) {
                ApiRequests.getRecommendsRound((String) AppContext.getInstance().getRoundNames().get(0), (AsyncHttpResponseHandler) activityVersionCallback);
            } else {
                ApiRequests.getTouristRecommends(visitorCallback);
            }
        }
    }

    /**
     * Stores the first returned age option as the selected age and clears ageSelectPending, then
     * requests the collected media list again.
     */
    private TextHttpResponseHandler ageSelectCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("tiyanbao", responseString);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("tiyanbao", responseString);
            if (responseString != null) {
                ageSelects = JsonUtil.parseArray(responseString, AgeSelectBean.class);
                if (ageSelects.size() > 0) {
                    AppContext.getInstance().setAgeSelect(ageSelects.get(0));
                    ageSelectPending = false;

                    loadAgeSelect();
                }
            }
        }
    };

    /**
     * Any positive unread count shows the badge icon. Zero or less shows the plain icon.
     */
    public void updateMessageBadge(int number) {
        if (number > 0) {
            messageIcon.setImageResource(R.drawable.ic_home_new_message_have);
        } else {
            messageIcon.setImageResource(R.drawable.ic_home_new_message);
        }
    }

    @Override
    public void onQualityPicked(DownloadTask task) {
        ToastUtils.showToast(getActivity(), "已加入缓存");
        BehaviorStats.reportDownload(cachedMedia);
    }

    @Override
    public void onTypePicked(String quality) {
        // The wait dialog is dismissed from a background thread after 600 ms. Dialog.dismiss may
        // be called off the main thread, and it posts the dismissal to the dialog's handler.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), null, "稍后...", false, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600);
                    dialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        ConcurrentLinkedQueue<DownloadTask> downloadQueue = downloadManager.getDownloadingQueue();
        // Starts from every media of currentAlbum, then removes those already downloaded and those
        // whose vid is already in the download queue. Only the remaining medias get new tasks.
        // currentAlbum must be set.
        List<MediaEntity> downloadMedia = MediaDbManager.getInstance().getDownloadedMediasByAlbum(currentAlbum.getAlbumId());
        List<MediaEntity> allMedia = MediaDbManager.getInstance().getMediasByAlbum(currentAlbum.getAlbumId());
        allMedia.removeAll(downloadMedia); //得到可供下载的media
        for (DownloadTask task : downloadQueue) {
            Iterator<MediaEntity> iterator = allMedia.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getVid().equals(task.getVid())) {
                    iterator.remove();//过滤掉全部列表中已在下载列表的项
                }
            }
        }

        // Each remaining media gets a task with the chosen quality, and a second pass reports each
        // one as a download.
        for (MediaEntity media : allMedia) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setQuality(quality);
            downloadTask.setVid(media.getVid());
            downloadTask.setRetryCount(1);
            downloadTask.setPlayUrl("m3u8");
            downloadManager.addTask(downloadTask);
            MediaPub pub = new MediaPub();
            pub.setDataPath(media.getVid());
            pub.setMedPubId(media.getMedPubId());
        }
        for (MediaEntity media : allMedia) {
            if (media == null) {
                continue;
            }
            MediaPub pub = new MediaPub();
            pub.setName(media.getName());
            pub.setVersion(media.getAlbumVersion());
            pub.setYearMonth(media.getAlbumYearMonth());
            BehaviorStats.reportDownload(pub);
        }
    }

    @Override
    public void onRetry(int position) {
        // Codes match the ones passed to handleError: 3 recommendations, 4 and 5 favorite changes
        // on mediaId, 6 tourist recommendations, 7 tourist ads, 8 and 12 play auth for vid, 13
        // notices, 14 the peripheral banner. Codes 1, 10 and 11 do nothing, and 9 only reads
        // pendingId.
        switch (position) {
            case 1:
                break;
            case 3:
                requestNextRecommend();
                break;
            case 4:
                ApiRequests.addCollection(mediaId, favoriteCallback);
                break;
            case 5:
                ApiRequests.getCollectionMedia(mediaId, unfavoriteCallback);
                break;
            case 6:
                ApiRequests.getTouristRecommends(visitorCallback);
                break;
            case 7:
                ApiRequests.getTouristAds(tadCallback);
                break;
            case 8:
                ApiRequests.getMediaPlay(vid, aiyunPlayCallback);
                break;
            case 9: {
                String id = pendingId;
                break;
            }
            case 10:
            case 11:
                break;
            case 12:
                ApiRequests.getMediaPlayV2(vid, aiyunPlayAuthCallback);
                break;
            case 13:
                ApiRequests.getCategoryNotices(AppConstants.peripheralEdition, retryNoticeCallback);
                break;
            case 14:
                ApiRequests.getCategoryAdsBanner(AppConstants.peripheralEdition, adDisplayCallback);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels everything posted on uiHandler: the delayed guide popup, the delayed banner
        // request and the delayed notice error report.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows one of three things: a notice list popup, a single message popup, or, when both
     * arguments are null, the welcome dialog. The welcome dialog shows now if the fragment is
     * resumed, and otherwise waits for onResume.
     */
    private void showNoticePopup(View anchor, int layout, final List<Notice> noticesList, final MessageBean bean) {
        if (noticesList != null && noticesList.size() > 0) {
            // Reverses the caller's list in place. The image then shows the last element, which
            // was the first notice received.
            Collections.reverse(noticesList);
        }
        View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);
        ImageView img = (ImageView) contentView.findViewById(R.id.iv_pop_notice);
        View cancel = contentView.findViewById(R.id.iv_pop_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two notices [n2, n1], closing removes n1 at index 1 and shows n2. With one
                // notice, closing dismisses the popup.
                if (noticesList != null && noticesList.size() > 1) {//多个
                    noticesList.remove(1);
                    com.bumptech.glide.Glide.with(getActivity()).load(noticesList.get(0).getOriginUrl()).placeholder(R.drawable.ph_app_msg).error(R.drawable.ph_app_msg).transform(new d_2[]{new RoundedCornersTransform(getActivity(), 10)}).into(img);
                } else if (noticePopup != null && noticePopup.isShowing()) {//只有一个
                    noticePopup.dismiss();
                }
            }
        });

        if (noticesList != null && noticesList.size() > 0) {
            com.bumptech.glide.Glide.with(HomeFragment.this).load(noticesList.get(noticesList.size() - 1).getOriginUrl()).placeholder(R.drawable.ph_app_msg).error(R.drawable.ph_app_msg).transform(new d_2[]{new RoundedCornersTransform(getActivity(), 10)}).into(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (noticePopup != null && noticePopup.isShowing()) {
                        // Tapping opens the notice's outside URL in an external viewer, but only
                        // when one is set. It then dismisses the popup or moves on to the
                        // remaining notice.
                        if (!TextUtils.isEmpty(noticesList.get(noticesList.size() - 1).getOutUrl())) {
                            Uri uri = Uri.parse(noticesList.get(noticesList.size() - 1).getOutUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(intent);
                            if (noticesList.size() == 1) {//只有一个
                                noticePopup.dismiss();
                            } else {
                                noticesList.remove(1);
                                com.bumptech.glide.Glide.with(getActivity()).load(noticesList.get(noticesList.size() - 1).getOriginUrl()).placeholder(R.drawable.ph_app_msg).error(R.drawable.ph_app_msg).transform(new d_2[]{new RoundedCornersTransform(getActivity(), 10)}).into(img);
                            }
                        }
                    }

                }
            });

            // popupWidth and popupHeight must already be set by computePopupSize, which every
            // caller runs first. The window is dimmed to 0.6 alpha until the popup is dismissed.
            noticePopup = new PopupWindow(contentView, popupWidth, popupHeight);
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 0.6f;
            getActivity().getWindow().setAttributes(lp);
            noticePopup.setOutsideTouchable(false);
            noticePopup.setFocusable(true);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            noticePopup.setBackgroundDrawable(colorDrawable);

            noticePopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                }
            });

            noticePopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        } else if (bean != null) {

            com.bumptech.glide.Glide.with(HomeFragment.this).load(bean.getThumb()).placeholder(R.drawable.ph_app_msg).error(R.drawable.ph_app_msg).transform(new d_2[]{new RoundedCornersTransform(getActivity(), 10)}).into(img);
            // Tapping the message image opens the message screen with the bean as a new task and
            // closes the popup.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) return;
                    if (noticePopup != null && noticePopup.isShowing()) {
                        Intent intent = new Intent(getActivity(),MessageActivity.class);
                        intent.putExtra("bean",bean);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        noticePopup.dismiss();
                    }
                }
            });
            noticePopup = new PopupWindow(contentView, popupWidth, popupHeight);
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 0.6f;
            getActivity().getWindow().setAttributes(lp);
            noticePopup.setOutsideTouchable(false);
            noticePopup.setFocusable(true);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            noticePopup.setBackgroundDrawable(colorDrawable);

            noticePopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                }
            });

            noticePopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            welcomeDialog = new WelcomeDialog();
            if (resumed) {
                welcomeDialog.show(getFragmentManager(), "WelcomeDialog");
                welcomeDialog = null;
            }
        }

    }

    /**
     * Full screen width and 70% of the screen height. Example: 1080×1920 pixels gives a 1080×1344
     * popup.
     */
    private void computePopupSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);//屏幕分辨率
        popupWidth = metrics.widthPixels;
        popupHeight = (int) (metrics.heightPixels * 0.7);
    }

    @Override
    public void postponeEnterTransition() {
        super.postponeEnterTransition();
    }

    @Override
    public void onDestroy() {
        // Pending messages on both handlers are removed before the fragment goes away, so no
        // delayed dismissal or data request runs afterwards.
        if (loadingAnim != null) {
            loadingAnim.stop();
        }
        messageHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (downloadManager != null) {
            downloadManager.removeDownloadListener(downloadListener);
        }

        // These two receivers were registered in onCreate and must be unregistered from the same
        // activity.
        getActivity().unregisterReceiver(themeReceiver);
        getActivity().unregisterReceiver(logoutReceiver);
    }

    private int getVersionCode() {
        try {
            // Returns -1 if the package lookup fails.
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Shows the first message as a popup only when it is unread ("0") and the static
     * showFirstMessage flag is still set. The flag is cleared before showing, so this happens at
     * most once while it stays false.
     */
    private RetryResponseHandler messageCallback = new RetryResponseHandler() {
        @Override
        public void handleSuccess(int statusCode, Header[] headers, String responseString) {
            if (TextUtils.isEmpty(responseString)) {
                return;
            }
            LogUtil.logWarn("HomeFragment", responseString);
            try {
                // A missing "list" or "url" key throws, and the catch below ends the handler
                // without a popup.
                org.json.JSONObject object = new org.json.JSONObject(responseString);
                String json = object.getString("list");
                if (TextUtils.isEmpty(json)) return;
                String baseUrl = object.getString("url");
                List<MessageBean> list = JSONObject.parseArray(json, MessageBean.class);
                if (list.size() > 0 && AppContext.showFirstMessage) {
                    AppContext.showFirstMessage = false;
                    if ("0".equals(list.get(0).getIsRead())) {  //未读消息
                        computePopupSize(getActivity());
                        showMessagePopup(rootView, R.layout.popup_home, list.get(0), baseUrl);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }
    };

    /**
     * Reads "noReadMessagesCount" for the badge. Any parse error, including a missing count that
     * fails to unbox, leaves num at 0 and shows the plain icon.
     */
    private RetryResponseHandler unreadCallback = new RetryResponseHandler() {
        @Override
        public void handleFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (TextUtils.isEmpty(responseString)) {
                return;
            }
            LogUtil.logWarn("HomeFragment", responseString);
        }

        @Override
        public void handleSuccess(int statusCode, Header[] headers, String responseString) {
            if (TextUtils.isEmpty(responseString)) {
                return;
            }
            LogUtil.logWarn("HomeFragment", responseString);
            int num = 0;
            try {
                JSONObject object = JSON.parseObject(responseString);
                if (object == null) return;
                num = object.getInteger("noReadMessagesCount");
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateMessageBadge(num);
        }
    };
    /**
     * Every path here sets "already_show" to true, so this step runs at most once. Failure or an
     * empty response falls back to the welcome dialog.
     */
    private RetryResponseHandler popupCallback = new RetryResponseHandler() {
        @Override
        public void handleFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (!TextUtils.isEmpty(responseString)) {
                LogUtil.logWarn("HomeFragment", responseString);
            }
            computePopupSize(getActivity());
            PreferenceUtil.putPreference(getContext(), "already_show", true);
            showNoticePopup(rootView, R.layout.popup_home, null, null);
        }

        @Override
        public void handleSuccess(int statusCode, Header[] headers, String responseString) {
            if (TextUtils.isEmpty(responseString)) {
                //执行弹窗
                computePopupSize(getActivity());
                showNoticePopup(rootView, R.layout.popup_home, null, null);
                PreferenceUtil.putPreference(getContext(), "already_show", true);
                return;
            }
            try {
                JSONObject object = JSON.parseObject(responseString);
                if (object != null) {
                    JSONArray array = object.getJSONArray("list");
                    // The first message in the index becomes the popup. A response without
                    // messages falls through to the welcome dialog below.
                    if (array != null && array.size() > 0) {
                        List<MessageBean> list = JSONObject.parseArray(String.valueOf(array), MessageBean.class);
                        //执行弹窗
                        if (list != null && list.size() > 0) {
                            computePopupSize(getActivity());
                            showNoticePopup(rootView, R.layout.popup_home, null, list.get(0));
                            PreferenceUtil.putPreference(getContext(), "already_show", true);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            computePopupSize(getActivity());
            showNoticePopup(rootView, R.layout.popup_home, null, null);
            PreferenceUtil.putPreference(getContext(), "already_show", true);
        }
    };


    /**
     * Shows one message as a popup, with the window dimmed until it closes. Both closing and
     * tapping mark the message read, and the popup is stored in noticePopup.
     */
    private void showMessagePopup(View anchor, int layout, final MessageBean message, String baseUrl) {
        View contentView = LayoutInflater.from(getActivity()).inflate(layout, null);

        ImageView img = (ImageView) contentView.findViewById(R.id.iv_pop_notice);
        View cancel = contentView.findViewById(R.id.iv_pop_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushService.markRead(message);
                if (noticePopup != null && noticePopup.isShowing()) {
                    noticePopup.dismiss();
                }
            }
        });

        com.bumptech.glide.Glide.with(HomeFragment.this).load(message.getThumb()).placeholder(R.drawable.ph_app_msg).error(R.drawable.ph_app_msg).transform(new d_2[]{new RoundedCornersTransform(getActivity(), 10)}).into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushService.markRead(message);
                // Types "0" and "1" open the detail screen with the base URL, and "2" opens the
                // video screen. Any other type only marks the message read and closes the popup.
                if ("0".equals(message.getType())) {  //图文
                    Intent i = new Intent(getContext(), MessageDetailActivity.class);
                    i.putExtra("bean", message);
                    i.putExtra("base_url", baseUrl);
                    startActivity(i);
                } else if ("1".equals(message.getType())) {   //文章
                    Intent i = new Intent(getContext(), MessageDetailActivity.class);
                    i.putExtra("bean", message);
                    i.putExtra("base_url", baseUrl);
                    startActivity(i);
                } else if ("2".equals(message.getType())) {   //视频
                    Intent i = new Intent(getContext(), MessageVideoActivity.class);
                    i.putExtra("bean", message);
                    startActivity(i);
                }
                if (noticePopup != null && noticePopup.isShowing()) {
                    noticePopup.dismiss();
                }
            }
        });

        noticePopup = new PopupWindow(contentView, popupWidth, popupHeight);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.6f;
        getActivity().getWindow().setAttributes(lp);
        noticePopup.setOutsideTouchable(false);
        noticePopup.setFocusable(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        noticePopup.setBackgroundDrawable(colorDrawable);

        noticePopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });

        noticePopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }


    private void initListeners() {

    }

    /**
     * Marker type the host activity must implement, because onAttach casts its context to it.
     */
    public interface HomeCallback {
    }
}
