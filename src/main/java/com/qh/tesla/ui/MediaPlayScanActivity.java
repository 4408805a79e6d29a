/*
 * Plays one video opened by scanning a code. It reads a ScanAlbumBean from the launching intent
 * and fetches a play auth for its dataPath. That auth goes to the player held by MediaPlayManager,
 * which reports preparation, completion and seeks back through playerListener. A one-second
 * Handler loop keeps the time labels and SeekBar in step with the player while progressRunning is
 * true. A GestureDetector on the SurfaceView turns horizontal drags into a pending seek and
 * vertical drags into volume (right half) or brightness (left half). Play count, finish, quit and
 * watched spans are reported over HTTP, and an expired token leads to a refresh through
 * tokenCallback.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsLogger;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.ScanAlbumBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.ChildStageUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.TimeUtil;
import ralrono.th.greeandao.TbAlbum;

public class MediaPlayScanActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Written only by resumePlayback and pausePlayback, and each reads it back at once, so it
     * carries nothing from one call to the next.
     */
    private int playState;
    private static final String TAG = "MediaPlayScanActivity";

    private LinearLayout bottomBar;
    private ImageView playButton;
    private ImageView backButton;

    private TextView brightnessView;
    private TextView volumeView;
    private TextView fastForwardView;
    private TextView fastForwardTargetView;
    private TextView fastForwardAllView;

    private ImageView replayView;

    private TextView currentPositionView;

    private TextView totalDurationView;

    private SeekBar progressBar;


    /**
     * Receives the reply to the token refresh that handleError starts. On success it stores the
     * new access token and replays retryAction, so the play-auth request is sent again only while
     * retryAction is still 10. Its own failure goes back through handleError with action 0, which
     * opens login instead of refreshing again.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            handleError(statusCode, responseString, 0);

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            String accessToken = JsonUtil.parseMap(responseString).get("access_token").toString();
            AppContext.getInstance().setAccessToken(accessToken);
            retryLoad(retryAction);

        }

    };


    private SurfaceView surfaceView;


    /**
     * Set true by onPrepared2 and cleared when a drag to the very end restarts the refresh loop,
     * so that branch of onProgressChanged acts once per preparation.
     */
    private boolean completed = true;
    /**
     * Gate for the refresh loop: refreshProgress updates and reschedules only while this is true.
     * A seekbar jump lowers it, and the one-second thread or onSeekComplete2 raises it again.
     */
    private boolean progressRunning = true;

    private boolean seeking;
    private int durationMs;
    /**
     * 10 is the action retryLoad understands, which refetches the play auth. It stays 10 until the
     * play auth arrives, then 1, which retries nothing.
     */
    private int retryAction = 10;
    /**
     * Filled from the play-auth reply and read by prepareSource; label comes from the same reply
     * and is passed to BehaviorStats on completion.
     */
    private String playAuth;
    private String videoName;
    private String qrCode;
    private ScanAlbumBean album;
    private String label;

    /**
     * Upper bound of the music stream, read once in initPlayer; adjustVolume scales drag fractions
     * by it and clamps to it.
     */
    private int maxVolume;

    /**
     * Width in pixels at creation; a vertical drag that starts to the right of its middle changes
     * volume, otherwise brightness.
     */
    private int screenWidth;
    private AudioManager audioManager;
    /**
     * Bounds in seconds of the span sent by reportPlayTime. seekHandler sets endSeconds from the
     * position at touch down and startSeconds from the seek target, so each span runs from one
     * gesture seek's landing point to the next drag's start.
     */
    private int startSeconds = 0;
    private int endSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_play_scan);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;

        // When not logged in, only LoginActivity is started: the player, views and video load are
        // skipped and finish is not called. onDestroy then returns early because album stays null.
        if (AppContext.getInstance().isLoggedIn()) {
            // initPlayer comes before bindViews because the surface callback hands its holder to
            // the player that initPlayer recreates. loadVideo comes last so that its reply finds
            // the views bound.
            initPlayer();
            bindViews();
            loadVideo();
        } else {
            Intent intent = new Intent(MediaPlayScanActivity.this, LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Starts the BehaviorStats watch, then releases the shared manager's current player. The
     * manager then builds a new one, registers playerListener and binds its listeners, and the
     * music stream's maximum volume is cached for gestures.
     */
    private void initPlayer() {
        BehaviorStats.startScanWatch();
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().release();
        MediaPlayManager.getInstance(getApplicationContext()).initPlayer();
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(playerListener);
        MediaPlayManager.getInstance(getApplicationContext()).bindPlayerListeners();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void bindViews() {
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        playButton = (ImageView) findViewById(R.id.play);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        currentPositionView = (TextView) findViewById(R.id.currentPosition);
        progressBar = (SeekBar) findViewById(R.id.progress);
        totalDurationView = (TextView) findViewById(R.id.totalDuration);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        replayView = (ImageView) findViewById(R.id.app_replay);

        replayView.setVisibility(View.GONE);

        // Replay re-runs the whole load: it re-reads the intent extra, fetches a new play auth and
        // sends the version report again.
        replayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideo();
                replayView.setVisibility(View.GONE);

            }
        });


        brightnessView = findViewById(R.id.app_video_brightness);
        volumeView = findViewById(R.id.app_video_volume);
        fastForwardView = findViewById(R.id.app_video_fastForward);
        fastForwardTargetView = findViewById(R.id.app_video_fastForward_target);
        fastForwardAllView = findViewById(R.id.app_video_fastForward_all);

        // The player draws into this surface: it receives the holder on creation and is told of
        // every size change, while destruction does nothing.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().surfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        surfaceView.setFocusable(true);
        surfaceView.setClickable(true);
        //注册手势监听，处理滑动手势事件
        final GestureDetector gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        // While finished (from completion until the next prepare), touches are ignored and not
        // consumed. Otherwise the detector sees every event, and a finger lift it does not report
        // as handled reaches endGesture.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (finished) {
                    return false;
                } else {
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    //Tap up
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        endGesture();
                    }
                    return false;
                }
            }
        });


        // Only user drags act, split by the new progress in milliseconds. Exactly the duration
        // restarts the refresh loop once per preparation. From 0 to 4000 it calls restart on the
        // manager. Anything else seeks there and pauses the labels; for example, with a duration
        // of 60000 a drag to 30000 seeks to 30000 ms.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar.getId() == R.id.progress) {
                    Log.i(TAG, "onProgressChanged: " + progress);
                    if (fromUser) {
                        if (progress == (int) MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration()) {
                            if (completed) {
                                scheduleRefresh();
                                progressRunning = true;
                                completed = false;
                            }

                        } else if (progress >= 0 && progress <= 4000) {
                            MediaPlayManager.getInstance(getApplicationContext()).restart();
                            scheduleRefresh();
                            progressRunning = true;
                        } else {
                            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().seekTo(progress);
                            progressRunning = false;
                            // The one-second pause runs on a plain thread. It only sets the flag
                            // and posts to progressHandler, which was created on the main thread,
                            // so refreshProgress still runs there.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        progressRunning = true;
                                        scheduleRefresh();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBar.getId() == R.id.progress) {
                    seeking = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getId() == R.id.progress) {
                    seeking = false;
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Both the back icon and the back key clear AppContext.appTag before finishing;
        // onPrepared2 and onCompletion2 clear it too.
        if (v.getId() == R.id.play) {
            togglePlay();
        } else if (v.getId() == R.id.iv_back) {
            if (!TextUtils.isEmpty(AppContext.appTag)) {
                AppContext.appTag = "";
            }
            finish();
        }
    }

    /**
     * Reads the album from the intent extra "video" on every call, replays included, and
     * dereferences it unchecked, so the extra must be present. The play-auth request goes out
     * first, then the version report. isBelongToVersion is true when any of the album's categories
     * is found in the local database.
     */
    private void loadVideo() {
        album = (ScanAlbumBean) getIntent().getSerializableExtra("video");

        dataPath = album.dataPath;
        videoName = album.name;
        qrCode = album.qrNumber;

        ApiRequests.getMediaPlayV2(dataPath, playAuthCallback);

        boolean isBelongToVersion = false;
        if (album.albumXCategoryList != null) {
            for (ScanAlbumBean.AlbumXCategoryListBean albumXCategoryListBean : album.albumXCategoryList) {
                TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(albumXCategoryListBean.id);
                if (tbAlbum != null) {
                    isBelongToVersion = true;
                }
            }
        }
        ApiRequests.reportBelongToVersion(qrCode, videoName, album.getId() + "", isBelongToVersion, playLogCallback);
    }


    public void togglePlay() {
        // The button is shown in every case; states other than 3 and 4 leave both the player and
        // the icon unchanged.
        playButton.setVisibility(View.VISIBLE);
        // 3：播放中，4：暂停
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
            playButton.setImageResource(R.drawable.btn_video_play_scan);
        } else if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
            playButton.setImageResource(R.drawable.btn_video_pause_scan);
        }
    }

    private String dataPath;

    /**
     * Player events arrive here once initPlayer registers it; onDestroy unregisters it by setting
     * the callback to null.
     */
    MediaPlayManager.PlayerCallback playerListener = new MediaPlayManager.PlayerCallback() {
        @Override
        public void onPrepared2() {
            playButton.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(AppContext.appTag)) {
                AppContext.appTag = "";
            }
            // 视频缓存成功
            completed = true;
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
            scheduleRefresh();
            playButton.setImageResource(R.drawable.btn_video_pause_scan);
            finished = false;
            ApiRequests.reportPlayNumber(qrCode, videoName, album.getId() + "", playLogCallback);
            MediaPlayManager.getInstance(MediaPlayScanActivity.this).getPlayer();
            MediaPlayManager.getInstance(MediaPlayScanActivity.this).getTrackInfo();
        }


        @Override
        public void onCompletion2() {
            if (!TextUtils.isEmpty(AppContext.appTag)) {
                AppContext.appTag = "";
            }
            finished = true;
            replayView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            ApiRequests.reportPlayFinish(qrCode, videoName, album.getId() + "", playLogCallback);
            MediaPub mediaPub = buildMediaPub(album);
            BehaviorStats.reportScanWatch(mediaPub, label);
        }

        @Override
        public void onBufferingUpdate(int i) {
            updateBuffer(i);
        }

        @Override
        public void onSeekComplete2() {
            progressRunning = true;
            scheduleRefresh();
        }

        @Override
        public void onError2(ErrorInfo errorInfo) {

        }

        @Override
        public void onTrackChanged(TrackInfo trackInfo) {

        }

        @Override
        public void onTrackChangeFailed(TrackInfo trackInfo, ErrorInfo errorInfo) {

        }
    };

    /**
     * Message 0 is the one-second tick. A tick that arrives while progressRunning is false is
     * dropped without rescheduling, so the loop stays stopped until something calls
     * scheduleRefresh.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressRunning)
                refreshProgress();
        }
    };

    /**
     * Copies the scanned album into a MediaPub for the statistics calls. The album id and
     * year-month come from the first category only and are left unset when the list is null or
     * empty.
     */
    private MediaPub buildMediaPub(ScanAlbumBean album) {
        MediaPub mediaPub = new MediaPub();
        mediaPub.setId(album.getId());
        mediaPub.setName(album.getName());
        mediaPub.setDescription(album.getDescription());
        mediaPub.setDuration(album.getDuration());
        mediaPub.setOriginUrl(album.getDataPath());
        if (album.albumXCategoryList != null && album.albumXCategoryList.size() > 0) {
            mediaPub.setAlbumId(album.albumXCategoryList.get(0).id);
        }
        mediaPub.setDataPath(album.getDataPath());
        mediaPub.setType(album.getType());
        mediaPub.setPictureUrl(album.getPictureUrl());
        if (album.albumXCategoryList != null && album.albumXCategoryList.size() > 0) {
            mediaPub.setYearMonth(album.albumXCategoryList.get(0).yearsMonth);
        }
        mediaPub.setCopyright(album.getCopyright());
        return mediaPub;
    }

    /**
     * The buffered value goes straight into the secondary progress, measured against the same max
     * that refreshProgress sets from the duration.
     */
    private void updateBuffer(int bufferedPosition) {
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayer() == null) {
            return;
        }
        progressBar.setSecondaryProgress(bufferedPosition);
    }


    /**
     * Each tick reads position and duration, sets the bar's max to the duration and its progress
     * to the position, then queues the next tick. For example, position 65000 of 300000 gives
     * progress 65000 with max 300000, and both labels are formatted by TimeUtil.formatMillis.
     */
    private void refreshProgress() {
        int currentPosition = (int) MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
        if (progressRunning) {
            currentPositionView.setText(TimeUtil.formatMillis(currentPosition));
            durationMs = (int) MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
            int duration = (int) MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
            totalDurationView.setText(TimeUtil.formatMillis(duration));
            progressBar.setMax(duration);
            progressBar.setProgress(currentPosition);
            scheduleRefresh();
        }
    }

    /**
     * Removing the pending tick first keeps a single tick in the queue however many callers
     * schedule one, so refreshes come no faster than once a second.
     */
    private void scheduleRefresh() {
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Requires dataPath from loadVideo and playAuth from the play-auth reply. It asks for the "HQ"
     * quality, and playback itself is started in onPrepared2.
     */
    private void prepareSource() {
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(dataPath);
        vidAuth.setQuality("HQ", false);
        vidAuth.setPlayAuth(playAuth);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDataSource(vidAuth);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().prepare();
    }

    /**
     * 恢复播放
     */
    private void resumePlayback() {
        // Only state 4 starts the player again; any other state is left as it is.
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayer() == null) {
            return;
        }
        playState = MediaPlayManager.getInstance(getApplicationContext()).getPlayState();
        switch (playState) {
            case 4:
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
                break;
            default:
                break;
        }
    }

    /**
     * pause playback
     */
    private void pausePlayback() {
        // Only state 3 is paused; this runs from both onPause and onStop.
        playState = MediaPlayManager.getInstance(getApplicationContext()).getPlayState();
        switch (playState) {
            case 3:
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
    }

    /**
     * Position and track info are read before stop and release, because both reports below use
     * them. A quit is reported in whole seconds only if playback did not complete, while the
     * play-time record is sent either way, with an empty method when no track info exists. If
     * album is null, only the pending ticks are cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeCallbacksAndMessages(null);
        if (album == null) {
            return;
        }
        int currentPosition = (int) MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
        TrackInfo trackInfo = MediaPlayManager.getInstance(getApplicationContext()).getTrackInfo();
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().release();
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(null);
        if (!finished) {
            ApiRequests.reportPlayQuit(qrCode, videoName, album.getId() + "", currentPosition / 1000, playLogCallback);
        }
        String method = (trackInfo == null ? "" : trackInfo.getDescription());
        StatisticsReporter.getInstance().reportPlayTime("video-play-time", buildMediaPub(album), "2", "扫码", album.qrNumber, method, currentPosition / 1000);
    }

    /**
     * True from completion until the next prepare; it blocks touch gestures and suppresses the
     * quit report in onDestroy.
     */
    private boolean finished = false;


    /**
     * Shared by the play-count, finish, quit and version reports. A failure passes action 1, so an
     * expired token is refreshed but no report is sent again.
     */
    private TextHttpResponseHandler playLogCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 1);
            Log.e(TAG, "onFailure: responseString=" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: responseString=" + responseString);
        }

    };


    /**
     * A failure passes action 10, so the play-auth request is sent again after a token refresh. A
     * reply that arrives once the screen is finishing or destroyed is dropped without preparing a
     * source. On success retryAction becomes 1, so later refreshes do not fetch again.
     */
    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 10);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (MediaPlayScanActivity.this.isFinishing() || MediaPlayScanActivity.this.isDestroyed()) {
                return;
            }
            AiyunPlay aiyunPlay = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = aiyunPlay.getPlayAuth().getPlayAuth();
            label = aiyunPlay.getLabel();
            retryAction = 1;
            prepareSource();
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears appTag and finishes, and the key is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!TextUtils.isEmpty(AppContext.appTag)) {
                AppContext.appTag = "";
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Acts only on a 401 whose description contains "expired" and whose body parses. Everything
     * else is ignored. Action 0 opens login; any other action refreshes the token, and 10 is stored
     * and retried after it.
     */
    public void handleError(int code, String responseString, int action) {

        ErrorMessage error = JsonUtil.fromJson(responseString, ErrorMessage.class);

        if (error != null) {

            switch (code) {

                case 401:

                    if (error.getError_description().contains("expired")) {

                        if (action == 0) {
                            LoginNavigator.startLoginActivity(this);

                        } else {

                            if (action != 1) {
                                retryAction = action;
                            }
                            ApiRequests.refreshToken(tokenCallback);

                        }

                    }

                    break;

            }

        }

    }

    /**
     * Only action 10 is known; it refetches the play auth. The report callbacks pass 1, so an
     * expired token during a report only refreshes the token, unless the play auth is still due.
     */
    private void retryLoad(int action) {
        switch (action) {
            case 10:
                ApiRequests.getMediaPlayV2(dataPath, playAuthCallback);
                break;
        }
    }

    private int touchStartPosition = 0;

    /**
     * Fixes a drag's direction and screen side from the first scroll after onDown. Each later
     * scroll event then gets the total travel since the press as a fraction of the surface size.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        //是否是按下的标识
        private boolean isDown;

        private boolean isThreeScreen;//滑动位置是否在屏幕右半边
        private boolean isHorizontal;//是横向 还是纵向

        /**
         * 双击
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        /**
         * 按下
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.e("Touch", "onDown");
            isDown = true;
            // Position at touch down; seekHandler later uses it as the end of the watched span.
            touchStartPosition = (int) MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
            return super.onDown(e);
        }

        /**
         * 滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.e(TAG, "onScroll: ");
            float mOldX = e1.getX();
            // x holds the upward vertical travel since the press and y the leftward horizontal
            // travel; both are totals, not the per-event distances.
            float x = e1.getY() - e2.getY();
            float y = mOldX - e2.getX();
            if (isDown) {
                // Decided once per press from the first scroll's deltas, with ties counting as
                // horizontal; the side comes from where the finger went down.
                isHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                isThreeScreen = (mOldX > screenWidth * 0.5f);
                isDown = false;
            }

            if (isHorizontal) {
                // Negating y makes a rightward drag positive; for example, a 270-pixel drag to the
                // right on a 1080-wide surface gives 0.25.
                adjustSeek(-y / surfaceView.getWidth());
            } else {
                // Dragging up gives a positive fraction, so up raises volume or brightness, and a
                // full-height drag gives 1.0.
                float percent = (x / surfaceView.getHeight());
                if (isThreeScreen) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * 轻微滑动 （可在此实现点击）
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    //summary end touch

    private float startBrightness = -1f;
    private int startVolume = -1;

    /**
     * Runs on finger lift. It forgets the volume and brightness baselines so the next drag reads
     * them again, commits any pending seek at once through message 3, and hides all overlays after
     * 500 ms through message 4.
     */
    private void endGesture() {
        startVolume = -1;
        startBrightness = -1f;
        if (seekTarget >= 0) {
            seekHandler.removeMessages(3);
            seekHandler.sendEmptyMessage(3);
        }
        seekHandler.removeMessages(4);
        seekHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Pending seek position in milliseconds from a horizontal drag; -1 means none.
     */
    private long seekTarget = -1;
    /**
     * Message 3 seeks, closes the watched span at the touch-down position and reports it, then
     * opens a new span at the target. Example: startSeconds is 10, the press comes at 40000 ms and
     * the drag ends at 90000. The span from 10 to 40 is reported, then startSeconds becomes 90.
     * Message 4 hides the overlays.
     */
    private Handler seekHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    if (seekTarget >= 0) {
                        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().seekTo((int) seekTarget);
                        endSeconds = touchStartPosition / 1000;
                        reportPlayTime();
                        startSeconds = (int) seekTarget / 1000;
                        seekTarget = -1;
                    }
                    break;
                case 4:
                    volumeView.setVisibility(View.GONE);
                    brightnessView.setVisibility(View.GONE);
                    fastForwardView.setVisibility(View.GONE);
                    fastForwardTargetView.setVisibility(View.GONE);
                    fastForwardAllView.setVisibility(View.GONE);
            }
        }
    };

    private void adjustVolume(float percent) {
        // The baseline is read on the first scroll of a drag and kept until endGesture, so each
        // fraction is applied to where the drag began rather than added up. Example: max 15,
        // baseline 5, fraction 0.4 gives 6 + 5 = 11, shown as 73%.
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
        }
        int tempVolume = (int) (percent * maxVolume) + startVolume;
        String volume = "";
        if (tempVolume > maxVolume) {
            tempVolume = maxVolume;
        } else if (tempVolume < 0) {
            tempVolume = 0;
        }
        // This path returns before brightnessView is hidden and before any percentage is computed
        // from maxVolume.
        if (PreferenceUtil.getBoolean(this, AppConstants.earHealthPage, false)) {
            // 开启该选项时，音量超过5则固定为6播放，并显示30%
            if (tempVolume > 5) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
                volumeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.simple_player_volume_up_white_36dp, 0, 0);
                volumeView.setText("30%");
                volumeView.setVisibility(View.VISIBLE);
                return;
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 0);
        int curPercent = (int) (tempVolume * 1.0 / maxVolume * 100);
        volume = curPercent + "%";
        // A result of 0% is shown as "off" with the muted icon.
        if (curPercent == 0) {
            volume = "off";
        }
        if (curPercent == 0) {
            volumeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.simple_player_volume_off_white_36dp, 0, 0);
        } else {
            volumeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.simple_player_volume_up_white_36dp, 0, 0);
        }
        brightnessView.setVisibility(View.GONE);
        volumeView.setText(volume);
        volumeView.setVisibility(View.VISIBLE);
    }

    /**
     * The jump is scaled from the time left, capped at 100 seconds, and the same cap applies to
     * backward drags. Example: at 20000 ms of 600000, a fraction of 0.5 gives 50000 ms. The target
     * becomes 70000, shown as +50s and 01:10/10:00.
     */
    private void adjustSeek(float percent) {
        Log.e(TAG, "onProgressSlide: ======进度：" + percent);
        long current = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
        long duration = MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
        long max = Math.min(100000, duration - current);
        long delta = (long) (max * percent);
        seekTarget = delta + current;
        if (seekTarget > duration) {
            seekTarget = duration;
        } else if (seekTarget <= 0) {
            seekTarget = 0;
            delta = -current;
        }
        int showDelta = (int) delta / 1000;
        // Jumps under one second leave the overlay as it was, although seekTarget is still set and
        // will be committed.
        if (showDelta != 0) {
            String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
            fastForwardView.setText(text + "s");
            fastForwardTargetView.setText(formatTime(seekTarget) + "/");
            fastForwardAllView.setText(formatTime(duration));
            fastForwardView.setVisibility(View.VISIBLE);
            fastForwardTargetView.setVisibility(View.VISIBLE);
            fastForwardAllView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hours appear only from one hour on; for example, 3725000 ms gives 01:02:05 and 65000 ms
     * gives 01:05.
     */
    private String formatTime(long time) {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * A window brightness below 0 means the window follows the system setting, so a baseline at or
     * below 0 starts from 0.5. The result is clamped to 0.01 to 1.0; for example, a baseline of
     * 0.5 with a fraction of 0.3 gives 0.8, shown as 80%.
     */
    private void adjustBrightness(float percent) {
        if (startBrightness < 0) {
            startBrightness = getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.00f) {
                startBrightness = 0.50f;
            } else if (startBrightness < 0.01f) {
                startBrightness = 0.01f;
            }
        }
        brightnessView.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = startBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        brightnessView.setText(((int) (lpa.screenBrightness * 100)) + "%");
        getWindow().setAttributes(lpa);
    }

    /**
     * Used only by the play-time node reports; it logs the reply and does no token handling.
     */
    private TextHttpResponseHandler logCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.e(TAG, "onFailure: " + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(TAG, "onSuccess: " + responseString);
        }
    };

    /**
     * 上报观看时长节点
     */
    private void reportPlayTime() {
        // Spans of 5 seconds or less are skipped, and so are albums whose first category is not in
        // the local database. The current child stage picks one of two report endpoints, and the
        // same span is also logged through StatisticsLogger. The flag sent is "1" when the album
        // id exceeds AppContext.maxSize.
        if (endSeconds - startSeconds <= 5) {
            return;
        }
        MediaPub mediaPub = buildMediaPub(album);
        TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
        if (tbAlbum == null) {
            return;
        }
        if (ChildStageUtil.getCurrentStage() == "") {
            ApiRequests.reportNonMemberPlayTimeNode(startSeconds, endSeconds, mediaPub.getName(), mediaPub.getId() + "", mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", tbAlbum.getId() + "", tbAlbum.getName(), logCallback);
        } else {
            ApiRequests.reportPlayTimeNode(startSeconds, endSeconds, mediaPub.getName(), mediaPub.getId() + "", mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", tbAlbum.getId() + "", tbAlbum.getName(), logCallback);
        }
        StatisticsLogger.logPlayTimeNode(startSeconds, endSeconds, mediaPub.getName(), mediaPub.getId() + "", mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", tbAlbum.getId() + "", tbAlbum.getName());
    }
}
