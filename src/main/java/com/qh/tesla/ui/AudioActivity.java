/*
 * Runs the audio playback screen: it takes a MediaPub from the launching intent, decides whether
 * that track is a local download or must be streamed, and keeps a playlist and index mirrored into
 * a bound MusicService, which plays through the shared MediaPlayManager player. Button taps and
 * service callbacks both route through playNext, playPrevious, resetPlaybackUi and
 * loadCurrentMedia, which report listening time for the outgoing track before mediaPub switches.
 * Requests go through ApiRequests; a 401 naming an expired token triggers a refresh and a retry
 * chosen by an integer code. Downloads, favourites, a spinning disc, a one-second ticker and a
 * headset volume cap share the same fields.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.AlbumSer;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.fragment.AudioDialogFragment;
import com.qh.tesla.fragment.MusicBottomDialog;
import com.qh.tesla.fragment.PlayQueueFragment;
import com.qh.tesla.service.MusicService;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.ChildStageUtil;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PermissionHelper;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.util.TimeUtil;
import com.qh.tesla.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

public class AudioActivity extends AppCompatActivity implements View.OnClickListener, AudioDialogFragment.AudioDialogListener, PlayQueueFragment.QueueListener, MusicService.PlayerListener {

    private ImageView backTv;
    /**
     * Video id (data path) of the track now shown. It keys play-auth requests, DB lookups,
     * download tasks and the index search after a playlist loads; it stays empty until
     * loadMediaFromIntent runs.
     */
    private String switchToCurrentMedia = "";
    /**
     * Play auth token from the latest successful media-play request; onTasksChanged reuses it, and
     * prepareDownloadTask falls back to it when its own request fails.
     */
    private String playAuth;
    private TextView subtitleText;
    private TextView dateText;
    private TextView cancelTimer;
    /**
     * Surface whose holder is handed to the shared player when it is created, so the player has a
     * display target.
     */
    private SurfaceView downloadRemaining;
    private ImageView discImage;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playPauseButton;
    private ImageView playlistButton;
    private ImageView loopButton;
    private ImageView allLoopButton;
    private ImageView downloadButton;
    private ImageView collectionButton;
    private TextView currentTimeText;
    private TextView scheduleTimer;
    private SeekBar seekBar;
    /**
     * Track currently shown. loadCurrentMedia replaces it on each switch, so any code that reports
     * on the outgoing track must run before that call.
     */
    private MediaPub mediaPub;
    /**
     * Album with its media, from the server or rebuilt from the local DB. It stays null until one
     * of those paths runs, and while null the playlist button only shows a toast.
     */
    private AlbumSer album;

    /**
     * Position of mediaPub in mediaList. It is pushed to MusicService on connect and whenever the
     * list or the selection changes.
     */
    private int currentIndex = 0;
    /**
     * True for single-track repeat. It is mirrored into AppContext via setAdEnabled and read back
     * in onResume.
     */
    private boolean loopSingle = false;
    private boolean downloaded;
    /**
     * Player position captured before each switch and in onDestroy.
     */
    private long savedPosition;
    private PermissionHelper permissionHelper;
    /**
     * Year-month and version of the media the screen opened with. loadCurrentMedia stamps them
     * onto each newly selected entry, and albumCallback saves them with the fetched list.
     */
    private String yearMonth;
    private String version;
    private int popupHeight;
    private Button copyrightButton;
    private int popupWidth;
    private PopupWindow copyrightPopup;
    /**
     * Playable queue. albumCallback replaces the reference, while the local loaders clear and
     * refill it in place.
     */
    private List<MediaPub> mediaList = new ArrayList<>();
    /**
     * Local DB entries that the offline and local-album loaders convert into MediaPub items.
     */
    private List<MediaEntity> downloadedList = new ArrayList<>();
    private MusicService musicService;
    private MusicService.LocalBinder serviceBinder;
    /**
     * Listening-time accounting. playStartTime is set when playback starts or resumes, and the
     * whole elapsed seconds are added to playedSeconds on pause, switch or completion; a start
     * time of 0 means no stretch is open.
     */
    private long playStartTime;
    private long playEndTime;
    private int playedSeconds = 0;
    private DownloadManager downloadManager;
    private boolean initCacheState;
    private RelativeLayout audioLayout;
    private AudioManager audioManager;
    /**
     * Cleared while the user drags the seek bar so ticks do not overwrite the dragged position;
     * onRelease sets it again and restarts the ticker.
     */
    private boolean updateProgressEnabled = true;
    /**
     * Posts the delayed statistics tasks scheduled in reportPlayStart.
     */
    private Handler handler = new Handler();

    private Handler timerHandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            seekBar.setProgress(seekBar.getProgress() + 1000);
            currentTimeText.setText(formatTime(seekBar.getProgress()));
            startProgressTick();
        }
    };
    /**
     * Read once from preferences in initHeadsetCheck. The same value decides in onDestroy whether
     * the headset receiver must be unregistered, so it must not change in between.
     */
    private boolean earHealthEnabled;
    private static String earHealthSettingKey = "settings_ear_health";
    /**
     * Receives headset plug events. Only a plug-in (state 1) lowers the volume; an unplug leaves
     * it alone.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        //等于0是拔掉了插头

                    } else if (intent.getIntExtra("state", 0) == 1) {

                        lowerVolume();
                    }
                }
            }
        }
    };
    /**
     * Code of the current album, loaded at the end of loadMediaFromIntent. reportPlayStart only
     * sends its album-watch reports when this code appears in ChildStageUtil.allStagesCsv.
     */
    private String cbsNumber = "";

    public static String PARAM_MUSIC_LIST = "PARAM_MUSIC_LIST";
    /**
     * Once bound, registers this activity as the service's listener and hands over the current
     * index and list, since both may have been set before the connection completed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (MusicService.LocalBinder) service;
            musicService = serviceBinder.getService();
            musicService.setOnMusicListener(AudioActivity.this);
            musicService.setIndex(currentIndex);
            musicService.setPlaylist(mediaList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared here; musicService keeps its last reference.
            serviceBinder = null;
        }
    };

    /**
     * Registered with the shared DownloadManager in onCreate and removed in onDestroy.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onWait(DownloadTask task) {
        }

        @Override
        public void onPrepare(DownloadTask task) {
        }

        @Override
        public void onStart(DownloadTask task) {
        }

        @Override
        public void onProgress(DownloadTask task, int progress) {
        }

        @Override
        public void onStop(DownloadTask task) {
        }

        @Override
        public void onComplete(DownloadTask task) {
            // Marks the finished task as downloaded in the DB, locks the download button in its
            // done state and flags other screens to refresh.
            MediaDbManager.getInstance().markMediaDownloaded(task);
            downloadButton.setImageResource(R.drawable.icon_music_download_yes);
            downloadButton.setEnabled(false);
            AppContext.getInstance().setNeedRefresh(true);

        }

        @Override
        public void onFileReady(DownloadTask task) {
        }

        @Override
        public void onError(DownloadTask task, ErrorCode code, String msg, String requestId) {
            // Reports the failure message under a download-error tag, together with the child's
            // current stage and stage label.
            String currentStage;
            String currentLabel;
            currentStage = ChildStageUtil.getCurrentStage() == "" ? "非会员" : ChildStageUtil.getCurrentStage();
            currentLabel = ChildStageUtil.getCurrentStageLabel() == "" ? "非会员" : ChildStageUtil.getCurrentStageLabel();
            StatisticsReporter.getInstance().reportError(msg, "下载异常", currentStage, currentLabel);

        }

        @Override
        public void onDelete(DownloadTask task) {

        }

        @Override
        public void onTasksChanged(List<DownloadTask> taskList) {
            // Only the first task of the changed list is checked and queued. A task equal to one
            // already downloading in play URL, quality and vid is refused with a toast.
            DownloadTask task = taskList.get(0);
            if (isAlreadyDownloading(task)) {
                ToastUtils.showToast(AudioActivity.this, "不能重复下载");
                return;
            }
            TbAlbum album = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
            // An album id above AppContext.maxSize is reported with flag 1 and reduced by maxSize.
            // For example, an id of maxSize + 7 goes out as 7 with flag 1, while 7 goes out as 7
            // with flag 0.
            StatisticsReporter.getInstance().reportDownload(mediaPub.getType(), mediaPub.getYearMonth(), mediaPub.getName(), "" + mediaPub.getId(), mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", album.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", "");
            BehaviorStats.reportDownload(mediaPub);
            ToastUtils.showToast(AudioActivity.this, "已加入缓存");
            // The button is disabled before the task is queued so a second tap cannot enqueue it
            // again.
            downloadButton.setEnabled(false);
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(switchToCurrentMedia);
            vidAuth.setPlayAuth(playAuth);
            vidAuth.setQuality(task.getQuality(), false);
            downloadManager.addTask(task);
        }
    };
    /**
     * Each message refreshes the time display, which in turn schedules the next message, forming a
     * one-second loop.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimeDisplay();
        }
    };
    /**
     * Label from the last play-auth response, passed along with enjoy reports.
     */
    private String label;


    /**
     * Handles the first play-auth request made by loadPlayState. Besides storing the token and
     * label, it loads the album when the playlist is still empty. Error code 5 lets retryRequest
     * re-send this same request after a token refresh.
     */
    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 5);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay data = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = data.getPlayAuth().getPlayAuth();
            label = data.getLabel();
            preparePlayback(switchToCurrentMedia);
            if (mediaList.size() == 0) {
                fetchByType(mediaPub.getAlbumId());
            }
        }
    };

    /**
     * Updates only the token and label. Its error code is 6.
     */
    private TextHttpResponseHandler refreshAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 6);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay data = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = data.getPlayAuth().getPlayAuth();
            label = data.getLabel();
        }
    };

    /**
     * Auth for downloading the current track. On success it builds a VidAuth for
     * switchToCurrentMedia and asks the DownloadManager to prepare it; the resulting task then
     * reaches onTasksChanged through the listener. Its error code is 7.
     */
    private TextHttpResponseHandler downloadAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 7);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay data = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = data.getPlayAuth().getPlayAuth();
            label = data.getLabel();
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(switchToCurrentMedia);
            vidAuth.setPlayAuth(playAuth);
            downloadManager.setVidAuth(vidAuth);
            downloadManager.prepareDownload(vidAuth);
        }
    };

    /**
     * True when a queued task matches on all three of play URL, quality and vid. A difference in
     * any one of them counts as a new task.
     */
    private boolean isAlreadyDownloading(DownloadTask task) {
        for (DownloadTask queued : downloadManager.getDownloadingQueue()) {
            if (task.getPlayUrl().equals(queued.getPlayUrl()) &&
                    task.getQuality().equals(queued.getQuality()) &&
                    task.getVid().equals(queued.getVid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores only the token. Its error code is 8.
     */
    private TextHttpResponseHandler updateAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 8);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay data = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = data.getPlayAuth().getPlayAuth();
        }
    };
    /**
     * Server album used as the playlist. Its error code is 1.
     */
    private TextHttpResponseHandler albumCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int stateCode, Header[] headers, String responseBody, Throwable error) {
            handleError(stateCode, responseBody, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            album = JsonUtil.fromJson(responseString, AlbumSer.class);

            if (album != null) {
                subtitleText.setText(album.getName());
                // An empty year-month clears the date line; otherwise the value is formatted and
                // followed by the month character.
                if (album.getYearsMonth().equals("")) {
                    dateText.setText("");
                } else {
                    dateText.setText(TimeUtil.formatYearMonth(album.getYearsMonth()) + "月");
                }
                // The full server list is saved to the DB before filtering. Entries whose type is
                // not 1 are then dropped, and only the filtered list is passed to the service.
                mediaList = album.getMedias();
                MediaDbManager.getInstance().saveMediaPubs(mediaList, yearMonth, version);
                removeNonAudio();
                if (musicService != null) {
                    musicService.setPlaylist(mediaList);
                }
                // The current track is found again by data path because filtering shifts
                // positions. If no entry matches, currentIndex keeps its previous value.
                int length = mediaList.size();
                for (int i = 0; i < length; i++) {
                    if (mediaList.get(i).getDataPath().equals(switchToCurrentMedia)) {
                        currentIndex = i;

                        break;
                    }
                }
                if (musicService != null) {
                    musicService.setIndex(currentIndex);
                }


            } else {
                // A response that does not parse hides the subtitle.
                subtitleText.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Error code 2. On failure the tag goes back to 0, because toggleCollection already set it to
     * 1 before the request.
     */
    private TextHttpResponseHandler favoriteCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int stateCode, Header[] headers, String responseBody, Throwable error) {
            handleError(stateCode, responseBody, 2);
            collectionButton.setTag("0");
            ToastUtils.showToast(AudioActivity.this, "收藏失败");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            collectionButton.setImageResource(R.drawable.icon_media_collection_yes);
            collectionButton.setTag("1");
            ToastUtils.showToast(AudioActivity.this, "收藏成功");
            // For an id above maxSize, both the reduced id and the raw id are added to the
            // collected list and marked in the DB; an id at or below maxSize is added once.
            int id = mediaPub.getMedPubId();
            if (id > AppContext.maxSize) {
                int newId = id - AppContext.maxSize;
                AppContext.getInstance().getCollectedMedPubIds().add(newId);
                MediaDbManager.getInstance().markMediaCollected(newId);
            }
            AppContext.getInstance().getCollectedMedPubIds().add(mediaPub.getMedPubId());
            MediaDbManager.getInstance().markMediaCollected(mediaPub.getMedPubId());
            AppContext.getInstance().setNeedRefresh(true);
            StatisticsReporter.getInstance().reportCollection(mediaPub);
            BehaviorStats.reportCollect(mediaPub);
        }
    };

    /**
     * Removes the first entry matching the raw medPubId and, for an id above maxSize, one entry of
     * the reduced id as well.
     */
    private TextHttpResponseHandler unfavoriteCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int stateCode, Header[] headers, String responseBody, Throwable error) {
            // Error code 3. On failure the tag is restored to 1, because toggleCollection flipped
            // it to 0 before the request.
            handleError(stateCode, responseBody, 3);
            collectionButton.setTag("1");
            ToastUtils.showToast(AudioActivity.this, "取消收藏失败");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

            collectionButton.setImageResource(R.drawable.icon_media_collection_no);
            collectionButton.setTag("0");
            ToastUtils.showToast(AudioActivity.this, "取消收藏成功");
            List<Integer> selectedIds = AppContext.getInstance().getCollectedMedPubIds();
            for (int i = 0; i < selectedIds.size(); i++) {
                if (selectedIds.get(i).intValue() == mediaPub.getMedPubId()) {
                    selectedIds.remove(i);
                    break;
                }
            }

            MediaDbManager.getInstance().unmarkMediaCollected(mediaPub.getMedPubId());
            int id = mediaPub.getMedPubId();
            if (id > AppContext.maxSize) {
                // Boxing with Integer.valueOf makes List.remove match by value; a plain int would
                // be taken as an index.
                selectedIds.remove(Integer.valueOf(id - AppContext.maxSize));
                MediaDbManager.getInstance().unmarkMediaCollected(id - AppContext.maxSize);
            }
            AppContext.getInstance().setNeedRefresh(true);
        }
    };

    /**
     * Handles the token refresh started by handleError. It stores the new access token and
     * re-sends the request recorded in pendingRetryType. Its own failure goes to handleError with
     * code 0, which sends the user to login instead of refreshing again.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int stateCode, Header[] headers, String responseBody, Throwable error) {
            handleError(stateCode, responseBody, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            String accessToken = JsonUtil.parseMap(responseString).get("access_token").toString();
            AppContext.getInstance().setAccessToken(accessToken);
            retryRequest(pendingRetryType);
        }
    };

    /**
     * Result of reportVideoWatch uploads. It trims the locally queued statistics kept in
     * preferences under the key statistics.
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (statusCode == 401 || statusCode == 429) {
                PreferenceUtil.getString(getApplicationContext(), "statistics", "[]");

            } else {
                // Other failures discard the queued statistics.
                PreferenceUtil.putPreference(AudioActivity.this, "statistics", "[]");

            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // After a success, the first ten queued entries are dropped. A list of 25 keeps
            // entries 10 to 24 (15 items); a list of exactly 10 becomes empty via subList(10, 10);
            // fewer than 10 resets it to an empty array.
            List localList = JsonUtil.parseList(PreferenceUtil.getString(getApplicationContext(), "statistics", "[]"));
            if (localList.size() != 0) {
                if (localList.size() < 10) {
                    PreferenceUtil.putPreference(getApplicationContext(), "statistics", "[]");
                } else {
                    PreferenceUtil.putPreference(getApplicationContext(), "statistics", JsonUtil.toJson(localList.subList(10, localList.size())));
                }
            }
        }
    };
    /**
     * Error code of the request waiting on a token refresh. handleError sets it and tokenCallback
     * consumes it.
     */
    private int pendingRetryType;

    /**
     * checkCacheState reads the player state before any view exists. Views must be bound before
     * loadMediaFromIntent writes into them, and the download manager must exist before its
     * listener or a download can use it. The service is started and then bound, so it can keep
     * running after onDestroy unbinds.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        StatusBarUtil.setStatusBarColor(this, 0, null);
        StatusBarUtil.setLightStatusBar(this);
        checkCacheState();
        initViews();
        initHeadsetCheck();
        downloadManager = DownloadManager.getInstance(this);
        downloadManager.addDownloadListener(downloadListener);
        loadMediaFromIntent();
        Intent intent = new Intent(AudioActivity.this, MusicService.class);
        // The service receives the same MediaPub extra the activity was opened with.
        intent.putExtra("MediaPub", getIntent().getSerializableExtra("MediaPub"));
        startService(intent);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * audioManager is assigned only here, and both callers of lowerVolume depend on that. If a
     * wired headset is already plugged in when the screen opens, the volume cap is applied
     * straight away.
     */
    private void initHeadsetCheck() {
        earHealthEnabled = PreferenceUtil.getBoolean(this, earHealthSettingKey, false);
        if (earHealthEnabled) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, intentFilter);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean headsetOn = audioManager.isWiredHeadsetOn();
            if (headsetOn) {
                lowerVolume();
            }

        }
    }

    /**
     * Binds views and listeners. If the shared player is already in state 3 when the screen opens,
     * the disc starts spinning again.
     */
    private void initViews() {
        backTv = findViewById(R.id.audio_back_btn);
        backTv.setOnClickListener(this);
        audioLayout = findViewById(R.id.audio_ll);
        discImage = findViewById(R.id.ivDiscBlackgound);
        downloadRemaining = findViewById(R.id.surfaceView);
        // The shared player gets this surface when it is created and redraws when its size
        // changes.
        downloadRemaining.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        nextButton = findViewById(R.id.ivNext);
        previousButton = findViewById(R.id.ivLast);
        playPauseButton = findViewById(R.id.ivPlayOrPause);
        currentTimeText = findViewById(R.id.tvCurrentTime);
        scheduleTimer = findViewById(R.id.tvTotalTime);
        seekBar = findViewById(R.id.musicSeekBar);
        cancelTimer = findViewById(R.id.audio_title);

        subtitleText = findViewById(R.id.audio_subtitle);
        dateText = findViewById(R.id.audio_date);
        playlistButton = findViewById(R.id.ivPlaylist);
        loopButton = findViewById(R.id.ivLoop);
        allLoopButton = findViewById(R.id.ivAllLoop);
        downloadButton = findViewById(R.id.ivDownload);
        collectionButton = findViewById(R.id.ivCollection);
        copyrightButton = findViewById(R.id.audio_copyright);
        TextView statusBar = findViewById(R.id.tv_status_bar);
        StatusBarUtil.setStatusBarHeight(statusBar, this);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        allLoopButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);
        copyrightButton.setOnClickListener(this);

        // A user drag seeks the shared player right away and pauses tick updates so the bar is not
        // pulled back. Progress changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    MediaPlayManager.getInstance(getApplicationContext()).getPlayer().seekTo(progress);
                    updateProgressEnabled = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        currentTimeText.setText(formatTime(0));
        scheduleTimer.setText(formatTime(0));
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayer() != null) {
            if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
                resumeRotation();
            }
        }
    }


    /**
     * Reads position and duration from the shared player, truncates them to int milliseconds,
     * fills both time labels and the seek bar range, then schedules the next tick. While
     * updateProgressEnabled is false nothing is scheduled, so the loop stops until onRelease
     * restarts it.
     */
    private void updateTimeDisplay() {
        if (updateProgressEnabled) {
            int currentPos = (int) MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();

            currentTimeText.setText(TimeUtil.formatMillis(currentPos));
            int duration = (int) MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
            scheduleTimer.setText(TimeUtil.formatMillis(duration));
            seekBar.setMax(duration);
            seekBar.setProgress(currentPos);
            startTimeTicker();
        }
    }

    /**
     * Removing first keeps at most one tick pending, however often this is called.
     */
    private void startTimeTicker() {
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopTimeTicker() {
        progressHandler.removeMessages(0);
    }


    /**
     * Sets up the opening track. The DB entry is looked up by vid when zero or one row carries
     * that vid, and by medPubId when several do. A missing or not-downloaded entry needs the
     * network; offline, a dialog is shown and the method returns, which skips the cbsNumber lookup
     * at the end. A downloaded entry is checked on disk and its album loaded.
     */
    private void loadMediaFromIntent() {
        mediaPub = (MediaPub) getIntent().getSerializableExtra("MediaPub");
        if (mediaPub != null) {
            switchToCurrentMedia = mediaPub.getDataPath();
            if (MediaDbManager.getInstance().isNewMedia(mediaPub.getMedPubId())) {
                MediaDbManager.getInstance().markMediaRead(mediaPub.getMedPubId());
                AppContext.getInstance().setPaused(true);
            }

            cancelTimer.setText(mediaPub.getName());
            // The play button stays disabled until the player reports a start in onStart2, or
            // until loadPlayState or checkLocalFile finds an existing session.
            playPauseButton.setClickable(false);


            yearMonth = mediaPub.getYearMonth();
            version = mediaPub.getVersion();
            // Collection state lives in the view tag as 1 or 0, which toggleCollection reads.
            if (AppContext.getInstance().getCollectedMedPubIds().contains(mediaPub.getMedPubId())) {
                collectionButton.setImageResource(R.drawable.icon_media_collection_yes);
                collectionButton.setTag("1");

            } else {
                collectionButton.setImageResource(R.drawable.icon_media_collection_no);
                collectionButton.setTag("0");
            }
            if (TextUtils.isEmpty(mediaPub.getCopyright())) {
                copyrightButton.setVisibility(View.GONE);
            }
            int type = MediaDbManager.getInstance().countMediaByVid(switchToCurrentMedia);
            MediaEntity cachedMedia;
            if (type == 0 || type == 1) {
                cachedMedia = MediaDbManager.getInstance().getMediaByVid(switchToCurrentMedia);
            } else {
                cachedMedia = MediaDbManager.getInstance().getMediaByMedPubId(mediaPub.getMedPubId());
            }
            if (cachedMedia == null) {
                if (!DeviceUtil.isNetworkAvailable()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setNegativeButton("确定", null)
                            .setMessage("网络异常，请切换网络。")
                            .setTitle("系统提示").create();
                    alertDialog.show();
                    return;
                }
                downloaded = false;
                loadPlayState();
            } else if (cachedMedia.getDownloaded() == 1) {
                downloaded = true;
                downloadButton.setImageResource(R.drawable.icon_music_download_yes);
                downloadButton.setEnabled(false);
                checkLocalFile(cachedMedia);
                fetchByType(mediaPub.getAlbumId());
            } else {
                if (!DeviceUtil.isNetworkAvailable()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setNegativeButton("确定", null)
                            .setMessage("网络异常，请切换网络。")
                            .setTitle("系统提示").create();
                    alertDialog.show();
                    return;
                }
                downloaded = false;
                loadPlayState();
            }

            // Only a downloaded entry can reach this block while offline, since the other branches
            // returned. The playlist is then rebuilt from the album's downloaded DB entries.
            if (!DeviceUtil.isNetworkAvailable()) {
                mediaList.clear();
                TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
                subtitleText.setText(tbAlbum.getName());
                if (tbAlbum.getYearsMonth().equals("")) {
                    dateText.setText("");
                } else {
                    dateText.setText(TimeUtil.formatYearMonth(tbAlbum.getYearsMonth()) + "月");
                }
                downloadedList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(mediaPub.getAlbumId());
                // Walks backwards so that removing an entry of type 0 does not skip the one after
                // it.
                for (int i = downloadedList.size() - 1; i >= 0; i--) {
                    if (downloadedList.get(i).getType() == 0) {
                        downloadedList.remove(i);
                    }
                }
                // Each entity becomes a MediaPub carrying the fields the player and statistics
                // code read. The album year-month and version come from the entity.
                for (MediaEntity mediaEntity : downloadedList) {
                    MediaPub mediaPub = new MediaPub();
                    mediaPub.setId(mediaEntity.getMediaId());
                    mediaPub.setName(mediaEntity.getName());
                    mediaPub.setType(mediaEntity.getType());
                    mediaPub.setPictureUrl(mediaEntity.getPictureUrl());
                    mediaPub.setDataPath(mediaEntity.getVid());
                    mediaPub.setTimeUpdated(mediaEntity.getTimeUpdated());
                    mediaPub.setTimeUpdated(mediaEntity.getTimeUpdated());
                    mediaPub.setDescription(mediaEntity.getDescription());
                    mediaPub.setAlbumId(mediaEntity.getAlbumId());
                    mediaPub.setCopyright(mediaEntity.getCopyright());
                    mediaPub.setMedPubId(mediaEntity.getMedPubId());
                    mediaPub.setYearMonth(mediaEntity.getAlbumYearMonth());
                    mediaPub.setVersion(mediaEntity.getAlbumVersion());
                    mediaPub.setDuration(mediaEntity.getDuration());
                    mediaList.add(mediaPub);
                }
                // A local AlbumSer lets the playlist button work without the server.
                album = new AlbumSer();
                album.setMedias(mediaList);
                album.setName(tbAlbum.getName());
                album.setYearsMonth(tbAlbum.getYearsMonth());

            }
        }
        // cbsNumber stays empty when the album is not in the DB.
        TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
        if (tbAlbum != null) {
            cbsNumber = tbAlbum.getCbsNumber();
        }
    }

    /**
     * Local counterpart of the album request, used when the app mode is not 0. Unlike the offline
     * block in loadMediaFromIntent, it takes every media row of the album, not only downloaded
     * ones. It then drops type 0, finds the current track by data path and pushes the list and
     * index to the service.
     */
    private void loadLocalAlbum() {
        mediaList.clear();
        TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
        subtitleText.setText(tbAlbum.getName());
        if (tbAlbum.getYearsMonth().equals("")) {
            dateText.setText("");
        } else {
            dateText.setText(TimeUtil.formatYearMonth(tbAlbum.getYearsMonth()) + "月");
        }
        downloadedList = MediaDbManager.getInstance().getMediasByAlbum(mediaPub.getAlbumId());
        for (int i = downloadedList.size() - 1; i >= 0; i--) {
            if (downloadedList.get(i).getType() == 0) {
                downloadedList.remove(i);
            }
        }
        for (MediaEntity mediaEntity : downloadedList) {
            MediaPub mediaPub = new MediaPub();
            mediaPub.setId(mediaEntity.getMediaId());
            mediaPub.setName(mediaEntity.getName());
            mediaPub.setType(mediaEntity.getType());
            mediaPub.setPictureUrl(mediaEntity.getPictureUrl());
            mediaPub.setDataPath(mediaEntity.getVid());
            mediaPub.setTimeUpdated(mediaEntity.getTimeUpdated());
            mediaPub.setTimeUpdated(mediaEntity.getTimeUpdated());
            mediaPub.setDescription(mediaEntity.getDescription());
            mediaPub.setAlbumId(mediaEntity.getAlbumId());
            mediaPub.setCopyright(mediaEntity.getCopyright());
            mediaPub.setMedPubId(mediaEntity.getMedPubId());
            mediaPub.setYearMonth(mediaEntity.getAlbumYearMonth());
            mediaPub.setVersion(mediaEntity.getAlbumVersion());
            mediaPub.setDuration(mediaEntity.getDuration());
            mediaList.add(mediaPub);

        }

        // When no entry matches the current vid, currentIndex keeps its previous value.
        int length = mediaList.size();
        for (int i = 0; i < length; i++) {
            if (mediaList.get(i).getDataPath().equals(switchToCurrentMedia)) {
                currentIndex = i;

                break;
            }
        }
        if (musicService != null) {
            musicService.setIndex(currentIndex);
            musicService.setPlaylist(mediaList);
        }

        // The rebuilt AlbumSer feeds the playlist fragment opened from onClick.
        album = new AlbumSer();
        album.setMedias(mediaList);
        album.setName(tbAlbum.getName());
        album.setYearsMonth(tbAlbum.getYearsMonth());
    }


    /**
     * An existing player session in state 3 or 4 is reused: the button is enabled, its icon set to
     * match the state and the ticker started, with the album loaded if needed. Any other state
     * requests play auth, and the flow continues in playAuthCallback.
     */
    private void loadPlayState() {
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            playPauseButton.setClickable(true);
            playPauseButton.setImageResource(R.drawable.icon_music_pause);
            updateTimeDisplay();
            if (mediaList.size() == 0) {
                fetchByType(mediaPub.getAlbumId());
            }
        } else if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
            playPauseButton.setClickable(true);
            playPauseButton.setImageResource(R.drawable.icon_music_play);
            updateTimeDisplay();

            if (mediaList.size() == 0) {
                fetchByType(mediaPub.getAlbumId());
            }
        } else {
            ApiRequests.getMediaPlayV2(switchToCurrentMedia, playAuthCallback);
            onPlayAuthRequested();
        }
    }

    /**
     * Reuses an existing session the same way loadPlayState does, and also resumes the disc in
     * state 3. In other states it only checks that the downloaded file still exists; if it does
     * not, the problem is logged and the user is asked to delete it.
     */
    private void checkLocalFile(MediaEntity mediaEntity) {
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            playPauseButton.setClickable(true);
            playPauseButton.setImageResource(R.drawable.icon_music_pause);
            updateTimeDisplay();
            if (mediaList.size() == 0) {
                fetchByType(mediaPub.getAlbumId());
            }
            resumeRotation();
        } else if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
            playPauseButton.setClickable(true);
            playPauseButton.setImageResource(R.drawable.icon_music_play);
            updateTimeDisplay();

            if (mediaList.size() == 0) {
                fetchByType(mediaPub.getAlbumId());
            }
        } else {
            String path = mediaEntity.getDownloadPath();
            File file = new File(path);
            if (!file.exists()) {
                LogUtil.logFatal("downloadPath", "文件不存在");
                showFileMissingDialog();
            }

        }
    }

    /**
     * The positive button sets a flag in AppContext before closing this screen.
     */
    private void showFileMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("提示：播放文件异常，该视频无法播放，请删除后重新下载。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("去下载页删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppContext.getInstance().setTipShown(true);
                finish();
            }
        });
        builder.show();

    }


    /**
     * App mode 0 asks the server; any other mode builds the list from the local DB.
     */
    private void fetchByType(int albumId) {
        if (AppContext.getInstance().getAppMode() == 0) {
            ApiRequests.getAlbumMedias(albumId, albumCallback);
        } else {
            loadLocalAlbum();
        }
    }

    @Override
    public void onClick(View v) {

        // Pausing closes the current listening stretch. For example, a start at 10,000 ms and a
        // pause at 73,500 ms adds 63 seconds. Resuming opens a new stretch with a fresh start
        // time.
        if (v == playPauseButton) {
            if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
                musicService.pause2();
                playPauseButton.setImageResource(R.drawable.icon_music_play);
                pauseRotationKeepTime();
                playEndTime = System.currentTimeMillis();
                if (playStartTime > 0) {
                    playedSeconds += (int) (playEndTime - playStartTime) / 1000;
                }

            } else {
                resumeRotation();

                playStartTime = System.currentTimeMillis();
                musicService.resume();
                playPauseButton.setImageResource(R.drawable.icon_music_pause);


            }
        } else if (v == nextButton) {
            // A one-track list gets a toast. Otherwise the service moves to the next track, and
            // the activity reports the outgoing track and moves its own index in step.
            if (mediaList.size() == 1) {
                Toast.makeText(AudioActivity.this, "此合集只有一首音乐", Toast.LENGTH_SHORT).show();
            } else {
                musicService.playNext();
                pauseRotation();
                BehaviorStats.reportEnjoy(mediaPub, label);
                playNext();
            }
        } else if (v == previousButton) {
            if (mediaList.size() == 1) {
                Toast.makeText(AudioActivity.this, "此合集只有一首音乐", Toast.LENGTH_SHORT).show();
            } else {
                musicService.playPrevious();
                pauseRotation();
                BehaviorStats.reportEnjoy(mediaPub, label);
                playPrevious();
            }
        } else if (v == playlistButton) {
            // The fragment receives the album, the current vid and the loop flag, and calls back
            // through onItemClick and onLoopChanged.
            if (album != null) {
                PlayQueueFragment playlistFragment = new PlayQueueFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", album);
                bundle.putString("vid", switchToCurrentMedia);
                bundle.putBoolean("loop", loopSingle);
                playlistFragment.setArguments(bundle);
                playlistFragment.setQueueListener(this);

                playlistFragment.show(getSupportFragmentManager(), "playlistframent");
            } else {
                ToastUtils.showToast(this, "暂无播放列表");
            }

        } else if (v == loopButton) {
            // The icon and toast show the mode being switched to. The flag flips afterwards and is
            // stored in AppContext.
            if (loopSingle) {

                loopButton.setImageResource(R.drawable.icon_music_all_loop);
                ToastUtils.showToast(this, "列表循环");
            } else {
                loopButton.setImageResource(R.drawable.icon_music_single_loop);
                ToastUtils.showToast(this, "单曲循环");
            }
            loopSingle = !loopSingle;
            AppContext.getInstance().setAdEnabled(loopSingle);

        } else if (v == collectionButton) {
            toggleCollection();
        } else if (v == downloadButton) {
            onDownloadClicked();
        } else if (v == backTv) {
            finish();
        } else if (v == copyrightButton) {
            computePopupSize(AudioActivity.this);

            showCopyrightPopup(cancelTimer, R.layout.pop_copyright);

        }


    }

    /**
     * The argument is not read; each call flips the loop mode exactly as the loop button does.
     */
    @Override
    public void onLoopChanged(boolean playlist) {
        if (loopSingle) {
            loopButton.setImageResource(R.drawable.icon_music_all_loop);
            ToastUtils.showToast(this, "列表循环");
        } else {
            loopButton.setImageResource(R.drawable.icon_music_single_loop);
            ToastUtils.showToast(this, "单曲循环");
        }
        loopSingle = !loopSingle;
        AppContext.getInstance().setAdEnabled(loopSingle);
    }

    /**
     * Steps back one track. With 5 tracks, index 0 becomes 5 and then 4 after the decrement. The
     * play time is saved and the listening time reported for the outgoing track before
     * loadCurrentMedia replaces mediaPub. An empty list only shows a toast.
     */
    private void playPrevious() {

        // wrap around to the last track before stepping back
        if (currentIndex == 0) {
            currentIndex = mediaList.size();
        }

        if (mediaList.size() > 0) {
            MediaDbManager.getInstance().updatePlaytime(mediaPub, seekBar.getProgress());
            initCacheState = false;
            playPauseButton.setClickable(false);
            savedPosition = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
            currentIndex--;
            resetPlaybackUi();
            loadCurrentMedia();
            stopTimeTicker();
            currentTimeText.setText(formatTime(0));
            scheduleTimer.setText(formatTime(0));
        } else {
            ToastUtils.showToast(this, "已经到达第一首");
        }
    }

    /**
     * Mirror of playPrevious. With 5 tracks, index 4 becomes -1 and then 0 after the increment.
     * The same order applies: save and report the outgoing track, load the new one, stop the
     * ticker and zero both labels.
     */
    private void playNext() {
        if (currentIndex == mediaList.size() - 1) {
            currentIndex = -1;
        }

        if (mediaList.size() > 0) {
            MediaDbManager.getInstance().updatePlaytime(mediaPub, seekBar.getProgress());
            initCacheState = false;
            playPauseButton.setClickable(false);
            savedPosition = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
            currentIndex++;
            resetPlaybackUi();
            loadCurrentMedia();
            stopTimeTicker();
            currentTimeText.setText(formatTime(0));
            scheduleTimer.setText(formatTime(0));
        } else {
            ToastUtils.showToast(this, "已经到达最后一首");
        }
    }

    private void loadCurrentMedia() {
        if (mediaList.size() > 0) {

            mediaPub = mediaList.get(currentIndex);
            // The opening track's year-month and version are copied onto each entry as it becomes
            // current.
            mediaPub.setYearMonth(yearMonth);
            mediaPub.setVersion(version);
            switchToCurrentMedia = mediaList.get(currentIndex).getDataPath();
            AppContext.getInstance().setLastVid(switchToCurrentMedia);
            AppContext.getInstance().setCurrentMedia(mediaPub);
            if (MediaDbManager.getInstance().isNewMedia(mediaPub.getMedPubId())) {
                MediaDbManager.getInstance().markMediaRead(mediaPub.getMedPubId());
                AppContext.getInstance().setPaused(true);

            }
            cancelTimer.setText(mediaList.get(currentIndex).getName());
            if (AppContext.getInstance().getCollectedMedPubIds().contains(mediaList.get(currentIndex).getMedPubId())) {
                collectionButton.setImageResource(R.drawable.icon_media_collection_yes);
                collectionButton.setTag("1");
            } else {
                collectionButton.setImageResource(R.drawable.icon_media_collection_no);
                collectionButton.setTag("0");
            }
            if (TextUtils.isEmpty(mediaPub.getCopyright())) {
                copyrightButton.setVisibility(View.GONE);
            }
        }

        // The download button follows the DB row for the vid. With no row the button is left as it
        // was; a downloaded row locks it; any other row enables it again.
        MediaEntity entity = MediaDbManager.getInstance().getMediaByVid(switchToCurrentMedia);
        if (entity == null) {

            this.downloaded = false;
        } else if (entity.getDownloaded() == 1) {
            this.downloaded = true;
            downloadButton.setImageResource(R.drawable.icon_music_download_yes);
            downloadButton.setEnabled(false);

        } else {
            downloadButton.setImageResource(R.drawable.icon_music_download_no);
            downloadButton.setEnabled(true);
            this.downloaded = false;
        }
    }

    /**
     * Ends the outgoing track's session. The play icon is set from the player state, both seek bar
     * progress values are zeroed, and any open stretch is added to playedSeconds. A positive total
     * is reported to StatisticsReporter and ApiRequests against the current mediaPub, which is why
     * callers run this before mediaPub changes.
     */
    private void resetPlaybackUi() {
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            playPauseButton.setImageResource(R.drawable.icon_music_play);
        } else if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
            playPauseButton.setImageResource(R.drawable.icon_music_pause);
        }


        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        playEndTime = System.currentTimeMillis();
        // A playStartTime of 0 means no stretch is running: it is reset after each report.
        if (playStartTime > 0) {
            playedSeconds += (int) (playEndTime - playStartTime) / 1000;
        }

        if (playedSeconds > 0) {
            TrackInfo trackInfo = MediaPlayManager.getInstance(this).getTrackInfo();
            TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
            StatisticsReporter.getInstance().reportPlayTime("audio-play-time", mediaPub, mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", data.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", trackInfo != null ? trackInfo.getDescription() : "", playedSeconds);
            ApiRequests.reportVideoWatch(this, mediaPub, playedSeconds, statisticsCallback);
        }
        // Zeroing all three counters keeps the same seconds from being reported again by the next
        // switch or by onComplete.
        playStartTime = 0L;
        playEndTime = 0L;
        playedSeconds = 0;

    }


    private void preparePlayback(String vid) {

    }

    /**
     * A fresh helper is created on each tap. startDownload runs right away when permissions are
     * already held, or from the grant callback after a request.
     */
    private void onDownloadClicked() {
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onPermissionGranted() {
                startDownload();
            }
        });
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
        } else {
            startDownload();
        }
    }

    /**
     * Checks in order: low storage, already downloaded or queued, then the network. When
     * isAdLoaded is false and Wi-Fi is off, the user must first confirm a cellular download. The
     * bottom dialog then decides: true downloads the current track through downloadAuthCallback,
     * false queues the whole album via batchDownload.
     */
    private void startDownload() {
        if (StorageUtil.hasLowSpace()) {
            ToastUtils.showToast(this, "手机内部存储空间不足，请前往“个人中心”清除缓存，或在“本地视频”中删除部分文件");
        } else {
            if (isAlreadyDownloaded(mediaPub)) {
                ToastUtils.showToast(this, "不能重复下载");
            } else {
                if (!AppContext.getInstance().isAdLoaded()) {
                    if (!DeviceUtil.isWifiConnected(this)) {
                        confirmCellularDownload();
                    } else {
                        MusicBottomDialog dialog = new MusicBottomDialog();
                        dialog.show(getSupportFragmentManager(), "bottom");
                        dialog.setOnChiledViewClickListener(new MusicBottomDialog.OnChildViewClickListener() {
                            @Override
                            public void onChildViewClick(boolean value) {
                                if (value) {
                                    ApiRequests.getMediaPlayV2(switchToCurrentMedia, downloadAuthCallback);
                                } else {
                                    batchDownload();
                                }
                            }
                        });

                    }
                } else {
                    MusicBottomDialog dialog = new MusicBottomDialog();
                    dialog.show(getSupportFragmentManager(), "bottom");
                    dialog.setOnChiledViewClickListener(new MusicBottomDialog.OnChildViewClickListener() {
                        @Override
                        public void onChildViewClick(boolean value) {
                            if (value) {
                                ApiRequests.getMediaPlayV2(switchToCurrentMedia, downloadAuthCallback);
                            } else {
                                batchDownload();
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * The download-choice dialog appears only after the user confirms; cancelling just closes the
     * prompt.
     */
    private void confirmCellularDownload() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("是否允许4G网络下，下载该视频？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MusicBottomDialog downloadDialog = new MusicBottomDialog();
                downloadDialog.show(getSupportFragmentManager(), "bottom");

                downloadDialog.setOnChiledViewClickListener(new MusicBottomDialog.OnChildViewClickListener() {
                    @Override
                    public void onChildViewClick(boolean value) {
                        if (value) {
                            ApiRequests.getMediaPlayV2(switchToCurrentMedia, downloadAuthCallback);
                        } else {
                            batchDownload();
                        }
                    }
                });
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).create();
        dialog.show();

    }


    /**
     * Queues every media of the album that is not among its downloaded DB entries, each as a task
     * with quality FD and play URL m3u8, prepared through prepareDownloadTask. A worker thread
     * closes the progress dialog after 600 ms. A second thread reports each item to
     * StatisticsReporter one second apart, while the behaviour reports run at once on the calling
     * thread.
     */
    private void batchDownload() {
        final ProgressDialog dialog = ProgressDialog.show(AudioActivity.this, null, "稍后...", false, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600L);
                    dialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        ConcurrentLinkedQueue<DownloadTask> taskList = downloadManager.getDownloadingQueue();
        List<MediaEntity> downloadingList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(mediaPub.getAlbumId());
        final List<MediaEntity> list = MediaDbManager.getInstance().getMediasByAlbum(mediaPub.getAlbumId());
        list.removeAll(downloadingList);

        for (MediaEntity e : list) {
            for (DownloadTask queued : taskList) {
                e.getVid();
                queued.getVid();
            }

            DownloadTask taskentity = new DownloadTask();
            taskentity.setQuality("FD");
            taskentity.setVid(e.getVid());
            taskentity.setPosition(1);
            taskentity.setRetryCount(1);
            taskentity.setPlayUrl("m3u8");
            prepareDownloadTask(taskentity);
            MediaPub mediaPub = new MediaPub();
            mediaPub.setDataPath(e.getVid());
            mediaPub.setMedPubId(e.getMedPubId());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MediaEntity item : list) {
                    if (item == null) {
                        continue;
                    }
                    try {
                        Thread.currentThread();
                        Thread.sleep(1000L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Album name and id come from the activity's current mediaPub, not from each
                    // item.
                    TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
                    StatisticsReporter.getInstance().reportDownload(item.getType(), item.getAlbumYearMonth(), item.getName(), "" + item.getMediaId(), mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", data.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", "");
                }
            }
        }).start();
        for (MediaEntity item : list) {
            if (item == null) {
                continue;
            }
            MediaPub mediaPub = new MediaPub();
            mediaPub.setName(item.getName());
            mediaPub.setVersion(item.getAlbumVersion());
            mediaPub.setYearMonth(item.getAlbumYearMonth());
            BehaviorStats.reportDownload(mediaPub);
        }
    }

    /**
     * Fetches auth for one batch task. On success, the server's video id replaces the task's vid
     * and goes into its VidAuth with the new token. On failure, the task keeps its vid and borrows
     * the token held in playAuth. Both paths prepare the task at index 0 with an empty callback.
     */
    private void prepareDownloadTask(final DownloadTask task) {
        ApiRequests.getMediaPlayV2(task.getVid(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("AudioActivity", "onFailure: " + responseString);
                VidAuth vidAuth = new VidAuth();
                vidAuth.setVid(task.getVid());
                vidAuth.setPlayAuth(playAuth);
                vidAuth.setQuality(task.getQuality(), false);
                task.setVidAuth(vidAuth);
                downloadManager.prepareDownload(task, 0, new DownloadManager.PrepareCallback() {
                            @Override
                            public void onPrepared(MediaInfo mediaInfo) {

                            }
                        }
                );
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("AudioActivity", "onSuccess");
                AiyunPlay data = JsonUtil.fromJson(responseString, AiyunPlay.class);
                label = data.getLabel();
                VidAuth vidAuth = new VidAuth();
                vidAuth.setVid(data.getPlayAuth().getVideoMeta().getVideoId());
                vidAuth.setPlayAuth(data.getPlayAuth().getPlayAuth());
                vidAuth.setQuality(task.getQuality(), false);
                task.setVidAuth(vidAuth);
                task.setVid(data.getPlayAuth().getVideoMeta().getVideoId());
                task.setQuality(task.getQuality());


                downloadManager.prepareDownload(task, 0, new DownloadManager.PrepareCallback() {
                            @Override
                            public void onPrepared(MediaInfo mediaInfo) {

                            }
                        }
                );
            }
        });
    }

    /**
     * A collection id above maxSize is sent reduced by maxSize. The tag flips before the request
     * completes, so a second tap sends the opposite request; the callbacks restore the tag on
     * failure.
     */
    private void toggleCollection() {
        int remoteId = mediaPub.getMedPubId();
        if (remoteId > AppContext.maxSize) {
            remoteId -= AppContext.maxSize;
        }

        if (collectionButton.getTag().equals("1")) {
            ApiRequests.getCollectionMedia(remoteId, unfavoriteCallback);
            collectionButton.setTag("0");
        } else {


            ApiRequests.addCollection(remoteId, favoriteCallback);
            collectionButton.setTag("1");
        }
    }

    /**
     * Keeps only entries of type 1. Walking backwards keeps the indices of unvisited entries
     * stable.
     */
    private void removeNonAudio() {
        int size = mediaList.size();
        for (int i = size - 1; i >= 0; i--) {
            if (mediaList.get(i).getType() != 1) {
                mediaList.remove(i);
            }
        }
    }

    /**
     * Acts only on a 401 whose parsed error description contains expired; an unparsable body or
     * any other status is ignored. Code 0 comes from a failed token refresh and sends the user to
     * login. Any other code is saved and a refresh is started, after which tokenCallback re-sends
     * that request.
     */
    public void handleError(int statusCode, String errorString, int type) {
        ErrorMessage error = JsonUtil.fromJson(errorString, ErrorMessage.class);
        if (error != null && statusCode == 401) {
            if (error.getError_description().contains("expired")) {
                if (type == 0) {
                    LoginNavigator.startLoginActivity(this);
                } else {
                    pendingRetryType = type;
                    ApiRequests.refreshToken(tokenCallback);
                }
            }
        }
    }

    /**
     * Codes 1, 2, 3, 5, 6 and 7 re-send their request using the current mediaPub and vid; other
     * codes send nothing.
     */
    private void retryRequest(int type) {
        if (type == 1) {
            ApiRequests.getAlbumMedias(mediaPub.getAlbumId(), albumCallback);
        } else if (type == 2) {
            ApiRequests.addCollection(mediaPub.getMedPubId() > AppContext.maxSize ? mediaPub.getMedPubId() - AppContext.maxSize : mediaPub.getMedPubId(), favoriteCallback);
        } else if (type == 3) {
            ApiRequests.getCollectionMedia(mediaPub.getMedPubId() > AppContext.maxSize ? mediaPub.getMedPubId() - AppContext.maxSize : mediaPub.getMedPubId(), unfavoriteCallback);
        } else if (type == 5) {
            ApiRequests.getMediaPlayV2(switchToCurrentMedia, playAuthCallback);
        } else if (type == 6) {
            ApiRequests.getMediaPlayV2(switchToCurrentMedia, refreshAuthCallback);
        } else if (type == 7) {
            ApiRequests.getMediaPlayV2(switchToCurrentMedia, downloadAuthCallback);
        }
    }

    /**
     * Forwards results to the helper created in onDownloadClicked, so its grant callback can start
     * the download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Formats milliseconds as minutes and seconds with two-digit padding. For example, 125,000 ms
     * is 125 s, or 2 min 5 s, shown as 02:05. Minutes are not wrapped into hours, so 3,725,000 ms
     * gives 62:05.
     */
    private String formatTime(int duration) {
        int totalSeconds = duration / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return (minutes < 10 ? "0" + minutes : "" + minutes) +
                ":" +
                (seconds < 10 ? "0" + seconds : "" + seconds);
    }


    /**
     * Called when the player starts. It reports the start, saves watch history, enables the
     * button, starts the ticker, updates the notification, opens a listening stretch and spins the
     * disc from angle 0.
     */
    @Override
    public void onStart2() {
        reportPlayStart();
        MediaDbManager.getInstance().saveWatchHistory(mediaPub);
        playPauseButton.setImageResource(R.drawable.icon_music_pause);
        playPauseButton.setClickable(true);
        updateTimeDisplay();
        musicService.updateNotification(3);
        playStartTime = System.currentTimeMillis();
        startRotation();
    }

    /**
     * Sends the play report at once and the peak-time report after one second. The two later album
     * reports run only when cbsNumber appears in ChildStageUtil.allStagesCsv.
     */
    private void reportPlayStart() {
        TrackInfo trackInfo = MediaPlayManager.getInstance(this).getTrackInfo();
        TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
        StatisticsReporter.getInstance().reportMediaPlay(mediaPub, mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", data.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", trackInfo.getDescription());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatisticsReporter.getInstance().reportPeakTime(mediaPub.getYearMonth());
            }
        }, 1000);
        if (!ChildStageUtil.allStagesCsv.contains(cbsNumber)) {

            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 1.5 s, the start-of-album report goes out unless a preference keyed by the
                // album id is true. The day value comes from formatting now to a day string and
                // parsing it back.
                boolean played = PreferenceUtil.getBoolean(AudioActivity.this, String.valueOf(mediaPub.getAlbumId()), false);
                if (!played) {
                    Long now = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
                    TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
                    if (data == null) {
                        return;
                    }
                    String albumName = data.getName();
                    StatisticsReporter.getInstance().reportCollectionWatch(false, mediaPub.getYearMonth(), now.longValue(), cbsNumber, String.valueOf(System.currentTimeMillis()), "0", "0", albumName, String.valueOf(mediaPub.getAlbumId()));

                }
            }
        }, 1500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 2 s, a second report goes out unless the DB marks the album as ended or
                // the preference keyed by album id plus end is set.
                boolean tempEnded = MediaDbManager.getInstance().isAlbumEnded(mediaPub.getAlbumId());
                boolean localEnd = PreferenceUtil.getBoolean(AudioActivity.this, String.valueOf(mediaPub.getAlbumId()) + "end", false);

                if (!tempEnded && !localEnd) {
                    Long now = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
                    TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
                    if (data == null) {

                        return;
                    }
                    String albumName = data.getName();
                    StatisticsReporter.getInstance().reportCollectionWatch(true, mediaPub.getYearMonth(), now.longValue(), cbsNumber, String.valueOf(System.currentTimeMillis()), String.valueOf(System.currentTimeMillis()), "1", albumName, String.valueOf(mediaPub.getAlbumId()));

                }

            }
        }, 2000);
    }

    /**
     * Called when a track finishes. It closes the stretch, reports time, enjoyment and play
     * position for this track, then zeroes the counters and stops the ticker. The zeroing matters
     * because the playNext or replayCurrent that follows calls resetPlaybackUi, which would
     * otherwise report the same seconds again.
     */
    @Override
    public void onComplete() {
        pauseRotation();
        playEndTime = System.currentTimeMillis();
        if (playStartTime > 0) {
            playedSeconds += (int) (playEndTime - playStartTime) / 1000;
        }
        if (playedSeconds > 0) {
            TrackInfo trackInfo = MediaPlayManager.getInstance(this).getTrackInfo();
            TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
            StatisticsReporter.getInstance().reportPlayTime("audio-play-time", mediaPub, mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", data.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", trackInfo.getDescription(), playedSeconds);
            ApiRequests.reportVideoWatch(this, mediaPub, playedSeconds, statisticsCallback);
        }

        BehaviorStats.reportEnjoy(mediaPub, label);

        MediaDbManager.getInstance().updatePlaytime(mediaPub, seekBar.getProgress());

        playStartTime = 0L;
        playEndTime = 0L;
        playedSeconds = 0;
        stopTimeTicker();
        AppContext.getInstance().setLastVid(switchToCurrentMedia);
        AppContext.getInstance().setCurrentMedia(mediaPub);
        if (loopSingle) {
            replayCurrent();
        } else {
            playNext();
        }
    }

    /**
     * Reloads the same track: resetPlaybackUi and loadCurrentMedia run without changing
     * currentIndex.
     */
    private void replayCurrent() {
        playPauseButton.setClickable(false);
        currentTimeText.setText(formatTime(0));
        scheduleTimer.setText(formatTime(0));
        resetPlaybackUi();
        loadCurrentMedia();
    }

    /**
     * The buffered position from the service is shown as the seek bar's secondary progress.
     */
    @Override
    public void onProgress(int bufferedPosition) {
        seekBar.setSecondaryProgress(bufferedPosition);
    }

    /**
     * Turns tick updates back on after a seek and restarts the loop that updateTimeDisplay
     * stopped.
     */
    @Override
    public void onRelease() {
        updateProgressEnabled = true;
        startTimeTicker();
    }

    /**
     * Playlist selection. The outgoing track is reported and saved, and resetPlaybackUi runs while
     * mediaPub still points at it. Only then do the index, the service index and mediaPub change,
     * and the service plays the chosen entry.
     */
    @Override
    public void onItemClick(int index) {
        BehaviorStats.reportEnjoy(mediaPub, label);
        initCacheState = false;

        savedPosition = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
        MediaDbManager.getInstance().updatePlaytime(mediaPub, seekBar.getProgress());
        resetPlaybackUi();
        currentIndex = index;
        musicService.setIndex(currentIndex);
        loadCurrentMedia();
        musicService.playAt(index);
    }

    /**
     * Loop mode is read back from AppContext each time the screen resumes, so a change made while
     * the screen was in the background shows up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(AudioActivity.this, "音频播放");
        if (AppContext.getInstance().isAdEnabled()) {
            loopButton.setImageResource(R.drawable.icon_music_single_loop);
            loopSingle = true;
        } else {
            loopButton.setImageResource(R.drawable.icon_music_all_loop);
            loopSingle = false;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();


    }

    /**
     * Caps the music stream at 30% of its maximum. With a maximum of 15 the threshold is 4.5, so a
     * volume of 5 is cut to (int) 4.5 = 4, while 4 and below stay as they are.
     */
    private void lowerVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume > maxVolume * 0.3) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * 0.3), 0);
        }
    }

    /**
     * The popup is half the screen width plus 20 dp wide and 30% of the screen height tall. A 1080
     * x 1920 screen gives 540 px plus 20 dp by 576 px.
     */
    private void computePopupSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        popupWidth = width / 2 + DeviceUtil.dipToPxByDensity(20f);
        popupHeight = (int) (height * .3);
    }

    private void showCopyrightPopup(View parent, int layout) {

        View contentView = LayoutInflater.from(this).inflate(layout, null);
        TextView copyrightTitle = contentView.findViewById(R.id.copyright_title);
        copyrightTitle.setText(mediaPub.getCopyright());
        copyrightPopup = new PopupWindow(contentView, popupWidth, popupHeight);
        WindowManager.LayoutParams wlBackground = getWindow().getAttributes();
        wlBackground.alpha = 0.6f;
        getWindow().setAttributes(wlBackground);
        copyrightPopup.setOutsideTouchable(true);
        copyrightPopup.setFocusable(true);
        ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
        copyrightPopup.setBackgroundDrawable(colorDrawable);
        copyrightPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        copyrightPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Detaches the listener, animator and service first. When the player is in state 3, playback
     * is left running and only a flag is set. Otherwise the service is stopped, notification 1 is
     * cancelled, any unreported listening seconds are sent, and the shared player is stopped,
     * released and its stored position reset to 0. The receiver is unregistered under the same
     * flag that registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadManager != null && downloadListener != null) {
            downloadManager.removeDownloadListener(downloadListener);
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }

        this.unbindService(serviceConnection);


        AppContext.getInstance().setLastVid(switchToCurrentMedia);
        AppContext.getInstance().setCurrentMedia(mediaPub);


        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {

            AppContext.getInstance().setDownloadActive(true);

        } else {
            Log.e("AudioActivity", "onDestroy: ");
            stopService(new Intent(this, MusicService.class));
            AppContext.getInstance().setDownloadActive(false);
            if (MusicService.notificationManager != null) {
                MusicService.notificationManager.cancel(1);
            }
            savedPosition = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
            if (playedSeconds > 0) {
                TrackInfo trackInfo = MediaPlayManager.getInstance(this).getTrackInfo();
                TbAlbum data = MediaDbManager.getInstance().getAlbumById(mediaPub.getAlbumId());
                StatisticsReporter.getInstance().reportPlayTime("audio-play-time", mediaPub, mediaPub.getAlbumId() > AppContext.maxSize ? "1" : "0", data.getName(), mediaPub.getAlbumId() > AppContext.maxSize ? mediaPub.getAlbumId() - AppContext.maxSize + "" : mediaPub.getAlbumId() + "", trackInfo.getDescription(), playedSeconds);
                ApiRequests.reportVideoWatch(this, mediaPub, playedSeconds, statisticsCallback);
            }
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().release();

            MediaPlayManager.getInstance(getApplicationContext()).setCurrentPosition(0L);

        }

        if (earHealthEnabled) {
            unregisterReceiver(headsetReceiver);
        }
        sendBroadcast(new Intent("action.Audio"));
    }

    /**
     * Checks the downloaded DB entries first and then the live download queue, both by vid against
     * the track's data path. An empty queue returns false straight away.
     */
    private boolean isAlreadyDownloaded(MediaPub mediaPub) {
        List<MediaEntity> list = MediaDbManager.getInstance().getDownloadedMedias();
        for (MediaEntity e : list) {
            if (TextUtils.equals(mediaPub.getDataPath(), e.getVid())) {
                return true;
            }
        }

        DownloadManager downloadMgr = DownloadManager.getInstance(this);
        ConcurrentLinkedQueue<DownloadTask> taskList = downloadMgr.getDownloadingQueue();
        int size = taskList.size();
        if (size == 0) {
            return false;
        }
        Iterator<DownloadTask> iterator = taskList.iterator();
        while (iterator.hasNext()) {
            DownloadTask t = iterator.next();
            if (mediaPub.getDataPath().equals(t.getVid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records whether the player is in state 3 when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "音频播放");
        super.onPause();

        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            AppContext.getInstance().setDownloadActive(true);
        } else {
            AppContext.getInstance().setDownloadActive(false);
        }
    }

    /**
     * The service has already advanced. Unlike the button path in onClick, this only updates the
     * activity's index and views without calling the service again.
     */
    @Override
    public void onNext() {
        pauseRotation();
        BehaviorStats.reportEnjoy(mediaPub, label);
        playNext();

    }

    /**
     * Same as onNext, but for a step back driven by the service.
     */
    @Override
    public void onPrevious() {
        pauseRotation();
        BehaviorStats.reportEnjoy(mediaPub, label);
        playPrevious();
    }

    /**
     * Treated as a restart of the current track.
     */
    @Override
    public void onPause2() {
        replayCurrent();
    }

    /**
     * Pauses the disc but keeps its angle, so a later resume continues from there.
     */
    @Override
    public void onError() {

        playPauseButton.setImageResource(R.drawable.icon_music_play);
        pauseRotationKeepTime();
    }

    @Override
    public void onResume2() {
        playPauseButton.setImageResource(R.drawable.icon_music_pause);
        resumeRotation();
    }

    /**
     * Called when the service asks this screen to close.
     */
    @Override
    public void onClose() {

        finish();
    }

    @Override
    public void onPlayStateChanged(int state) {
    }

    private void onPlayAuthRequested() {
    }

    /**
     * Falls back to state 5 when no context, manager or player exists. Any state other than 3
     * counts as a new play for BehaviorStats.
     */
    private void checkCacheState() {
        final Context ctx = getApplicationContext();
        int state = (ctx != null && MediaPlayManager.getInstance(ctx) != null && MediaPlayManager.getInstance(ctx).getPlayer() != null) ? MediaPlayManager.getInstance(ctx).getPlayState() :
                5;

        if (state != 3) {
            BehaviorStats.startPlay();
        }
    }

    /**
     * Spins the disc one full turn, from 0 to 359 degrees, every 10 seconds, and repeats
     * indefinitely.
     */
    ObjectAnimator rotateAnimator;

    /**
     * Always restarts from angle 0, discarding any previous animator and saved time.
     */
    private void startRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator.end();
            rotateAnimator = null;
        }
        rotateAnimator = ObjectAnimator.ofFloat(discImage, "rotation", new float[]{0f, 359f});
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(10000);
        rotateAnimator.start();
        rotationElapsed = 0;
    }

    /**
     * Continues from rotationElapsed. For example, a pause at 4,200 ms resumes at about 151
     * degrees (4,200 / 10,000 x 359). If no animator exists, one is created first with a saved
     * time of 0.
     */
    private void resumeRotation() {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(discImage, "rotation", new float[]{0f, 359f});
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setDuration(10000);
            rotationElapsed = 0;
            rotateAnimator.start();
        } else {
            rotateAnimator.start();
        }
        rotateAnimator.setCurrentPlayTime(rotationElapsed);
    }

    /**
     * Ends the animator and zeroes the saved time, so the next resume starts from 0 degrees,
     * unlike pauseRotationKeepTime.
     */
    private void pauseRotation() {
        if (rotateAnimator == null) {
            return;
        }
        rotationElapsed = 0;
        rotateAnimator.end();
        rotateAnimator.pause();
    }

    /**
     * Pauses and stores the current play time, so resumeRotation can continue at the same angle.
     */
    private void pauseRotationKeepTime() {
        if (rotateAnimator == null) {
            return;
        }
        rotateAnimator.pause();
        rotationElapsed = rotateAnimator.getCurrentPlayTime();
    }

    /**
     * Milliseconds into the rotation to restore on resume; it is 0 after startRotation or
     * pauseRotation.
     */
    long rotationElapsed = 0;


    private void startProgressTick() {
        stopProgressTick();
        timerHandler1.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopProgressTick() {
        timerHandler1.removeMessages(0);
    }


}
