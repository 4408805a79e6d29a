package com.qh.tesla.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.ToastUtils;

import java.io.File;
import java.util.Arrays;

public class MyTwoFragment extends BaseFragment {


    //新版本安装包下载地址
    private String downloadUrl;

    //版权信息布局
    private LinearLayout copyrightLayout;
    //隐私说明
    private LinearLayout privacyLayout;
    //检查是否有新版本
    private LinearLayout versionCheckLayout;
    //开发团队布局
    private LinearLayout devLayout;
    /**
     * Marker beside the version row, shown when AppContext reports isGuideShown.
     */
    private ImageView newVersionIcon;

    //版本号标记
    private TextView versionText;
    private View rootView;
    /**
     * Computed once when the fragment is constructed; the same path is both the download target
     * and the file that installApk checks.
     */
    private String apkPath = cancelPendingTask();

    /**
     * Returns the external storage root followed by qh_tv/qh_tesla.apk; this only builds the path
     * and does not create the directory.
     */
    private String cancelPendingTask() {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "qh_tv" + File.separator;
        String apkPath = dir + "qh_tesla.apk";
        return apkPath;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root does not get layout parameters from a
        // container.
        rootView = inflater.inflate(R.layout.my_two_fragment, null);
        onViewSetup(rootView);
        onLazyLoad();
        return rootView;
    }


    @Override
    public void onViewSetup(View view) {
        copyrightLayout = (LinearLayout) view.findViewById(R.id.ll_copyright_message);
        copyrightLayout.setOnClickListener(this);
        privacyLayout = (LinearLayout) view.findViewById(R.id.ll_privacy_message);
        privacyLayout.setOnClickListener(this);
        versionCheckLayout = (LinearLayout) view.findViewById(R.id.ll_version_check);
        versionCheckLayout.setOnClickListener(this);
        devLayout = (LinearLayout) view.findViewById(R.id.ll_dev_message);
        devLayout.setOnClickListener(this);
        versionText = (TextView) view.findViewById(R.id.tv_version);
        newVersionIcon = (ImageView) view.findViewById(R.id.iv_version_new);
    }

    @Override
    public void onLazyLoad() {
        PreferenceUtil.getIntOrDefault(getActivity(), "settings_avator", 0);
        // Shows the installed versionName, or empty text when getLocalVersion returns null.
        versionText.setText(getLocalVersion());

        if (AppContext.getInstance().isGuideShown()) {
            newVersionIcon.setVisibility(View.VISIBLE);
        } else {
            newVersionIcon.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_copyright_message://版权声明
                startActivity(new Intent(getActivity(), CopyRightActivity.class));
                break;
            case R.id.ll_privacy_message://隐私条款
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;
            case R.id.ll_version_check://检查更新
                // Without a network the check is skipped and only a toast is shown.
                if (!DeviceUtil.isNetworkAvailable()) {
                    ToastUtils.showToast(getActivity(), R.string.no_net_tag);
                    return;
                }
                cancelLoadTask();
                break;
            case R.id.ll_dev_message://开发团队
                startActivity(new Intent(getActivity(), DevActivity.class));
                break;
        }
    }

    private void cancelLoadTask() {
        // Requests the latest record with the argument "1"; the answer arrives asynchronously in
        // versionCallback.
        ApiRequests.getAppLatest("1", versionCallback);
    }

    /**
     * 版本比较验证
     */
    public int compareVersion(String newVersion, String oldVersion) {
        // Compares dotted numeric versions part by part and returns 1, 0 or -1. Equal strings
        // return 0 at once; otherwise the loop stops at the first part that differs, so 1.10
        // against 1.9 stops at index 1 with diff 1 and returns 1. When the shorter version matches
        // as a prefix, leftover parts count only if they are above zero, so 1.2.0 equals 1.2 and
        // 1.2.1 is newer than 1.2. A part that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        if (newVersion.equals(oldVersion)) {
            return 0;//版本相同
        }
        String[] v1 = newVersion.split("\\.");
        String[] v2 = oldVersion.split("\\.");
        int minLen = Math.min(v1.length, v2.length);
        int diff = 0;
        int i = 0;
        // 逐位比较
        while (i < minLen && (diff = Integer.parseInt(v1[i]) - Integer.parseInt(v2[i])) == 0) {
            i++;
        }
        // diff is still zero here only when every compared part matched.
        if (diff == 0) {
            // 如果位数不一致，比较多余位数
            for (int j = i; j < v1.length; j++) {
                if (Integer.parseInt(v1[j]) > 0) {
                    return 1;
                }
            }

            for (int j = i; j < v2.length; j++) {
                if (Integer.parseInt(v2[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Reads versionName from the package manager, or returns null when this package's info cannot
     * be found.
     */
    private String getLocalVersion() {
        PackageInfo packageInfo = null;
        String version = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Handler for the update check. It runs after the request completes, when the fragment may
     * already have been detached.
     */
    private TextHttpResponseHandler versionCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 1);
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // Returns early when detached, because the dialogs below need an activity.
            if (getActivity() == null) {
                return;
            }
            Apps apps = JsonUtil.fromJson(response, Apps.class);
            // A body that JsonUtil cannot turn into Apps gives null, and then no dialog appears.
            if (apps != null) {
                downloadUrl = apps.getAppUrl();
                // An empty download link counts as no update even when the server version is
                // higher. Otherwise an update is offered only when the server version compares
                // strictly greater, so 2.0.1 against an installed 2.0 gives 1 and shows the
                // prompt.
                if (TextUtils.isEmpty(downloadUrl) || compareVersion(apps.getVersion(), getLocalVersion()) <= 0) {
                    showNoNewVersionDialog();//无新版本
                } else {
                    showUpdateDialog();
                }
            }
        }
    };

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("去更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // From API 26, installing another package needs this app's unknown-sources
                // permission. Without it the user is sent to that settings page, no download
                // starts, and the prompt must be used again.
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean b = getContext().getPackageManager().canRequestPackageInstalls();
                    if (b) {
                        // progressDialog must exist before startDownload runs, because
                        // downloadHandler updates and dismisses it.
                        progressDialog = new ProgressDialog(getActivity());
                        //进度条，在下载的时候实时更新进度
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMax(100);
                        progressDialog.setTitle("正在下载");
                        progressDialog.setCancelable(false);
                        dialog.dismiss();
                        progressDialog.show();
                        startDownload();
                    } else {
                        openUnknownSourceSettings();
                    }
                } else {
                    // Below API 26 no permission check is needed, and the download starts straight
                    // away.
                    progressDialog = new ProgressDialog(getActivity());
                    //进度条，在下载的时候实时更新进度
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setTitle("正在下载");
                    progressDialog.setCancelable(false);
                    dialog.dismiss();
                    progressDialog.show();
                    startDownload();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only the two buttons close the prompt.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showNoNewVersionDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setCancelable(true);
        confirmDialog.setTitle(R.string.no_version);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setConfirmButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Downloads downloadUrl to apkPath; progress and failure come back as messages to
     * downloadHandler.
     */
    private void startDownload() {
        FileDownloader.getInstance().downloadFile(downloadHandler, downloadUrl, apkPath);
    }


    @SuppressLint("HandlerLeak")
    Handler downloadHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // what 1 carries a percentage as text in obj, so "42" moves the bar to 42, and 100 or
            // more closes the dialog and tries the install. what 2 means the download failed, and
            // any other code is ignored.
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
     * Installs only when the file exists and passes isSignedLikeInstalledApp; otherwise nothing
     * happens.
     */
    private void installApk() {
        File file = new File(apkPath);
        if (file.exists() && isSignedLikeInstalledApp(file)) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.qh.tesla.fileProvider", file);
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                installIntent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");

            }
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
            // Ends this app's own process right after the installer activity is started.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Accepts the archive only when it parses, carries signatures and has this app's package name,
     * and when its signature array equals the installed one element by element in the same order.
     * A failure at any step returns false.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || !packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system page where this package can be allowed to install unknown apps, addressed
     * by a package: URI.
     */
    private void openUnknownSourceSettings() {
        String packageURI = "package:" + getContext().getPackageName();
        Uri uri = Uri.parse(packageURI);
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        startActivity(intent);
    }

}
