/*
 * Shows a bottom sheet for caching a video or audio item. It requests play auth for the vid passed
 * in its arguments, listens to DownloadManager for the available quality tasks, and lets the user
 * pick a quality, cache the current item or cache all. Quality choice happens in a second sheet,
 * BottomFlowDialogFrament. That sheet reports back through onActivityResult with request code 1,
 * while the chosen task itself travels through AppContext's video config. The pick is handed to
 * qualityCallback, the sheet dismisses, and the download listener added in onCreateDialog is
 * removed again on dismissal.
 */
package com.qh.tesla.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 视频后界面底部弹框
 */
public class BottomDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Holds the tasks from the latest onTasksChanged call; each call replaces the previous ones.
     */
    private ArrayList<DownloadTask> qualityList = new ArrayList<>();

    private TextView     cancelTv, cacheCurTv, cacheAllTv;

    /**
     * Must be set before the cache buttons are pressed, since downloadSelected and downloadAll
     * call it directly.
     */
    private QualityCallback qualityCallback;

    private TextView     flowTv;
    private LinearLayout clarityLayout;
    private ImageView    flowIv;

    /**
     * Video id from the "vid" argument; it is used for the play auth request, for the repeat after
     * a token refresh and in the default download task.
     */
    private String vid;

    private DownloadManager downloadManager;
    /**
     * Task chosen in the quality sheet; it stays null until onActivityResult runs, and the cache
     * buttons then fall back to "FD".
     */
    private DownloadTask    selectedQuality;

    /**
     * From the "type" argument; "music" hides the quality row and changes what both cache buttons
     * send. It must be non-null, since equals is called on it.
     */
    private String playType;


    public BottomDialogFragment() {

    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        // 设置Content前设定
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bottom);
        dialog.setCanceledOnTouchOutside(true); // 外部点击取消

        // Detaches the listener when the dialog closes, so the manager stops calling into this
        // fragment.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (downloadListener != null) {
                    DownloadManager.getInstance(getContext()).removeDownloadListener(downloadListener);
                }
            }
        });

        // 设置宽度为屏宽、靠近屏幕底部。
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM; // 紧贴底部
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // Arguments must be read before bindViews, which uses playType to decide whether the
        // quality row is shown.
        vid = getArguments().getString("vid");
        playType = getArguments().getString("type");
        bindViews(dialog);

        downloadManager = DownloadManager.getInstance(getContext());
        // Registers for task list changes; onTasksChanged fills qualityList, which the quality
        // sheet and the music branch of downloadSelected read later.
        downloadManager.addDownloadListener(downloadListener);
        ApiRequests.getMediaPlayV2(vid, playAuthHandler);

        return dialog;
    }

    /**
     * Only onTasksChanged does work here; the other download events are ignored by this sheet.
     */
    DownloadListener downloadListener = new DownloadListener() {


        @Override
        public void onPrepare(DownloadTask downloadItem) {

        }

        @Override
        public void onWait(DownloadTask downloadItem) {

        }

        @Override
        public void onStart(DownloadTask downloadItem) {

        }

        @Override
        public void onProgress(DownloadTask downloadItem, int progress) {

        }

        @Override
        public void onStop(DownloadTask downloadItem) {

        }

        @Override
        public void onComplete(DownloadTask downloadItem) {

        }

        @Override
        public void onError(DownloadTask downloadItem, ErrorCode error, String msg, String requestId) {

        }

        @Override
        public void onFileReady(DownloadTask downloadItem) {

        }

        @Override
        public void onTasksChanged(List<DownloadTask> downloadItems) {
            addQualities(downloadItems);
        }

        @Override
        public void onDelete(DownloadTask downloadItem) {

        }

    };

    /**
     * Copies the tasks into qualityList in order, replacing the earlier ones. A null list shows a
     * no-permission toast and keeps the previous list. An empty list clears it, so the quality
     * sheet then shows no rows.
     */
    private void addQualities(List<DownloadTask> taskList) {
        if (taskList == null) {
            Toast.makeText(getContext(), "无权限下载", Toast.LENGTH_LONG).show();
            return;
        }

        qualityList.clear();
        for (DownloadTask item : taskList) {
            qualityList.add(item);
        }
    }

    /**
     * 获取playAuth回调
     */
    private TextHttpResponseHandler playAuthHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Flag 0 sends an expired-token 401 to the login screen.
            handleError(statusCode, responseString, 0);

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // The auth string sits one level down: the response object's getPlayAuth() returns a
            // holder whose own getPlayAuth() is the string.
            AiyunPlay aiyunPlay = JsonUtil.fromJson(response, AiyunPlay.class);

            String playAuth = aiyunPlay.getPlayAuth().getPlayAuth();
            applyPlayAuth(playAuth);
        }

    };

    private void applyPlayAuth(String playAuth) {

        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(vid);
        vidAuth.setPlayAuth(playAuth);
    }

    /**
     * 回调接口
     */
    public interface QualityCallback {
        void onQualityPicked(DownloadTask item);

        void onTypePicked(String type);
    }

    /**
     * 处理出错情况
     */
    public void handleError(int statusCode, String responseString, int flag) {
        // Only a parseable 401 body whose error_description contains "expired" is acted on. Flag 0
        // opens login; any other flag refreshes the token, and tokenHandler then repeats the play
        // auth request. Other statuses and bodies are ignored.
        ErrorMessage errorMessage = JsonUtil.fromJson(responseString, ErrorMessage.class);

        if (errorMessage != null && statusCode == 401) {
            if (errorMessage.getError_description().contains("expired")) {

                if (flag == 0) {
                    LoginNavigator.startLoginActivity(getActivity());
                } else {
                    ApiRequests.refreshToken(tokenHandler);
                }

            }
        }
    }

    /**
     * On success it stores the new access_token and repeats the media request for the same vid. A
     * failed refresh goes through handleError with flag 0, so it ends at login rather than
     * refreshing again.
     */
    protected TextHttpResponseHandler tokenHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Map<String, Object> map = JsonUtil.parseMap(response);
            String token = map.get("access_token").toString();
            AppContext.getInstance().setAccessToken(token);
            ApiRequests.getMediaPlayV2(vid, playAuthHandler);

        }

    };

    /**
     * 绑定视图
     *
     * @param dialog
     */
    private void bindViews(Dialog dialog) {

        flowTv = (TextView) dialog.findViewById(R.id.flow_tv);
        clarityLayout = (LinearLayout) dialog.findViewById(R.id.ll_select_clarity);
        clarityLayout.setOnClickListener(this);
        // For music the clarity row is hidden; downloadSelected and downloadAll also ignore any
        // picked quality for that type.
        if (playType.equals("music")) {
            clarityLayout.setVisibility(View.GONE);
        } else {
            clarityLayout.setVisibility(View.VISIBLE);
        }
        flowIv = (ImageView) dialog.findViewById(R.id.flow_iv);
        cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
        cancelTv.setOnClickListener(this);
        cacheCurTv = (TextView) dialog.findViewById(R.id.cache_cur_tv);
        cacheCurTv.setOnClickListener(this);
        cacheAllTv = (TextView) dialog.findViewById(R.id.cach_all_tv);
        cacheAllTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_select_clarity:
                //配置视频清晰度
                showQualityDialog();
                break;

            case R.id.cancel_tv:
                //取消弹框
                dismiss();
                break;
            case R.id.cache_cur_tv:
                downloadSelected();
                break;
            case R.id.cach_all_tv:
                downloadAll();
                break;
        }
    }

    /**
     * 显示底部弹窗
     */
    private void showQualityDialog() {
        if (getActivity() == null) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        //调用显示视频质量的自定义弹窗
        BottomFlowDialogFrament dialogFrament = new BottomFlowDialogFrament();
        Bundle bundle = new Bundle();
        // Passes the current qualityList as the sheet's options; the key spelling "qulityList"
        // must match the one BottomFlowDialogFrament reads.
        bundle.putSerializable("qulityList", qualityList);
        dialogFrament.setArguments(bundle);
        // Request code 1 is the one onActivityResult checks; the child sheet calls this fragment's
        // onActivityResult directly with that code.
        dialogFrament.setTargetFragment(this, 1);
        dialogFrament.show(fm, "fragment_flow_bottom_dialog");

    }

    /**
     * 按所选清晰度回调下载项，未选择时使用默认项
     */
    private void downloadSelected() {

        // Music caches the first task the manager offered, and does nothing, leaving the sheet
        // open, while none has arrived. Other types use the picked task, or a default "FD" task
        // built from vid when nothing was picked.
        if (playType.equals("music")) {

            if (qualityList.size() > 0) {
                qualityCallback.onQualityPicked(qualityList.get(0));
                dismiss();
            }
        } else {
            if (selectedQuality == null) {
                DownloadTask downloadItem = createDefaultItem();
                qualityCallback.onQualityPicked(downloadItem);
                dismiss();
            } else {
                qualityCallback.onQualityPicked(selectedQuality);
                dismiss();
            }
        }
    }

    /**
     * Fallback task used when no quality was picked: quality "FD", one retry, this vid and play
     * URL "m3u8".
     */
    private DownloadTask createDefaultItem() {
        DownloadTask downloadItem = new DownloadTask();
        downloadItem.setQuality("FD");
        downloadItem.setRetryCount(1);
        downloadItem.setVid(vid);
        downloadItem.setPlayUrl("m3u8");

        return downloadItem;
    }

    /**
     * 按所选清晰度回调下载类型，未选择时使用"FD"
     */
    private void downloadAll() {
        // Sends only a quality string: "FD" for music, otherwise the picked task's quality, or
        // "FD" when nothing was picked. For example, picking the HD row sends "HD", because only a
        // task whose quality is "HD" is ever tagged on that row.
        if (playType.equals("music")) {
            qualityCallback.onTypePicked("FD");
            dismiss();
        } else {
            if (selectedQuality == null) {
                qualityCallback.onTypePicked("FD");
                dismiss();
            } else {
                qualityCallback.onTypePicked(selectedQuality.getQuality());
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is removed here as well; the null check covers a fragment whose dialog was
        // never created.
        if (downloadManager != null && downloadListener != null) {
            downloadManager.removeDownloadListener(downloadListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked task is not in the intent. It is read back from AppContext, where the quality
        // sheet stored it just before calling here, and the row label takes the picked text from
        // the "type" extra, which data must carry.
        if (requestCode == 1) {
            String content = data.getStringExtra("type");
            selectedQuality = AppContext.getInstance().getVideoConfig();
            flowTv.setText(content);
        }

    }
}
