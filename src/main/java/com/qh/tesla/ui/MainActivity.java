/*
 * Runs the app's main screen: a fragment tab host built from MainTab, a spinning disk button that
 * opens the audio screen, and a multiplication-question popup that must be answered before the
 * third tab opens. onCreate builds the views first (onLoadMore), then starts the collection fetch
 * and loads the stored history versions (onRefresh), registers two broadcast receivers that
 * onDestroy unregisters, and does once-a-day reporting to the notification and analytics services.
 * Requests that arrive while the screen is away are stored and acted on in onResume, which picks
 * the tab to show. These include a version from an intent, a logout broadcast, tip and timer
 * flags, and a scanned tag in AppContext. The lock popup's state is shared by refreshQuestion,
 * appendDigit and onClick: the prompt in checks, the typed digits in str and the expected product
 * in correctAnswer.
 */
package com.qh.tesla.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import cn.jiguang.analytics.android.api.Account;
import cn.jiguang.analytics.android.api.AccountCallback;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsLogger;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.ScanAlbumBean;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.fragment.HomeFragment;
import com.qh.tesla.interf.PagingCallback;
import com.qh.tesla.interf.Refreshable;
import com.qh.tesla.service.AppListener;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.NotificationUtils;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.MyFragmentTabHost;

import de.greenrobot.dao.query.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ralrono.th.greeandao.HistoryVersionEntity;
import ralrono.th.greeandao.TbVersionDao;

/**
 * Acts as its own click, touch and tab-change listener, so onClick serves the lock popup buttons
 * while onTouch and onTabChanged serve every tab view; onCreate registers it as the HomeFragment
 * callback.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, TabHost.OnTabChangeListener, HomeFragment.HomeCallback, PagingCallback {
    public MyFragmentTabHost tabHost;
    private ImageView diskImage;
    private ObjectAnimator diskAnimator;
    /**
     * Receives back-key presses from onKeyDown; created in onLoadMore, so it is null until
     * onCreate has run that step.
     */
    private ExitHandler keyHandler;
    /**
     * Popup size in pixels, filled by measureScreen just before each lock popup is shown; both
     * stay 0 until then.
     */
    private int popupWidth;
    private int popupHeight;

    /**
     * Replaced wholesale by collectionCallback on each successful fetch; the media ids it holds
     * are copied into AppContext's collected set.
     */
    private List<CollectionMedia> collectionMedias = new ArrayList<>();

    private HomeFragment homeFragment = new HomeFragment();
    public static boolean sFlagB;
    private String version;
    public static boolean sEyeProtectionEnabled;
    private TbVersionDao historydao;
    /**
     * Set by the action.LOGOUT broadcast and cleared in onResume after moving to the first tab, so
     * the switch happens once when the screen comes back.
     */
    private boolean logoutRequested = false;
    /**
     * Throttles the ear-protection toast: it stays true for 2000 ms after a toast so repeated
     * volume broadcasts don't stack toasts.
     */
    private boolean eyeT = false;
    /**
     * Last dialog shown by the network receiver, kept so a later broadcast reporting network type
     * 1 can dismiss it.
     */
    Dialog dialog;
    private PopupWindow popupWindow;
    private ImageView closeImage;
    private EditText editText;
    private Button btnParentLockCannel;
    private Button btnParentLockOk;
    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;
    private Button btnFour;
    private Button btnFive;
    private Button btnSix;
    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;
    private Button btnZero;
    private LinearLayout linearLayout;
    /**
     * Prompt text of the current lock question, e.g. "3 X 7 = "; the clear button resets the input
     * field back to it.
     */
    private String checks;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used for the
     * toast reset and the delayed collection fetch.
     */
    private Handler handler = new Handler();
    /**
     * Handles the app's own actions registered in registerActionReceiver; action.Theme and
     * action.overtime are accepted but do nothing.
     */
    private BroadcastReceiver mchangereciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("action.Theme")) {

            } else if (action.equals("action.back")) {
                tabHost.setCurrentTab(0);

            } else if (action.equals("action.Audio")) {
                // Shows or hides the disk button to match the current play state.
                updateDiskVisibility();
            } else if (action.equals("action.LOGOUT")) {
                // Only recorded here; onResume does the tab switch, so a logout received while the
                // screen is hidden takes effect when it returns.
                logoutRequested = true;
            } else if (action.equals("action.overtime")) {
            }
        }
    };


    /**
     * Version and gift taken from an intent by readIntentExtras, kept until onResume passes them
     * to applyVersion and resets them, so each intent is applied once.
     */
    private String pendingVersion;
    private int pendingGift;


    /**
     * Reacts to the connectivity and volume broadcasts registered by createListenerFilter; both
     * checks run on every broadcast and each matches one action.
     */
    private BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // 监听网络变化
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // Only values 0 to 3 lead anywhere in the switch; any other result leaves the
                // current dialog as it is.
                int netWorkState = DeviceUtil.getNetworkType();


                switch (netWorkState) {
                    case 1:

                        // This case closes whichever network dialog from an earlier broadcast is
                        // still showing.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        break;
                    case 0: {
                        // The dialog is stored in the field before it is shown so a later type-1
                        // broadcast can close it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("网络提示信息");
                        builder.setMessage("网络不可用，请先设置网络！");
                        builder.setPositiveButton("设置",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = null;

                                        // From API 11 the Wi-Fi settings action is used; older
                                        // systems get an explicit component for the settings app's
                                        // wireless screen.
                                        if (android.os.Build.VERSION.SDK_INT > 10) {
                                            intent = new Intent(

                                                    Settings.ACTION_WIFI_SETTINGS);

                                        } else {
                                            intent = new Intent();
                                            ComponentName component = new ComponentName(
                                                    "com.android.settings",
                                                    "com.android.settings.WirelessSettings");
                                            intent.setComponent(component);
                                            intent.setAction("android.intent.action.VIEW");
                                        }
                                        startActivity(intent);
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                    }
                                }

                        );
                        dialog = builder.create();
                        dialog.show();
                    }

                    break;
                    case 2:
                    // Types 2 and 3 share one warning built from the mediaplay_gprs_warning text:
                    // the user either accepts it or goes to settings.
                    case 3: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("警告");
                        builder.setMessage(context.getResources().getString(R.string.mediaplay_gprs_warning));
                        builder.setPositiveButton("确定使用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = null;

                                if (android.os.Build.VERSION.SDK_INT > 10) {
                                    intent = new Intent(

                                            Settings.ACTION_WIFI_SETTINGS);

                                } else {
                                    intent = new Intent();
                                    ComponentName component = new ComponentName(
                                            "com.android.settings",
                                            "com.android.settings.WirelessSettings");
                                    intent.setComponent(component);
                                    intent.setAction("android.intent.action.VIEW");
                                }
                                startActivity(intent);
                            }
                        });
                        // Non-cancelable so back or an outside tap can't skip the choice.
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.show();
                    }

                    break;
                }

            }
            //监听音量变化
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {

                AudioManager audio = (AudioManager) MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume limit applies only while the earHealthPage preference is on.
                boolean b = PreferenceUtil.getBoolean(MainActivity.this, AppConstants.earHealthPage, false);
                if (b) {
                    // The threshold is 30% of the music stream maximum; e.g. with a maximum of 15,
                    // a volume of 5 exceeds 4.5 and triggers the limit while 4 does not.
                    if (currentVolume > maxVolume * 0.3) {
                        // Creates the player on demand so setVolume below has an instance to act
                        // on.
                        if (MediaPlayManager.getInstance(MainActivity.this).getPlayer() == null) {
                            MediaPlayManager.getInstance(MainActivity.this).initPlayer();
                        }
                        // Only the player's volume is set; the system stream volume is left
                        // unchanged.
                        MediaPlayManager.getInstance(MainActivity.this).getPlayer().setVolume(30.0f);
                        // At most one toast per 2000 ms window; the posted runnable clears eyeT to
                        // allow the next one.
                        if (!eyeT) {
                            Toast.makeText(MainActivity.this, "您已开启了护耳模式", Toast.LENGTH_SHORT).show();
                            eyeT = true;
                            //2000ms后执行runnable里面的内容
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    eyeT = false;
                                }
                            }, 2000);
                        }
                    }
                }

            }


        }
    };


    /**
     * Stores the name that applyVersion substitutes for the special version name; while it is null
     * or empty, no substitution happens.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Replaces AppContext's collected-id set with the media ids from the server response; a failed
     * request leaves the previous set untouched.
     */
    private TextHttpResponseHandler collectionCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String mCollectionHandler) {
            Log.e("MainActivity", "onSuccess: mCollectionHandler = " + mCollectionHandler);
            collectionMedias = JsonUtil.parseArray(mCollectionHandler, CollectionMedia.class);
            // Clearing before the loop keeps ids from an earlier fetch from lingering in the set.
            if (!AppContext.getInstance().getCollectedMedPubIds().isEmpty())
                AppContext.getInstance().getCollectedMedPubIds().clear();
            for (CollectionMedia e : collectionMedias) {
                AppContext.getInstance().getCollectedMedPubIds().add(e.getMedia().getMedPubId());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }
    };


    /**
     * The checks run in order and each can set the tab, so the last one that fires wins. A pending
     * version (tab 1) overrides the timer flag (tab 2), which overrides the tip flag (tab 1) and a
     * logout (tab 0). Each flag is reset once used.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (logoutRequested) {
            logoutRequested = false;
            this.tabHost.setCurrentTab(0);
        }

        if (AppContext.getInstance().isTipShown()) {
            this.tabHost.setCurrentTab(1);
            AppContext.getInstance().setTipShown(false);
        }

        if (AppContext.getInstance().isTimerRunning()) {
            this.tabHost.setCurrentTab(2);
            AppContext.getInstance().setTimerRunning(false);
        }

        // onNewIntent runs before onResume, so a version delivered by a new intent is applied on
        // the same return to the screen.
        if (!TextUtils.isEmpty(pendingVersion)) {
            applyVersion(pendingVersion, pendingGift);
            pendingVersion = null;
            pendingGift = 0;
        }

        // The scanned tag must be longer than 3 characters and debug logging must be on; e.g. a
        // tag of "abcd" qualifies, "abc" does not.
        if (AppContext.debugLogEnabled && !TextUtils.isEmpty(AppContext.appTag) && AppContext.appTag.length() > 3) {
            if (AppContext.getInstance().isLoggedIn()) {
                // Looks the tag up on the server; only a response that parses to a bean with a
                // qrNumber opens the scan player, and every other outcome shows the invalid-code
                // dialog.
                ApiRequests.getQrCode(AppContext.appTag, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            ScanAlbumBean bean = JSONObject.parseObject(responseString, ScanAlbumBean.class);
                            if (bean.qrNumber != null) {
                                // 扫码上报
                                ApiRequests.reportClickNumber(bean.qrNumber, new TextHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        Log.e("MainActivity", "onSuccess: responseString=" + responseString);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        Log.e("MainActivity", "onFailure: responseString=" + responseString);
                                    }
                                });

                                Intent intent = new Intent(MainActivity.this, MediaPlayScanActivity.class);
                                intent.putExtra("video", bean);
                                startActivity(intent);
                                // Returning here skips the invalid-code dialog that follows for
                                // empty responses and beans without a qrNumber.
                                return;
                            }

                        }

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("提示")
                                .setMessage("二维码无效")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the tag makes the length check fail on later
                                        // resumes, so the dialog is not shown again.
                                        AppContext.appTag = "";
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("提示")
                                .setMessage("二维码无效")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppContext.appTag = "";
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                });
            } else {
                // Not logged in: the login choice keeps appTag so the lookup runs on the resume
                // after coming back, while the back choice clears it.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.load_hint);
                builder.setCancelable(true);
                builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        dialog.dismiss();
                    }
                }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppContext.appTag = "";
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }


    }

    /**
     * onLoadMore must run before onRefresh, because it finds the tab host that onRefresh switches
     * to the requested tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        AppContext.getInstance().markReady();
        setContentView(R.layout.activity_main);
        setupStatusBar();
        onLoadMore();
        onRefresh();
        registerActionReceiver();
        createListenerFilter();
        homeFragment.setCallback(this);
        // Version and gift extras from the launch intent are only stored here and applied in
        // onResume, after the tab host exists.
        readIntentExtras();
        NotificationUtils.checkNotification(this);
        // 判断是否登录
        if (AppContext.getInstance().isLoggedIn()) {
            // 判断是否是当前时间只弹一次
            String  isDayNotification = PreferenceUtil.getString(this,"isDayNotification", "");
            // The stored value is a yyyy-MM-dd string, so comparing it with today's date limits
            // the report to the first logged-in start each day.
            String  nowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (!isDayNotification.equals(nowDate)) {
                // 判断是否开启通知
                if (NotificationUtils.isNotificationEnabled(this)) {
                    // Reports "0" when notifications are enabled and "1" when they are not; the
                    // date is stored only after a report, so a logged-out start does not use up
                    // the day.
                    NotificationUtils.reportNotificationState("0");
                } else {
                    NotificationUtils.reportNotificationState("1");
                }
                PreferenceUtil.putPreference(this, "isDayNotification", nowDate);
            }

        }
        // Unlike the notification date, this date is written whether or not the user is logged in,
        // so a logged-out start uses up the day and identifyAccount waits for the next date.
        String jguangzhanghuweidu = PreferenceUtil.getString(this, "JIGUANGZHANGHUWEIDU", "");
        String nowdate = DateUtil.currentDate();
        if (!jguangzhanghuweidu.equals(nowdate)) {
            if (AppContext.getInstance().isLoggedIn()) {
                identifyAccount();//极光账户唯一用户标识
            }

        }
        PreferenceUtil.putString(this,"JIGUANGZHANGHUWEIDU",nowdate);


    }


    /**
     * Builds the analytics account from AppContext's user id, nickname and cacheToken. The paid
     * flag reads getCookieKeys, which loadHistoryVersions fills during onRefresh earlier in
     * onCreate. The callback only logs the result code.
     */
    private void identifyAccount() {
        Account account = new Account(AppContext.getInstance().getUserSub());
        //判断是否是会员
        if (AppContext.getInstance().getCookieKeys() != null && AppContext.getInstance().getCookieKeys().size() > 0) {
            account.setPaid(1); // 1- 会员 /2- 非会员 /0- 未知
        } else {
            account.setPaid(2); // 1- 会员 /2- 非会员 /0- 未知
        }
        account.setName(AppContext.getInstance().getNickname());// 用户昵称
        account.setExtraAttr("version", AppContext.getInstance().cacheToken);// 用户⾃定义的相关属性
        JAnalyticsInterface.identifyAccount(getApplicationContext(), account, new AccountCallback() {
            @Override
            public void callback(int i, String msg) {
                Log.d("tag", "code = " + i + " msg =" + msg);
            }
        });
    }


    /**
     * setIntent must come first, because readIntentExtras reads getIntent(), which would otherwise
     * still return the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        readIntentExtras();
    }

    /**
     * An intent without a version leaves any earlier pending values in place; gift is stored only
     * together with a non-empty version.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String ver = intent.getStringExtra("version");
        int gift = intent.getIntExtra("gift", 0);

        if (TextUtils.isEmpty(ver)) {
            return;
        }

        pendingVersion = ver;
        pendingGift = gift;
    }

    /**
     * Registers for the five app actions that mchangereciver handles.
     */
    private void registerActionReceiver() {

        IntentFilter themefilter = new IntentFilter("action.Theme");
        themefilter.addAction("action.back");
        themefilter.addAction("action.Audio");
        themefilter.addAction("action.LOGOUT");
        themefilter.addAction("action.overtime");
        registerReceiver(this.mchangereciver, themefilter);

    }

    /**
     * The connectivity string equals ConnectivityManager.CONNECTIVITY_ACTION, the constant
     * mListener compares against.
     */
    private void createListenerFilter() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(this.mListener, mFilter);
    }
    protected void setupStatusBar() {
        StatusBarUtil.setStatusBarColor(this, 0, null);
        StatusBarUtil.setLightStatusBar(this);
    }
    /**
     * Shows the disk only while the player reports state 3 and hides it for any other state;
     * triggered by action.Audio.
     */
    private void updateDiskVisibility() {

        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            diskImage.setVisibility(View.VISIBLE);
        } else {
            diskImage.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate to set up the disk button and the tab host, so it has to run after
     * setContentView and before any setCurrentTab call.
     */
    @Override
    public void onLoadMore() {
        diskImage = (ImageView) findViewById(R.id.disk);
        diskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(getApplicationContext()).openAudioActivity();
            }
        });
        diskImage.setBackgroundResource(R.drawable.btn_service_disk);
        // One full turn every 4 seconds, repeated forever with a linear interpolator so the speed
        // stays constant; onDestroy cancels it.
        diskAnimator = ObjectAnimator.ofFloat(diskImage, "rotation", 0f, 360f);
        diskAnimator.setRepeatCount(ValueAnimator.INFINITE);
        diskAnimator.setInterpolator(new LinearInterpolator());
        diskAnimator.setDuration(4 * 1000L);
        diskAnimator.start();

        keyHandler = new ExitHandler(this);
        tabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        // Tab fragments go into realtabcontent under the support fragment manager;
        // getCurrentFragment finds them by tab tag.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Dividers are hidden only on API 11 and later, where LinearLayout.setShowDividers exists.
        if (Build.VERSION.SDK_INT > 10) {
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        setupTabs();
        // Tab 0 is selected before the change listener is attached, so this first selection does
        // not reach onTabChanged.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);


    }

    /**
     * Does the setup that needs the tab host: it honours a "tab" extra, starts the collection
     * fetch, loads stored history versions and copies the allow_download_monet preference, default
     * false, into AppContext.
     */
    @Override
    public void onRefresh() {
        // onLoadMore has already selected index 0, so only other values switch tabs.
        final int index = getIntent().getIntExtra("tab", 0);
        if (index != 0) {
            tabHost.setCurrentTab(index);
        }

        // Posted with a 10 ms delay, so the fetch starts after onCreate returns;
        // collectionCallback handles the result.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiRequests.getCollectionMedias(collectionCallback);
            }
        }, 10);


        loadHistoryVersions();
        if(AppContext.getInstance().isLoggedIn()){
            StatisticsLogger.logActive();
        }

        //当前登录账号是否能看到下载按钮
        boolean allowLoad = PreferenceUtil.getBoolean(this, "allow_download_monet", false);

        AppContext.getInstance().setAdLoaded(allowLoad);

    }
    /**
     * Reads the first row of the version table, parses its JSON into HistoryVersion, and rebuilds
     * AppContext's cookie keys from the map keys with at least one value after "201708". Any
     * exception, such as an entry with an empty value list, is caught and printed, and the
     * AppListener service is started afterwards whether or not reading succeeded.
     */
    @SuppressWarnings("unchecked")
    private void loadHistoryVersions() {
        try {
            historydao = AppContext.getInstance().getDaoSession().getVersionDao();
            Query<HistoryVersionEntity> query = historydao.queryBuilder().build();
            // With no row, or a map that fails to parse, the existing cookie keys are left as they
            // are.
            if (query.list().size() > 0) {
                String historyVersionString = query.list().get(0).getData();
                HistoryVersion historyVersion = JsonUtil.fromJson(historyVersionString, HistoryVersion.class);
                        if (historyVersion != null && historyVersion.getHistoryVersions() != null) {
                            AppContext.getInstance().getCookieKeys().clear();
                            final List<String> allVersion = new ArrayList<>();
                            for (Map.Entry<String, List<String>> entry : historyVersion.getHistoryVersions().entrySet()) {
                                // compareTo is at least 1 only when the value sorts after
                                // "201708"; e.g. "201709" gives 1, while "201708" gives 0 and is
                                // excluded. The last value is tested first, and if it fails the
                                // loop checks the rest.
                                if (entry.getValue().get(entry.getValue().size() - 1).compareTo("201708") >= 1) {
                                    allVersion.add(entry.getKey());
                                } else {
                                    // The bound stops before the last element, which was already
                                    // tested. E.g. values ["201601", "201710", "201705"] fail on
                                    // the last but match at index 1, so the key is added once.
                                    for (int i = 0; i < entry.getValue().size() - 1; i++) {
                                        if (entry.getValue().get(i).compareTo("201708") >= 1) {
                                            allVersion.add(entry.getKey());
                                            break;  // 满足要求的版本号记录
                                        }
                                    }
                                }
                            }
                            Log.e("MainActivity", "getHistoryVersion: allVersion = " + allVersion);

                            // Sorting through the synchronized wrapper still reorders allVersion
                            // itself, so the list stored next is in PlanComparator order.
                            Collections.sort(Collections.synchronizedList(allVersion), new PlanComparator());
                            AppContext.getInstance().setCookieKeys(allVersion);
                            Log.e("MainActivity", "getHistoryVersion: allVersion = " + allVersion);
                            Log.e("MainActivity", "getHistoryVersion: AppContext.getInstance() = " + AppContext.getInstance().getCookieKeys());
                        }

                    }


        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
        Intent intentService = new Intent(this, AppListener.class);
        startService(intentService);
    }


    /**
     * Records the chosen version and gift mode in AppContext and opens tab 1. The name "周边版" is
     * replaced by the value from setVersion when one is set; e.g. after setVersion("X"),
     * applyVersion("周边版", 0) selects "X", while other names pass through unchanged.
     */
    public void applyVersion(final String version, int gift) {
        LogUtil.logDebug("MainActivity", String.format("version: %s gifted : %d", version, gift));
        String newVersion = version;
        if (!TextUtils.isEmpty(newVersion) && "周边版".equals(newVersion) && !TextUtils.isEmpty(this.version))
            newVersion = this.version;
        AppContext.getInstance().setSelectedVersion(newVersion);
        AppContext.getInstance().setGiftMode(gift);
        tabHost.setCurrentTab(1);
    }


    /**
     * Adds one tab per MainTab value, in declaration order, each with an inflated indicator and a
     * placeholder content view; the shown content is the fragment class from getClz.
     */
    private void setupTabs() {

        MainTab[] values = MainTab.values();
        for (int i = 0, length = values.length; i < length; i++) {

            MainTab main = values[i];
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(main.getResName()));
            final View inflate = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, null);

            final TextView textView = (TextView) inflate.findViewById(R.id.tab_title);
            textView.setText(getString(main.getResName()));

            final ImageView imageView = (ImageView) inflate.findViewById(R.id.tab_imageview);
            imageView.setImageResource(main.getResIcon());
            tabSpec.setIndicator(inflate);
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(MainActivity.this);
                }
            });

            tabHost.addTab(tabSpec, main.getClz(), null);
            // Every tab view gets the touch listener, so onTouch sees presses on all tabs,
            // including the first.
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(this);
            // Tab 0 keeps the widget's own click handling. The other tabs get a listener that
            // takes over that role, so they change only through the setCurrentTab calls below.
            if (i != 0) {
                final int tabIndex = i;
                tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged-out users get the login prompt and stay on the current tab.
                        if (!AppContext.getInstance().isLoggedIn()) {
                            showLoginDialog();
                        } else {
                            AppContext.getInstance().setFullscreen(true);
                            // Tab 2 opens only after the lock question is answered in onClick;
                            // tapping it while already on tab 2 does nothing.
                            if (tabIndex != 2) {
                                tabHost.setCurrentTab(tabIndex);
                            } else if (tabHost.getCurrentTab() != 2) {
                                // measureScreen must come first, since showLockPopup sizes the
                                // popup from popupWidth and popupHeight.
                                measureScreen(MainActivity.this);
                                showLockPopup(tabHost, R.layout.lock_view);
                            }

                        }

                    }
                });
            }
        }
    }
    /**
     * Login goes through LoginNavigator. The later setCancelable(false) overrides the earlier
     * true, so the dialog stays non-cancelable.
     */
    private void showLoginDialog() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.load_hint);
        builder.setCancelable(true);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                LoginNavigator.startLoginActivity(MainActivity.this);
                dialog.dismiss();
            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Builds a fresh full-screen popup unless one is already showing. bindLockViews has to run
     * before refreshQuestion, which writes into the editText it finds. The window is dimmed to
     * alpha 0.6 while the popup is up, and the dismiss listener restores 1.0 however it is closed.
     */
    private void showLockPopup(final View parent, int layoutResId) {
        if (popupWindow != null && popupWindow.isShowing()) return;
        View view = LayoutInflater.from(this).inflate(layoutResId, null);
        bindLockViews(view);
        refreshQuestion();
        popupWindow = new PopupWindow(view, popupWidth, popupHeight);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha=0.6f;
        getWindow().setAttributes(params);
        popupWindow.setOutsideTouchable(false);
        // Focusable so the popup receives key input while it is shown; the transparent
        // ColorDrawable supplies its background.
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
        // popWindow消失监听方法
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha=1.0f;
                getWindow().setAttributes(params);
            }
        });
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Picks two factors from 2 to 9 (nextInt(8) gives 0 to 7), shows them as the prompt and stores
     * their product. E.g. 3 and 7 give "3 X 7 = " and correctAnswer 21. Resetting str stops old
     * input from counting toward the new answer.
     */
    private void refreshQuestion() {
        str = "";
        Random random = new Random();
        int first = random.nextInt(8) + 2;
        int second = random.nextInt(8) + 2;
        checks = first + " X " + second + " = ";
        editText.setText(checks);
        correctAnswer = first * second;

    }

    /**
     * Points the digit, clear, confirm and close buttons at this activity's onClick. The fields
     * are overwritten each time a popup is built, so they refer to the latest one.
     */
    private void bindLockViews(View contentView) {


        btnOne = (Button) contentView.findViewById(R.id.one);
        btnOne.setOnClickListener(this);
        btnTwo = (Button) contentView.findViewById(R.id.two);
        btnTwo.setOnClickListener(this);
        btnThree = (Button) contentView.findViewById(R.id.three);
        btnThree.setOnClickListener(this);
        btnFour = (Button) contentView.findViewById(R.id.four);
        btnFour.setOnClickListener(this);
        btnFive = (Button) contentView.findViewById(R.id.five);
        btnFive.setOnClickListener(this);
        btnSix = (Button) contentView.findViewById(R.id.six);
        btnSix.setOnClickListener(this);
        btnSeven = (Button) contentView.findViewById(R.id.seven);
        btnSeven.setOnClickListener(this);
        btnEight = (Button) contentView.findViewById(R.id.eight);
        btnEight.setOnClickListener(this);
        btnNine = (Button) contentView.findViewById(R.id.nine);
        btnNine.setOnClickListener(this);
        btnZero = (Button) contentView.findViewById(R.id.zero);
        btnZero.setOnClickListener(this);
        editText = (EditText) contentView.findViewById(R.id.edittext);
        btnParentLockCannel = (Button) contentView.findViewById(R.id.btn_parentlock_ok);
        //Button确定监听
        btnParentLockCannel.setOnClickListener(this);
        btnParentLockOk = (Button) contentView.findViewById(R.id.parentlock_clean);
        //Button清除监听
        btnParentLockOk.setOnClickListener(this);
        closeImage = (ImageView) contentView.findViewById(R.id.btn_close);
        //ImageView关闭界面监听
        closeImage.setOnClickListener(this);
        linearLayout = (LinearLayout) contentView.findViewById(R.id.activity_lock);
        // An empty listener makes activity_lock consume its taps, so tapping it does nothing.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Tapping rl_popup_bg dismisses the popup, and the dismiss listener then restores the
        // window alpha.
        contentView.findViewById(R.id.rl_popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Handles only the lock popup's buttons; str collects the digits typed since the last question
     * or clear.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.one:
                appendDigit(1);
                break;

            case R.id.two:
                appendDigit(2);
                break;

            case R.id.three:
                appendDigit(3);
                break;

            case R.id.four:
                appendDigit(4);
                break;

            case R.id.five:
                appendDigit(5);
                break;

            case R.id.six:
                appendDigit(6);
                break;

            case R.id.seven:
                appendDigit(7);
                break;

            case R.id.eight:
                appendDigit(8);
                break;
            case R.id.nine:
                appendDigit(9);
                break;

            case R.id.zero:
                // The prompt is always 8 characters ("d X d = "), so 0 is refused only as the
                // first digit; e.g. after "2 X 5 = ", typing 1 and then 0 forms 10.
                if (editText.getText().toString().length() == 8) {
                    return;
                }
                appendDigit(0);
                break;
            //清除
            case R.id.parentlock_clean:
                editText.setText(checks);
                str = "";
                break;

            //确定
            case R.id.btn_parentlock_ok:
                // Compares the typed digits with the product as strings, e.g. str "21" matches
                // correctAnswer 21; a mismatch brings a new question instead of another try at the
                // same one.
                if (str.equals(String.valueOf(correctAnswer))) {
                    popupWindow.dismiss();
                    // From a tab tap this is the only way onto tab 2, since that tab's click
                    // listener only opens the popup.
                    tabHost.setCurrentTab(2);
                } else {
                    ToastUtils.showToast(this, "回答错误，请重新输入");
                    refreshQuestion();
                }
                break;

            //关闭popupWindow

            case R.id.btn_close:
                popupWindow.dismiss();
                break;

            default:
                break;

        }

    }

    /**
     * Digits typed into the lock popup, without the prompt; reset by refreshQuestion and by the
     * clear button.
     */
    private String str = "";
    /**
     * Product of the current question's factors, set by refreshQuestion.
     */
    private int correctAnswer;

    /**
     * Adds the digit both to the visible field and to str, so confirm checks exactly the digits
     * shown after the prompt.
     */
    private void appendDigit(int i) {
        String e = String.valueOf(i);
        editText.append(e);
        str = str + e;

    }

    /**
     * Stores the default display's full pixel width and height as the popup size, so the popup
     * covers the screen.
     */
    private void measureScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        popupWidth = outMetrics.widthPixels;
        popupHeight = outMetrics.heightPixels;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks only the current tab view as selected so each indicator can draw its selected state,
     * then rebuilds the options menu.
     */
    @Override
    public void onTabChanged(String s) {
        for (int i = 0, length = tabHost.getTabWidget().getTabCount(); i < length; ++i) {
            final View tabView = tabHost.getTabWidget().getChildAt(i);
            if (i == tabHost.getCurrentTab()) {
                tabView.setSelected(true);
            } else {
                tabView.setSelected(false);
            }

        }
        supportInvalidateOptionsMenu();
    }

    /**
     * A press on the tab that is already current cancels the load task of its fragment when that
     * fragment is Refreshable, and consumes the down event. Presses on other tabs return false,
     * letting their click listeners run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        super.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && v.equals(tabHost.getCurrentTabView())) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null && fragment instanceof Refreshable) {
                ((Refreshable) fragment).cancelLoadTask();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tab fragments are added under their tab tag, so the current tag finds the fragment on
     * screen, or null if none exists yet.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }

    /**
     * Back is always handed to ExitHandler, whose result decides whether the event counts as
     * handled; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return keyHandler.onBackKey(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes AppContext's app version on every start; the value is null if the package lookup
     * fails.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppContext.getInstance().setAppVersion(getAppVersionName());
    }

    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Request code 555 places a call only if CALL_PHONE is granted by now. Code 102 is passed to
     * each non-null fragment so the one that asked can read the result. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 555) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:400-000-0000"));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(callIntent);
        } else if (requestCode == 102) {
            // 将权限结果分发给各个Fragment

            final List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * The disk animation is cancelled after the receivers are removed so its infinite repeat stops
     * with the activity.
     */
    @Override
    protected void onDestroy() {
        // Matches the two registrations in onCreate.
        unregisterReceiver(this.mchangereciver);
        unregisterReceiver(this.mListener);
        super.onDestroy();
        diskAnimator.cancel();
        diskImage.clearAnimation();

    }
}
