package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.Apps;
import com.qh.tesla.download.FileDownloader;
import com.qh.tesla.ui.CopyRightActivity;
import com.qh.tesla.ui.DevActivity;
import com.qh.tesla.ui.FeedBackActivity;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.JsonUtil;

import java.io.File;
import java.util.Arrays;

/**
 * A simple {@link Fragment} subclass.
 */
public class MeSecondFragment extends BaseFragment {

    private LinearLayout copyrightRow;
    private LinearLayout privacyRow;
    private LinearLayout feedbackRow;
    private LinearLayout versionRow;
    private LinearLayout devRow;

    /**
     * Set from each update reply; an empty value means no update is offered.
     */
    private String apkUrl;
    /**
     * Built when the field is initialised, so the external-storage root is read once per fragment
     * instance; the download writes to this path and installApk reads from it.
     */
    private String apkPath = buildApkPath();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_me_second, container, false);
        onViewSetup(view);
        return view;
    }

    @Override
    public void onViewSetup(View view) {
        copyrightRow = (LinearLayout) view.findViewById(R.id.rl_copyright);
        // Every row sends its clicks to the onClick switch below, keyed by view id.
        copyrightRow.setOnClickListener(this);
        privacyRow = (LinearLayout) view.findViewById(R.id.rl_privacy);
        privacyRow.setOnClickListener(this);
        feedbackRow = (LinearLayout) view.findViewById(R.id.rl_feedback);
        feedbackRow.setOnClickListener(this);
        versionRow = (LinearLayout) view.findViewById(R.id.rl_version);
        versionRow.setOnClickListener(this);
        devRow = (LinearLayout) view.findViewById(R.id.rl_dev);
        devRow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_copyright:
                Intent intent = new Intent(getActivity(), CopyRightActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_privacy:
                Intent privacyIntent = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(privacyIntent);
                break;
            case R.id.rl_feedback:
                Intent feedbackIntent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.rl_version:
                // The version row only starts the server check; any dialog comes from
                // updateCallback.
                cancelPendingTask();
                break;
            case R.id.rl_dev:

                Intent devIntent = new Intent(getActivity(), DevActivity.class);
                startActivity(devIntent);
                break;
        }
    }

    private void cancelPendingTask() {
        // Asks the server for the latest app info; updateCallback decides which dialog follows.
        ApiRequests.getAppLatest("1", updateCallback);
    }

    /**
     * Asks whether to update. Only "更新" creates the progress dialog and then starts the download,
     * in that order, because progressHandler writes to progressDialog.
     */
    private void cancelLoadTask() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setTitle("正在下载");
                progressDialog.setCancelable(false);
                dialog.dismiss();
                progressDialog.show();
                startDownload();
            }
        });
        builder.setNegativeButton("我再想想", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startDownload() {
        // Progress and failure come back as messages to progressHandler; apkUrl must already have
        // been set by updateCallback.
        FileDownloader.getInstance().downloadFile(progressHandler, apkUrl, apkPath);
    }

    /**
     * Cancelable info dialog shown when no different build is offered.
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

    private TextHttpResponseHandler updateCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // Replies that arrive after the fragment is detached are ignored, since the dialogs
            // need the activity.
            if (getActivity() == null) {
                return;
            }
            // An unparseable reply, giving a null Apps, shows nothing.
            Apps apps = JsonUtil.fromJson(responseString, Apps.class);
            if (apps != null) {
                apkUrl = apps.getAppUrl();
                if (TextUtils.isEmpty(apkUrl)) {
                    showNoUpdateDialog();
                } else {
                    String version = getCurrentVersion();
                    // Plain string inequality decides: server "1.2" against installed "1.2" shows
                    // no-update, while "1.3" or a null installed version prompts.
                    if (!apps.getVersion().equals(version)) {
                        cancelLoadTask();
                    } else {
                        showNoUpdateDialog();
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Failures go to handleError with retry code 1.
            handleError(statusCode, responseString, 1);
        }
    };

    /**
     * Message what 1 carries a percentage as text in obj and what 2 signals a failed download;
     * other codes are ignored.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                // For example, obj "42" sets the bar to 42; a value of 100 or more closes the
                // dialog, shows a toast and starts the install.
                int precent = Integer.parseInt(msg.obj.toString());
                if (precent < 100) {
                    progressDialog.setProgress(precent);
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
     * Returns the installed versionName, or null if looking up the app's own package fails.
     */
    private String getCurrentVersion() {
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = null;
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing if the file is absent; a file that fails the package check is deleted and a
     * toast is shown instead.
     */
    private void installApk() {
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            if (!matchesInstalledPackage(apkFile)) {
                apkFile.delete();
                ToastUtils.showToast(getActivity(), "安装包校验失败，请稍候再试");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    /**
     * True only when the archive parses, declares this app's package name, has at least one
     * signature, and its signature array equals the installed one element by element in order; a
     * failed package lookup returns false.
     */
    private boolean matchesInstalledPackage(File apkFile) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            String packageName = getActivity().getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (archive == null || !packageName.equals(archive.packageName)) {
                return false;
            }
            Signature[] archiveSignatures = archive.signatures;
            Signature[] installedSignatures = installed.signatures;
            return archiveSignatures != null && archiveSignatures.length > 0
                    && installedSignatures != null
                    && Arrays.equals(archiveSignatures, installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private String buildApkPath() {
        // Joins the external storage root with qh_tv and qh_tesla.apk, using the platform
        // separator.
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "qh_tv" + File.separator + "qh_tesla.apk";

    }
}
