/*
 * Builds the account and settings screen. It inflates the layout, routes every row's click through
 * one onClick switch, and fills in the nickname, cache size, subscription label, viewing time
 * limit and app version from AppContext and preferences. A receiver registered in onCreate and
 * removed in onDestroy reacts to logout and nickname broadcasts. Network results arrive through
 * handler fields: the unread message count sets the message icon, help content reveals the help
 * icon, and a latest-app lookup can start an in-app update. That update runs checkVersion,
 * appCallback, showUpdateDialog, startUpdate, showDownloadProgress, downloadApk, downloadHandler
 * and installApk, and installs only an archive whose package name and signatures match the
 * installed app.
 */
package com.qh.tesla.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.PushService;
import com.qh.tesla.api.RetryResponseHandler;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.adapter.MeFragmentPagerAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Apps;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.FileDownloader;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.ui.ChangePwdActivity;
import com.qh.tesla.ui.CopyRightActivity;
import com.qh.tesla.ui.FeedBackListActivity;
import com.qh.tesla.ui.HelpActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.NickNameActivity;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.SinglePointActivity;
import com.qh.tesla.ui.WebActivity;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.FileSizeUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PermissionHelper;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.util.LogoutHandler;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.widget.CircleImageView;
import com.qh.tesla.widget.SwitchView;
import com.qh.tesla.widget.TimePickerPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的
 */
public class MeFragment extends BaseFragment {


    private CircleImageView avatarView;

    /**
     * Both name labels show the nickname. onLazyLoad and onActivityResult set both of them, while
     * the nickname broadcast in userReceiver updates only tvName.
     */
    private TextView tvName;
    private TextView tvName1;


    private ImageView ivChangeTheme;
    private RelativeLayout meTop;
    private FrameLayout meTopFrame;
    private ViewPager viewPager;
    private ImageView ivOne;
    private ImageView ivTwo;

    private LinearLayout rootLayout;
    private TextView tvMsgNo;
    private ImageView ivMessage;
    private ImageView ivHelp;
    private ImageView ivOnlineService;
    private ImageView ivMember;
    private RelativeLayout rlUserName;
    private RelativeLayout rlChangePwd;
    private RelativeLayout rlPayVersion;
    private LinearLayout llLookTime;
    private RelativeLayout rlWifiDownload;
    private RelativeLayout rlCleanCache;
    private RelativeLayout rlFeedback;
    private RelativeLayout rlVersion;
    private RelativeLayout rlAgreement;
    private RelativeLayout rlPrivacyAgreement ;
    private TextView tvLogout;

    private SwitchView switchDownload;
    private TextView tvVersion;
    private ImageView ivUpdateRed;
    private TextView tvCacheSize;
    private TextView tvTimeLimit;
    private PermissionHelper permissionHelper;

    /**
     * Download address taken from the latest-app response in appCallback and read by downloadApk,
     * so it has to be set before an update download starts.
     */
    private String appUrl;
    /**
     * Held so that startUpdate can close the update prompt once downloading begins. It is assigned
     * only in showUpdateDialog.
     */
    private Dialog updateDialog;
    /**
     * Set during field initialization by calling the helper below. The same path is the
     * FileDownloader target and the file that installApk opens and checks.
     */
    private String apkPath = cancelPendingTask();


    /**
     * Returns the APK target path under the external storage root, for example
     * <root>/qh_tv/qh_tesla.apk. It only builds a string and does not cancel or touch any task.
     */
    private String cancelPendingTask() {
       String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "qh_tv" + File.separator + "qh_tesla.apk";
       return path;
    }

    private TextView tvPayVersion;

    /**
     * Filled by helpCallback and passed to HelpActivity as the help_bean extra. It stays null
     * until a help response has been parsed.
     */
    private HelpBean helpBean;
    /**
     * Receives only the three actions added to the filter in onCreate. Avatar changes are ignored,
     * a logout shows a toast and opens the login screen, and a nickname change re-reads the
     * nickname from AppContext.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.AVATOR_CHANGE")) {
                // avatar changes need no handling here
            } else if (action.equals("action.LOGOUT")) {
                ToastUtils.showToast(getActivity(), R.string.unlogin);
                LoginNavigator.startLoginActivity(getActivity());
            } else if (action.equals("action.nickname")) {
                tvName.setText(AppContext.getInstance().getNickname());
            }
        }
    };
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers are registered on the host activity in onCreate rather than in
        // onCreateView, so they outlive view recreation until onDestroy unregisters them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.AVATOR_CHANGE");
        filter.addAction("action.LOGOUT");
        filter.addAction("action.nickname");
        getActivity().registerReceiver(userReceiver, filter);

        // A fresh filter is used so theme broadcasts reach their own receiver and not
        // userReceiver.
        filter = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.me_fragment, container, false);
        // onViewSetup must run first, because onLazyLoad and initViewPager write to views that it
        // looks up and stores in fields.
        onViewSetup(rootView);
        onLazyLoad();
        initViewPager();
        initOptional();

        return rootView;
    }

    @Override
    public void onViewSetup(View view) {
        // Looks up every view and registers this fragment as the click listener for each clickable
        // row. Views without a listener, such as the message icon and the member badge, only
        // display state. The method ends by loading the download switch, the time limit and the
        // subscription label, and these need their views bound before they run.
        StatusBarUtil.setStatusBarHeight(view.findViewById(R.id.status_bar), getActivity());
        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);

        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvName1= (TextView) view.findViewById(R.id.tv_name1);

        ivChangeTheme = view.findViewById(R.id.iv_me_change_theme);
        ivChangeTheme.setOnClickListener(this);

        meTop = view.findViewById(R.id.me_top);
        meTopFrame = view.findViewById(R.id.me_top2);

        viewPager = view.findViewById(R.id.myViewPager);
        ivOne = view.findViewById(R.id.iv_one);
        ivTwo = view.findViewById(R.id.iv_two);

        rootLayout = view.findViewById(R.id.root_me);

        tvMsgNo = view.findViewById(R.id.tv_msg_no);
        ivMessage = view.findViewById(R.id.iv_me_message);

        // The click is attached to the message row container rather than to ivMessage, so the
        // whole row opens MessageActivity.
        view.findViewById(R.id.rl_msg).setOnClickListener(this);

        ivHelp = view.findViewById(R.id.iv_help);
        ivHelp.setOnClickListener(this);
        // The help icon starts hidden. helpCallback makes it visible after a successful help
        // response, so a tap normally carries a loaded help bean.
        ivHelp.setVisibility(View.INVISIBLE);

        ivOnlineService = view.findViewById(R.id.iv_online_service);
        ivOnlineService.setOnClickListener(this);

        ivMember = view.findViewById(R.id.iv_member);

        rlUserName = view.findViewById(R.id.rl_user_name);
        rlUserName.setOnClickListener(this);

        rlChangePwd = view.findViewById(R.id.rl_change_pwd);
        rlChangePwd.setOnClickListener(this);

        rlPayVersion = view.findViewById(R.id.rl_pay_version);
        rlPayVersion.setOnClickListener(this);

        llLookTime = view.findViewById(R.id.rl_look_time);

        rlWifiDownload = view.findViewById(R.id.rl_wifi_download);
        rlWifiDownload.setOnClickListener(this);

        rlCleanCache = view.findViewById(R.id.rl_clean_cache);
        rlCleanCache.setOnClickListener(this);

        rlFeedback = view.findViewById(R.id.rl_feedback);
        rlFeedback.setOnClickListener(this);

        rlVersion = view.findViewById(R.id.rl_version);
        rlVersion.setOnClickListener(this);

        rlAgreement = view.findViewById(R.id.rl_agreement);
        rlAgreement.setOnClickListener(this);

        rlPrivacyAgreement = view.findViewById(R.id.rl_privice_agreement);
        rlPrivacyAgreement.setOnClickListener(this);

        tvCacheSize = view.findViewById(R.id.tv_Cache);
        tvTimeLimit = view.findViewById(R.id.tv_time_limit);
        tvLogout = view.findViewById(R.id.tv_logout);
        tvLogout.setOnClickListener(this);

        switchDownload= view.findViewById(R.id.button_access_download);
        tvVersion = view.findViewById(R.id.tv_version);
        ivUpdateRed = view.findViewById(R.id.iv_update_red);
        // getVersionName returns null if the package lookup fails, and a TextView given null text
        // shows nothing.
        tvVersion.setText(getVersionName());

        // The red dot follows the guide-shown flag in AppContext and not the result of a version
        // check.
        if (AppContext.getInstance().isGuideShown()) {
            ivUpdateRed.setVisibility(View.VISIBLE);
        } else {
            ivUpdateRed.setVisibility(View.GONE);
        }

        tvPayVersion = view.findViewById(R.id.me_pay_version);

        view.findViewById(R.id.rl_official_link).setOnClickListener(this);

        cancelLoadTask();

        initTimeLimit();

        refreshPayVersion();
    }

    /**
     * Restores the download switch from the preference allow_download_monet, which defaults to
     * off. Each click writes the value isOpened reports at that moment to both AppContext and the
     * preference, which keeps the two in step.
     */
    private void cancelLoadTask() {
        boolean isDownload = PreferenceUtil.getBoolean(getActivity(), "allow_download_monet", false);
        switchDownload.setOpened(isDownload);
        switchDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.getInstance().setAdLoaded(switchDownload.isOpened());
                PreferenceUtil.putPreference(getActivity(), "allow_download_monet", switchDownload.isOpened());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PushService.fetchMessageIndex(messageCallback);
        AnalyticsUtil.onPageStart(getActivity(), "个人中心");
        ApiRequests.getTouristMediaById(5, helpCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 更新私信图标状态
     */
    public void updateMessageIcon(int count) {
        // Clears any running animation and background before the image is swapped, so only the
        // drawable shows the unread state. Any positive count, such as 3, shows the unread icon,
        // while 0 or a negative count shows the plain one.
        ivMessage.clearAnimation();
        ivMessage.setBackground(null);
        if (count > 0) {
            ivMessage.setImageResource(R.drawable.ic_home_new_message_have);
        } else {
            ivMessage.setImageResource(R.drawable.ic_home_new_message);
        }
    }

    /**
     * Reads noReadMessagesCount from the JSON body. An empty body or a null parse result returns
     * without touching the icon. If parsing fails, or the key is missing and the null Integer
     * fails to unbox, the exception is caught, count stays 0 and the plain icon is shown.
     */
    private RetryResponseHandler messageCallback = new RetryResponseHandler() {

        @Override
        public void handleFailure(int statusCode, Header[] headers, String response, Throwable error) {
            // Failures are only logged, and only when there is a response body. The icon keeps its
            // previous state.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            LogUtil.logWarn("MyFragment", response);
        }

        @Override
        public void handleSuccess(int statusCode, Header[] headers, String content) {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            LogUtil.logWarn("MyFragment", content);
            JSONObject job;
            int count = 0;
            try {
                job = JSON.parseObject(content);
                if (job == null) {
                    return;
                }
                count = job.getInteger("noReadMessagesCount");
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateMessageIcon(count);
        }
    };


    /**
     * Shows a subscription name only when AppContext holds at least one cookie key and the list is
     * non-empty. If the first entry is 到期试看, the second entry is shown instead: ["到期试看","X"] shows
     * X, and ["Y"] shows Y. Every other case shows the placeholder that onClick checks for.
     */
    private void refreshPayVersion() {
        List<String> searchHistory = AppContext.getInstance().getSearchHistory();
        if (AppContext.getInstance().getCookieKeys().size() > 0) {
            if (searchHistory.size() > 0) {
                tvPayVersion.setText(searchHistory.get(searchHistory.get(0).equals("到期试看") ? 1 : 0));
            } else {
                tvPayVersion.setText("暂无订购版本");
            }
        } else {
            tvPayVersion.setText("暂无订购版本");
        }

    }

    @Override
    public void onLazyLoad() {
        String usedspace = getCacheSize();
        tvCacheSize.setText("已使用" + (usedspace.equals("0B")?"0M":usedspace));
        String nickname = AppContext.getInstance().getNickname();
        // An empty nickname leaves both labels at their layout text.
        if (!TextUtils.isEmpty(nickname)) {
            tvName.setText(nickname);
            tvName1.setText(nickname);
        }

        // Sets the member badge. A null map hides the badge, and INVISIBLE keeps its space in the
        // layout. An empty map shows the non-member icon, and a map with any entry shows the
        // member icon.
        if (AppContext.getInstance().getCategoryMonthMap() == null) {
            ivMember.setImageResource(R.drawable.icon_feihuiyuan);
            ivMember.setVisibility(View.INVISIBLE);
        } else {
            if (AppContext.getInstance().getCategoryMonthMap().size() > 0) {
                ivMember.setImageResource(R.drawable.icon_huiyuan);
                ivMember.setVisibility(View.VISIBLE);
            } else {
                ivMember.setVisibility(View.VISIBLE);
                ivMember.setImageResource(R.drawable.icon_feihuiyuan);
            }
        }

    }

    @Override
    public void onThemeChanged() {


    }

    private void initOptional() {

    }


    /**
     * Sets up two fixed pages with ivOne and ivTwo as page indicators. Position 0 selects ivOne,
     * and any other position selects ivTwo. ivOne is marked selected up front so the indicator
     * matches the initial item 0 before any page-change callback has fired.
     */
    private void initViewPager() {
        ivOne.setSelected(true);
        List<Fragment> list = new ArrayList<>();
        list.add(new MyOneFragment());
        list.add(new MyTwoFragment());

        // The child fragment manager ties both pages to this fragment's lifecycle instead of the
        // activity's.
        MeFragmentPagerAdapter adapter2 = new MeFragmentPagerAdapter(getChildFragmentManager(), list);
        viewPager.setAdapter(adapter2);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    ivOne.setSelected(true);
                    ivTwo.setSelected(false);
                } else {
                    ivOne.setSelected(false);
                    ivTwo.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_official_link:
                Intent intent2 = new Intent(getActivity(), SinglePointActivity.class);
                intent2.putExtra("url", getString(R.string.official_web_link2));
                intent2.putExtra("title", getString(R.string.official_web_text));
                startActivity(intent2);
                break;

            case R.id.rl_msg: {
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            }
            case R.id.iv_help: {
                Intent i = new Intent(getActivity(), HelpActivity.class);
                i.putExtra("help_bean", helpBean);
                startActivity(i);
                break;
            }
            case R.id.iv_online_service: {
                Intent i = new Intent(getActivity(), WebActivity.class);
                i.putExtra("url", getString(R.string.online_survice_address));
                i.putExtra("type", 1);
                i.putExtra("title", getString(R.string.online_survice_title));
                startActivity(i);
                break;
            }
            case R.id.rl_user_name:
                // Request code 50 is matched in onActivityResult, which then reloads the nickname
                // into both labels.
                startActivityForResult(new Intent(getActivity(), NickNameActivity.class), 50);
                break;

            case R.id.rl_change_pwd:
                startActivity(new Intent(getActivity(), ChangePwdActivity.class));
                break;

            case R.id.rl_pay_version:
                // Acts only while the label still holds the exact placeholder text written by
                // refreshPayVersion. When a real subscription name is shown, the click does
                // nothing, so the two literals must stay identical.
                if ("暂无订购版本".equals(tvPayVersion.getText().toString())) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("如您已订购，请联络客服4000000000进行手机号绑定。\n\n   如您还没订购，\n   请了解小星商品：官方网站");
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent(getActivity(), SinglePointActivity.class);
                            intent.putExtra("url", getString(R.string.official_web_link1));
                            intent.putExtra("title", getString(R.string.official_web_text));
                            startActivity(intent);
                        }
                    };
                    // The offsets 53 and 57 index into the literal above and mark the linked
                    // words. Any edit to the text must recompute them, and an end past the text
                    // length makes setSpan throw.
                    ssb.setSpan(clickableSpan, 53, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(Color.BLUE), 53, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView textView = new TextView(getContext());
                    textView.setPadding(25, 25, 0, 0);
                    // LinkMovementMethod is what lets the ClickableSpan receive taps inside a
                    // plain TextView.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(ssb);
                    new AlertDialog.Builder(getContext())
                            .setView(textView)
                            .setPositiveButton("确定", null)
                            .create().show();
                }
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(getActivity(), FeedBackListActivity.class));
                break;

            case R.id.rl_agreement:
                startActivity(new Intent(getActivity(), CopyRightActivity.class));
                break;

            case R.id.rl_privice_agreement:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;

            case R.id.rl_clean_cache:
                clearCache();
                break;

            case R.id.tv_logout:
                showLogoutDialog();
                break;

            case R.id.rl_version:
                // The version check needs the network. Without it, a toast is shown and no request
                // is made.
                if (!DeviceUtil.isNetworkAvailable()) {
                    ToastUtils.showToast(getActivity(), R.string.no_net_tag);
                    return;
                }
                checkVersion();
                break;

            default:
                break;
        }
    }


    private void showLogoutDialog() {
        // setCancelable is called twice, and the later false wins, so the back key cannot dismiss
        // this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("确定退出登录？");
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The order of these steps matters. Statistics are reported while the user is
                // still known, then the player is released, the session and local user data are
                // cleared, the broadcast goes out, downloads stop, the activity is replaced, and
                // LogoutHandler runs last.
                BehaviorStats.reportLogout();
                AppContext.getInstance().setAgeSelect(null);
                AppContext.getInstance().setAdShown(false);
                StatisticsReporter.getInstance().reportBatch();
                // The player is released only when one exists and its play-state code equals 3.
                if (MediaPlayManager.getInstance(getActivity().getApplicationContext()).getPlayer() != null &&  MediaPlayManager.getInstance(getActivity().getApplicationContext()).getPlayState() == 3){
                    MediaPlayManager.getInstance(getActivity().getApplicationContext()).getPlayer().release();
                }
                recordLogoutStatistic();
                AppContext.getInstance().logout();
                AppContext.getInstance().setCollectedMedPubIds(new ArrayList<>());
                MediaDbManager.getInstance().clearLoginUser();
                // user_logout is a different action from action.LOGOUT, which userReceiver
                // handles, so this broadcast does not redirect this fragment to the login screen.
                Intent logoutBroad = new Intent("user_logout");

                getActivity().sendBroadcast(logoutBroad);

                DownloadManager downloadManager = DownloadManager.getInstance(getContext());
                // Stops every task still in the downloading queue, so no download keeps running
                // for a user who has logged out.
                Iterable<DownloadTask> downloadTasks = downloadManager.getDownloadingQueue();
                for (DownloadTask downloadTask : downloadTasks) {
                    downloadManager.stopDownload(downloadTask);
                }

                getActivity().finish();
                startActivity(new Intent(getContext(), MainActivity.class));
                LogoutHandler.getInstance().onLogout(getActivity());

                // The list is cleared last, so refreshPayVersion shows the placeholder the next
                // time it runs.
                if (AppContext.getInstance().getSearchHistory() != null) {
                    AppContext.getInstance().getSearchHistory().clear();
                }
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }
    /**
     * Appends a sign-out event to the JSON array stored under the preference key statistics, which
     * defaults to [] when absent. For example, [] becomes one entry holding time, op sign-out,
     * device model and OS string. The time is recorded 4000 ms before the current clock.
     */
    private void recordLogoutStatistic() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("time", System.currentTimeMillis() - 4000);
            jsonObject.put("op", "sign-out");
            jsonObject.put("devm", DeviceUtil.getModel());
            jsonObject.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String statisticsStr = PreferenceUtil.getString(getContext(), "statistics", "[]");
        List jsonObjects = JsonUtil.parseList(statisticsStr);
        jsonObjects.add(jsonObject);
        PreferenceUtil.putPreference(getContext(), "statistics", JsonUtil.toJson(jsonObjects));
    }

    private void clearCache() {
        // Uses the same per-user path as getCacheSize, the files dir plus /watchcache/ plus the
        // user sub. When the size formats as 0B, the folder is still deleted without asking, and
        // the user is told there is nothing to clean. Otherwise the user must confirm first.
        if ("0B".equals(getCacheSize())) {
            String cachePath = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
            StorageUtil.deleteRecursively(new File(cachePath));
            Toast.makeText(getActivity(), "没有可清理的缓存", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.deal_delete_cache);
            dialog.setCancelable(true);
            dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String cachePath = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
                    StorageUtil.deleteRecursively(new File(cachePath));
                    // The label is set straight to 0M rather than measured again after deletion.
                    tvCacheSize.setText("已使用0M");
                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // This later call overrides the earlier setCancelable(true), so only the two buttons
            // close the dialog.
            dialog.setCancelable(false);
            dialog.create().show();
        }

    }

    /**
     * Returns FileSizeUtil's formatted size for the current user's watch cache. Callers compare
     * the result with the literal 0B, so that format must stay as it is.
     */
    private String getCacheSize() {

        String path = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
        return FileSizeUtil.formatPathSize(path);
    }

    private void checkVersion() {
        // The string "1" is passed through unchanged, and the reply goes to appCallback.
        ApiRequests.getAppLatest("1", appCallback);
    }

    /**
     * Ignores the reply if the fragment is already detached. A null Apps result shows nothing at
     * all. An empty URL shows the no-version dialog. Otherwise the server version is compared with
     * the installed one, and only a strictly greater server version brings up the update prompt.
     */
    private TextHttpResponseHandler appCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            if (getActivity() == null) {
                return;
            }
            Apps apps = JsonUtil.fromJson(response, Apps.class);
            if (apps != null) {
                appUrl = apps.getAppUrl();
                if (!TextUtils.isEmpty(appUrl)) {
                    //根据版本注释检查当前版本是否需要更新
                    String curVersionName = getVersionName();
                    if (compareVersion(apps.getVersion(), curVersionName) > 0) {
                        showUpdateDialog();
                    } else {
                        showNoVersionDialog();
                    }
                } else {
                    showNoVersionDialog();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, String response, Throwable throwable) {
            // On a failed request, the status code and body go to the shared handleError with type
            // 1.
            handleError(i, response, 1);
        }
    };

    /**
     * Returns the sign of the first version minus the second, compared numerically part by part
     * between the dots. Every part must be a decimal integer. Equal strings return 0 at once. For
     * example, 1.10 against 1.9 gives 10 minus 9, which is positive, so the result is 1.
     */
    public int compareVersion(String oldVersion, String newVersion) {
        if (oldVersion.equals(newVersion)) {
            return 0;
        }
        String[] versionArry1 = oldVersion.split("\\.");
        String[] versionArry2 = newVersion.split("\\.");
        int idx = 0;
        int minLength = Math.min(versionArry1.length, versionArry2.length);
        int diff = 0;
        // The assignment inside the loop condition leaves diff holding the difference of the first
        // unequal part, or 0 if all shared parts match.
        while (idx < minLength && (diff = Integer.parseInt(versionArry1[idx]) - Integer.parseInt(versionArry2[idx])) == 0) {
            idx++;
        }
        // If all shared parts match, the longer version wins only with a non-zero extra part. So
        // 1.2.0 against 1.2 gives 0, and 1.2.1 against 1.2 gives 1.
        if (diff == 0) {
            for (int i = idx; i < versionArry1.length; i++) {
                if (Integer.parseInt(versionArry1[i]) > 0) {
                    return 1;
                }
            }

            for (int i = idx; i < versionArry2.length; i++) {
                if (Integer.parseInt(versionArry2[i]) > 0) {
                    return -1;
                }
            }
            return 0;

        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Reads versionName for this package from the PackageManager and returns null if the lookup
     * fails. It needs the fragment to be attached.
     */
    private String getVersionName() {
        String versionName = null;
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * On Android 8.0 and later, installing needs the install-unknown-apps grant. Without it the
     * settings screen opens with request code 110, and onActivityResult calls startUpdate again on
     * RESULT_OK. The dialog is stored so that startUpdate can dismiss it.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("去更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean b = getContext().getPackageManager().canRequestPackageInstalls();
                    if (!b) {
                        //引导用户到设置中去进行设置
                        openUnknownSourceSettings();
                    } else {
                        startUpdate();
                    }
                } else {
                    startUpdate();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Creates a new PermissionHelper on each call. onRequestPermissionsResult forwards results to
     * it, so it must exist before any result arrives. If permission is already held, the download
     * starts at once. Otherwise a request is made, and the listener starts the download when
     * permission is granted.
     */
    private void startUpdate() {
        permissionHelper = new PermissionHelper(getActivity());
        permissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onPermissionGranted() {
                showDownloadProgress();
                updateDialog.dismiss();
            }
        });
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            showDownloadProgress();
            updateDialog.dismiss();
        }
    }

    /**
     * progressDialog is shared with downloadHandler, so it must be created and shown before
     * downloadApk begins posting progress messages.
     */
    private void showDownloadProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setTitle("正在下载");
        progressDialog.setCancelable(false);
        progressDialog.show();
        downloadApk();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the helper created in startUpdate, which then calls its grant
        // listener.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showNoVersionDialog() {
        // A plain notice, which a tap outside or the back key can also dismiss.
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setTitle(R.string.no_version);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setConfirmButton("我知道了", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    private void downloadApk() {
        // Saves appUrl to apkPath and reports progress and failure to downloadHandler as messages.
        FileDownloader.getInstance().downloadFile(downloadHandler, appUrl, apkPath);
    }

    /**
     * A Handler created with no arguments uses the Looper of the thread that creates it, and that
     * thread is where these messages are handled. What 1 carries the progress as text in obj:
     * values below 100 move the bar, and 100 or more closes the dialog and installs. What 2 closes
     * the dialog with a network toast. Any other code is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler downloadHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                int progress = Integer.parseInt(msg.obj.toString());
                if (progress < 100) {
                    progressDialog.setProgress(progress);
                } else {
                    progressDialog.dismiss();
                    ToastUtils.showToast(getActivity(), "下载完成");
                    installApk();
                }
            } else if (msg.what == 2) {
                progressDialog.dismiss();
                ToastUtils.showToast(getActivity(), "网络状况不佳，请稍候再试");
            }
        }
    };

    /**
     * Returns false if the archive cannot be read or carries no signatures. Otherwise it requires
     * this app's package name and a signature array equal, element by element in order, to that of
     * the installed app. A failed lookup of the installed package also returns false.
     */
    private boolean matchesInstalledSignature(File file) {
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            return getActivity().getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installApk() {
        File file = new File(apkPath);
        // If the file does not exist, the method does nothing.
        if (file.exists()) {
            if (!matchesInstalledSignature(file)) {
                // A file that fails the check is deleted, so a later install attempt does not pick
                // it up again.
                file.delete();
                ToastUtils.showToast(getActivity(), "安装包校验失败");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.qh.tesla.fileProvider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            }
            // NEW_TASK lets the installer start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openUnknownSourceSettings() {
        // Opens the unknown-sources screen for this package. Request code 110 is what
        // onActivityResult uses to retry the update.
        Uri packageURI = Uri.parse("package:" + getContext().getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 110);
    }

    @Override
    public void onPause() {
        // Ends the page timing started in onResume under the same page name.
        AnalyticsUtil.onPageEnd(getActivity(), "个人中心");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers from the activity that registered them in onCreate, so they
        // stop firing once the fragment is destroyed.
        super.onDestroy();
        getActivity().unregisterReceiver(userReceiver);
        getActivity().unregisterReceiver(themeReceiver);
        userReceiver = null;
    }



    /**
     * Makes the help icon visible on any successful response, even when parsing leaves helpBean
     * null.
     */
    private TextHttpResponseHandler helpCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            helpBean = JsonUtil.fromJson(response, HelpBean.class);
            ivHelp.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            LogUtil.logWarn("MyFragment", "mHelpHandler:" + response);
        }
    };

    /**
     * Only logs the outcome of reporting a new time limit, so a failed report does not affect the
     * locally saved limit.
     */
    private TextHttpResponseHandler logCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.e("MyFragment", "onFailure: " + response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.e("MyFragment", "onSuccess: " + response);
        }
    };

    /**
     * Maps picker labels from 5分钟 to 60分钟, in steps of 5, to whole minutes. Any other string gives
     * 0, which initTimeLimit displays as 不限时.
     */
    private int parseTimeLimit(String str) {
        int i;
        switch (str) {
            case "5分钟":
                i = 5;
                break;
            case "10分钟":
                i = 10;
                break;
            case "15分钟":
                i = 15;
                break;
            case "20分钟":
                i = 20;
                break;
            case "25分钟":
                i = 25;
                break;
            case "30分钟":
                i = 30;
                break;
            case "35分钟":
                i = 35;
                break;
            case "40分钟":
                i = 40;
                break;
            case "45分钟":
                i = 45;
                break;
            case "50分钟":
                i = 50;
                break;
            case "55分钟":
                i = 55;
                break;
            case "60分钟":
                i = 60;
                break;
            default:
                i = 0;
        }
        return i;
    }

    /**
     * Shows the stored limit from sp_time_limit, which defaults to 0. A value of 15 shows 15分钟,
     * and 0 shows 不限时.
     */
    private void initTimeLimit() {
        //读取限时时间
        int timeLimit = PreferenceUtil.getIntOrDefault(getActivity(), "sp_time_limit", 0);
        //设置限时时间
        if (timeLimit == 0) {
            tvTimeLimit.setText("不限时");
        } else {
            tvTimeLimit.setText(timeLimit + "分钟");
        }
        //设置限时选择器
        llLookTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored limit is read again on each click, so the picker reflects the latest
                // choice. The value passed is the limit divided by 5: 15 gives 3, and 0 gives 0.
                int preTimeLimit = PreferenceUtil.getIntOrDefault(getActivity(), "sp_time_limit", 0);
                new TimePickerPopup.TimePickerBuilder(getActivity(), new TimePickerPopup.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String str) {
                        // On selection, any running countdown is cancelled and the new limit is
                        // reported. The timer start, the remaining time, the finish flag and the
                        // accumulated total are then reset, and only after that is the new limit
                        // saved to both preferences and AppContext.
                        if (AppContext.getInstance().getCountDownTimer() != null) {
                            AppContext.getInstance().getCountDownTimer().cancel();
                        }
                        ApiRequests.reportSetTimeLimit(parseTimeLimit(str), logCallback);
                        AppContext.getInstance().setTimerStartTime(0L);
                        AppContext.getInstance().setUntilFinishTime(0L);
                        PreferenceUtil.putBoolean(getContext(), AppConstants.isLookFinishKey, false);
                        PreferenceUtil.putLong(getContext(), "sp_time_until_finish_alltime", 0L);
                        tvTimeLimit.setText(str);
                        PreferenceUtil.putPreference(getActivity(), "sp_time_limit", parseTimeLimit(str));
                        AppContext.getInstance().setTimeLimit(parseTimeLimit(str));
                    }
                }).setConfirmText("确定")
                        .setCancelText("取消")
                        .setPickerGap(preTimeLimit / 5)
                        .setButtonTextSize(16)
                        .setPickerTextSize(25)
                        .setCancelColor(getActivity().getResources().getColor(R.color.black_3e))
                        .setConfirmColor(getActivity().getResources().getColor(R.color.black_3e))
                        .build().showAtBottom(getActivity());
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 50) {
                String nickname = AppContext.getInstance().getNickname();
                if (!TextUtils.isEmpty(nickname)) {
                    tvName.setText(nickname);
                    tvName1.setText(nickname);
                }
            }else if (requestCode == 110){
                startUpdate();
            }
        }
    }
}
