/*
 * Drives the app's library features end to end under Robolectric against a local BackendServer,
 * which is started on port 18080 before each test and stopped after it. Each test first reaches
 * MainActivity through mainScreen. It then works the cache tab, the video and audio players or
 * search by clicks. It checks the outcome in MediaDbManager, in the server's collections or in the
 * texts on screen. Between steps the tests call run, until and waitFor, so that queued work and
 * screen updates finish before anything is asserted.
 */
package com.qh.tesla.fragment;

import static com.qh.tesla.TestApp.click;
import static com.qh.tesla.TestApp.clickText;
import static com.qh.tesla.TestApp.follow;
import static com.qh.tesla.TestApp.launch;
import static com.qh.tesla.TestApp.media;
import static com.qh.tesla.TestApp.nextStarted;
import static com.qh.tesla.TestApp.play;
import static com.qh.tesla.TestApp.resetSingletons;
import static com.qh.tesla.TestApp.run;
import static com.qh.tesla.TestApp.savedUser;
import static com.qh.tesla.TestApp.start;
import static com.qh.tesla.TestApp.texts;
import static com.qh.tesla.TestApp.until;
import static com.qh.tesla.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.HistoryDbManager;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.service.AliDownloadService;
import com.qh.tesla.service.MusicService;
import com.qh.tesla.ui.AudioActivity;
import com.qh.tesla.ui.DownLoadMediasActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.ui.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ralrono.th.greeandao.HistoryMedia;
import ralrono.th.greeandao.MediaEntity;
import server.BackendServer;

/** The library: caching a video, the offline list, watch history, collections and search, reached as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryJobsTest {

    /**
     * Set to null by a test that stops the backend partway through, so stopServer must allow for
     * null.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Singletons are reset before the server starts, so managers and databases cached by an
        // earlier test in the same process do not carry over.
        resetSingletons();
        server = BackendServer.start(18080);
    }

    @After
    public void stopServer() {
        // The null check covers downloadedVideoIsListedOfflineAndPlaysWithoutTheBackend, which has
        // already stopped the server and cleared this field.
        if (server != null) server.stop();
    }

    @Test
    public void videoCachedFromThePlayerIsStoredInTheUsersDir() throws Exception {
        MainActivity main = mainScreen();
        // Robolectric creates no service on startService: this is the one DownloadManager starts, which records finished downloads.
        Robolectric.buildService(AliDownloadService.class).create();
        // The test waits for play state 3 before tapping download, so the player is running when
        // the dialog opens.
        MediaPlayActivity player = (MediaPlayActivity) start(play(media(2001, "v2001", 0, 201, "小星星")));
        until(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);

        assertTrue(click(player, "iv_download"));
        run(500);
        // The dialog is looked up by the "download" tag, the tag the player shows it under.
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("download");
        View rows = dialog.getDialog().getWindow().getDecorView();
        assertTrue(rows.findViewById(R.id.sd_ll).isShown()); // the one stream the vid has
        // "Cache current" and "cache all" before a stream is picked do nothing: the dialog stays for the pick.
        assertTrue(rows.findViewById(R.id.cache_cur_tv).performClick() && rows.findViewById(R.id.cach_all_tv).performClick());
        run(300);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(rows.findViewById(R.id.sd_tv).performClick() && rows.findViewById(R.id.cache_cur_tv).performClick());
        // The download finishes asynchronously and the service built above records it, so the test
        // polls the database until a row appears.
        until(() -> !MediaDbManager.getInstance().getDownloadedMedias().isEmpty());

        List<MediaEntity> downloaded = MediaDbManager.getInstance().getDownloadedMedias();
        assertEquals(1, downloaded.size());
        assertEquals("v2001", downloaded.get(0).getVid());
        File file = new File(downloaded.get(0).getDownloadPath());
        // The path is passed as the failure message. The check asks for a file with bytes in it
        // and a path containing "10001".
        assertTrue(file.getPath(), file.length() > 0 && file.getPath().contains("10001"));
    }

    @Test
    public void downloadedVideoIsListedOfflineAndPlaysWithoutTheBackend() throws Exception {
        MainActivity main = mainScreen();
        // Instead of a real transfer, downloaded writes a file and a database row, so the test
        // does not depend on the download pipeline.
        downloaded(main, "v2001");

        // Waiting for the album name means the offline list has rendered before the count label is
        // checked.
        String texts = cacheTab(main, "儿歌精选");
        assertTrue(texts, texts.contains("已缓存(1)") && texts.contains("儿歌精选"));
        assertTrue(clickText(main.getWindow().getDecorView(), "儿歌精选"));
        Activity album = next(main);
        assertTrue(album instanceof DownLoadMediasActivity);
        // The backend is stopped before the cached video is opened, so the playback that follows
        // must come from the file on disk. The field is cleared so stopServer skips it.
        server.stop();
        server = null;
        assertTrue(clickText(album.getWindow().getDecorView(), "小星星"));
        MediaPlayActivity player = (MediaPlayActivity) next(album);
        until(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);
        assertEquals(3, MediaPlayManager.getInstance(player).getPlayState());
        // For a media opened from the offline list, the vid is expected as the current media's
        // data path.
        assertEquals("v2001", player.currentMedia.getDataPath());
    }

    @Test
    public void watchedVideoIsInTheHistoryPlaysAgainAndIsDeleted() throws Exception {
        MainActivity main = mainScreen();
        MediaPlayActivity player = (MediaPlayActivity) start(play(media(2001, "v2001", 0, 201, "小星星")));
        until(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);
        // Finishing the player brings MainActivity back, and its history page is then read through
        // cacheTab.
        player.finish();

        String texts = cacheTab(main, "历史记录(1)");
        assertTrue(texts, texts.contains("历史记录(1)") && texts.contains("小星星"));
        assertTrue(clickText(main.getWindow().getDecorView(), "小星星"));
        // The replay is checked on the started intent and is not launched, so no second player
        // runs.
        Intent replay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals("v2001", ((MediaPub) replay.getSerializableExtra("MediaPub")).getDataPath());

        assertTrue(click(main, "history_right_menu"));
        // Confirming the dialog of history_right_menu clears the whole watch history, so the
        // empty-state text has to appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertTrue(MediaDbManager.getInstance().getWatchHistory().isEmpty());
        assertTrue(texts(main.getWindow().getDecorView()).contains("还未有历史记录"));
    }

    @Test
    public void historyEditModeDeletesOnlyTheRowsTickedThisTime() throws Exception {
        MainActivity main = mainScreen();
        // A song heard, then a video watched. As the app opens audio: startPlayback creates the player, then MusicService plays.
        MediaPub song = media(2002, "v2002", 1, 201, "两只老虎");
        // Both intents carry the same MediaPub under "MediaPub": one opens AudioActivity and the
        // other creates MusicService.
        Intent screen = play(song), service = new Intent(main, MusicService.class).putExtra("MediaPub", song);
        // Registers the binder of the MusicService created here, so that when AudioActivity binds
        // to that component it gets this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, MusicService.class),
                Robolectric.buildService(MusicService.class, service).create().get().onBind(service));
        AudioActivity audio = (AudioActivity) start(screen);
        // Waiting for one row before the video starts gives a fixed order, the song older than the
        // video.
        until(() -> MediaDbManager.getInstance().getWatchHistory().size() == 1);
        audio.finish();
        MediaPlayActivity player = (MediaPlayActivity) start(play(media(2001, "v2001", 0, 201, "小星星")));
        until(() -> MediaDbManager.getInstance().getWatchHistory().size() == 2);
        player.finish();
        cacheTab(main, "历史记录(2)");
        ((TabLayout) main.findViewById(R.id.pager_tabstrip)).getTabAt(2).select();
        RecyclerView rows = main.findViewById(R.id.history_recyclerview); // the newest first: 小星星, 两只老虎

        // 两只老虎 ticked, editing cancelled; then, editing again, only 小星星 ticked and deleted.
        assertTrue(click(main, "cache_right_txt"));
        run(300);
        // Child 1 is 两只老虎, because the newest row comes first; it is ticked in the first editing
        // round.
        tap(rows.getChildAt(1).findViewById(R.id.history_left_menu));
        // The first click ends the editing round, dropping its tick. The second starts a new
        // round, so a tick left over from the first would show up in the delete.
        assertTrue(click(main, "cache_right_txt") && click(main, "cache_right_txt"));
        run(300);
        // Child 0 is 小星星, the only row ticked in this round.
        tap(rows.getChildAt(0).findViewById(R.id.history_left_menu));
        assertTrue(click(main, "history_delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);

        List<HistoryMedia> left = MediaDbManager.getInstance().getWatchHistory();
        assertEquals(1, left.size());
        assertEquals("两只老虎", left.get(0).getName());
        String texts = String.valueOf(texts(main.getWindow().getDecorView()));
        assertTrue(texts, texts.contains("历史记录(1)") && texts.contains("两只老虎") && !texts.contains("小星星"));
    }

    @Test
    public void audioCollectedInThePlayerIsListedAndRemoved() throws Exception {
        MainActivity main = mainScreen();
        MediaPub song = media(2002, "v2002", 1, 201, "两只老虎");
        // Robolectric binds no service by itself: AudioActivity is handed the MusicService it starts.
        Intent service = new Intent(main, MusicService.class).putExtra("MediaPub", song);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, MusicService.class),
                Robolectric.buildService(MusicService.class, service).create().get().onBind(service));
        AudioActivity audio = (AudioActivity) start(play(song));
        // One second lets AudioActivity bind to the service and load the song before the collect
        // button is used.
        run(1000);
        assertTrue(click(audio, "ivCollection"));
        // Collecting is stored on the server, so the test polls the server's list for the user
        // until it holds one item.
        until(() -> server.collections("13800000001").size() == 1);
        assertEquals(1, server.collections("13800000001").size());
        audio.finish();

        String texts = cacheTab(main, "收藏列表(1)");
        assertTrue(texts, texts.contains("收藏列表(1)") && texts.contains("两只老虎"));
        assertTrue(click(main, "right_menu"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal also goes through the server. After it, the tab's label must drop to
        // 收藏列表(0).
        until(() -> server.collections("13800000001").isEmpty());
        assertTrue(server.collections("13800000001").isEmpty());
        assertTrue(waitFor(main, "收藏列表(0)").contains("收藏列表(0)"));
    }

    @Test
    public void offlineAlbumConfirmedDeletedTwiceIsGoneWithoutACrash() throws Exception {
        MainActivity main = mainScreen();
        downloaded(main, "v2001");
        cacheTab(main, "儿歌精选");

        // The delete tapped twice, so two dialogs ask; both confirmed, the later one on top first.
        assertTrue(click(main, "cache_right_menu"));
        // The first dialog is kept in a variable, because opening the second replaces it as the
        // latest one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(click(main, "cache_right_menu"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // This confirmation acts on an album the other dialog has already deleted. The test asks
        // only that nothing throws and that the list ends empty.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);

        assertTrue(MediaDbManager.getInstance().getDownloadedMedias().isEmpty());
        String texts = waitFor(main, "还未有缓存");
        assertTrue(texts, texts.contains("还未有缓存") && !texts.contains("儿歌精选"));
    }

    @Test
    public void searchFindsTheStoredVideoAndPlaysIt() throws Exception {
        MainActivity main = mainScreen();
        // Search is opened from the cache tab, because that is where cache_search_btn sits.
        cacheTab(main, "离线缓存");
        SearchActivity search = search(main, "星");
        run(300);
        assertTrue(click(search, "search_search_txt"));
        String texts = waitFor(search, "音乐/视频 (1)");
        assertTrue(texts, texts.contains("音乐/视频 (1)") && texts.contains("小星星"));
        // The keyword typed is saved as the first entry of the search history.
        assertEquals("星", HistoryDbManager.getInstance(search).getAllHistory().get(0).getContent());

        assertTrue(clickText(search.getWindow().getDecorView(), "小星星"));
        // As with the history replay, the play intent is read and not started.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("v2001", ((MediaPub) play.getSerializableExtra("MediaPub")).getDataPath());
    }

    @Test
    public void searchTappedAgainBeforeTheFirstAnswersShowsOneResultPage() throws Exception {
        MainActivity main = mainScreen();
        cacheTab(main, "离线缓存");
        SearchActivity search = search(main, "星");
        // The queries wait until both taps are done, so the first page is gone before its answer.
        List<Runnable> queries = new ArrayList<>();
        // Every AsyncTask is queued in the list instead of being run, so both searches are still
        // waiting when the second tap lands.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        assertTrue(click(search, "search_search_txt"));
        run(300);
        assertTrue(click(search, "search_search_txt"));
        run(300);
        // Two queued tasks show that each tap started one query.
        assertEquals(2, queries.size());
        // Running them in order makes the first answer arrive after its page has been replaced.
        // The screen must still show a single page with one hit.
        for (Runnable query : queries) query.run();
        String texts = waitFor(search, "音乐/视频 (1)");
        assertTrue(texts, texts.contains("音乐/视频 (1)") && texts.contains("小星星"));
    }

    @Test
    public void trialLoginHidesTheNextStagesItemsOfflineAndInSearch() throws Exception {
        MainActivity main = mainScreen();
        downloaded(main, "v2001");
        // A trial login (any type but "E") hides the next stage, given by year-month and version: here album 201's.
        AppContext.getInstance().loginType = "A";
        AppContext.getInstance().userPhone = "201707";
        AppContext.getInstance().userAvatarUrl = "非会员";

        String texts = cacheTab(main, "还未有缓存");
        // The album recorded above is hidden, so the empty-state text shows and search finds 0
        // items.
        assertTrue(texts, texts.contains("还未有缓存") && !texts.contains("儿歌精选"));
        SearchActivity search = search(main, "星");
        assertTrue(click(search, "search_search_txt"));
        texts = waitFor(search, "音乐/视频 (0)");
        assertTrue(texts, texts.contains("音乐/视频 (0)") && !texts.contains("小星星"));
    }

    /** Follows the launcher to the main screen for a user who signed in on an earlier run. */
    private MainActivity mainScreen() throws Exception {
        // savedUser stores the user before launch, the state an earlier sign-in would leave.
        savedUser(server, "13800000001");
        // follow starts from the launcher and goes through the buttons btn_commit and btn_gogogo
        // until MainActivity is reached.
        Activity main = follow(launch(), MainActivity.class, "btn_commit", "btn_gogogo");
        // Waiting for 小星星 means the home content has arrived from the server before any test
        // continues.
        waitFor(main, "小星星");
        return (MainActivity) main;
    }

    /** A video file as DownloadManager leaves it, recorded as AliDownloadService records a finished task. */
    private static void downloaded(Activity activity, String vid) throws Exception {
        // The file is named vid plus ".mp4" and placed in DownloadManager's download directory.
        File file = new File(DownloadManager.getInstance(activity).getDownloadDir(), vid + ".mp4");
        // Creates the directory when it is missing. The result is ignored, because an existing
        // directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        DownloadTask task = new DownloadTask();
        task.setVid(vid);
        task.setFilePath(file.getPath());
        // The recorded size, 1024, matches the 1024 zero bytes just written.
        task.setSize(1024);
        // Recording the task is what makes getDownloadedMedias return this vid.
        MediaDbManager.getInstance().markMediaDownloaded(task);
    }

    /** Opens search from the cache tab's button and types the keyword. */
    private static SearchActivity search(MainActivity main, String keyword) throws Exception {
        assertTrue(click(main, "cache_search_btn"));
        // next starts the activity that the click asked for and lets it settle.
        SearchActivity search = (SearchActivity) next(main);
        ((EditText) search.findViewById(R.id.et_search)).setText(keyword);
        return search;
    }

    /** Opens the user's tab "我的缓存" and waits for a text of its pages. */
    private static String cacheTab(MainActivity main, String text) throws InterruptedException {
        // Child 3 of the tab widget is the user's tab that holds the cache pages.
        main.tabHost.getTabWidget().getChildAt(3).performClick();
        return waitFor(main, text);
    }

    /** A finger's tap on the view: the app's checkboxes answer only a pressed one. */
    private static void tap(View view) throws InterruptedException {
        // Down and up share one time and the point (1, 1) inside the view, so the pair reads as a
        // single press at one spot.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The pause lets the checkbox's change and any posted work go through before the caller
        // goes on.
        run(300);
    }

    private static Activity next(Activity from) throws Exception {
        // nextStarted gives the activity intent that from started last; start launches it, and 300
        // ms lets it draw.
        Activity activity = start(nextStarted(from));
        run(300);
        return activity;
    }
}
