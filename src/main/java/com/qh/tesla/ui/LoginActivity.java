/*
 * Runs the sign-in screen, with two tabs whose fragments report each login result back to
 * onSuccess or onFailure. A successful login starts a chain of asynchronous requests, where each
 * response handler starts the next: purchase history, an optional expiry-rule check, round names,
 * collections, tourist albums, and then one album request per sorted version key. After that the
 * user is sent to MainActivity. Each step writes its results into the AppContext singleton,
 * MediaDbManager and preferences. A 30-second timeout on handler forces navigation if the chain
 * stalls, and navigateToMain cancels that timeout and ignores repeat calls within 2 seconds.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.PushService;
import com.qh.tesla.api.StatisticsLogger;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.adapter.FragAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.HomeRoundBean;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.NewABVersion;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.fragment.AccountLoginFragment;
import com.qh.tesla.fragment.PhoneLoginFragment;
import com.qh.tesla.ui.dialog.DialogFactory;
import com.qh.tesla.ui.dialog.LoadingDialog;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.ImageCheckUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.NextStageCalculator;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.TrialStatisticsUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements both fragments' AccountCheckListener, so a result from either the SMS-code tab or the
 * password tab reaches the same onSuccess/onFailure pair.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, AccountLoginFragment.AccountCheckListener, PhoneLoginFragment.AccountCheckListener {
    @BindView(R.id.top_rll)
    public RelativeLayout topRll;
    @BindView(R.id.tabLayout)
    public TabLayout tabLayout;
    @BindView(R.id.viewpager)
    public ViewPager viewPager;
    @BindView(R.id.iv_login_back)
    public ImageView mIVBack;
    @BindView(R.id.iv_help)
    public ImageView mIVHelp;

    @BindView(R.id.tv_register)
    public TextView mRegisterView;

    /**
     * Holds only the 30-second login timeout posted in onSuccess. navigateToMain and onDestroy
     * cancel it with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    /**
     * tabTitles and fragments are parallel lists: index 0 is the phone fragment with the SMS
     * title, and index 1 is the account fragment. setupTabs reads titles 0 and 1, so both lists
     * must be filled before it runs.
     */
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Comes from the intent extra "tab" and defaults to 0. A value above 0 makes navigateToMain
     * pass it on to MainActivity instead of clearing the task.
     */
    private int tabIndex = 0;
    private List<CollectionMedia> collectionMedias = new ArrayList<>();
    /**
     * Carries the delayed daily-active retries scheduled by dailyLiveCallback. onDestroy clears
     * them.
     */
    private Handler delayHandler = new Handler();
    /**
     * Receives the three staggered statistics posts made at the end of historyCallback.
     */
    private Handler statsHandler = new Handler();
    private List<String> versionNames = new ArrayList<>();
    /**
     * albumXMedias and albumPublish are overwritten by every album callback, so they hold only the
     * most recent response.
     */
    private List<AlbumXMedias> albumXMedias = new ArrayList<>();
    private AlbumPublish albumPublish;
    /**
     * Each map links a version key to its month strings. All three are filled in historyCallback,
     * pruned by filterVersions, and then handed to AppContext. They are never cleared, and put
     * replaces the list for a key that is already present.
     */
    private Map<String, List<String>> historyVersions = new HashMap<>();
    private Map<String, List<String>> purchaseTimes = new HashMap<>();
    private Map<String, List<String>> multiVersions = new HashMap<>();
    /**
     * Scratch list that is reassigned for each map entry, so every stored value gets its own list.
     */
    private List<String> tempVersions;
    /**
     * maxMonth and maxVersion are set only in the "G1" branch of historyCallback. orderCallback
     * later reads them for TrialStatisticsUtil.sendRecord.
     */
    private String maxVersion;
    private String maxMonth;
    /**
     * Filled by trialCallback. trialAlbumCallback reads its first element, so trialCallback must
     * have run first.
     */
    private List<AgeSelectBean> ageSelectBeans;

    /**
     * Set by helpCallback. The help button does nothing until this is non-null and has a non-empty
     * origin URL.
     */
    private HelpBean helpBean;
    /**
     * One dialog is shared by showLoginDialog and showLoading. dismissLoading sets it to null, so
     * the next show builds a new one.
     */
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        initStatusBar();
        setupViews();
        readIntentTab();
        mRegisterView.setVisibility(View.INVISIBLE);

        //每天提示一次当前为手机版
        if(!PreferenceUtil.getString(this, "login_pad_version_time","").equals(DateUtil.formatDate(System.currentTimeMillis()))){
            // The dialog cannot be cancelled, so only the button with a null listener closes it.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("提示")
                    .setMessage("您当前使用的APP为安卓手机版")
                    .setNegativeButton("确定", null)
                    .create()
                    .show();
        }
        PreferenceUtil.putPreference(this, "login_pad_version_time", DateUtil.formatDate(System.currentTimeMillis()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name given to onPageStart here matches the one given to onPageEnd in onPause,
        // so the two calls pair up.
        AnalyticsUtil.onPageStart(this, "登录");
        ApiRequests.getTouristMediaById(1, helpCallback);
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "登录");
        super.onPause();
    }

    protected void initStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_default), 0);
        StatusBarUtil.setLightStatusBar(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_login_back:
                if (AppContext.getInstance().isReturnToMain()) {
                    AppContext.getInstance().setReturnToMain(false);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;
            case R.id.iv_help:
                if (helpBean == null || TextUtils.isEmpty(helpBean.getOriginUrl())) {
                    return;
                }
                Intent intent = new Intent(this, HelpActivity.class);
                // Passing helpBean through putExtra requires HelpBean to be Serializable or
                // Parcelable.
                intent.putExtra("help_bean", helpBean);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString, String accountName) {
        ImageCheckUtil.getInstance().resetCount();
        showLoginDialog();
        ApiClient.syncCookies();
        // Only status 200 starts the request chain. Any other status leaves just the timeout,
        // which still navigates to MainActivity after 30 s.
        if (statusCode == 200) {
            // The user is stored in AppContext and in the database before the statistics, download
            // and history steps run.
            LoginUserBean loginUserBean = JsonUtil.fromJson(responseString, LoginUserBean.class);
            AppContext.getInstance().setLoginUser(loginUserBean);
            MediaDbManager.getInstance().saveLoginUser(loginUserBean);
            StatisticsLogger.logLogin(accountName);
            loadStatistics();
            initDownloadCache();
            ApiRequests.syncHistoryVersion(historyCallback);
        }
        // 超时仍未跳转时提示并进入主页
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getInstance(), "服务器内部错误，请稍后重试~", Toast.LENGTH_SHORT).show();
                navigateToMain();
            }
        }, 30000);

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        StatisticsReporter.getInstance().reportError(responseString, "登录异常", "", "");
        dismissLoading();
    }

    /**
     * The help icon stays invisible until helpCallback succeeds. Fragments are added in the order
     * phone then account, which is the order selectPhoneTab and selectAccountTab rely on.
     */
    public void setupViews() {
        mIVBack.setOnClickListener(this);
        mIVHelp.setVisibility(View.INVISIBLE);
        mIVHelp.setOnClickListener(this);
        mRegisterView.setOnClickListener(this);
        PhoneLoginFragment phoneLoginFragment = new PhoneLoginFragment();
        AccountLoginFragment accountLoginFragment = new AccountLoginFragment();
        fragments.add(phoneLoginFragment);
        fragments.add(accountLoginFragment);
        tabTitles.add("短信验证码登录");
        tabTitles.add("账号密码登录");
        setupTabs();
        setupViewPager();
    }

    /**
     * Page index 0 is the phone fragment, as added in setupViews.
     */
    public void selectPhoneTab() {
        viewPager.setCurrentItem(0);
    }

    public void selectAccountTab() {
        viewPager.setCurrentItem(1);
    }

    /**
     * FragAdapter receives the same fragment and title lists. The listener shows the register link
     * only on page 1, the account-password tab, and hides it on page 0.
     */
    private void setupViewPager() {
        FragAdapter adapter = new FragAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    mRegisterView.setVisibility(View.INVISIBLE);
                } else {
                    mRegisterView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupTabs() {
        // A theme color of 0 means none has been set, so colorRes falls back to colorPrimary.
        int colorRes = AppContext.getInstance().getPrimaryColor();
        if (colorRes == 0) {
            colorRes = R.color.colorPrimary;
        }
        // Tab背景色
        int leftBg, rightBg;
        // Chooses the left and right tab drawables by theme color. For example, R.color.pink gives
        // tab_left_pink and tab_right_pink. Any color outside the four cases, including the
        // colorPrimary fallback, uses the default pair.
        switch (colorRes) {
            case R.color.green:
                leftBg = R.drawable.tab_left_green;
                rightBg = R.drawable.tab_right_green;
                break;
            case R.color.pink:
                leftBg = R.drawable.tab_left_pink;
                rightBg = R.drawable.tab_right_pink;
                break;
            case R.color.yellow:
                leftBg = R.drawable.tab_left_yellow;
                rightBg = R.drawable.tab_right_yellow;
                break;
            case R.color.orange:
                leftBg = R.drawable.tab_left_orange;
                rightBg = R.drawable.tab_right_orange;
                break;
            default:
                leftBg = R.drawable.tab_left_default;
                rightBg = R.drawable.tab_right_default;
                break;
        }
        TabLayout.Tab tab = tabLayout.newTab().setText(tabTitles.get(0));
        setTabBackground(tab, leftBg);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab().setText(tabTitles.get(1));
        setTabBackground(tab, rightBg);
        tabLayout.addTab(tab);

        int[] colors = new int[]{getResources().getColor(R.color.white), getResources().getColor(colorRes)}; // 分别表示选中和正常状态时的颜色
        int[][] states = new int[2][];

        // ColorStateList uses the first state set that matches. A selected, enabled tab gets white
        // text. The empty set matches every other state and gets the theme color, so it must come
        // last.
        states[0] = new int[]{android.R.attr.state_selected, android.R.attr.state_enabled};
        states[1] = new int[]{};

        // 构建颜色状态列表
        ColorStateList list = new ColorStateList(states, colors);
        tabLayout.setTabTextColors(list);
    }

    // 通过反射取得Tab的View并设置背景
    private void setTabBackground(TabLayout.Tab tab, int leftBg) {
        Class<?> c = tab.getClass();
        try {
            Field field = c.getDeclaredField("mView");
            boolean isToChange = field.isAccessible();
            field.setAccessible(true);
            View b = (View) field.get(tab);
            b.setBackground(getResources().getDrawable(leftBg));
            field.setAccessible(isToChange);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readIntentTab() {
        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("tab", 0);
    }

    /**
     * Set by recordDailyLogin before its request is sent. dailyLiveCallback.onSuccess later uses
     * it to build the same per-day key.
     */
    private String todayDate;

    /**
     * dayStart is the start of the current day, obtained by formatting the time as a day-start
     * string and parsing it back. loginTime is read from the userSub+"logintime" preference and
     * defaults to now. The request is sent only while the todayDate+userSub flag is unset, and
     * dailyLiveCallback.onSuccess sets that flag, so at most one successful report happens per
     * user per day.
     */
    private void recordDailyLogin() {
        todayDate = DateUtil.formatDate(System.currentTimeMillis());
        Long dayStart = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        long loginTime = PreferenceUtil.getLong(getApplicationContext(), AppContext.getInstance().getUserSub()+ "logintime", System.currentTimeMillis());

        if (!PreferenceUtil.getBoolean(getApplicationContext(), todayDate+AppContext.getInstance().getUserSub(), false)) {
            ApiRequests.reportActive(dayStart, loginTime, dailyLiveCallback);
        }
    }

    private void loadStatistics() {
        // On success, statisticsCallback trims the locally queued statistics list.
        ApiRequests.reportSignIn(getApplicationContext(), statisticsCallback);
    }

    private void initDownloadCache() {
        // Allows two concurrent downloads. The user sub is appended straight after the "video"
        // directory path with no separator, for example ".../files/video" plus "abc" gives
        // ".../files/videoabc".
        DownloadManager.getInstance(this).setMaxTaskCount(2);
        DownloadManager.getInstance(this).setDownloadPath(getExternalFilesDir("video") + AppContext.getInstance().getUserSub());
        // The encrypted-file path is a fixed file under the app's external Documents directory.
        DownloadManager.getInstance(this).setEncryptedFilePath(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/DingTalk/encryptedApp.dat");
    }

    private TextHttpResponseHandler albumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (albumPublish != null) {
                albumXMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);

                for (AlbumXMedias albumXMedias1:albumXMedias){
                    List<Media> datas = albumXMedias1.getMedias();
                    if(datas.size()>0){
                        for (int i =0;i<datas.size();i++){
                            datas.get(i).setCopyright(albumXMedias1.getCopyright());
                        }
                    }
                }

                // The raw response is stored with the publish record. Each group's medias are then
                // saved under the publish's cbsNumber and the group's yearsMonth.
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias albumXMedias : albumXMedias) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias.getMedias(), albumPublish.getCbsNumber(), albumXMedias.getYearsMonth());
                }
            }
        }
    };

    // 去掉201709之前的月份，列表为空时去掉该版本
    private void filterVersions() {
        // Applies the same pruning to all three maps. String compareTo orders months correctly
        // only for fixed six-digit yyyyMM values, so "201708" is removed and "201709" is kept.
        // Removal goes through the iterators, because removing from the collection directly while
        // iterating would throw ConcurrentModificationException.
        Iterator<String> it = historyVersions.keySet().iterator();
        while (it.hasNext()) {
            List<String> months = historyVersions.get(it.next());
            Iterator<String> months_iterator = months.iterator();
            while (months_iterator.hasNext()) {
                String current_month = months_iterator.next();
                if (current_month.compareTo("201709") < 0) {
                    months_iterator.remove();
                }
            }

            if (months.size() == 0) {
                it.remove();
            }
        }

        it = purchaseTimes.keySet().iterator();
        while (it.hasNext()) {
            List<String> months = purchaseTimes.get(it.next());
            Iterator<String> months_iterator = months.iterator();
            while (months_iterator.hasNext()) {
                String current_month = months_iterator.next();
                if (current_month.compareTo("201709") < 0) {
                    months_iterator.remove();
                }
            }
            if (months.size() == 0) {
                it.remove();
            }
        }

        it = multiVersions.keySet().iterator();
        while (it.hasNext()) {
            List<String> months = multiVersions.get(it.next());
            Iterator<String> months_iterator = months.iterator();
            while (months_iterator.hasNext()) {
                String current_month = months_iterator.next();
                if (current_month.compareTo("201709") < 0) {
                    months_iterator.remove();
                }
            }
            if (months.size() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Central step of the login chain. It stores the raw purchase history, rebuilds the three
     * version maps, publishes them to AppContext and the database, and then starts either the
     * expiry-rule request or the round-names request. A failure here only logs, so the chain stops
     * and the 30-second timeout takes over.
     */
    private TextHttpResponseHandler historyCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            if (responseString != null) {
                // The raw response is cached under "buy_history"+userSub, and the loaded flag is
                // set, before any parsing. This happens even when the JSON does not map to
                // HistoryVersion.
                PreferenceUtil.putPreference(LoginActivity.this, "buy_history"+AppContext.getInstance().getUserSub(), responseString);
                AppContext.getInstance().setHistoryLoaded(true);
                HistoryVersion hv = JsonUtil.fromJson(responseString, HistoryVersion.class);
                if (hv != null) {
                    if (hv.getHistoryVersions() != null) {

                        List<String> versionList = new ArrayList<>();
                        Map<String, List<String>> historyTemp = hv.getHistoryVersions();
                        Iterator iterHistory = historyTemp.entrySet().iterator();
                        while (iterHistory.hasNext()) {
                            Map.Entry entryHistory = (Map.Entry) iterHistory.next();
                            // Each version's months are copied into a fresh ArrayList, so later
                            // pruning never touches the parsed object's lists.
                            tempVersions = new ArrayList<>();
                            List<String> values = (List<String>) entryHistory.getValue();

                            for (String value : values) {
                                tempVersions.add(value);
                            }

                            historyVersions.put((String) entryHistory.getKey(), tempVersions);
                            versionList.add((String) entryHistory.getKey());
                        }

                        // Collections.synchronizedList returns a view, so sorting it sorts
                        // versionList in place. The sorted keys become the cookie keys, and
                        // loadAlbumsAndFinish requests one album set per key.
                        Collections.sort(Collections.synchronizedList(versionList), new PlanComparator());
                        AppContext.getInstance().setCookieKeys(versionList);

                        Map<String, List<String>> purchaseTimes_temp = hv.getPurchaseTime();
                        Iterator iterPurchaseTimes = purchaseTimes_temp.entrySet().iterator();
                        while (iterPurchaseTimes.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterPurchaseTimes.next();
                            List<String> values = (List<String>) entry.getValue();

                            // purchaseTimes stores the parsed lists directly, without copying them
                            // as the other two maps do.
                            purchaseTimes.put((String) entry.getKey(), values);
                        }

                        Map<String, List<String>> multiVersions_temp = hv.getMultiVersion();
                        Iterator iterMultiVersions = multiVersions_temp.entrySet().iterator();
                        while (iterMultiVersions.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterMultiVersions.next();
                            tempVersions = new ArrayList<>();
                            List<String> values = (List<String>) entry.getValue();

                            for (String value : values) {
                                tempVersions.add(value);
                            }

                            multiVersions.put((String) entry.getKey(), tempVersions);
                        }

                        // Runs only after all three maps are filled, so every map is pruned
                        // against the same "201709" cutoff.
                        filterVersions();

                        // Builds one NewABVersion for each pair of version and month left in
                        // historyVersions.
                        List<NewABVersion> newABVersions = new ArrayList<NewABVersion>();
                        for (Map.Entry<String, List<String>> entry : historyVersions.entrySet()) {
                            for (int j = 0; j < entry.getValue().size(); j++) {
                                if (entry.getValue().get(j).compareTo("201709") < 0) {
                                    return;
                                }

                                NewABVersion newABVersion = new NewABVersion();
                                newABVersion.version = entry.getKey();
                                newABVersion.yearsMonth = entry.getValue().get(j);

                                // The purchase time is attached by position only when that
                                // version's purchase list has the same length as its month list.
                                // For example, months ["201710","201711"] with two purchase
                                // entries pair index 0 with 0 and 1 with 1. Because filterVersions
                                // prunes each map by its own values, the lengths can differ, and
                                // then purchaseTime stays unset.
                                if (purchaseTimes.get(entry.getKey()) != null && purchaseTimes.get(entry.getKey()).size() == entry.getValue().size()) {
                                    newABVersion.purchaseTime = purchaseTimes.get(entry.getKey()).get(j);
                                }

                                // multiVersion is attached by position under the same equal-length
                                // condition.
                                if (multiVersions.get(entry.getKey()) != null && multiVersions.get(entry.getKey()).size() == entry.getValue().size()) {
                                    newABVersion.multiVersion = multiVersions.get(entry.getKey()).get(j);
                                }

                                newABVersions.add(newABVersion);
                            }
                        }

                        AppContext.getInstance().setAbVersions(newABVersions);

                        AppContext.getInstance().setCategoryMonthMap(historyVersions);
                        AppContext.getInstance().setPurchaseTime(purchaseTimes);
                        AppContext.getInstance().setMultiVersion(multiVersions);
                        AppContext.getInstance().setCurrentVersion(hv.getVersion());

                        // The filtered historyVersions map replaces the parsed one before the
                        // object is saved, so the database gets the pruned data stamped with the
                        // current day.
                        hv.setCreateDay(PhoneUtils.getCurrentDay());
                        hv.setHistoryVersions(historyVersions);

                        MediaDbManager.getInstance().saveHistoryVersion(hv);

                    } else {
                        // When the response has no history map, AppContext's existing map is
                        // emptied first, and then hv's values are stored as they are.
                        AppContext.getInstance().getCategoryMonthMap().clear();

                        AppContext.getInstance().setCategoryMonthMap(hv.getHistoryVersions());
                        AppContext.getInstance().setMultiVersion(hv.getMultiVersion());
                        AppContext.getInstance().setCurrentVersion(hv.getVersion());

                        hv.setCreateDay(PhoneUtils.getCurrentDay());
                        hv.setHistoryVersions(hv.getHistoryVersions());
                        MediaDbManager.getInstance().saveHistoryVersion(hv);
                    }
                }

                String order = hv != null ? hv.getOrderCategory() : null;
                if (hv != null) {
                    AppContext.getInstance().cacheToken = hv.getMaxVersion();
                    AppContext.getInstance().cacheKey = hv.getMaxMonth();

                    // The order category is stored under "isDQS", and may be null.
                    PreferenceUtil.putString(getApplicationContext(), "isDQS",order);
                }

                // When the order category contains "G1", NextStageCalculator gives a result
                // string. Longer than 3 characters, its first and second comma-separated parts go
                // to userAvatarUrl and userPhone and are posted to postExpireRule. Otherwise, for
                // example with "a,b", which has length 3, the round-names request is made
                // directly.
                if (!TextUtils.isEmpty(order) && order.contains("G1")) {
                    maxMonth = hv.getMaxMonth();
                    maxVersion = hv.getMaxVersion();
                    String info = NextStageCalculator.getNextStage(maxVersion, maxMonth);

                    if (info.length() > 3) {
                        String headPic = info.split(",")[0];
                        String phone = info.split(",")[1];

                        AppContext.getInstance().userAvatarUrl = headPic;
                        AppContext.getInstance().userPhone = phone;

                        ApiRequests.postExpireRule(headPic, phone, orderCallback);
                    } else {
                        // Both branches end at homeRoundCallback, because orderCallback also
                        // requests the rounds on success and on failure.
                        ApiRequests.getHistoryVersionRound(homeRoundCallback);
                    }
                } else {
                    ApiRequests.getHistoryVersionRound(homeRoundCallback);
                }
            }

            // The "hashistory" flag reflects AppContext's map after this call, even when
            // responseString was null.
            if (AppContext.getInstance().getCategoryMonthMap().size() > 0) {
                PreferenceUtil.putPreference(LoginActivity.this, "hashistory"+AppContext.getInstance().getUserSub(), true);
            } else {
                PreferenceUtil.putPreference(LoginActivity.this, "hashistory"+AppContext.getInstance().getUserSub(), false);
            }

            // These three runnables are staggered at 1500, 2000 and 2500 ms on statsHandler, so
            // they fire in that order. They stay pending after navigateToMain and onDestroy.
            statsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StatisticsReporter.getInstance().reportVersionUsers();
                }
            }, 1500);

            statsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runnable writes userSub+"logintime", and recordDailyLogin reads that
                    // key 500 ms later.
                    if (!PreferenceUtil.getBoolean(LoginActivity.this, AppContext.getInstance().getUserSub(), false)) {
                        StatisticsReporter.getInstance().reportLocation();
                        PreferenceUtil.putPreference(LoginActivity.this, AppContext.getInstance().getUserSub()+"logintime", System.currentTimeMillis());
                    }
                }
            }, 2000);

            statsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordDailyLogin();
                }
            }, 2500);
            // Binds the device for push on every successful history response, including a null
            // body.
            PushService.bindDevice();
        }
    };

    /**
     * Marks the trial as loaded before parsing. It keeps the first age choice only when albums
     * came back, and clears it otherwise. Every success path ends in navigateToMain.
     */
    private TextHttpResponseHandler trialAlbumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            AppContext.getInstance().setTrialLoaded(true);
            AlbumPublish publish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (publish != null) {
                // Re-parses the raw JSON as a map to reach the "albumXMedias" array, in the same
                // way as albumCallback.
                List<AlbumXMedias> albumXMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);
                MediaDbManager.getInstance().syncAlbumPublish(publish, responseString);
                for (AlbumXMedias albumXMedias1 : albumXMedias) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias1.getMedias(), publish.getCbsNumber(), albumXMedias1.getYearsMonth());
                }
                if (albumXMedias.size() > 0) {
                    AppContext.getInstance().setAgeSelect(ageSelectBeans.get(0));
                } else {
                    AppContext.getInstance().setAgeSelect((AgeSelectBean) null);
                }
            } else {
                AppContext.getInstance().setAgeSelect((AgeSelectBean) null);
            }
            navigateToMain();
        }
    };

    private TextHttpResponseHandler trialCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            LogUtil.logDebug("tiyanbao", responseString);
            if (responseString != null) {
                ageSelectBeans = JsonUtil.parseArray(responseString, AgeSelectBean.class);
                if (ageSelectBeans.size() > 0) {
                    AppContext.getInstance().setHasTrial(true);
                    AppContext.getInstance().setAgeSelect(ageSelectBeans.get(0));
                    ApiRequests.getAlbumsRound(ageSelectBeans.get(0).getAge(), trialAlbumCallback);
                } else {
                    AppContext.getInstance().setHasTrial(false);
                    navigateToMain();
                }
            }
        }
    };

    /**
     * Saves the albums like the other album handlers, then always continues to
     * loadAlbumsAndFinish, even when parsing yields null. A failure only logs, which leaves only
     * the timeout.
     */
    private TextHttpResponseHandler albumLoadedCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (albumPublish != null) {
                albumXMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias albumXMedias1 : albumXMedias) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias1.getMedias(), albumPublish.getCbsNumber(), albumXMedias1.getYearsMonth());
                }
            }
            loadAlbumsAndFinish();
        }
    };

    private TextHttpResponseHandler collectionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            collectionMedias = JsonUtil.parseArray(responseString, CollectionMedia.class);
            // Clears the collected-ID set before refilling it, so only IDs from this response
            // remain.
            AppContext.getInstance().getCollectedMedPubIds().clear();
            for (CollectionMedia cm : collectionMedias) {
                AppContext.getInstance().getCollectedMedPubIds().add(cm.getMedia().getMedPubId());
            }

            if(AppContext.getInstance().getCollectionMap() != null){
                AppContext.getInstance().getCollectionMap().entrySet().iterator();
            }

            loadCollections();
        }
    };

    /**
     * Requests tourist albums. The next step of the chain runs in albumLoadedCallback.
     */
    private void loadCollections() {
        ApiRequests.getTouristAlbums(albumLoadedCallback);
    }

    private TextHttpResponseHandler dailyLiveCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logDebug("statistics_new", "会员用户日常打开统计onFailure" + responseString);

            // 失败时最多重试5次
            final int count = PreferenceUtil.getIntOrDefault(AppContext.getContext(), "dayLive", 0);
            if (count < 5) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // dayStart and loginTime are recomputed when the retry runs, not taken
                        // from the original request.
                        Long dayStart = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
                        long loginTime = PreferenceUtil.getLong(getApplicationContext(), AppContext.getInstance().getUserSub()+ "logintime", System.currentTimeMillis());
                        ApiRequests.reportActive(dayStart, loginTime, dailyLiveCallback);
                        PreferenceUtil.putPreference(AppContext.getContext(), "dayLive", count + 1);
                    }
                }, 2000);
            } else {
                PreferenceUtil.putPreference(AppContext.getContext(), "dayLive", 0);
            }
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            // Success resets the retry counter and sets the per-day flag that recordDailyLogin
            // checks.
            PreferenceUtil.putPreference(AppContext.getContext(), "dayLive", 0);
            LogUtil.logDebug("statistics_new", "会员用户日常打开统计onSuccess" + responseString);
            PreferenceUtil.putPreference(getApplicationContext(), todayDate+AppContext.getInstance().getUserSub(), true);
        }
    };

    private TextHttpResponseHandler homeRoundCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            // Collects the round names and then removes duplicates, keeping the first occurrence
            // of each.
            List<HomeRoundBean> beans = JsonUtil.parseArray(responseString, HomeRoundBean.class);

            List<String> nameList = new ArrayList<>();
            for (HomeRoundBean bean : beans) {
                nameList.add(bean.getName());
            }

            // 去重
            for(int i = 0; i < nameList.size()-1; i++) {
                // j runs from the end downwards, so a removal never shifts an index that has not
                // been visited yet. ["A","B","A","C","B"] becomes ["A","B","C","B"] when i=0, then
                // ["A","B","C"] when i=1.
                for(int j = nameList.size()-1; j > i; j--) {
                    if(nameList.get(j).equals(nameList.get(i))){
                        nameList.remove(j);
                    }
                }
            }

            AppContext.getInstance().setRoundNames(nameList);
            // The deduplicated names are saved as JSON, and then the collections request continues
            // the chain.
            MediaDbManager.getInstance().saveRoundVersion(JsonUtil.toJson(nameList));
            ApiRequests.getCollectionMedias(collectionCallback);
        }
    };

    /**
     * Package-private, unlike the other handlers. A failure sets loginType to "E" and still
     * continues the chain with the round-names request.
     */
    TextHttpResponseHandler orderCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            AppContext.getInstance().loginType = "E";
            ApiRequests.getHistoryVersionRound(homeRoundCallback);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            // The round-names request is sent before the body is parsed, so the chain continues
            // whatever the payload holds.
            ApiRequests.getHistoryVersionRound(homeRoundCallback);

            JSONObject jsonObject = JSONObject.parseObject(responseString);

            // Compares the "code" field as a string, so only the text "200" counts as success.
            if ("200".equals(jsonObject.getString("code"))) {
                JSONObject orderDataObject = jsonObject.getJSONObject("data");

                String obDay = orderDataObject.getString("baseDay");
                String orderPhone = orderDataObject.getString("purchaseTime");
                String type = orderDataObject.getString("type");


                // A baseDay of today or later blanks the user fields and leaves loginType as "E". This is
                // the same value the failure branch sets.
                if (!DateUtil.isBeforeToday(obDay)) {
                    AppContext.getInstance().loginType = "";
                    AppContext.getInstance().userRegion = "";
                    AppContext.getInstance().userEmail = "";
                    AppContext.getInstance().userAvatarUrl = "";
                    AppContext.getInstance().userPhone = "";
                    AppContext.getInstance().loginType = "E";
                    return;
                }

                // Reached only when baseDay is before today. It sends the record with the type and
                // with the maxMonth and maxVersion captured in historyCallback. The purchaseTime
                // value is stored as userEmail and baseDay as userRegion.
                TrialStatisticsUtil.sendRecord(type, maxMonth, maxVersion);
                AppContext.getInstance().loginType = type;
                AppContext.getInstance().userEmail = orderPhone;
                AppContext.getInstance().userRegion = obDay;
            }
        }
    };

    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            List items = JsonUtil.parseList(PreferenceUtil.getString(getApplicationContext(), "statistics", "[]"));
            if (items.size() == 0) {
                return;
            } else if (items.size() < 10) {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");
            } else {
                PreferenceUtil.putPreference(getApplicationContext(), "statistics", JsonUtil.toJson(items.subList(10, items.size())));
            }
        }
    };

    private TextHttpResponseHandler helpCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", "mHelpHandler:" + responseString);

        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            // On success, helpBean is replaced and the icon is shown only when there is an origin
            // URL. A later empty response does not hide the icon again.
            helpBean = JsonUtil.fromJson(responseString, HelpBean.class);
            if (helpBean == null || TextUtils.isEmpty(helpBean.getOriginUrl())) {
                return;
            }
            mIVHelp.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Starts at 0, so the first call always passes the 2000 ms check.
     */
    private long lastNavigateTime = 0;
    /**
     * Ignores any call within 2000 ms of the previous accepted one. An accepted call cancels the
     * 30-second timeout, closes the dialog, reports the login, and sets "already_show" to false
     * and "isHomeRefresh" to true before starting MainActivity.
     */
    private void navigateToMain() {
        long currentTime = System.currentTimeMillis();
        //防止重复跳转
        if(currentTime - lastNavigateTime > 2000) {
            lastNavigateTime = currentTime;
            handler.removeCallbacksAndMessages(null);
            dismissLoading();
            BehaviorStats.reportLogin();
            PreferenceUtil.putPreference(this, "already_show", false);
            PreferenceUtil.putBoolean(this, "isHomeRefresh", true);
            // A positive tabIndex opens MainActivity on that tab with a normal start. Otherwise
            // the new and clear-task flags start MainActivity with the existing task cleared.
            if (tabIndex > 0) {
                AppContext.getInstance().setOpenTab(true);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("tab", tabIndex);
                startActivity(intent);
                finish();
            } else {
                Intent mHomeIntent = new Intent(LoginActivity.this, MainActivity.class);
                mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(mHomeIntent);
                finish();
            }
        }
    }

    /**
     * Sends one album request per sorted cookie key and navigates straight away without waiting.
     * albumMediaSaveCallback saves each result whenever it arrives.
     */
    private void loadAlbumsAndFinish() {
        for (int i = 0; i < AppContext.getInstance().getCookieKeys().size(); i++) {
            ApiRequests.getAlbumsRound((String) AppContext.getInstance().getCookieKeys().get(i), albumMediaSaveCallback);
        }

        dismissLoading();
        navigateToMain();
    }

    /**
     * Saves each per-version album response in the same way as albumLoadedCallback, but does not
     * continue any chain.
     */
    private TextHttpResponseHandler albumMediaSaveCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("LoginActivity", responseString);
        }

        @Override
        public void onSuccess(int httpStatusCode, Header[] headers, String responseString) {
            albumPublish = JsonUtil.fromJson(responseString, AlbumPublish.class);
            if (albumPublish != null) {
                albumXMedias = JsonUtil.parseArray(JsonUtil.parseMap(responseString).get("albumXMedias").toString(), AlbumXMedias.class);
                MediaDbManager.getInstance().syncAlbumPublish(albumPublish, responseString);
                for (AlbumXMedias albumXMedias : albumXMedias) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias.getMedias(), albumPublish.getCbsNumber(), albumXMedias.getYearsMonth());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // This drops the pending retry runnables, the timeout on handler and the loading dialog.
        delayHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Builds the dialog if none exists, otherwise sets the login message and shows it if it is
     * hidden. Unlike showLoading, it runs directly on the calling thread.
     */
    private void showLoginDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createLoadingDialog(this, "正在登录中，请稍后...");
            loadingDialog.show();
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.updateMessage("正在登录中，请稍后...");
            } else {
                loadingDialog.updateMessage("正在登录中，请稍后...");
                loadingDialog.show();
            }
        }
    }

    /**
     * The same create-or-update logic as showLoginDialog, with a caller-supplied message.
     * runOnUiThread lets it be called from any thread.
     */
    public void showLoading(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = DialogFactory.createLoadingDialog(LoginActivity.this, message);
                    loadingDialog.show();
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.updateMessage(message);
                    } else {
                        loadingDialog.updateMessage(message);
                        loadingDialog.show();
                    }
                }
            }
        });
    }

    /**
     * runOnUiThread runs the action immediately on the UI thread and posts it from any other
     * thread. Setting the field to null makes the next show create a new dialog.
     */
    public void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }
}
