/*
 * Builds the "me" screen: a profile header with avatar, nickname and theme-coloured top area, an
 * ear-health switch stored in preferences, and rows that open other screens or check for an app
 * update. onCreate registers broadcast receivers, and onDestroy unregisters them. onCreateView
 * wires the views in onViewSetup, fills them in onLazyLoad, then applies the theme. An update
 * check runs from the version row through checkUpdate, versionCallback and compareVersion to
 * showUpdateDialog. Then downloadApk reports progress to progressHandler, which calls installApk
 * at 100. appUrl and apkPath are the state these steps share.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Apps;
import com.qh.tesla.download.FileDownloader;
import com.qh.tesla.ui.CopyRightActivity;
import com.qh.tesla.ui.DevActivity;
import com.qh.tesla.ui.FeedBackActivity;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.PersonalActivity;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.ThemeActivity;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.CircleImageView;
import com.qh.tesla.widget.SwitchView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class MyFragment extends BaseFragment {


    private View unloginView;


    private RelativeLayout topLayout;
    private TextView nameText;
    private Button changeThemeButton;
    private Button messageButton;
    private FrameLayout topFrame;
    private CircleImageView avatarView;


    private LinearLayout copyrightLayout;
    private LinearLayout privacyLayout;
    private LinearLayout versionLayout;
    private LinearLayout devLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout faqLayout;

    private LinearLayout rootLayout;
    private SwitchView earSwitch;
    private TextView versionText;
    /**
     * Set by a field initializer, so it is computed when the fragment is constructed, before any
     * lifecycle callback. This works because getApkPath needs only the static Environment, not a
     * Context. downloadApk writes to this path and installApk reads from it.
     */
    private String apkPath = getApkPath();
    /**
     * Set only by versionCallback.onSuccess and read later by downloadApk, so a download can start
     * only after a successful check has stored a non-empty URL.
     */
    private String appUrl;
    private boolean loggedOut;
    /**
     * Preference key shared by the initial read in onViewSetup and the write in the switch's click
     * listener; both must use the same key or the switch state would not survive a restart.
     */
    private static String earHealthKey = "settings_ear_health";
    private static String limitKey = "settings_limit";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver handles three actions; its onReceive tells them apart by comparing the
        // intent action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.AVATOR_CHANGE");
        filter.addAction("action.LOGOUT");
        filter.addAction("action.nickname");
        // Registered on the host activity rather than the fragment, so the matching
        // unregisterReceiver calls in onDestroy must also use getActivity().
        getActivity().registerReceiver(receiver, filter);

        IntentFilter filter1 = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, filter1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: onViewSetup assigns every view field, and both onLazyLoad and the
        // theme step (cancelLoadTask) dereference those fields, so calling them first would throw
        // a NullPointerException.
        View view = inflater.inflate(R.layout.fragment_me2, container, false);
        onViewSetup(view);
        onLazyLoad();
        cancelLoadTask();
        return view;
    }

    @Override
    public void onThemeChanged() {
        // The value is a colour resource id, not an ARGB value, which is why it goes to
        // setBackgroundResource; 0 means no theme colour is stored, and the layout's own
        // backgrounds are kept.
        int color = AppContext.getInstance().getPrimaryColor();
        if (color != 0) {
            topLayout.setBackgroundResource(color);
            topFrame.setBackgroundResource(color);
            avatarView.setBorderColor(color);

            // Each known theme id gives the switch that theme colour plus white. An id matching
            // none of these branches still recolours the header but leaves the switch colours as
            // they were.
            if (color == R.color.colorPrimary || color == 0) {
                earSwitch.setColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.white));
            } else if (color == R.color.yellow) {
                earSwitch.setColors(getResources().getColor(R.color.yellow), getResources().getColor(R.color.white));
            } else if (color == R.color.pink) {
                earSwitch.setColors(getResources().getColor(R.color.pink), getResources().getColor(R.color.white));
            } else if (color == R.color.orange) {
                earSwitch.setColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.white));
            } else if (color == R.color.green) {
                earSwitch.setColors(getResources().getColor(R.color.green), getResources().getColor(R.color.white));
            }

        }
    }

    /**
     * Only re-applies the theme; onCreateView calls it after the views exist.
     */
    private void cancelLoadTask() {
        onThemeChanged();

    }

    @Override
    public void onViewSetup(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.rootview);

        unloginView = view.findViewById(R.id.rl_user_unlogin);
        unloginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginNavigator.startLoginActivity(getActivity());
            }
        });


        topLayout = (RelativeLayout) view.findViewById(R.id.me_top);
        topFrame = (FrameLayout) view.findViewById(R.id.me_top2);
        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        changeThemeButton = (Button) view.findViewById(R.id.me_change_theme_btn);
        changeThemeButton.setOnClickListener(this);
        messageButton = (Button) view.findViewById(R.id.me_message);
        messageButton.setOnClickListener(this);


        earSwitch = (SwitchView) view.findViewById(R.id.my_switch_ear);
        // Defaults to off when the key has never been written.
        boolean earHealth = PreferenceUtil.getBoolean(getActivity(), earHealthKey, false);
        earSwitch.setOpened(earHealth);
        earSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever isOpened reports at the moment the click listener runs; nothing
                // else in this class writes this key.
                PreferenceUtil.putPreference(getActivity(), earHealthKey, earSwitch.isOpened());
            }
        });

        copyrightLayout = (LinearLayout) view.findViewById(R.id.rl_copyright);
        copyrightLayout.setOnClickListener(this);
        privacyLayout = (LinearLayout) view.findViewById(R.id.rl_privacy);
        privacyLayout.setOnClickListener(this);
        versionLayout = (LinearLayout) view.findViewById(R.id.rl_version);
        versionLayout.setOnClickListener(this);
        devLayout = (LinearLayout) view.findViewById(R.id.rl_dev);
        devLayout.setOnClickListener(this);
        feedbackLayout = (LinearLayout) view.findViewById(R.id.rl_feedback);
        feedbackLayout.setOnClickListener(this);

        versionText = (TextView) view.findViewById(R.id.tv_version);


        faqLayout = (LinearLayout) view.findViewById(R.id.rl_faq);
        faqLayout.setOnClickListener(this);
    }


    @Override
    public void onLazyLoad() {
        String nickname = AppContext.getInstance().getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            nameText.setText(nickname);
        }
        // The stored avatar index selects one of six bundled images: 0 maps to headphoto1 and 5
        // maps to headphoto6. Any other value matches no case and leaves the image from the
        // layout.
        int avator = PreferenceUtil.getIntOrDefault(getActivity(), "settings_avator", 0);
        String appVersionName = getAppVersionName();
        versionText.setText(appVersionName);
        // getAppVersionName returns null when the package lookup fails, and that null is passed
        // straight to setText.
        switch (avator) {
            case 0:
                avatarView.setImageResource(R.drawable.headphoto1);
                break;
            case 1:
                avatarView.setImageResource(R.drawable.headphoto2);
                break;
            case 2:
                avatarView.setImageResource(R.drawable.headphoto3);
                break;
            case 3:
                avatarView.setImageResource(R.drawable.headphoto4);
                break;
            case 4:
                avatarView.setImageResource(R.drawable.headphoto5);
                break;
            case 5:
                avatarView.setImageResource(R.drawable.headphoto6);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //修改主题
            case R.id.me_change_theme_btn:
                startActivity(new Intent(getActivity(), ThemeActivity.class));
                break;
            case R.id.me_message:
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.rl_privacy:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;
            case R.id.rl_copyright:
                startActivity(new Intent(getActivity(), CopyRightActivity.class));
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.rl_dev:
                startActivity(new Intent(getActivity(), DevActivity.class));
                break;
            case R.id.rl_version:
                // Checks connectivity first so that no request is sent offline; the toast is the
                // user's only feedback in that case.
                if (!DeviceUtil.isNetworkAvailable()) {
                    ToastUtils.showToast(getActivity(), R.string.no_net_tag);
                    return;
                }
                checkUpdate();
                break;
            case R.id.iv_avatar:
                startActivity(new Intent(getActivity(), PersonalActivity.class));
                break;
            case R.id.rl_faq:
                Uri uri1 = Uri.parse("http://app.example/faq");
                startActivity(new Intent(Intent.ACTION_VIEW, uri1));
                break;
            default:
                break;
        }
    }


    private void checkUpdate() {
        // Sends the request asynchronously; the result arrives in versionCallback, not here.
        ApiRequests.getAppLatest("1", versionCallback);
    }

    private TextHttpResponseHandler versionCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 1);
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // The response can arrive after the fragment has been detached. In that case
            // getActivity() is null and the dialogs below could not be built, so the response is
            // dropped.
            if (getActivity() == null) {
                return;
            }
            // If parsing yields null, neither dialog is shown and the tap appears to do nothing.
            Apps result = JsonUtil.fromJson(responseString, Apps.class);
            if (result != null) {
                appUrl = result.getAppUrl();
                // A newer version without a download URL is reported as "no update", because there
                // would be nothing to download.
                if (!TextUtils.isEmpty(appUrl)) {
                    String localVersion = getAppVersionName();
                    // The server version goes first, so a result of 1 means the server has a newer
                    // build. For example, "1.3.0" against a local "1.2.9" gives 1 and shows the
                    // update dialog.
                    int i = compareVersion(result.getVersion(), localVersion);
                    if (i > 0) {
                        showUpdateDialog();
                        return;
                    }
                }
                showNoUpdateDialog();
            }
        }
    };

    // Returns 1 if version1 is newer, -1 if it is older, 0 if both are equal.
    public int compareVersion(String version1, String version2) {
        // Both arguments must be non-null, and every dot-separated part must parse as an int; a
        // part such as "2-beta" makes Integer.parseInt throw NumberFormatException.
        if (version1.equals(version2)) {
            return 0;
        }
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character.
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;

        int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;

        // Walks the common prefix until two parts differ. Parts are compared as numbers, not
        // strings: for "1.2.10" against "1.2.9", the loop stops at index 2 with diff 10 - 9 = 1.
        while (index < minLen
                && (diff = Integer.parseInt(version1Array[index])
                - Integer.parseInt(version2Array[index])) == 0) {
            index++;
        }
        // If the shared parts are all equal, only the longer version's extra parts decide.
        // Trailing zeros count as equal: "1.2" against "1.2.0" returns 0, while "1.2" against
        // "1.2.1" finds 1 > 0 in the second loop and returns -1.
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            // Only the sign of diff is kept, so "5" against "1" gives 1, the same as "2" against
            // "1".
            return diff > 0 ? 1 : -1;
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is created here, just before the download starts, and
                // progressHandler later updates and dismisses it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A maximum of 100 matches progressHandler, which treats the reported value as a
                // percentage and treats 100 or more as completion.
                progressDialog.setMax(100);
                progressDialog.setTitle("正在下载");
                // Not cancellable, so the dialog stays up until progressHandler dismisses it on
                // completion or on failure.
                progressDialog.setCancelable(false);
                dialog.dismiss();
                progressDialog.show();
                downloadApk();
            }
        }).setNegativeButton("我再想想", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The user cannot dismiss the prompt by pressing back; they must choose either the update
        // button or the postpone button.
        builder.setCancelable(false);
        builder.create().show();
    }


    private void downloadApk() {
        // Progress and failure are delivered as messages to progressHandler, not as return values.
        FileDownloader.getInstance().downloadFile(progressHandler, appUrl, apkPath);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Overriding dispatchMessage runs the default handling first, then the progress logic below.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // what == 1 carries progress in msg.obj as something whose toString() is an integer
            // percentage. what == 2 signals a failed download, and any other code is ignored.
            if (msg.what == 1) {
                final int progress = Integer.parseInt(msg.obj.toString());
                // For example, 42 moves the bar to 42, while 100 closes the dialog, shows a toast
                // and starts installation.
                if (progress < 100) {
                    progressDialog.setProgress(progress);
                } else {
                    progressDialog.dismiss();
                    ToastUtils.showToast(getActivity(), "下载完成");
                    installApk();
                }
            } else if (msg.what == 2) {
                // On failure the dialog is closed, so the user can try again from the version row.
                progressDialog.dismiss();
                ToastUtils.showToast(getActivity(), "网络状况不佳，请稍候再试");
            }
        }
    };


    /**
     * Cancellable and dismissed on an outside touch, unlike the update prompt, because it carries
     * no decision.
     */
    private void showNoUpdateDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setTitle(R.string.no_version);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setConfirmButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the installed package's versionName; the flags value 0 asks for no extra package data.
     */
    private String getAppVersionName() {
        String version = null;
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package cannot be found.
        return version;
    }

    /**
     * The avatar branch repeats the index-to-image mapping of onLazyLoad, with a missing extra
     * treated as index 0.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.AVATOR_CHANGE")) {
                int avator = intent.getIntExtra("avator_change", 0);
                switch (avator) {
                    case 0:
                        avatarView.setImageResource(R.drawable.headphoto1);
                        break;
                    case 1:
                        avatarView.setImageResource(R.drawable.headphoto2);
                        break;
                    case 2:
                        avatarView.setImageResource(R.drawable.headphoto3);
                        break;
                    case 3:
                        avatarView.setImageResource(R.drawable.headphoto4);
                        break;
                    case 4:
                        avatarView.setImageResource(R.drawable.headphoto5);
                        break;
                    case 5:
                        avatarView.setImageResource(R.drawable.headphoto6);
                        break;
                }
            } else if (action.equals("action.LOGOUT")) {
                // After a logout broadcast, the login screen is opened directly from here.
                loggedOut = true;
                ToastUtils.showToast(getActivity(), R.string.unlogin);
                LoginNavigator.startLoginActivity(getActivity());
            } else if (action.equals("action.nickname")) {
                nameText.setText(AppContext.getInstance().getNickname());
            }
        }
    };


    private String getApkPath() {
        // Fixed location under the external storage root; downloadApk writes here and installApk
        // reads from here.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "qh_tv" + File.separator + "qh_tesla.apk";
    }

    /**
     * Returns true only if the downloaded archive declares this app's own package name and its
     * signing set equals the installed app's signing set.
     */
    private boolean hasSameSignature(File file) {
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An unparsable archive, an archive without signatures, or one declaring a different
        // package is rejected before the installed app is queried.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // The arrays are compared as sets, so order and duplicates do not matter: installed
            // {A} with archive {A} gives true, and archive {B} gives false.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installApk() {
        File file = new File(apkPath);
        // If the file is missing, nothing happens and no message is shown.
        if (file.exists()) {
            // A mismatched archive is deleted and not offered for installation.
            if (!hasSameSignature(file)) {
                file.delete();
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.qh.tesla.fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // Older releases accept a plain file URI to the same path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + apkPath),
                        "application/vnd.android.package-archive");
            }
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(themeReceiver);
        receiver = null;
    }
}
