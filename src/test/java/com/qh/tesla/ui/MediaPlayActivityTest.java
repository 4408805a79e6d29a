/*
 * Drives the video and audio players under Robolectric against one BackendServer that is shared by
 * every test of the class, checking play state, watch history, casting to a TV, play reports, the
 * mobile-data warning, the watch-time limit and the trial lock. setUp resets the app singletons,
 * signs in 13800000001 and stores album 201, because the played media belong to that album and
 * watch history needs it. Tests get a play intent from TestApp.play, build the screen or
 * MusicService with it, wait for MediaPlayManager to reach state 3, then advance the main looper
 * with idleFor to move playback time forward. MediaPlayManager is fetched with the application, so
 * every screen in a test works on the same player.
 */
package com.qh.tesla.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aliyun.player.AliPlayer;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.qh.tesla.R;
import com.qh.tesla.TestApp;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.HomeTabVIPBean;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.fragment.PlayQueueFragment;
import com.qh.tesla.player.PlayState;
import com.qh.tesla.service.MusicService;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.widget.TVSelectDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ralrono.th.greeandao.HistoryMedia;
import server.BackendServer;

/** The players: a video screen run to its end, cast to a TV, its play reports and network warning; the audio service and its notification actions, a trial lock. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayActivityTest {
    /**
     * Static because it is started once before the class and stopped once after it; state it
     * records, such as stats, carries over between tests.
     */
    private static BackendServer backend;
    private Application app;
    private HomeTabVIPBean album;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(18080);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Resets the singletons before sign-in so player, login and database state from the
        // previous test is gone.
        TestApp.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed in as 13800000001; the second-account test switches accounts
        // itself.
        TestApp.signIn(backend, "13800000001");
        // The free album 201 as the home screen stores it: watch history needs the album.
        album = new HomeTabVIPBean();
        album.setId(201);
        album.setName("儿歌精选");
        album.setYearsMonth("201707");
        album.setTimeUpdated("2019-06-01 10:00:00");
        album.setVersionMark("非会员");
        // Stored through the same path the home screen uses, so the player finds album 201 when it
        // records history.
        MediaDbManager.getInstance().saveVipAlbum(album);
    }

    @Test
    public void videoPlaysThroughToTheEndAndIsInTheWatchHistory() throws Exception {
        // With 0 as the third argument, TestApp.play picks MediaPlayActivity; the audio tests pass
        // 1 and get AudioActivity.
        Intent intent = TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"));
        assertEquals(MediaPlayActivity.class.getName(), intent.getComponent().getClassName());
        MediaPlayActivity activity = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup().get();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        // Runs the looper until the player reports state 3; the assertion that follows repeats the
        // check so a timeout fails with the values.
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        assertEquals(3, player.getPlayState());
        assertEquals("v2001", activity.currentMedia.getDataPath());

        // Advances the looper clock by the video's length plus 2 seconds, so playback passes its
        // end with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(AliPlayer.DURATION_MS + 2000, TimeUnit.MILLISECONDS);
        // The player must have moved from 3 to state 6 once the end is passed.
        assertEquals(6, player.getPlayState());
        List<HistoryMedia> history = MediaDbManager.getInstance().getWatchHistory();
        // Exactly one entry: the single video watched, recorded once.
        assertEquals(1, history.size());
        assertEquals("v2001", history.get(0).getDataPath());
    }

    /** Another account watching the same video on this phone leaves it in the first account's watch history. */
    @Test
    public void anotherAccountWatchingTheSameVideoLeavesItInTheFirstOnesHistory() throws Exception {
        // The one player singleton serves both screens, so each wait below refers to the same
        // object.
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        ActivityController<MediaPlayActivity> first = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup();
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        assertEquals(1, MediaDbManager.getInstance().getWatchHistory().size());
        // The first screen is fully closed before the account changes, so it can write no more
        // history under the second account.
        first.pause().stop().destroy();

        TestApp.signIn(backend, "13800000002");
        // The album is stored again after the switch because history needs it under the account
        // now signed in.
        MediaDbManager.getInstance().saveVipAlbum(album);
        Robolectric.buildActivity(MediaPlayActivity.class, TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup();
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // The second account gets its own single entry for the same video.
        assertEquals(1, MediaDbManager.getInstance().getWatchHistory().size());

        TestApp.signIn(backend, "13800000001");
        // After switching back, the first account's entry is still there, so the other account's
        // viewing did not replace it.
        List<HistoryMedia> history = MediaDbManager.getInstance().getWatchHistory();
        assertEquals(1, history.size());
        assertEquals("v2001", history.get(0).getDataPath());
    }

    @Test
    public void audioPlaysInMusicServiceAndTheNotificationPlaysPausesAndSkips() throws Exception {
        // Two audio items (third argument 1) from different albums, 201 and 202, forming the
        // playlist for the next-track step.
        MediaPub first = TestApp.media(2002, "v2002", 1, 201, "v2002"), second = TestApp.media(2003, "v2003", 1, 202, "v2003");
        // As the app opens audio: startPlayback creates the player, then AudioActivity starts MusicService.
        Intent screen = TestApp.play(first);
        assertEquals(AudioActivity.class.getName(), screen.getComponent().getClassName());
        // The service gets the same MediaPub that the audio screen intent carries, as if
        // AudioActivity had started it.
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class,
                new Intent(app, MusicService.class).putExtra("MediaPub", screen.getSerializableExtra("MediaPub"))).create();
        final List<String> heard = new ArrayList<>();
        // A dynamic proxy stands in for the listener and records the name of each method called,
        // in order, returning null.
        controller.get().setOnMusicListener((MusicService.PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MusicService.PlayerListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        // The playlist is set before bind, so next has a second item to move to.
        controller.get().setPlaylist(Arrays.asList(first, second));
        controller.bind();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        assertEquals(3, player.getPlayState());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service has posted its notification under id 1 once playing.
        assertNotNull(shadowOf(nm).getNotification(1));

        // The play action toggles: the first broadcast takes the player from 3 to 4, the second
        // back to 3.
        app.sendBroadcast(new Intent("ACTION_OPT_MUSIC_PLAY"));
        TestApp.idleUntil(() -> player.getPlayState() == 4);
        assertEquals(4, player.getPlayState());
        app.sendBroadcast(new Intent("ACTION_OPT_MUSIC_PLAY"));
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        assertEquals(3, player.getPlayState());

        // The next action switches the current media to the second item and plays it, so the wait
        // checks both path and state.
        app.sendBroadcast(new Intent("ACTION_OPT_MUSIC_NEXT"));
        TestApp.idleUntil(() -> "v2003".equals(AppContext.getInstance().getCurrentMedia().getDataPath()) && player.getPlayState() == 3);
        assertEquals("v2003", AppContext.getInstance().getCurrentMedia().getDataPath());
        assertEquals(3, player.getPlayState());
        // The full, ordered list of listener calls over the test, onError included.
        assertEquals(Arrays.asList("onStart2", "onError", "onResume2", "onNext", "onStart2"), heard);
    }

    /** In an album of a video and two songs, "next" on the audio screen plays the song the screen shows next. */
    @Test
    public void audioScreenNextPlaysTheNextSongItShows() throws Exception {
        // The account is granted the version of album 101 before the audio screen opens, so its
        // songs may play.
        backend.grantVersion("13800000001", "快乐版", "201907");
        HomeTabVIPBean stored = new HomeTabVIPBean(); // album 101 as the home screen stores it
        stored.setId(101);
        stored.setName("快乐版 7月");
        stored.setYearsMonth("201907");
        stored.setTimeUpdated("2019-07-01 10:00:00");
        stored.setVersionMark("快乐版");
        MediaDbManager.getInstance().saveVipAlbum(stored);
        // Song 1002 in album 101; the album's listing on the server decides which song the screen
        // shows after it.
        MediaPub song = TestApp.media(1002, "v1002", 1, 101, "晚安曲");
        Intent screen = TestApp.play(song), service = new Intent(app, MusicService.class).putExtra("MediaPub", song);
        // Robolectric binds no service by itself: AudioActivity is handed the MusicService it starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class, service).create().get().onBind(service));
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, screen).setup().get();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        final TextView album = audio.findViewById(R.id.audio_subtitle), title = audio.findViewById(R.id.audio_title);
        // Waits until the song plays and the subtitle shows the album name, so the album listing
        // has loaded before next is tapped.
        TestApp.until(() -> player.getPlayState() == 3 && "快乐版 7月".equals(album.getText().toString()));
        audio.findViewById(R.id.ivNext).performClick();
        TestApp.until(() -> player.getPlayState() == 3);
        assertEquals("摇篮曲", title.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated with apply() so its title text can be read
        // like a normal view.
        View notice = shadowOf(nm).getNotification(1).contentView.apply(app, null);
        assertEquals("摇篮曲", ((TextView) notice.findViewById(R.id.iv_notification_title)).getText().toString());
        audio.findViewById(R.id.ivPlaylist).performClick(); // the queue lists the album, the playing song marked
        // Runs the fragment transaction at once, so the queue fragment can be found by its tag.
        audio.getSupportFragmentManager().executePendingTransactions();
        RecyclerView queue = ((PlayQueueFragment) audio.getSupportFragmentManager().findFragmentByTag("playlistframent")).getView().findViewById(R.id.play_list);
        // The album holds a video and two songs, and the queue must show only the 2 songs.
        TestApp.idleUntil(() -> queue.getChildCount() == 2);
        // Row 1 is the song now playing, which must be drawn in the select colour.
        TextView playing = queue.getChildAt(1).findViewById(R.id.play_list_musicname);
        assertEquals("摇篮曲", playing.getText().toString());
        assertEquals(app.getResources().getColor(R.color.tv_shadow_select), playing.getCurrentTextColor());
    }

    @Test
    public void castShowsTheAddedTvAndPlaysTheVideoThereInsteadOfHere() throws Exception {
        // Both TVs are added to the SDK's device list before the screen opens, in the order the
        // dialog is expected to list them.
        LelinkSourceSDK.getInstance().addDevice(new LelinkServiceInfo("客厅电视", "192.168.1.20"));
        LelinkSourceSDK.getInstance().addDevice(new LelinkServiceInfo("卧室电视", "192.168.1.21"));
        MediaPlayActivity activity = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup().get();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // The TV button opens a TVSelectDialog fragment under the tag "tv".
        activity.findViewById(R.id.iv_tv).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        TVSelectDialog dialog = (TVSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("tv");
        final RecyclerView tvs = dialog.getView().findViewById(R.id.rv_tv_list);
        // Waits until the dialog's list has laid out both devices; row 0 is the first one added.
        TestApp.idleUntil(() -> tvs.getChildCount() == 2);
        assertEquals("客厅电视", ((TextView) tvs.getChildAt(0).findViewById(R.id.tv_device_id)).getText().toString());

        tvs.getChildAt(0).performClick();
        final TextView clarity = activity.findViewById(R.id.tv_clarity);
        // The clarity view turns visible once casting has started, so the test waits on it.
        TestApp.idleUntil(() -> clarity.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, clarity.getVisibility());
        // While the TV plays, the phone's player sits in state 4.
        assertEquals(4, player.getPlayState());
        // The cast is reported to the server with the TV's name.
        String stats = backend.stats.toString();
        assertTrue(stats, stats.contains("客厅电视"));

        // The screen follows the TV (the stand-in's cast lasts 60 s), and its pause pauses the TV, not the phone.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        SeekBar progress = activity.findViewById(R.id.progress);
        ImageView play = activity.findViewById(R.id.play);
        // The bar takes the TV's length, 60000 ms, and after 3 seconds of looper time the TV's
        // position, 3000.
        assertEquals(60000, progress.getMax());
        assertEquals(3000, progress.getProgress());
        assertEquals(R.drawable.btn_video_pause_scan, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Tapping the button pauses the TV: PlayState goes to 2, the phone stays in 4, and 2 more
        // seconds leave the bar at 3000.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(2, PlayState.getInstance().getState());
        assertEquals(4, player.getPlayState());
        assertEquals(3000, progress.getProgress());
        assertEquals(R.drawable.btn_video_play_scan, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The other TV in turn: dragging the bar seeks that TV, not the phone; when it ends, the button is the phone's again.
        activity.findViewById(R.id.iv_tv).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        dialog = (TVSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("tv");
        final RecyclerView tvs2 = dialog.getView().findViewById(R.id.rv_tv_list);
        TestApp.idleUntil(() -> tvs2.getChildCount() == 2);
        // The second TV in the list is picked; the wait for PlayState 1 marks its cast as playing.
        tvs2.getChildAt(1).performClick();
        TestApp.idleUntil(() -> PlayState.getInstance().getState() == 1);
        // Saved so the test can prove the drag below moved the TV and not the phone's player.
        long phonePosition = player.getCurrentPosition();
        // The drag is replayed through the bar's listener: start tracking, set 30000, stop
        // tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(progress).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(progress);
        progress.setProgress(30000);
        drag.onStopTrackingTouch(progress);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // 30000 from the drag plus 1 second of TV playback gives 31000.
        assertEquals(31000, progress.getProgress());
        assertEquals(phonePosition, player.getCurrentPosition());
        // Thirty more seconds take the TV past its 60000 ms length (31000 + 30000 = 61000), so the
        // cast ends and the screen returns to the phone.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(View.GONE, clarity.getVisibility());
        assertEquals(4, player.getPlayState());
        assertEquals(R.drawable.btn_video_play_scan, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watchedVideosAreReportedWhenCompletedAndWhenLeft() throws Exception {
        // The backend is shared by the class, so old reports are cleared and the checks below see
        // only this test's reports.
        backend.stats.clear();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        // The first video is watched to its end, the second for 5 s; then each screen is left.
        ActivityController<MediaPlayActivity> first = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup();
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // The first video is played past its end.
        shadowOf(Looper.getMainLooper()).idleFor(AliPlayer.DURATION_MS + 2000, TimeUnit.MILLISECONDS);
        first.pause().stop().destroy();
        ActivityController<MediaPlayActivity> second = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(3001, "v3001", 0, 301, "v3001"))).setup();
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // The second video plays 5 seconds and is left before its end.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        second.pause().stop().destroy();
        // The report of the second video is sent once its screen is left, so the test waits for
        // both its "target" and its "mediaId" fields.
        TestApp.until(() -> backend.stats.toString().contains("\"target\":\"3001\"") && backend.stats.toString().contains("\"mediaId\":\"3001\""));
        String stats = backend.stats.toString();
        // The first video must be reported under both fields as well.
        assertTrue(stats, stats.contains("\"target\":\"2001\"") && stats.contains("\"mediaId\":\"2001\""));
    }

    @Test
    public void switchingToMobileDataWhilePlayingShowsTheWarning() throws Exception {
        Robolectric.buildActivity(MediaPlayActivity.class, TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // A connected mobile network built through the shadow, made the active network below.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("3gnet");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // The connectivity broadcast makes the playing screen recheck the network; idle() lets the
        // receiver show its dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The latest dialog must be showing the mobile-data warning string.
        assertEquals(app.getString(R.string.mediaplay_gprs_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void usedUpWatchTimeLimitPausesTheVideoAndKeepsItPaused() throws Exception {
        // The parents allowed one minute; 55 s of it are already watched.
        PreferenceUtil.putPreference(app, "sp_time_limit", 1);
        PreferenceUtil.putLong(app, "sp_time_until_finish_alltime", 55000L);
        MediaPlayActivity activity = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup().get();
        final MediaPlayManager player = MediaPlayManager.getInstance(app);
        TestApp.idleUntil(() -> player.getPlayState() == 3);
        // Ten seconds of watching on top of the 55 already counted pass the one-minute limit (55 +
        // 10 = 65 s), so the player pauses.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(4, player.getPlayState());
        // The finish flag is stored so the limit still holds later.
        assertTrue(PreferenceUtil.getBoolean(app, AppConstants.isLookFinishKey, false));
        // Tapping play after that leaves the player paused in state 4.
        activity.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, player.getPlayState());
    }

    @Test
    public void lockedTrialVideoDoesNotPlay() throws Exception {
        // A trial login (any type but "E") may try only the listed positions of the list.
        AppContext.getInstance().loginType = "A";
        // The login is marked pending and only position 3 is listed as allowed, so the video
        // opened here is locked.
        AppContext.getInstance().loginPending = true;
        AppContext.getInstance().allowedTypes.clear();
        AppContext.getInstance().allowedTypes.add(3);
        MediaPlayActivity activity = Robolectric.buildActivity(MediaPlayActivity.class,
                TestApp.play(TestApp.media(2001, "v2001", 0, 201, "v2001"))).setup().get();
        // Five seconds give any playback start time to happen; none must.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        // No current media, no state 3, no history entry and the unlock toast together show the
        // video never started.
        assertNull(activity.currentMedia);
        assertNotEquals(3, MediaPlayManager.getInstance(app).getPlayState());
        assertTrue(MediaDbManager.getInstance().getWatchHistory().isEmpty());
        assertEquals("家长：试看已结束，请前往解锁", ShadowToast.getTextOfLatestToast());
    }
}
