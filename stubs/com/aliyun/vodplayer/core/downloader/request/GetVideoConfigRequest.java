// Stand-in for the Aliyun legacy VOD SDK (not served): a video's download setting; with no VOD service here it fails.
package com.aliyun.vodplayer.core.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.core.downloader.bean.VideoConfig;
import com.aliyun.vodplayer.core.requestflow.BaseRequest;

public class GetVideoConfigRequest extends BaseRequest {
    private final String vid;
    private final OnRequestListener<VideoConfig> listener;
    private boolean runInMainThread;

    public GetVideoConfigRequest(String accessKeyId, String accessKeySecret, String vid, OnRequestListener<VideoConfig> listener) {
        this.vid = vid;
        this.listener = listener;
    }

    /** true: answers through the main looper; false: on the calling thread. */
    public void setRuninThread(boolean runInMainThread) {
        this.runInMainThread = runInMainThread;
    }

    public void get() {
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                listener.onFail(4003, "no VOD service for vid " + vid);
            }
        };
        if (runInMainThread) new Handler(Looper.getMainLooper()).post(answer); else answer.run();
    }
}
