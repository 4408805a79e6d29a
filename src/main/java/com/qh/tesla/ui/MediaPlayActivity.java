/*
 * Plays the videos of one album full screen on the shared MediaPlayManager player, moving to the
 * next video when one completes. onCreate binds the player callback, builds the playlist, starts a
 * one-second progress tick and calls play. play checks the trial lock and the time limit, then
 * either plays a downloaded file or asks the server for a play auth; both paths end in prepare,
 * and the player then calls onPrepared2. Each tick refreshes the progress bar, counts viewing time
 * against the parents' limit and counts played seconds, which reportPlay sends when a video is
 * left. While CastPresenter casts to a TV, the play button and progress bar follow the TV instead
 * of the local player.
 */
package com.qh.tesla.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.qh.tesla.R;
import com.qh.tesla.adapter.MediaAdapter;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.TvUrlBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.fragment.CenterDownloadDialogFragment;
import com.qh.tesla.service.MediaHandler;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.TimeUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.VolumeMonitor;
import com.qh.tesla.widget.ClarityDialogFragment;
import com.qh.tesla.widget.CountDownDialog;
import com.qh.tesla.widget.PlayerLockPopup;
import com.qh.tesla.widget.TVSelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

/**
 * Video player screen, opened by MediaPlayManager.startPlayback with the "MediaPub" extra. It plays
 * the videos of the media's album one after another through the shared AliPlayer; MediaHandler
 * follows the progress. Trial locks (MediaAdapter's rule) and the parents' time limit are in force.
 */
public class MediaPlayActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayManager.PlayerCallback, MediaAdapter.OnItemClickListener, CastContract.View2 {

    /** Set by MediaHandler on message 4097, once the source of a media is set. */
    public MediaPub currentMedia;
    /** Read by ClarityDialogFragment and TVSelectDialog; this screen is always full screen. */
    public boolean isFullscreen = true;
    /**
     * The display height in pixels, read once in onCreate and not updated afterwards on this
     * screen.
     */
    public int availableHeight;
    /**
     * Shared with other screens; onDestroy stops and releases its player and sets its state back
     * to 0 (idle).
     */
    public MediaPlayManager player;

    private MediaHandler mediaHandler;
    /**
     * Filled once by loadPlaylist; positions in this list are the ones the trial rule and the
     * adapter use.
     */
    private final List<MediaPub> mediaList = new ArrayList<>();
    /**
     * The playAuthCallback and tokenCallback responses read the media at this index when they
     * arrive, not the index current when the request was made.
     */
    private int currentIndex;
    private MediaAdapter adapter;
    private View topBar, bottomBar;
    private RecyclerView listView;
    private ImageView playButton, lockButton;
    private TextView nameView, clarityView, currentPositionView, totalDurationView;
    private SeekBar progressBar;
    /**
     * True while the user drags the bar, so refreshProgress does not move the thumb under the
     * finger.
     */
    private boolean seeking;
    /**
     * While true, onClick ignores everything but the lock button and list clicks are dropped.
     */
    private boolean locked;
    private VolumeMonitor volumeMonitor;
    private CastPresenter castPresenter;
    private TVSelectDialog tvSelectDialog;
    /**
     * Label of the definition being cast. It stays empty until the first cast and is passed to
     * ClarityDialogFragment as the current choice.
     */
    private String tvClarity = "";
    /** A TV plays the video (from onPlayStarted to onPlayStopped): the play button and progress are the TV's. */
    private boolean casting;
    /** Seconds played of the current video, counted on the progress tick; label is the play auth's. */
    private int playedSeconds;
    /**
     * Taken from the play-auth response and sent with BehaviorStats.reportEnjoy.
     */
    private String label = "";

    /**
     * Runs once a second from onCreate until onDestroy removes its messages. Each run posts the
     * next one. It counts a second only in state 3 (started), so ninety ticks of playing give
     * playedSeconds 90, and paused or buffering ticks add nothing.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshProgress();
            countWatchTime();
            if (player.getPlayState() == 3) {
                playedSeconds++;
            }
            progressHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar. This matches isFullscreen, which the dialogs read.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_play);
        availableHeight = getResources().getDisplayMetrics().heightPixels;
        player = MediaPlayManager.getInstance(getApplicationContext());
        // Player events now come to onPrepared2, onCompletion2 and the other callbacks here.
        // onDestroy clears this before it releases the player.
        player.setCallback(this);
        mediaHandler = new MediaHandler(this);
        // startPlayback made a new player: its listeners are bound through the handler.
        mediaHandler.sendEmptyMessage(4101);
        // Views must exist first: loadPlaylist sets its adapter on listView, and play writes to
        // nameView.
        bindViews();
        loadPlaylist((MediaPub) getIntent().getSerializableExtra("MediaPub"));
        volumeMonitor = new VolumeMonitor(this);
        volumeMonitor.setListener(new VolumeMonitor.VolumeListener() {
            @Override
            public void onVolumeChanged(int volume) {
                // Ear protection, as on the main screen: above 30% of the maximum the player is
                // turned down.
                if (PreferenceUtil.getBoolean(MediaPlayActivity.this, AppConstants.earHealthPage, false)
                        && volume > ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.3) {
                    player.getPlayer().setVolume(0.3f);
                }
            }
        });
        volumeMonitor.register();
        // The tick starts before play, so progress and the time limit are watched from the first
        // prepared frame.
        progressHandler.sendEmptyMessageDelayed(0, 1000);
        play(currentIndex);
        // Unregistered at the start of onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        skipNextNetworkAlert = true;
    }

    private void bindViews() {
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        nameView = (TextView) findViewById(R.id.tv_media_name);
        clarityView = (TextView) findViewById(R.id.tv_clarity);
        playButton = (ImageView) findViewById(R.id.play);
        lockButton = (ImageView) findViewById(R.id.iv_lock);
        currentPositionView = (TextView) findViewById(R.id.currentPosition);
        totalDurationView = (TextView) findViewById(R.id.totalDuration);
        progressBar = (SeekBar) findViewById(R.id.progress);
        listView = (RecyclerView) findViewById(R.id.rv_media_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // One listener serves all six controls; onClick tells them apart by id.
        for (int id : new int[]{R.id.iv_back, R.id.play, R.id.iv_lock, R.id.iv_tv, R.id.iv_download, R.id.tv_clarity}) {
            findViewById(id).setOnClickListener(this);
        }
        ((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player draws into the holder as soon as the surface exists. Nothing is
                // detached when the surface is destroyed.
                player.getPlayer().setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                player.getPlayer().surfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // The bar holds milliseconds. A TV takes whole seconds, so a drop at 125400 sends
                // 125 to the TV but seeks the local player to 125400.
                if (casting) {
                    castPresenter.seekTo2(seekBar.getProgress() / 1000);
                } else {
                    player.getPlayer().seekTo(seekBar.getProgress());
                }
                // MediaHandler gets the target in seconds as arg1, whichever player was moved.
                mediaHandler.obtainMessage(4100, seekBar.getProgress() / 1000, 0).sendToTarget();
            }
        });
    }

    /**
     * The playlist is the videos of the media's album in the local database; a media not found
     * there plays alone. Trial positions (AppContext.allowedTypes) count in this list.
     */
    private void loadPlaylist(MediaPub mediaPub) {
        // Only entries of type 0 are taken, in the order the database returns them.
        for (MediaEntity entity : MediaDbManager.getInstance().getMediasByAlbum(mediaPub.getAlbumId())) {
            if (entity.getType() == 0) {
                MediaPub media = new MediaPub();
                media.setId(entity.getMediaId());
                media.setMedPubId(entity.getMedPubId());
                media.setName(entity.getName());
                media.setType(entity.getType());
                media.setPictureUrl(entity.getPictureUrl());
                media.setDataPath(entity.getVid());
                media.setOriginUrl(entity.getVid());
                media.setTimeUpdated(entity.getTimeUpdated());
                media.setDescription(entity.getDescription());
                media.setAlbumId(entity.getAlbumId());
                media.setCopyright(entity.getCopyright());
                media.setDuration(entity.getDuration());
                media.setYearMonth(entity.getAlbumYearMonth());
                media.setVersion(entity.getAlbumVersion());
                // The entry with the same vid is replaced by the object that was passed in, so
                // indexOf below finds it even if MediaPub does not override equals.
                mediaList.add(TextUtils.equals(entity.getVid(), mediaPub.getDataPath()) ? mediaPub : media);
            }
        }
        // If the album holds no matching entry (or is not stored), indexOf gives -1 and the list
        // becomes just this media at index 0.
        currentIndex = mediaList.indexOf(mediaPub);
        if (currentIndex < 0) {
            mediaList.clear();
            mediaList.add(mediaPub);
            currentIndex = 0;
        }
        // The adapter gets the starting path as its selection; play moves the selection with
        // setSelectedPath.
        adapter = new MediaAdapter(mediaPub.getDataPath(), mediaList, this, this);
        listView.setAdapter(adapter);
    }

    /**
     * The same rule MediaAdapter shows its lock icon by.
     */
    private boolean isTrialLocked(int position) {
        AppContext app = AppContext.getInstance();
        // For example, a user whose loginType is not "E", with loginPending set and allowedTypes
        // {0, 1}, may play positions 0 and 1; position 2 is refused.
        return !app.loginType.equals("E") && app.loginPending && !app.allowedTypes.contains(position);
    }

    /**
     * Both checks come before any state changes, so a refused index leaves the current video
     * playing. saveProgress and reportPlay then close out currentMedia, which still points at the
     * outgoing video because only prepare replaces it.
     */
    private void play(int index) {
        if (isTrialLocked(index)) {
            ToastUtils.showToast(this, "家长：试看已结束，请前往解锁");
            return;
        }
        if (isTimeUp()) {
            return;
        }
        saveProgress();
        reportPlay();
        currentIndex = index;
        MediaPub media = mediaList.get(index);
        nameView.setText(media.getName());
        adapter.setSelectedPath(media.getDataPath());
        if (MediaDbManager.getInstance().isNewMedia(media.getMedPubId())) {
            MediaDbManager.getInstance().markMediaRead(media.getMedPubId());
        }
        // Stops the old stream and resets the stored position to 0 before a new source is set, so
        // saveProgress cannot write the old position against the new video.
        player.getPlayer().stop();
        player.setCurrentPosition(0L);
        // A downloaded video plays from its file; any other needs a play auth first.
        MediaEntity local = MediaDbManager.getInstance().getMediaByVid(media.getDataPath());
        // A row marked downloaded whose file is gone is streamed like any other video.
        if (local != null && local.getDownloaded() == 1 && new File(local.getDownloadPath()).exists()) {
            UrlSource urlSource = new UrlSource();
            urlSource.setUri(local.getDownloadPath());
            urlSource.setTitle(local.getName());
            player.getPlayer().setDataSource(urlSource);
            prepare(media);
        } else {
            // Asynchronous: the source is set and prepared in playAuthCallback when the auth
            // arrives.
            ApiRequests.getMediaPlayV2(media.getDataPath(), playAuthCallback);
        }
    }

    private void prepare(MediaPub media) {
        // The media goes to MediaHandler before preparing. onPrepared2 saves currentMedia to the
        // watch history, and saveProgress and reportPlay use it, so it must name the media being
        // prepared.
        mediaHandler.obtainMessage(4097, media).sendToTarget();
        player.getPlayer().prepare();
    }

    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A response arriving after the screen has closed is dropped, because onDestroy has
            // already released the player.
            if (MediaPlayActivity.this.isFinishing() || MediaPlayActivity.this.isDestroyed()) {
                return;
            }
            AiyunPlay aiyunPlay = JsonUtil.fromJson(responseString, AiyunPlay.class);
            label = aiyunPlay.getLabel();
            MediaPub media = mediaList.get(currentIndex);
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(media.getDataPath());
            // Playback always asks for HQ; the cache dialog lets the user pick another definition
            // for downloads.
            vidAuth.setQuality("HQ", false);
            vidAuth.setPlayAuth(aiyunPlay.getPlayAuth().getPlayAuth());
            player.getPlayer().setDataSource(vidAuth);
            prepare(media);
        }
    };

    /**
     * After a refresh it stores the new token and asks again for the auth of the current media. A
     * failed refresh sends the user to log in.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LoginNavigator.startLoginActivity(MediaPlayActivity.this);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AppContext.getInstance().setAccessToken(JsonUtil.parseMap(responseString).get("access_token").toString());
            ApiRequests.getMediaPlayV2(mediaList.get(currentIndex).getDataPath(), playAuthCallback);
        }
    };

    /** Set while the token is refreshed for caching, so the list refreshes it once. */
    private boolean refreshingToken;

    /**
     * It does not retry the cache requests: it stores the token and asks the user to try again.
     * Both paths clear refreshingToken, so a later attempt may refresh again.
     */
    private TextHttpResponseHandler downloadTokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            refreshingToken = false;
            LoginNavigator.startLoginActivity(MediaPlayActivity.this);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            refreshingToken = false;
            AppContext.getInstance().setAccessToken(JsonUtil.parseMap(responseString).get("access_token").toString());
            ToastUtils.showToast(MediaPlayActivity.this, "缓存失败，请重试");
        }
    };

    /**
     * Only an expired token (401) is acted on: it is refreshed and the play auth asked again.
     */
    private void handleError(int code, String responseString) {
        // If the body does not parse to an ErrorMessage, nothing happens, and neither does a 401
        // whose description lacks "expired".
        ErrorMessage error = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (error != null && code == 401 && error.getError_description().contains("expired")) {
            ApiRequests.refreshToken(tokenCallback);
        }
    }

    @Override
    public void onPrepared2() {
        // This is where a new video starts. The pause icon, the watch-history row and the
        // behaviour timer follow from it.
        player.getPlayer().start();
        playButton.setImageResource(R.drawable.btn_video_pause_scan);
        MediaDbManager.getInstance().saveWatchHistory(currentMedia);
        BehaviorStats.startPlay();
    }

    @Override
    public void onCompletion2() {
        // The finished video is saved and reported here. The play call that follows finds
        // playedSeconds already at 0, so nothing is reported twice.
        saveProgress();
        reportPlay();
        playButton.setImageResource(R.drawable.btn_video_play_scan);
        // After the last video the player stays completed (state 6), and togglePlay restarts it.
        // The next video can also be refused by the trial lock or the time limit, which leaves
        // playback stopped.
        if (currentIndex + 1 < mediaList.size()) {
            play(currentIndex + 1);
        }
    }

    @Override
    public void onSeekComplete2() {
    }

    @Override
    public void onError2(ErrorInfo errorInfo) {
        ToastUtils.showToast(this, "播放失败，请重试");
    }

    @Override
    public void onBufferingUpdate(int progress) {
        progressBar.setSecondaryProgress(progress);
    }

    @Override
    public void onTrackChanged(TrackInfo trackInfo) {
    }

    @Override
    public void onTrackChangeFailed(TrackInfo trackInfo, ErrorInfo errorInfo) {
    }

    @Override
    public void onItemClick2(MediaPub mediaPub, int position) {
        // A tap on the video already playing does not restart it.
        if (!locked && position != currentIndex) {
            play(position);
        }
    }

    private void saveProgress() {
        if (currentMedia != null) {
            // Stores the player's current position in milliseconds against the media. It does
            // nothing before the first prepare, while currentMedia is still null.
            MediaDbManager.getInstance().updatePlaytime(currentMedia, player.getCurrentPosition());
        }
    }

    /**
     * The play reports of the audio screen, for the video being left or completed: play time
     * ("video-play-time", as the scan player), the watch record and the enjoy record.
     */
    private void reportPlay() {
        // Play time and the watch record are sent only if at least one second was played. The
        // enjoy record is sent every time, even when currentMedia is null.
        if (currentMedia != null && playedSeconds > 0) {
            TrackInfo trackInfo = player.getTrackInfo();
            TbAlbum data = MediaDbManager.getInstance().getAlbumById(currentMedia.getAlbumId());
            // The album id is split at AppContext.maxSize: if maxSize were 1000, album 1005
            // reports flag "1" and id "5", while album 20 reports "0" and "20".
            StatisticsReporter.getInstance().reportPlayTime("video-play-time", currentMedia, currentMedia.getAlbumId() > AppContext.maxSize ? "1" : "0", data != null ? data.getName() : "", currentMedia.getAlbumId() > AppContext.maxSize ? currentMedia.getAlbumId() - AppContext.maxSize + "" : currentMedia.getAlbumId() + "", trackInfo != null ? trackInfo.getDescription() : "", playedSeconds);
            ApiRequests.reportVideoWatch(this, currentMedia, playedSeconds, statisticsCallback);
        }
        BehaviorStats.reportEnjoy(currentMedia, label);
        // Reset so each video's count starts at zero.
        playedSeconds = 0;
    }

    /**
     * As the audio screen's: a sent batch (the first ten) leaves the stored statistics; a failure
     * other than 401 or 429 drops them.
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // On 401 or 429 the stored statistics are kept, so they can be sent again later.
            if (statusCode != 401 && statusCode != 429) {
                PreferenceUtil.putPreference(MediaPlayActivity.this, "statistics", "[]");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            List<Object> list = JsonUtil.parseList(PreferenceUtil.getString(MediaPlayActivity.this, "statistics", "[]"));
            // For example, with 13 stored entries the last 3 are kept; with 4 stored the list
            // becomes empty.
            PreferenceUtil.putPreference(MediaPlayActivity.this, "statistics", JsonUtil.toJson(list.subList(Math.min(10, list.size()), list.size())));
        }
    };

    private void refreshProgress() {
        // Skipped while dragging, while a TV drives the bar through onPositionChanged, and before
        // the player is prepared (state below 2).
        if (seeking || casting || player.getPlayState() < 2) {
            return;
        }
        int duration = (int) player.getPlayer().getDuration();
        int position = (int) player.getCurrentPosition();
        currentPositionView.setText(TimeUtil.formatMillis(position));
        totalDurationView.setText(TimeUtil.formatMillis(duration));
        // The maximum is set again on every tick, so the bar follows the duration once it is
        // known.
        progressBar.setMax(duration);
        progressBar.setProgress(position);
    }

    /**
     * 3 playing, 4 paused, 6 completed (the last of the list: plays it again).
     */
    private void togglePlay() {
        // States 2 (prepared), 5 (stopped) and 7 (error) do nothing here. A resume from 4 or 6 is
        // refused while isTimeUp holds.
        int state = player.getPlayState();
        if (state == 3) {
            player.getPlayer().pause();
            mediaHandler.sendEmptyMessage(4098);
            playButton.setImageResource(R.drawable.btn_video_play_scan);
        } else if ((state == 4 || state == 6) && !isTimeUp()) {
            if (state == 6) {
                // A completed video is played from the start through the manager rather than by
                // start on the player.
                player.restart();
            } else {
                player.getPlayer().start();
                mediaHandler.sendEmptyMessage(4099);
            }
            playButton.setImageResource(R.drawable.btn_video_pause_scan);
        }
    }

    // Time limit: "sp_time_limit" minutes of watching (0 = none), counted in
    // "sp_time_until_finish_alltime". When used up, AppConstants.isLookFinishKey holds and a
    // CountDownDialog of the same length runs; its end clears both.
    private int getTimeLimit() {
        return PreferenceUtil.getIntOrDefault(this, "sp_time_limit", 0);
    }

    /**
     * Each second of playing adds 1000 ms to the stored total, which is kept in preferences
     * between sessions. For example, with a limit of 30 the stop comes when the total reaches
     * 1800000 ms, after 1800 playing ticks.
     */
    private void countWatchTime() {
        int limit = getTimeLimit();
        if (limit <= 0 || player.getPlayState() != 3) {
            return;
        }
        long watched = PreferenceUtil.getLong(this, "sp_time_until_finish_alltime", 0L) + 1000L;
        PreferenceUtil.putLong(this, "sp_time_until_finish_alltime", watched);
        // Multiplying by a long literal keeps the product in long arithmetic. Once paused, the
        // state is no longer 3, so counting stops until playback resumes.
        if (watched >= limit * 60000L) {
            PreferenceUtil.putBoolean(this, AppConstants.isLookFinishKey, true);
            player.getPlayer().pause();
            mediaHandler.sendEmptyMessage(4098);
            playButton.setImageResource(R.drawable.btn_video_play_scan);
            new CountDownDialog(this, limit * 60000L).getDialog().show();
        }
    }

    private boolean isTimeUp() {
        // It returns false unless a limit is set and the used-up flag is stored.
        if (getTimeLimit() <= 0 || !PreferenceUtil.getBoolean(this, AppConstants.isLookFinishKey, false)) {
            return false;
        }
        // When AppContext holds no countdown timer, a new dialog of the full limit length is
        // shown; otherwise only a toast appears.
        if (AppContext.getInstance().getCountDownTimer() == null) {
            new CountDownDialog(this, getTimeLimit() * 60000L).getDialog().show();
        } else {
            ToastUtils.showToast(this, "观看时间到了，休息一下吧");
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The lock button is checked first so that it still works while the other controls are
        // locked.
        if (id == R.id.iv_lock) {
            toggleLock();
        } else if (locked) {
            return;
        } else if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.play && casting) {
            castPresenter.togglePause();
        } else if (id == R.id.play) {
            togglePlay();
        } else if (id == R.id.iv_tv) {
            showTvSelect();
        } else if (id == R.id.tv_clarity) {
            showTvClarity();
        } else if (id == R.id.iv_download) {
            showDownload();
        }
    }

    /**
     * Locking hides the controls; only a parent's right answer unlocks them.
     */
    private void toggleLock() {
        // Locking needs no check. Unlocking happens only in the popup's onClose; onOpen does
        // nothing.
        if (!locked) {
            setLocked(true);
            return;
        }
        new PlayerLockPopup(lockButton, this).setListener(new PlayerLockPopup.PlayerLockListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onClose() {
                setLocked(false);
            }
        }).show();
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        // The playlist is hidden as well, so no other media can be chosen while locked.
        int visibility = locked ? View.GONE : View.VISIBLE;
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);
        listView.setVisibility(visibility);
    }

    private void showDownload() {
        // Media info with its track list exists only after a source is prepared, so nothing opens
        // before the first prepare.
        if (currentMedia == null || player.getPlayer().getMediaInfo() == null) {
            return;
        }
        CenterDownloadDialogFragment dialog = new CenterDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("vid", currentMedia.getDataPath());
        args.putString("type", "video");
        args.putString("title", currentMedia.getName());
        dialog.setArguments(args);
        dialog.setListener(new CenterDownloadDialogFragment.DownloadListener() {
            @Override
            public void onDownloadAuth(VidAuth vidAuth) {
                // A single video is cached with the auth and definition chosen in the dialog.
                download(vidAuth);
            }

            @Override
            public void onDownloadDefinition(final String definitionSelected) {
                // Caches every video of the list that the trial allows.
                for (int i = 0; i < mediaList.size(); i++) {
                    if (isTrialLocked(i)) {
                        continue;
                    }
                    final String vid = mediaList.get(i).getDataPath();
                    // Each video asks for its own auth, and the answers come back in any order.
                    // The first expired 401 refreshes the token once; the videos that failed are
                    // not asked again.
                    ApiRequests.getMediaPlayV2(vid, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            ErrorMessage error = JsonUtil.fromJson(responseString, ErrorMessage.class);
                            if (!refreshingToken && error != null && statusCode == 401 && error.getError_description().contains("expired")) {
                                refreshingToken = true;
                                ApiRequests.refreshToken(downloadTokenCallback);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            VidAuth vidAuth = new VidAuth();
                            vidAuth.setVid(vid);
                            vidAuth.setPlayAuth(JsonUtil.fromJson(responseString, AiyunPlay.class).getPlayAuth().getPlayAuth());
                            vidAuth.setQuality(definitionSelected, false);
                            download(vidAuth);
                        }
                    });
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "download");
        // The tracks of the playing media are the definitions offered for caching.
        dialog.loadTracks(player.getPlayer().getMediaInfo().getTrackInfos());
    }

    private void download(VidAuth vidAuth) {
        DownloadTask task = new DownloadTask();
        task.setVid(vidAuth.getVid());
        task.setQuality(vidAuth.getQuality());
        task.setVidAuth(vidAuth);
        // Queues the task and tells the user at once; download progress is left to
        // DownloadManager.
        DownloadManager.getInstance(this).prepareDownload(task, 0, null);
        ToastUtils.showToast(this, "已加入缓存");
    }

    private void showTvSelect() {
        // Created on first use and reused. onDestroy stops and releases it only if it was created.
        if (castPresenter == null) {
            castPresenter = new CastPresenter(this, getApplicationContext());
            castPresenter.setAccessToken(AppContext.getInstance().getAccessToken());
            castPresenter.setUserId(AppContext.getInstance().getUserSub());
        }
        tvSelectDialog = new TVSelectDialog();
        tvSelectDialog.setDeviceSearcher(castPresenter);
        tvSelectDialog.setOnTVitemClickListener(new TVSelectDialog.OnTvItemClickListener() {
            @Override
            public void onItemClick(LelinkServiceInfo serviceInfo) {
                // Connecting with currentMedia leads to the TV stream URLs arriving in
                // onRequestResult or onRequestError.
                castPresenter.connectDevice(serviceInfo, currentMedia);
            }
        });
        tvSelectDialog.show(getSupportFragmentManager(), "tv");
        // Devices found while browsing arrive in onDevicesFound, which fills the dialog shown just
        // above.
        castPresenter.startBrowse2();
    }

    private void showTvClarity() {
        // The clarity label is visible only between onPlayStarted and onPlayStopped, so
        // castPresenter exists whenever this is tapped.
        final ClarityDialogFragment dialog = ClarityDialogFragment.newInstance(currentMedia.getDataPath(), tvClarity);
        dialog.setOnClarityItemClickListener(new ClarityDialogFragment.OnClarityItemClickListener() {
            @Override
            public void onClarityItemSelected(String url, String clarity, TvUrlBean.PlayInfoListBean.PlayInfoBean bean) {
                tvClarity = clarity;
                clarityView.setText(clarity);
                castPresenter.startPlay(bean);
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), "clarity");
    }

    @Override
    public Context getContext2() {
        return this;
    }

    /**
     * The TV stream URLs of the connected media: the first mp4 is cast.
     */
    @Override
    public void onRequestResult(int statusCode, Header[] headers, String response) {
        TvUrlBean tvUrlBean = JsonUtil.fromJson(response, TvUrlBean.class);
        // Only the first mp4 entry in list order is cast. If none is mp4, nothing is cast and no
        // message is shown.
        for (TvUrlBean.PlayInfoListBean.PlayInfoBean bean : tvUrlBean.getPlayInfoList().getPlayInfo()) {
            if ("mp4".equals(bean.getFormat())) {
                // The entry's definition index is turned into its label through VideoDefinition,
                // and that label becomes the current TV clarity.
                tvClarity = VideoDefinition.getEnumByIndex(bean.getDefinition()).getValue();
                clarityView.setText(tvClarity);
                castPresenter.startPlay(bean);
                return;
            }
        }
    }

    @Override
    public void onRequestError(int statusCode, Header[] headers, String response, Throwable throwable) {
        ToastUtils.showToast(this, "投屏失败，请重试");
    }

    @Override
    public void onPositionChanged(long duration, long position) {
        // The TV reports seconds.
        currentPositionView.setText(TimeUtil.formatMillis((int) position * 1000));
        // For example, a 300 s video gives a bar maximum of 300000. That is the same millisecond
        // scale as local playback, so a drag converts back to seconds by dividing by 1000.
        totalDurationView.setText(TimeUtil.formatMillis((int) duration * 1000));
        progressBar.setMax((int) duration * 1000);
        progressBar.setProgress((int) position * 1000);
    }

    @Override
    public void onDeviceConnected(LelinkServiceInfo info) {
        // Pauses local playback only if it is playing, so the phone and the TV do not both play;
        // togglePlay also updates MediaHandler and the icon.
        if (player.getPlayState() == 3) {
            togglePlay();
        }
    }

    @Override
    public void onDevicesFound(List<LelinkServiceInfo> list) {
        // Results can come before or after the dialog exists; without one they are dropped.
        if (tvSelectDialog != null) {
            tvSelectDialog.setDevices(list);
        }
    }

    @Override
    public void onPauseStateChanged(boolean isPaused) {
        playButton.setImageResource(isPaused ? R.drawable.btn_video_play_scan : R.drawable.btn_video_pause_scan);
    }

    @Override
    public void onPlayStarted() {
        // From here refreshProgress stops touching the bar and the play button controls the TV.
        casting = true;
        clarityView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayStopped() {
        casting = false;
        clarityView.setVisibility(View.GONE);
        // The icon is set back to what the local player is doing, which is usually paused after
        // onDeviceConnected.
        playButton.setImageResource(player.getPlayState() == 3 ? R.drawable.btn_video_pause_scan : R.drawable.btn_video_play_scan);
    }

    @Override
    public void onCompleted() {
        // Ending on the TV stops the cast; there is no move to the next video as in local play.
        castPresenter.stopPlay2();
    }

    /**
     * These hooks have nothing to do on this screen.
     */
    @Override
    public void onNetworkChanged(int networkType) {
    }

    @Override
    public void onInitialized() {
    }

    @Override
    protected void retryRequest(int CODE) {
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onAudioChanged() {
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While locked the back key asks for the parent's answer instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && locked) {
            toggleLock();
            return true;
        }
        // Outside lock the back key behaves as usual and closes the screen.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes a paused local player unless a TV is casting or the time is used up. State 4
        // does not tell the user's own pause apart from the one made in onPause, so either is
        // resumed.
        if (!casting && player.getPlayState() == 4 && !PreferenceUtil.getBoolean(this, AppConstants.isLookFinishKey, false)) {
            player.getPlayer().start();
            mediaHandler.sendEmptyMessage(4115);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved on every pause of the screen, so it survives even if onDestroy never
        // runs.
        saveProgress();
        if (player.getPlayState() == 3) {
            player.getPlayer().pause();
            mediaHandler.sendEmptyMessage(4114);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving and reporting come before the player is stopped, while its position and
        // playedSeconds still belong to the current video.
        unregisterReceiver(networkReceiver);
        saveProgress();
        reportPlay();
        // Both handlers are emptied so no tick or message reaches the player after it is released
        // below.
        progressHandler.removeCallbacksAndMessages(null);
        mediaHandler.removeCallbacksAndMessages(null);
        volumeMonitor.unregister();
        if (castPresenter != null) {
            castPresenter.stopPlay2();
            castPresenter.release();
        }
        // The callback is cleared before stop and release, so no player event reaches this screen
        // after it is gone.
        player.setCallback(null);
        player.getPlayer().stop();
        player.getPlayer().release();
        // The state is set to 0 (idle) so other users of MediaPlayManager read no stale playing or
        // paused state.
        player.setPlayState(0);
    }
}
