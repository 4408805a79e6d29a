/*
 * Tracks playback timing for a MediaPlayActivity on the handler's thread. A media-set message
 * records the start and computes an expected end time, and pause and resume messages push that end
 * time back by the paused span. The activity is held weakly, so every message is ignored once it
 * is gone. Construction starts a one-second tick that keeps rescheduling itself.
 */
package com.qh.tesla.service;

import android.os.Handler;
import android.os.Message;

import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.util.IntArrayBuffer;
import com.qh.tesla.util.LogUtil;

import java.lang.ref.WeakReference;

/**
 * 类描述：处理播放进度和播放状态
 */
public class MediaHandler extends Handler {
    public static final String TAG = "b";
    /**
     * Reset whenever new media is set and on each pause message.
     */
    public IntArrayBuffer progressTimer = new IntArrayBuffer(3);
    private WeakReference<MediaPlayActivity> activityRef;
    /**
     * Epoch milliseconds; pauseTime of 0 means not paused, and in the code shown only
     * handleMessage reads or writes these.
     */
    private long startTime, endTime, pauseTime, resumeTime;

    public MediaHandler(MediaPlayActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        sendEmptyMessage(4106);
    }

    @Override
    public void handleMessage(Message msg) {
        if (activityRef.get() == null) {
            return;
        }
        MediaPlayActivity activity = activityRef.get();
        switch (msg.what) {
            case 4106:
                // tick
                removeMessages(4106);
                // Removing any pending tick before queueing the next keeps at most one tick in the
                // queue, so ticks never pile up.
                sendEmptyMessageDelayed(4106, 1000L);
                break;
            case 4097:
                // 通知进度回调数据源设置完毕后
                activity.currentMedia = (MediaPub) msg.obj;

                startTime = System.currentTimeMillis();
                // Duration is treated as seconds: a duration of 180 started at time t gives
                // endTime t + 180000 ms.
                endTime = startTime + activity.currentMedia.getDuration() * 1000;
                resumeTime = 0;
                pauseTime = 0;
                progressTimer.reset();
                break;
            case 4098:
                // pause
                progressTimer.reset();
                // Pause acts as a toggle: a second pause while already paused is turned into a
                // resume message.
                if (0 == pauseTime) {
                    pauseTime = System.currentTimeMillis();
                } else {
                    sendEmptyMessage(4099);
                }
                break;

            case 4099:
                if (0 == pauseTime) {
                    return;
                }
                // 恢复播放
                resumeTime = System.currentTimeMillis();
                // Moving endTime later by the paused span keeps the remaining time unchanged, e.g.
                // paused for 5000 ms means endTime grows by 5000.
                long pauseInterval = resumeTime - pauseTime;
                resumeTime = 0;
                pauseTime = 0;
                LogUtil.logWarn("mPauseTimestamp", "TAG_RESUME");
                endTime += pauseInterval;
                break;

            case 4105:
                break;
            case 4101:
                activity.player.bindPlayerListeners();
                break;
            case 4100:
                // seek
                int position = msg.arg1;
                // Recomputed from now rather than from startTime: with duration 180 and a seek to
                // 60, endTime becomes now + 120000 ms, so position is in seconds like duration.
                endTime = System.currentTimeMillis() + (activity.currentMedia.getDuration() - position) * 1000;
                break;
            // Unlike the toggling pause above, a repeated local pause keeps the first pause time
            // and sends nothing.
            case 4114:
                // local pause
                if (0 == pauseTime) {
                    pauseTime = System.currentTimeMillis();
                }
                break;
            case 4115:
                // local resume
                if (0 == pauseTime) {
                    return;
                }
                resumeTime = System.currentTimeMillis();
                long pauseInterval_local = resumeTime - pauseTime;
                resumeTime = 0;
                pauseTime = 0;
                LogUtil.logWarn("mPauseTimestamp", "TAG_RESUME_LOCAL");
                endTime += pauseInterval_local;
        }
    }

}
