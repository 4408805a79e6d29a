package com.qh.tesla.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.LoginUserBean;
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
import com.qh.tesla.ui.SplashActivity;
import com.qh.tesla.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ralrono.th.greeandao.MediaEntity;
import server.BackendServer;

/** The library: caching a video, the offline list, watch history, collections and search, reached as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryJobsTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The app's singletons would otherwise keep the previous test's application and database.
        for (Class<?> c : new Class<?>[]{DownloadManager.class, MediaDbManager.class, MediaPlayManager.class, HistoryDbManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        for (int i = 0; server == null; i++) {
            try {
                server = BackendServer.start(18080);
            } catch (java.net.BindException e) { // another run holds the port for a moment
                if (i > 600) throw e;
                Thread.sleep(300);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void videoCachedFromThePlayerIsStoredInTheUsersDir() throws Exception {
        MainActivity main = mainScreen();
        // Robolectric creates no service on startService: this is the one DownloadManager starts, which records finished downloads.
        Robolectric.buildService(AliDownloadService.class).create();
        MediaPlayActivity player = (MediaPlayActivity) open(main, media(2001, "v2001", 0, "小星星"));
        idleUntil(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);

        assertTrue(click(player.getWindow().getDecorView(), "iv_download"));
        run(500);
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("download");
        View rows = dialog.getDialog().getWindow().getDecorView();
        assertTrue(rows.findViewById(R.id.sd_ll).isShown()); // the one stream the vid has
        assertTrue(click(rows, "sd_tv") && click(rows, "cache_cur_tv"));
        idleUntil(() -> !MediaDbManager.getInstance().getDownloadedMedias().isEmpty());

        List<MediaEntity> downloaded = MediaDbManager.getInstance().getDownloadedMedias();
        assertEquals(1, downloaded.size());
        assertEquals("v2001", downloaded.get(0).getVid());
        File file = new File(downloaded.get(0).getDownloadPath());
        assertTrue(file.getPath(), file.length() > 0 && file.getPath().contains("10001"));
    }

    @Test
    public void downloadedVideoIsListedOfflineAndPlaysWithoutTheBackend() throws Exception {
        MainActivity main = mainScreen();
        downloaded(main, "v2001");

        String texts = cacheTab(main, "儿歌精选");
        assertTrue(texts, texts.contains("已缓存(1)") && texts.contains("儿歌精选"));
        assertTrue(clickText(main.getWindow().getDecorView(), "儿歌精选"));
        Activity album = next(main);
        assertTrue(album instanceof DownLoadMediasActivity);
        server.stop();
        server = null;
        assertTrue(clickText(album.getWindow().getDecorView(), "小星星"));
        MediaPlayActivity player = (MediaPlayActivity) next(album);
        idleUntil(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);
        assertEquals(3, MediaPlayManager.getInstance(player).getPlayState());
        assertEquals("v2001", player.currentMedia.getDataPath());
    }

    @Test
    public void watchedVideoIsInTheHistoryPlaysAgainAndIsDeleted() throws Exception {
        MainActivity main = mainScreen();
        MediaPlayActivity player = (MediaPlayActivity) open(main, media(2001, "v2001", 0, "小星星"));
        idleUntil(() -> MediaPlayManager.getInstance(player).getPlayState() == 3);
        player.finish();

        String texts = cacheTab(main, "历史记录(1)");
        assertTrue(texts, texts.contains("历史记录(1)") && texts.contains("小星星"));
        assertTrue(clickText(main.getWindow().getDecorView(), "小星星"));
        Intent replay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals("v2001", ((MediaPub) replay.getSerializableExtra("MediaPub")).getDataPath());

        assertTrue(click(main.getWindow().getDecorView(), "history_right_menu"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertTrue(MediaDbManager.getInstance().getWatchHistory().isEmpty());
        assertTrue(texts(main.getWindow().getDecorView()).contains("还未有历史记录"));
    }

    @Test
    public void audioCollectedInThePlayerIsListedAndRemoved() throws Exception {
        MainActivity main = mainScreen();
        MediaPub song = media(2002, "v2002", 1, "两只老虎");
        // Robolectric binds no service by itself: AudioActivity is handed the MusicService it starts.
        Intent service = new Intent(main, MusicService.class).putExtra("MediaPub", song);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, MusicService.class),
                Robolectric.buildService(MusicService.class, service).create().get().onBind(service));
        AudioActivity audio = (AudioActivity) open(main, song);
        run(1000);
        assertTrue(click(audio.getWindow().getDecorView(), "ivCollection"));
        idleUntil(() -> server.collections("13800000001").size() == 1);
        assertEquals(1, server.collections("13800000001").size());
        audio.finish();

        String texts = cacheTab(main, "收藏列表(1)");
        assertTrue(texts, texts.contains("收藏列表(1)") && texts.contains("两只老虎"));
        assertTrue(click(main.getWindow().getDecorView(), "right_menu"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.collections("13800000001").isEmpty());
        assertTrue(server.collections("13800000001").isEmpty());
        assertTrue(waitFor(main, "收藏列表(0)").contains("收藏列表(0)"));
    }

    @Test
    public void searchFindsTheStoredVideoAndPlaysIt() throws Exception {
        MainActivity main = mainScreen();
        cacheTab(main, "离线缓存");
        assertTrue(click(main.getWindow().getDecorView(), "cache_search_btn"));
        SearchActivity search = (SearchActivity) next(main);
        ((EditText) search.findViewById(R.id.et_search)).setText("星");
        run(300);
        assertTrue(click(search.getWindow().getDecorView(), "search_search_txt"));
        String texts = waitFor(search, "音乐/视频 (1)");
        assertTrue(texts, texts.contains("音乐/视频 (1)") && texts.contains("小星星"));
        assertEquals("星", HistoryDbManager.getInstance(search).getAllHistory().get(0).getContent());

        assertTrue(clickText(search.getWindow().getDecorView(), "小星星"));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("v2001", ((MediaPub) play.getSerializableExtra("MediaPub")).getDataPath());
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
        assertTrue(texts, texts.contains("还未有缓存") && !texts.contains("儿歌精选"));
        assertTrue(click(main.getWindow().getDecorView(), "cache_search_btn"));
        SearchActivity search = (SearchActivity) next(main);
        ((EditText) search.findViewById(R.id.et_search)).setText("星");
        assertTrue(click(search.getWindow().getDecorView(), "search_search_txt"));
        texts = waitFor(search, "音乐/视频 (0)");
        assertTrue(texts, texts.contains("音乐/视频 (0)") && !texts.contains("小星星"));
    }

    /** Follows the launcher to the main screen for a user who signed in on an earlier run. */
    private MainActivity mainScreen() throws Exception {
        MediaDbManager.getInstance().saveLoginUser(JsonUtil.fromJson(server.login("13800000001").toJSONString(), LoginUserBean.class));
        Activity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int step = 0; step < 600 && !(activity instanceof MainActivity); step++) {
            run(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            } else if (!clickConsent(activity, "btn_commit")) {
                clickConsent(activity, "btn_gogogo");
            }
        }
        assertTrue("main screen reached", activity instanceof MainActivity);
        waitFor(activity, "小星星");
        return (MainActivity) activity;
    }

    /** A video file as DownloadManager leaves it, recorded as AliDownloadService records a finished task. */
    private static void downloaded(Activity activity, String vid) throws Exception {
        File file = new File(DownloadManager.getInstance(activity).getDownloadDir(), vid + ".mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        DownloadTask task = new DownloadTask();
        task.setVid(vid);
        task.setFilePath(file.getPath());
        task.setSize(1024);
        MediaDbManager.getInstance().markMediaDownloaded(task);
    }

    /** Opens the user's tab "我的缓存" and waits for a text of its pages. */
    private static String cacheTab(MainActivity main, String text) throws InterruptedException {
        main.tabHost.getTabWidget().getChildAt(3).performClick();
        return waitFor(main, text);
    }

    /** Opens a media as every list of the app does and gives the screen that shows it. */
    private static Activity open(Activity from, MediaPub media) throws Exception {
        MediaPlayManager.getInstance(from).setMediaPub(media);
        MediaPlayManager.getInstance(from).startPlayback();
        return next(from);
    }

    private static MediaPub media(int id, String vid, int type, String name) {
        MediaPub media = new MediaPub();
        media.setId(id);
        media.setMedPubId(id);
        media.setAlbumId(201);
        media.setDataPath(vid);
        media.setType(type);
        media.setName(name);
        media.setPictureUrl("http://127.0.0.1:18080/raw/file/" + vid + ".png");
        return media;
    }

    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        Activity activity = start(intent);
        run(300);
        return activity;
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static String waitFor(Activity activity, String text) throws InterruptedException {
        String texts = "";
        for (int step = 0; step < 100 && !texts.contains(text); step++) {
            run(100);
            texts = String.valueOf(texts(activity.getWindow().getDecorView()));
        }
        return texts;
    }

    private static void run(long millis) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run(20);
        }
    }

    /** Clicks the first view of that id name, as a user would. */
    private static boolean click(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", "com.qh.tesla");
        View view = root.findViewById(id);
        return view != null && view.performClick();
    }

    /** Clicks the row that shows the text: the nearest view around it that takes clicks. */
    private static boolean clickText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Clicks a shown view of that id name on the screen or in the consent dialog. */
    private static boolean clickConsent(Activity activity, String idName) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("123");
        if (dialog != null && dialog.getDialog() != null) roots.add(dialog.getDialog().getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
            if (view != null && view.isShown()) return view.performClick();
        }
        return false;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
