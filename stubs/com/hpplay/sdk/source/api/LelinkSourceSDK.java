// Stand-in for the Lelink cast SDK (not served): finds only the TVs added with addDevice; a cast advances in time.
package com.hpplay.sdk.source.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class LelinkSourceSDK {
    /** Every cast lasts this long (seconds): the TV's media length can't be known here. */
    private static final long DURATION_S = 60;
    private static final LelinkSourceSDK INSTANCE = new LelinkSourceSDK();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LelinkServiceInfo> devices = new ArrayList<>();
    private IBrowseListener browseListener;
    private ILelinkPlayerListener playListener;
    private IConnectListener connectListener;
    private LelinkServiceInfo connected;
    private long position;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Playback here is only a counter, one update per second up to 60 and then
            // onCompletion, not the TV's real position.
            position = Math.min(DURATION_S, position + 1);
            if (playListener == null) return;
            playListener.onPositionUpdate(DURATION_S, position);
            if (position >= DURATION_S) playListener.onCompletion(); else handler.postDelayed(this, 1000);
        }
    };

    public static LelinkSourceSDK getInstance() {
        return INSTANCE;
    }

    /** A TV on the network, for a test or a run. */
    public void addDevice(LelinkServiceInfo info) {
        devices.add(info);
    }

    /**
     * The app id and secret are not checked here, so the bind always reports success, whereas the
     * SDK's bind can fail.
     */
    public void bindSdk(Context context, String appId, String appSecret, final IBindSdkListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBindCallback(true);
            }
        });
    }

    public void unBindSdk() {
        handler.removeCallbacksAndMessages(null);
        browseListener = null;
        playListener = null;
        connectListener = null;
        connected = null;
    }

    public void setBrowseResultListener(IBrowseListener l) { browseListener = l; }
    public void setPlayListener(ILelinkPlayerListener l) { playListener = l; }
    public void setConnectListener(IConnectListener l) { connectListener = l; }
    public void setDebugMode(boolean debug) { }

    public void startBrowse() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (browseListener != null) browseListener.onBrowse(IBrowseListener.BROWSE_SUCCESS, new ArrayList<>(devices));
            }
        });
    }

    public void stopBrowse() {
    }

    /** Connects to the info's TV (once) and starts the cast from 0. */
    public void startPlayMedia(final LelinkPlayerInfo info) {
        handler.removeCallbacks(ticker);
        handler.post(new Runnable() {
            @Override
            public void run() {
                LelinkServiceInfo tv = info.getLelinkServiceInfo();
                if (tv != null && tv != connected && connectListener != null) connectListener.onConnect(tv, 0);
                connected = tv;
                position = 0;
                if (playListener == null) return;
                playListener.onLoading();
                playListener.onStart();
                handler.postDelayed(ticker, 1000);
            }
        });
    }

    public void pause() {
        handler.removeCallbacks(ticker);
        if (playListener != null) playListener.onPause();
    }

    public void resume() {
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
        if (playListener != null) playListener.onStart();
    }

    public void stopPlay() {
        handler.removeCallbacks(ticker);
        if (playListener != null) playListener.onStop();
    }

    /** seconds */
    public void seekTo(int seconds) {
        position = Math.max(0, Math.min(seconds, DURATION_S));
        // The listener gets the seconds as asked, but the position is clamped: seekTo(90) reports
        // 90, keeps 60 and, while playing, completes on the next tick.
        if (playListener != null) playListener.onSeekComplete(seconds);
    }
}
