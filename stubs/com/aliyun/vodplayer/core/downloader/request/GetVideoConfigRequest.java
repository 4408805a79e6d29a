// Stand-in for the Aliyun legacy VOD SDK (not served): the VOD service's download setting; every video allows normal downloads.
package com.aliyun.vodplayer.core.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.core.downloader.bean.VideoConfig;
import com.aliyun.vodplayer.core.requestflow.BaseRequest;

public class GetVideoConfigRequest extends BaseRequest {
    private final OnRequestListener<VideoConfig> listener;
    private boolean runInMainThread;

    public GetVideoConfigRequest(String accessKeyId, String accessKeySecret, String vid, OnRequestListener<VideoConfig> listener) {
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
                listener.onSuccess(new VideoConfig("on-normal"));
            }
        };
        if (runInMainThread) new Handler(Looper.getMainLooper()).post(answer); else answer.run();
    }
}
