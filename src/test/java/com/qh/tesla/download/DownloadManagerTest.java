/*
 * Tests DownloadManager against two servers: the class-wide BackendServer on port 18080, which
 * answers the play requests, and a JDK HttpServer per test that streams SIZE zero bytes for any
 * path. That stream stops after half its bytes until release is counted down, so a test can hold
 * tasks mid-download at 50%. A DownloadListener records events as strings, counts the tasks
 * running at once and keeps the last task list offered. setUp resets singletons and points the
 * manager at the user's video directory with two concurrent tasks. newTask builds a task that
 * still needs prepareDownload, while preparedTask builds one that downloads straight from the
 * media server.
 */
package com.qh.tesla.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.qh.tesla.R;
import com.qh.tesla.TestApp;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadTask.TaskState;
import com.qh.tesla.service.AliDownloadService;
import com.qh.tesla.ui.CachingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ralrono.th.greeandao.MediaEntity;
import server.BackendServer;

/** Downloads through DownloadManager: from the backend's play answer to the file, the database row and the queue rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 64 KiB; the first 32768 bytes go out at once, so a stalled task sits at 50% progress.
     */
    private static final int SIZE = 64 * 1024;
    private static BackendServer backend;
    /** Serves SIZE bytes for any path: the first half at once, the rest once {@link #release} opens. */
    private HttpServer media;
    /**
     * One count-down frees every stalled response together; without it each handler waits out its
     * 10-second timeout and then sends the rest anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    /**
     * Starts as a list holding null, which is not null itself, so waiting for offered == null
     * passes only once onTasksChanged actually delivers null.
     */
    private List<DownloadTask> offered = Collections.singletonList(null);
    /**
     * running rises on start and falls on complete or stop, not on delete or error; maxRunning
     * keeps its highest value.
     */
    private int running, maxRunning;
    private DownloadManager manager;
    private File dir;

    private final DownloadListener listener = new DownloadListener() {
        @Override public void onPrepare(DownloadTask t) { events.add("prepare " + t.getVid()); }
        @Override public void onProgress(DownloadTask t, int percent) { }
        @Override public void onError(DownloadTask t, ErrorCode code, String msg, String requestId) { events.add("error " + msg); }
        @Override public void onTasksChanged(List<DownloadTask> tasks) { offered = tasks; }
        @Override public void onWait(DownloadTask t) { events.add("wait " + t.getVid()); }
        @Override public void onStart(DownloadTask t) { events.add("start " + t.getVid()); maxRunning = Math.max(maxRunning, ++running); }
        @Override public void onComplete(DownloadTask t) { events.add("complete " + t.getVid()); running--; }
        @Override public void onStop(DownloadTask t) { events.add("stop " + t.getVid()); running--; }
        @Override public void onDelete(DownloadTask t) { events.add("delete " + t.getVid()); }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        // One backend for the whole class, unlike the media server, which is rebuilt for each
        // test.
        backend = BackendServer.start(18080);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestApp.resetSingletons();
        // Port 0 lets the system choose a free port; preparedTask reads it back from getAddress.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several stalled handlers wait at once; on a single thread one held
        // response would block every other download.
        media.setExecutor(Executors.newCachedThreadPool());
        media.createContext("/", ex -> {
            byte[] body = new byte[SIZE];
            // The full length is announced up front, even though only half is written before the
            // wait.
            ex.sendResponseHeaders(200, SIZE);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, SIZE / 2);
            out.flush();
            try {
                // If interrupted or timed out, the second half is still written, so the file can
                // reach full length.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(body, SIZE / 2, SIZE / 2);
            out.close();
        });
        media.start();
        // The tests assert that downloaded files land directly in this directory.
        dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("video"), "10001");
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // Two running at once is the limit that twoRunAtOnceAndTheThirdWaits checks.
        manager.setMaxTaskCount(2);
        manager.setDownloadPath(dir.getPath());
        manager.addDownloadListener(listener);
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting, so its thread finishes instead of lingering past the
        // test.
        release.countDown();
        manager.removeDownloadListener(listener);
        media.stop(0);
    }

    @Test
    public void addedMediaIsFetchedIntoTheUsersDirAndMarkedDownloaded() throws Exception {
        TestApp.signIn(backend, "13800000001");
        MediaDbManager.getInstance().saveMediaPubs(Collections.singletonList(TestApp.media(2001, "v2001", 0, 201, "v2001")), "202401", "非会员");
        // The service is left alive here, unlike in aDestroyedServiceRecordsNoMoreDownloads, where
        // it is destroyed before the download.
        Robolectric.buildService(AliDownloadService.class).create();

        DownloadTask task = newTask("v2001");
        final MediaInfo[] prepared = new MediaInfo[1];
        // The raw task is resolved through the backend's play answer; the callback keeps the
        // MediaInfo it hands back.
        manager.prepareDownload(task, 0, mediaInfo -> prepared[0] = mediaInfo);
        // Waiting on either end state lets a failure show the recorded events in the assert
        // message instead of only timing out.
        TestApp.idleUntil(() -> task.getStatus() == TaskState.Complete || task.getStatus() == TaskState.Error);

        assertEquals(events.toString(), TaskState.Complete, task.getStatus());
        assertEquals(1, prepared[0].getTrackInfos().size());
        File file = new File(task.getFilePath());
        assertEquals(dir, file.getParentFile());
        assertEquals(SIZE, file.length());
        List<MediaEntity> downloaded = MediaDbManager.getInstance().getDownloadedMedias();
        assertEquals(1, downloaded.size());
        assertEquals("v2001", downloaded.get(0).getVid());
        assertEquals(task.getFilePath(), downloaded.get(0).getDownloadPath());
    }

    @Test
    public void aDestroyedServiceRecordsNoMoreDownloads() throws Exception {
        TestApp.signIn(backend, "13800000001");
        MediaDbManager.getInstance().saveMediaPubs(Collections.singletonList(TestApp.media(2001, "v2001", 0, 201, "v2001")), "202401", "非会员");
        // The service is created and destroyed before the download starts, so nothing is left to
        // write the database row.
        Robolectric.buildService(AliDownloadService.class).create().destroy();
        DownloadTask task = preparedTask("v2001");
        manager.addTask(task);
        release.countDown();
        TestApp.idleUntil(() -> task.getStatus() == TaskState.Complete);
        assertTrue(MediaDbManager.getInstance().getDownloadedMedias().isEmpty());
    }

    @Test
    public void startAllOnACachingListScrolledToItsEndUpdatesTheRowsShown() throws Exception {
        List<DownloadTask> tasks = new ArrayList<>();
        // With the limit at two, the first two tasks start and the other 28 wait.
        for (int i = 0; i < 30; i++) {
            tasks.add(preparedTask("q" + i));
            manager.addTask(tasks.get(i));
        }
        // Stops the two running tasks so every row shows as paused (暂停中) before the screen opens.
        manager.stopTasks(manager.getStartedTasks());
        CachingActivity caching = Robolectric.buildActivity(CachingActivity.class).setup().get();
        RecyclerView list = caching.findViewById(R.id.caching_recyclerview);
        // findViewByPosition returns null for rows not laid out, so the list is scrolled to the
        // last row before status reads it.
        list.scrollToPosition(29);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("暂停中", status(list, 29));

        for (DownloadTask task : tasks) manager.startDownload(task); // as the screen's "start all" does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The last row must change to waiting (等待下载) without being scrolled again.
        assertEquals("等待下载", status(list, 29));
    }

    private static String status(RecyclerView list, int position) {
        // Reads the status text of a row already on screen; an unbound row fails with a
        // NullPointerException.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.download_media_status)).getText().toString();
    }

    @Test
    public void twoRunAtOnceAndTheThirdWaits() throws Exception {
        DownloadTask a = preparedTask("a"), b = preparedTask("b"), c = preparedTask("c");
        manager.addTask(a);
        manager.addTask(b);
        manager.addTask(c);
        // c waits as soon as it is added, because a and b already fill both slots.
        assertEquals(TaskState.Wait, c.getStatus());
        // a and b stall at 50% until release, which keeps c waiting.
        TestApp.idleUntil(() -> a.getProgress() >= 50 && b.getProgress() >= 50);
        assertEquals(TaskState.Start, a.getStatus());
        assertEquals(TaskState.Start, b.getStatus());
        assertEquals(TaskState.Wait, c.getStatus());

        release.countDown();
        TestApp.idleUntil(() -> c.getStatus() == TaskState.Complete);
        assertEquals(2, maxRunning);
        // c must start after a or b completes; a missing event makes indexOf return -1.
        assertTrue(events.toString(), events.indexOf("start c") > events.indexOf("complete a")
                || events.indexOf("start c") > events.indexOf("complete b"));
        assertEquals(SIZE, new File(c.getFilePath()).length());
        assertTrue(manager.getStartedTasks().isEmpty());
    }

    @Test
    public void stoppedDownloadResumesAndIsDeleted() throws Exception {
        DownloadTask task = preparedTask("s");
        manager.addTask(task);
        TestApp.idleUntil(() -> task.getProgress() >= 50);
        // Stopped while the response is held at half, so its file is incomplete at this point.
        manager.stopDownload(task);
        assertEquals(TaskState.Stop, task.getStatus());
        assertFalse(manager.getStartedTasks().contains(task));

        // Restarted and released; the file below must reach the full SIZE, so the stop loses no
        // bytes.
        manager.startDownload(task);
        release.countDown();
        TestApp.idleUntil(() -> task.getStatus() == TaskState.Complete);
        File file = new File(task.getFilePath());
        assertEquals(SIZE, file.length());

        manager.deleteDownload(task);
        assertEquals(TaskState.Delete, task.getStatus());
        // Deleting a finished task also removes its file from disk.
        assertFalse(file.exists());
        assertFalse(manager.getDownloadingQueue().contains(task));
        assertTrue(events.toString(), events.contains("stop s") && events.contains("delete s"));
    }

    @Test
    public void refusedDownloadEndsInTheServersError() throws Exception {
        TestApp.signIn(backend, "13800000001");
        // v1001 is in a paid version the signed-in user has not bought.
        DownloadTask task = newTask("v1001");
        manager.prepareDownload(task, 0, mediaInfo -> events.add("prepared"));
        TestApp.idleUntil(() -> task.getStatus() == TaskState.Error);
        assertEquals(TaskState.Error, task.getStatus());
        // The only event is the server's refusal message, which means the prepare callback never
        // ran.
        assertEquals(Collections.singletonList("error 未购买该版本，无法播放"), events);

        // The quality picker shows "无权限下载" for a null list.
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid("v1001");
        // The VidAuth variant reports through onTasksChanged instead of failing a task, so the
        // refusal arrives as a null list.
        manager.prepareDownload(vidAuth);
        TestApp.idleUntil(() -> offered == null);
        assertNull(offered);
    }

    private static DownloadTask newTask(String vid) {
        DownloadTask task = new DownloadTask();
        task.setVid(vid);
        task.setQuality("FD");
        task.setPlayUrl("m3u8");
        return task;
    }

    /** A task as prepareDownload(VidAuth) offers it, its stream served by {@link #media}. */
    private DownloadTask preparedTask(String vid) {
        DownloadTask task = newTask(vid);
        task.setFormat("mp4");
        // The path names the vid, but the handler serves the same bytes for any path.
        task.setPlayUrl("http://127.0.0.1:" + media.getAddress().getPort() + "/" + vid + ".mp4");
        task.setTrackInfo(new TrackInfo("SD", "SD"));
        return task;
    }
}
