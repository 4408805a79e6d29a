/*
 * Foreground service that plays a list of MediaPub items through the shared MediaPlayManager
 * player and mirrors playback in an ongoing notification with previous, play/pause, next and close
 * buttons. Binding with a MediaPub extra starts playback unless the player already reports
 * playing. prepareAndPlay plays a downloaded file from disk or fetches a play auth over HTTP,
 * refreshing the access token after an expired 401. Player callbacks start playback once prepared
 * and move on at completion, while button presses arrive as broadcasts at MusicReceiver. One
 * PlayerListener, set through setOnMusicListener, is told of each change.
 */
package com.qh.tesla.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.MediaEntity;

public class MusicService extends Service {
    private int state = 0;
    //播放地址
    String dataPath;
    /**
     * Filled from the play-auth response; prepareVidPlayer reads playAuth when it builds the
     * source.
     */
    String playAuth;
    String label;


    private MediaPub currentMedia;
    /**
     * Position of currentMedia in playlist; playNext and playPrevious wrap it around both ends.
     */
    int index= 0;

    private List<MediaPub> playlist = new ArrayList<>();
    private RemoteViews notificationViews;
    private int notificationId = 1;
    /**
     * Static and built in onCreate together with notificationManager; updateNotification and the
     * close action need both to be set first.
     */
    private static Notification notification;
    public static NotificationManager notificationManager;
    private PlayerListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        currentMedia = (MediaPub) intent.getSerializableExtra("MediaPub");
        // Without the extra, the binder is returned and nothing plays. If the manager already
        // reports state 3 (playing), the early return leaves that playback running, although
        // currentMedia now holds the extra's item.
        if (currentMedia != null) {
            // 3: playing
            if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
                return new LocalBinder();
            }
            dataPath = currentMedia.getDataPath();
            AppContext.getInstance().setLastVid(dataPath);
            AppContext.getInstance().setCurrentMedia(currentMedia);

            prepareAndPlay();
        }
        return new LocalBinder();
    }

    public void prepareAndPlay() {
        MediaEntity booksmedia = null;
        // With more than one stored record for the same vid, the lookup switches to the MedPub id
        // to pick one record; with zero or one record the vid is used directly.
        int countMediaByVid = MediaDbManager.getInstance().countMediaByVid(dataPath);
        if (countMediaByVid == 0 || countMediaByVid == 1) {
            booksmedia = MediaDbManager.getInstance().getMediaByVid(dataPath);
        } else {
            booksmedia = MediaDbManager.getInstance().getMediaByMedPubId(currentMedia.getMedPubId());
        }

        // No local record: a play auth is requested over the network, and playback continues in
        // playAuthCallback.
        if (booksmedia == null) {
            boolean networkAvailable = DeviceUtil.isNetworkAvailable();
            if (!networkAvailable) {
                ToastUtils.showToast(this, "网络异常，请切换网络。");
                return;
            }
            ApiRequests.getMediaPlayV2(currentMedia.getDataPath(), playAuthCallback);
        } else {
            // Downloaded items play from the stored file path without the network; when that file
            // no longer exists, no source is set and no message is shown.
            if (booksmedia.getDownloaded() == 1) {
                String downloadPath = booksmedia.getDownloadPath();
                File file = new File(downloadPath);
                if (file.exists()) {
                    UrlSource urlSource = new UrlSource();
                    urlSource.setUri(booksmedia.getDownloadPath());
                    urlSource.setTitle(booksmedia.getName());
                    MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDataSource(urlSource);
                    MediaPlayManager.getInstance(getApplicationContext()).getPlayer().prepare();
                    // Sets playerCallback on the manager again so onPrepared2 starts this local
                    // source.
                    initPlayer();
                }
            } else {
                boolean networkAvailable = DeviceUtil.isNetworkAvailable();
                if (!networkAvailable) {
                    ToastUtils.showToast(this, "网络异常，请切换网络。");
                    return;
                }
                ApiRequests.getMediaPlayV2(currentMedia.getDataPath(), playAuthCallback);
            }
        }

    }


    /**
     * The items are added to the service's own list, so later changes to the caller's list don't
     * affect it; null leaves the list empty.
     */
    public void setPlaylist(List<MediaPub> playlist) {
        this.playlist.clear();
        if (playlist != null) {
            this.playlist.addAll(playlist);
        }
    }

    /**
     * Only moves the cursor; nothing plays until playNext, playPrevious or playAt.
     */
    public void setIndex(int index){
        this.index =index;
    }

    /**
     * Stops the current item and sets the saved position to 0 before preparing, so the chosen item
     * starts from its beginning; position must lie within playlist or get throws
     * IndexOutOfBoundsException.
     */
    public void playAt(int position) {
        index =position;
        currentMedia = playlist.get(index);

        dataPath = playlist.get(index).getDataPath();
        AppContext.getInstance().setLastVid(dataPath);
        AppContext.getInstance().setCurrentMedia(currentMedia);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
        MediaPlayManager.getInstance(getApplicationContext()).setCurrentPosition(0L);
        prepareAndPlay();
    }


    /**
     * Returned from onBind so a client bound in the same process can call this service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Order matters: buildNotification uses notificationViews from buildRemoteViews, and
        // startForeground below needs the built notification.
        buildRemoteViews();
        buildNotification();
        registerActionReceiver();
        initPlayer();
        initReserved();
        if (Build.VERSION.SDK_INT < 18) {
            // Below API 18, start in foreground with an empty notification
            startForeground(notificationId, new Notification());
        } else {
            // Set Service to foreground level
            startService(new Intent(this, MusicInnerService.class));
            // Show status bar icon
            startForeground(notificationId, notification);
        }
    }


    /**
     * Routes the shared player manager's events to playerCallback; called at creation and again
     * for each local file.
     */
    private void initPlayer() {
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(playerCallback);
        MediaPlayManager.getInstance(getApplicationContext()).bindPlayerListeners();
    }

    private MusicReceiver receiver;

    /**
     * 注册广播
     */
    private void registerActionReceiver() {
        // These plain action strings match the broadcasts that the notification buttons send, as
        // set up in buildRemoteViews.
        IntentFilter filter = new IntentFilter();
        receiver = new MusicReceiver();
        filter.addAction("ACTION_OPT_MUSIC_PLAY");
        filter.addAction("ACTION_OPT_MUSIC_NEXT");
        filter.addAction("ACTION_OPT_MUSIC_LAST");
        filter.addAction("ACTION_OPT_MUSIC_CLOSE");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("MusicService", "onDestroy: ");
        // Removes the notification and unregisters the receiver registered in onCreate.
        stopForeground(true);
        unregisterReceiver(receiver);
    }

    /**
     * On success, stores playAuth and label and then prepares the player for dataPath; a failure
     * goes to handleAuthError tagged as a media fetch.
     */
    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleAuthError(statusCode, responseString, ACTION_PREPARE_GET_MEDIA);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay play = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = play.getPlayAuth().getPlayAuth();
            label = play.getLabel();
            prepareVidPlayer(dataPath);
        }
    };

    /**
     * On success, saves the new access token and repeats the play-auth request for dataPath; a
     * failure is tagged so that an expired refresh leads to the login screen instead of another
     * refresh.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleAuthError(statusCode, responseString, ACTION_REFRESH_TOKEN);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Map<String, Object> data = JsonUtil.parseMap(responseString);
            String token = data.get("access_token").toString();
            AppContext.getInstance().setAccessToken(token);
            // 刷新token成功, 重新发送未发送成功的请求
            ApiRequests.getMediaPlayV2(dataPath, playAuthCallback);
        }
    };

    /**
     * Acts only on a 401 whose JSON error description contains "expired": a failed media fetch
     * triggers a token refresh, and a failed refresh opens login. Other status codes, and bodies
     * that parse to null, do nothing.
     */
    public void handleAuthError(int statusCode, String responseString, int action) {
        ErrorMessage error = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (error != null) {
            if (statusCode == 401) {
                if (error.getError_description().contains("expired")) {
                    if (ACTION_REFRESH_TOKEN == action) {
                        LoginNavigator.startLoginActivity(this);
                    } else {
                        // refresh token
                        ApiRequests.refreshToken(tokenCallback);
                    }
                }
            }
        }
    }

    /**
     * Tags that tell handleAuthError which request failed.
     */
    private final static int ACTION_PREPARE_GET_MEDIA = 5;
    private final static int ACTION_REFRESH_TOKEN = 0;

    private void prepareVidPlayer(String vid) {
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(vid);
        // Requests HQ quality; playback itself starts in onPrepared2 once prepare finishes.
        vidAuth.setQuality("HQ", false);
        vidAuth.setPlayAuth(playAuth);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDataSource(vidAuth);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().prepare();
    }


    /**
     * Prepared starts the player and shows the pause icon; completion either prepares the current
     * dataPath again or advances with playNext.
     */
    MediaPlayManager.PlayerCallback playerCallback = new MediaPlayManager.PlayerCallback() {

        @Override
        public void onPrepared2() {
            //准备成功
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
            updateNotification(3);
            if (listener != null) {
                listener.onStart2();
            }
        }


        // Completion is acted on only while a listener is set; with none, playback stops at the
        // end of the item.
        @Override
        public void onCompletion2() {
            //完成播放
            if (listener != null) {
                listener.onComplete();
                // With ads enabled, prepareAndPlay runs again for the same dataPath instead of
                // moving to the next item.
                if (AppContext.getInstance().isAdEnabled()) {
                    listener.onPause2();
                    prepareAndPlay();
                } else {
                    playNext();
                }
            }
        }

        @Override
        public void onBufferingUpdate(int i) {
            //网络缓冲
            if (listener != null) {
                listener.onProgress(i);
            }
        }

        @Override
        public void onSeekComplete2() {
            //跳转成功
            if (listener != null) {
                listener.onRelease();
            }

        }

        @Override
        public void onError2(ErrorInfo errorInfo) {
            //错误播放
        }

        @Override
        public void onTrackChanged(TrackInfo trackInfo) {
            //轨道切换成功
        }

        @Override
        public void onTrackChangeFailed(TrackInfo fromTrack, ErrorInfo errorInfo) {
            //轨道切换失败
        }
    };

    /**
     * Restarts the shared player and passes state 3, so the notification button shows the pause
     * icon.
     */
    public void resume() {
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
        updateNotification(3);
        if (listener != null) {
            listener.onResume2();

        }
    }

    /**
     * Any state other than 3 makes updateNotification show the play icon; the listener hears of
     * the pause through onError.
     */
    public void pause2() {
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
        updateNotification(4);
        if (listener != null) {
            listener.onError();
        }
    }


    /**
     * Wraps to the start: at the last index, index becomes -1 so the increment gives 0, e.g. with
     * size 3, index 2 becomes -1 and then 0. An empty list only shows a toast.
     */
    public void playNext() {
        // Puts the manager out of state 3 (playing) while the item is switched.
        MediaPlayManager.getInstance(getApplicationContext()).setPlayState(4);
        if (index == playlist.size()-1){
            index = -1;
        }
        if (playlist.size() > 0) {
            index = ++index;
            currentMedia = playlist.get(index);

            dataPath = playlist.get(index).getDataPath();

            AppContext.getInstance().setLastVid(dataPath);
            AppContext.getInstance().setCurrentMedia(currentMedia);

            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
            MediaPlayManager.getInstance(getApplicationContext()).setCurrentPosition(0L);
            prepareAndPlay();
        } else {
            ToastUtils.showToast(this, "已经到达最后一首");
        }
    }

    public void playPrevious() {
        MediaPlayManager.getInstance(getApplicationContext()).setPlayState(4);

        // Wraps to the end: index 0 becomes size so the decrement gives the last index, e.g. with
        // size 3, index 0 becomes 3 and then 2.
        if (index == 0) {
            playlist.size();
            index = playlist.size();
        }
        if (playlist.size() > 0) {
            index = --index;
            currentMedia = playlist.get(index);
            dataPath = playlist.get(index).getDataPath();
            AppContext.getInstance().setLastVid(dataPath);
            AppContext.getInstance().setCurrentMedia(currentMedia);

            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
            MediaPlayManager.getInstance(getApplicationContext()).setCurrentPosition(0L);
            prepareAndPlay();
        } else {
            ToastUtils.showToast(this, "已经到达第一首");
        }
    }


    private void initReserved() {
    }

    /**
     * Play toggles on state 3; previous and next tell the listener first and then move in the
     * playlist; close saves the position and shuts the player down.
     */
    public class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("MusicService", "onReceive: " + action
            );
            if (action.equals("ACTION_OPT_MUSIC_PLAY")) {

                if (MediaPlayManager.getInstance(AppContext.getInstance()).getPlayState() == 3) {

                    pause2();
                } else {
                    resume();
                }
            } else if (action.equals("ACTION_OPT_MUSIC_LAST")) {
                if (listener != null) {
                    listener.onPrevious();
                }
                playPrevious();
            } else if (action.equals("ACTION_OPT_MUSIC_NEXT")) {
                if (listener != null) {
                    listener.onNext();
                }
                playNext();
            } else if (action.equals("ACTION_OPT_MUSIC_CLOSE")) {
                // Saves currentMedia's playback position before the player is stopped and
                // released, then clears the download flag, broadcasts action.Audio and removes the
                // notification.
                MediaDbManager.getInstance().updatePlaytime(currentMedia,MediaPlayManager.getInstance(AppContext.getInstance()).getCurrentPosition());
                MediaPlayManager.getInstance(AppContext.getInstance()).setPlayState(0);
                MediaPlayManager.getInstance(AppContext.getInstance()).getPlayer().stop();
                MediaPlayManager.getInstance(AppContext.getInstance()).getPlayer().release();
                AppContext.getInstance().setDownloadActive(false);
                Intent it = new Intent("action.Audio");
                sendBroadcast(it);
                if (listener != null) {
                    listener.onClose();
                }
                stopForeground(true);
                notificationManager.cancel(notificationId);

            }
        }
    }


    private void buildRemoteViews() {
        //绑定自定义通知layout
        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_music);
        //上一首
        Intent lastIntent = new Intent("ACTION_OPT_MUSIC_LAST");
        // Each button sends a broadcast caught by MusicReceiver; all four use request code 0 but
        // remain separate PendingIntents because their actions differ.
        PendingIntent lastPendingIntent = PendingIntent.getBroadcast(
                this, 0, lastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.iv_notification_last, lastPendingIntent);
        //播放/暂停
        Intent playIntent = new Intent("ACTION_OPT_MUSIC_PLAY");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(
                this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.iv_notification_play, playPendingIntent);

        //下一首
        Intent nextIntent = new Intent("ACTION_OPT_MUSIC_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(
                this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.iv_notification_next, nextPendingIntent);
        //关闭
        Intent closeIntent = new Intent("ACTION_OPT_MUSIC_CLOSE");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(
                this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.iv_notification_close, closePendingIntent);


    }

    private void buildNotification() {
        // The channel is created before the builder uses the play_control id, which Android O and
        // later require.
        createNotificationChannel("play_control", "播放控制",
                NotificationManager.IMPORTANCE_HIGH);

        // Tapping the notification body sends a broadcast to NotificationClickReceiver instead of
        // opening an activity directly.
        Intent intent = new Intent(getApplicationContext(), NotificationClickReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing and not auto-cancelled, so it stays until cancelled in code; alerting only once
        // keeps later notify calls silent.
        notification = new NotificationCompat.Builder(this, "play_control")
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContent(notificationViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }

    /**
     * 创建Notification Channel
     */
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // Stores the manager in the static field used by updateNotification and the close action;
        // below Android O no channel is created.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 更新通知
     */
    public void updateNotification(int state) {
        // Only state 3 counts as playing and shows the pause icon; the title stays unchanged when
        // currentMedia is null. notify reposts the same notification, whose content is these
        // updated RemoteViews.
        boolean isPlay = state == 3;
        if (isPlay) {
            notificationViews.setImageViewResource(
                    R.id.iv_notification_play, R.drawable.icon_notification_pause);
        } else {
            notificationViews.setImageViewResource(
                    R.id.iv_notification_play, R.drawable.icon_notification_play);
        }
        if (currentMedia != null) {
            notificationViews.setTextViewText(R.id.iv_notification_title, currentMedia.getName());
        }
        Log.e("MusicService", "updateNotificationShow: notify");
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Holds a single listener: each call replaces the previous one, and null turns the callbacks
     * off.
     */
    public void setOnMusicListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the service makes as playback changes; pause2 reports through onError, and seek
     * completion through onRelease.
     */
    public interface PlayerListener {
        void onStart2();

        void onNext();

        void onPrevious();

        void onProgress(int progress);

        void onPause2();

        void onError();

        void onResume2();

        void onClose();

        void onRelease();

        void onComplete();
    }


}
