/*
 * Keeps one AliPlayer for the app and routes playback to the matching screen. startPlayback
 * replaces the player, stops MusicService and opens MediaPlayActivity for type 0 media or
 * AudioActivity for type 1, passing the MediaPub given earlier to setMediaPub. The replacement
 * player gets a 500 MB, one-hour disk cache in a per-user watchcache folder. bindPlayerListeners
 * attaches to the current player only, so it must run again after each replacement. The listeners
 * keep playState, currentPosition, bufferedPosition and trackInfo in step and forward events to
 * the single registered PlayerCallback.
 */
package com.qh.tesla.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.cicada.player.utils.Logger;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.service.MusicService;
import com.qh.tesla.ui.AudioActivity;
import com.qh.tesla.ui.MediaPlayActivity;

public class MediaPlayManager {

    private static volatile MediaPlayManager instance;
    private AliPlayer player;
    /**
     * Set from onStateChanged, also written directly by the prepared (2), error (7) and completion
     * (6) listeners, and reset to 0 when resetPlayer releases a player.
     */
    private int playState=0;
    private long currentPosition=0;
    /**
     * Holds the last BufferedPosition info value, narrowed from long to int.
     */
    private int bufferedPosition;//缓冲进度
    /**
     * Holds the first track after prepare, then whatever track the last change reported, whether
     * it succeeded or failed.
     */
    private TrackInfo trackInfo;
    /**
     * startPlayback reads this without a null check, so setMediaPub must be called first.
     */
    private MediaPub mediaPub;

    public void setMediaPub(MediaPub mediaPub) {
        this.mediaPub = mediaPub;
    }



    /**
     * The context from the first getInstance call serves every later player creation and activity
     * start; FLAG_ACTIVITY_NEW_TASK lets those starts work from a context that is not an activity.
     */
    private Context context;

    private MediaPlayManager(Context context) {
        this.context = context;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getBufferedPosition() {
        return bufferedPosition;
    }

    /**
     * Double-checked locking on a volatile field; the context passed on later calls is ignored.
     */
    public static MediaPlayManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaPlayManager.class) {
                if (instance == null) {
                    instance = new MediaPlayManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates a new player on every call without releasing the current one; resetPlayer releases
     * first. Example cache dir: the files dir + "/watchcache/" + the user sub from AppContext.
     */
    public void initPlayer() {
        Log.e("MediaPlayManager", "init: 创建阿里云播放器");
        player = AliPlayerFactory.createAliPlayer(context);
        Logger.getInstance(context).setLogLevel(Logger.LogLevel.AF_LOG_LEVEL_TRACE);
        // 配置是否开启缓存 ；
        String m_cacheFileDir = context.getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
        CacheConfig mCacheConfig = new CacheConfig();
        mCacheConfig.mDir = m_cacheFileDir;
        mCacheConfig.mEnable = true;
        mCacheConfig.mMaxDurationS = 3600;
        mCacheConfig.mMaxSizeMB = 500;
        player.setCacheConfig(mCacheConfig);
    }

    /**
     * The player is always replaced before the screen opens; a type other than 0 or 1 still gets a
     * fresh player but opens no screen.
     */
    public void startPlayback() {
        resetPlayer();
        context.stopService(new Intent(context, MusicService.class));

        if (mediaPub.getType() == 0) {
            if (MusicService.notificationManager != null) {
                // Notification id 1 is cancelled only on the video path.
                MusicService.notificationManager.cancel(1);//关闭状态栏
            }

            // 视频播放界面
            Intent intent = new Intent(context, MediaPlayActivity.class);
            // The origin URL is filled from the data path before mediaPub is put into the intent,
            // so the opened screen receives it set.
            mediaPub.setOriginUrl(mediaPub.getDataPath());
            intent.putExtra("MediaPub", mediaPub);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else if (mediaPub.getType() == 1) {
            // 音频播放界面
            Intent intent = new Intent(context, AudioActivity.class);
            mediaPub.setOriginUrl(mediaPub.getDataPath());
            intent.putExtra("MediaPub", mediaPub);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    /**
     * Reopens the audio screen for the media AppContext reports as current, replacing mediaPub and
     * leaving the player untouched.
     */
    public void openAudioActivity() {
        mediaPub = AppContext.getInstance().getCurrentMedia();
        Intent intent = new Intent(context, AudioActivity.class);
        mediaPub.setOriginUrl(mediaPub.getDataPath());
        intent.putExtra("MediaPub", mediaPub);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Releases any old player and always creates a new one. State and position
     * are reset only when a release happens.
     */
    private void resetPlayer() {
        if (player != null) {
            player.release();
            // Only the state field and position are cleared here; bufferedPosition and trackInfo
            // keep their old values until the new player reports.
            playState=0;
            setCurrentPosition(0);

        }
        initPlayer();
    }

    //  监听回调
    public interface PlayerCallback {
        void onPrepared2();

        void onError2(ErrorInfo errorInfo);

        void onCompletion2();

        void onSeekComplete2();

        void onBufferingUpdate(int progress);

        void onTrackChanged(TrackInfo trackInfo);

        void onTrackChangeFailed(TrackInfo trackInfo, ErrorInfo errorInfo);
    }

    /**
     * A single listener slot; setting a new callback replaces the old one, and null is allowed
     * because every forwarding site checks for it.
     */
    private PlayerCallback callback;

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    // 绑定监听事件
    public void bindPlayerListeners() {
        // Returns silently when no player exists yet, binding nothing.
        if (player == null) return;

        // 播放准备完成
        player.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.e("MediaPlayManager", "onPrepared: ");
                setPlayState(2);
                // The first track in the media info becomes the current track until a track change
                // replaces it.
                trackInfo = player.getMediaInfo().getTrackInfos().get(0);
                if (callback != null) callback.onPrepared2();
            }
        });

        // 播放出错
        player.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e("MediaPlayManager", "onError: " + errorInfo.toString());
                setPlayState(7);
                if (callback != null) callback.onError2(errorInfo);
            }
        });

        // 播放完成
        player.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.e("MediaPlayManager", "onCompletion: ");
                setPlayState(6);
                if (callback != null) callback.onCompletion2();
            }
        });

        // 播放信息(缓冲进度、当前位置等)
        player.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {

                Log.e("MediaPlayManager",
                        "onInfo: code=" + infoBean.getCode().getValue() + "   getExtraValue=" + infoBean.getExtraValue() + "   getExtraMsg=" + infoBean.getExtraMsg());
                if (infoBean.getCode() == InfoCode.BufferedPosition) {
                    bufferedPosition = (int) infoBean.getExtraValue();
                    // Buffered position is both stored and forwarded, whereas CurrentPosition
                    // below is only stored.
                    if (callback != null) callback.onBufferingUpdate((int) infoBean.getExtraValue());
                } else if (infoBean.getCode() == InfoCode.CurrentPosition) {
                    currentPosition = infoBean.getExtraValue();
                } else if (infoBean.getCode() == InfoCode.AutoPlayStart) {
                    //自动播放开始
                } else if (infoBean.getCode() == InfoCode.LoopingStart) {
                    Log.e("MediaPlayManager", "onInfo: LoopingStart");
                    //循环播放开始
                }

            }
        });

        // 轨道切换成功
        player.setOnTrackChangedListener(new IPlayer.OnTrackChangedListener() {
            @Override
            public void onChangedSuccess(TrackInfo trackInfo) {
                MediaPlayManager.this.trackInfo = trackInfo;
                if (callback != null) callback.onTrackChanged(trackInfo);
            }

            @Override
            public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
                // Even on failure, the reported track is stored as the current one before the
                // callback runs.
                MediaPlayManager.this.trackInfo = trackInfo;
                if (callback != null) callback.onTrackChangeFailed(trackInfo, errorInfo);
            }
        });

        // Seek操作完成
        player.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                Log.e("MediaPlayManager", "onSeekComplete: ");
                if (callback != null) callback.onSeekComplete2();
            }
        });

        player.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int i) {
                // The player's own state value overwrites any number set by the other listeners.
                playState =i;
                Log.e("MediaPlayManager", "onStateChanged: "+playState );
            }
        });

        player.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                Log.e("MediaPlayManager", "onLoadingBegin: " );
            }

            @Override
            public void onLoadingProgress(int i, float v) {
                Log.e("MediaPlayManager", "onLoadingProgress: i="+i+"    v="+v );
            }

            @Override
            public void onLoadingEnd() {
                Log.e("MediaPlayManager", "onLoadingEnd: " );
            }
        });
    }

    // 获取播放器实例，未创建时先初始化
    public AliPlayer getPlayer() {
        // Lazily creates the player but binds no listeners; bindPlayerListeners must still be
        // called.
        if (player == null) {
            //  初始化 阿里云视频播放器
            initPlayer();
        }
        return player;
    }

    // 重新开始播放
    public void restart() {
        // Does nothing when no player exists; the stored position is zeroed before seeking so
        // readers see 0 right away.
        if (player != null) {
            setCurrentPosition(0);
            player.seekTo(0);
            player.start();
        }
    }


}
