// Stand-in for the Aliyun legacy VOD SDK (not served): resolves only a vid that is itself an http(s) or file URL.
package com.aliyun.vodplayer.core.requestflow;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.core.QualityChooser;
import com.aliyun.vodplayer.core.requestflow.mtsrequest.bean.PlayInfo;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;

import java.util.Collections;

public class BaseFlow {
    public interface OnFlowResultListener {
        void onSuccess();
        void onFail(int errorCode, String errorMsg);
    }

    private final String vid, quality, format;
    private OnFlowResultListener listener;
    private boolean runInMainThread = true;
    private AliyunMediaInfo mediaInfo;
    private QualityChooser chooser;

    private BaseFlow(String vid, String quality, String format) {
        this.vid = vid;
        this.quality = quality != null ? quality : "OD";
        this.format = format != null ? format : "mp4";
    }

    public static BaseFlow create(AliyunPlayAuth playAuth) {
        return playAuth == null ? new BaseFlow(null, null, null)
                : new BaseFlow(playAuth.getVideoId(), playAuth.getQuality(), playAuth.getFormat());
    }

    public static BaseFlow create(AliyunDataSource dataSource) {
        return new BaseFlow(dataSource.getVideoId(), dataSource.getQuality(), dataSource.getFormat());
    }

    public void setOnFlowResultListener(OnFlowResultListener listener) {
        this.listener = listener;
    }

    public void setRuninMainThread(boolean runInMainThread) {
        this.runInMainThread = runInMainThread;
    }

    public void request() {
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (vid == null || !vid.matches("(?i)(https?|file)://.+")) {
                    if (listener != null) listener.onFail(4003, "no VOD service for vid " + vid);
                    return;
                }
                mediaInfo = new AliyunMediaInfo(vid, Uri.parse(vid).getLastPathSegment(), null);
                chooser = new QualityChooser(Collections.singletonList(new PlayInfo(vid, format, quality, 0, 0)));
                if (listener != null) listener.onSuccess();
            }
        };
        if (runInMainThread) new Handler(Looper.getMainLooper()).post(answer); else answer.run();
    }

    public AliyunMediaInfo getAliyunMediaInfo() {
        return mediaInfo;
    }

    public QualityChooser createQualityChooser() {
        return chooser;
    }
}
