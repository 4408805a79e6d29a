package com.qh.tesla.player;

import android.content.Context;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.qh.tesla.download.MediaPlayManager;

/**
 * The shared player seen through the old VOD player API, over download/MediaPlayManager: its
 * state number (see IPlayer: 0 idle .. 7 error) is read as an IAliyunVodPlayer.PlayerState.
 */
public class PlayerManager {
    private static volatile PlayerManager instance;
    private final MediaPlayManager manager;

    private final IAliyunVodPlayer player = new IAliyunVodPlayer() {
        @Override
        public PlayerState getPlayerState() {
            switch (manager.getPlayState()) {
                case 2:
                    return PlayerState.Prepared;
                case 3:
                    return PlayerState.Started;
                case 4:
                    return PlayerState.Paused;
                case 5:
                    return PlayerState.Stopped;
                case 6:
                    return PlayerState.Completed;
                case 7:
                    return PlayerState.Error;
                default:
                    return PlayerState.Idle;
            }
        }
    };

    private PlayerManager(Context context) {
        manager = MediaPlayManager.getInstance(context.getApplicationContext());
    }

    public static PlayerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayerManager.class) {
                if (instance == null) {
                    instance = new PlayerManager(context);
                }
            }
        }
        return instance;
    }

    public IAliyunVodPlayer getPlayer() {
        return player;
    }

    /**
     * Brings up the screen of the media that is playing (the disk button).
     */
    public void showPlayer() {
        manager.openAudioActivity();
    }
}
