// Stand-in for the Aliyun player SDK (not served): decodes nothing, plays by advancing its position in time on the main looper.
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import java.util.Collections;

public class AliPlayer implements IPlayer {
    /** Every source lasts this long: nothing here can read a media's real length. */
    public static final long DURATION_MS = 60000;
    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnStateChangedListener stateChangedListener;
    private String source;
    private String quality;
    private MediaInfo mediaInfo;
    private int state;
    private long duration, position, lastTick;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            advance();
            info(InfoCode.CurrentPosition, position);
            if (position >= duration) {
                setState(6);
                if (completionListener != null) completionListener.onCompletion();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    AliPlayer() {
    }

    public void setDataSource(UrlSource urlSource) {
        source = urlSource.getUri();
        quality = "OD";
        setState(1);
    }

    public void setDataSource(VidAuth vidAuth) {
        // The play auth and the VidAuth's quality are ignored, unlike the SDK, which uses that
        // auth to fetch the vid's play info from the VOD service.
        source = vidAuth.getVid();
        // The stand-in VOD holds each vid in one stream, SD, as the backend's play answer lists it.
        quality = "SD";
        setState(1);
    }

    /** Reports onPrepared (or onError for a source with no URL or vid) through the main looper. */
    public void prepare() {
        handler.removeCallbacks(ticker);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(source)) {
                    setState(7);
                    if (errorListener != null) errorListener.onError(new ErrorInfo(ErrorCode.ERROR_DATASOURCE_EMPTYURL, "no url or vid to play"));
                    return;
                }
                duration = DURATION_MS;
                position = 0;
                // One track, named by the quality chosen in setDataSource, unlike the SDK, which
                // lists the streams the media really holds.
                mediaInfo = new MediaInfo(Collections.singletonList(new TrackInfo(quality, quality)));
                setState(2);
                if (preparedListener != null) preparedListener.onPrepared();
            }
        });
    }

    public void start() {
        if (state == 2 || state == 4 || state == 6) {
            if (position >= duration) position = 0;
            lastTick = SystemClock.uptimeMillis();
            setState(3);
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, TICK_MS);
        }
    }

    public void pause() {
        if (state == 3) {
            advance();
            handler.removeCallbacks(ticker);
            setState(4);
        }
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        if (state != 0) setState(5);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        preparedListener = null;
        errorListener = null;
        completionListener = null;
        infoListener = null;
        seekCompleteListener = null;
        stateChangedListener = null;
        state = 0;
    }

    public void seekTo(long ms) {
        advance();
        position = Math.max(0, Math.min(ms, duration));
        handler.post(new Runnable() {
            @Override
            public void run() {
                info(InfoCode.CurrentPosition, position);
                if (seekCompleteListener != null) seekCompleteListener.onSeekComplete();
            }
        });
    }

    public long getDuration() {
        return duration;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    // Nothing is drawn, cached or heard here.
    public void setDisplay(SurfaceHolder holder) {
    }

    public void redraw() {
    }

    public void surfaceChanged() {
    }

    public void setVolume(float volume) {
    }

    public void setCacheConfig(CacheConfig config) {
    }

    public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }
    public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
    public void setOnInfoListener(OnInfoListener l) { infoListener = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListener = l; }
    public void setOnStateChangedListener(OnStateChangedListener l) { stateChangedListener = l; }
    // A single track that never switches, and no loading phases.
    public void setOnTrackChangedListener(OnTrackChangedListener l) { }
    public void setOnLoadingStatusListener(OnLoadingStatusListener l) { }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        // Position grows only with uptime spent in the started state: starting at 0 and pausing
        // 1200 ms later gives 1200. The SDK instead reports the decoded stream's position.
        if (state == 3) position = Math.min(duration, position + now - lastTick);
        lastTick = now;
    }

    private void info(InfoCode code, long value) {
        if (infoListener != null) infoListener.onInfo(new InfoBean(code, value));
    }

    private void setState(int newState) {
        state = newState;
        if (stateChangedListener != null) stateChangedListener.onStateChanged(newState);
    }
}
