/*
 * Runs video downloads in stages. First ApiRequests.getMediaPlayV2 fetches a task's streams, and
 * fill copies the chosen one onto the task. Then startDownload appends it to startedTasks, and
 * schedule hands the earliest started tasks to DownloadItems on the executor while running holds
 * fewer than maxTaskCount. Item callbacks pass through isCurrent, which drops those of stopped or
 * replaced items, and finish frees a slot for the next waiting task. Public methods and item
 * completion share the manager's lock, and every listener call goes through fire.
 */
package com.qh.tesla.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.vodplayer.core.downloader.DownloadItem;
import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshPlayAuthCallback;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.TvUrlBean;
import com.qh.tesla.bean.TvUrlBean.PlayInfoListBean.PlayInfoBean;
import com.qh.tesla.download.DownloadTask.TaskState;
import com.qh.tesla.service.AliDownloadService;
import com.qh.tesla.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.msebera.android.httpclient.Header;

/**
 * Process-wide download queue. A task is prepared (its streams asked of the backend), queued and
 * fetched by an Aliyun DownloadItem into the user's download dir; at most maxTaskCount run at once,
 * the other started tasks wait. Listeners hear every change on the main thread.
 */
public class DownloadManager {

    public interface PrepareCallback {
        void onPrepared(MediaInfo mediaInfo);
    }

    /**
     * onStreams always gets a non-empty list and a MediaInfo with one track per stream in the same
     * order; title may be null.
     */
    private interface StreamsCallback {
        void onStreams(List<PlayInfoBean> infos, MediaInfo mediaInfo, String title);

        void onFail(String msg);
    }

    /** One listener call; java.util.function is missing below API 24. */
    private interface Event {
        void send(DownloadListener listener);
    }

    /**
     * Built lazily under the class lock from the application context, so no Activity passed to
     * getInstance is kept.
     */
    private static DownloadManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each DownloadItem runs here as its own Runnable; schedule, not the pool, limits how many run
     * at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Every task, finished ones too, until removed. */
    private final ConcurrentLinkedQueue<DownloadTask> taskQueue = new ConcurrentLinkedQueue<>();
    /** Tasks started and not yet stopped or finished: running or waiting for a slot, in start order. */
    private final ConcurrentLinkedQueue<DownloadTask> startedTasks = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by identity, not equals, so only the instance held in taskQueue matches. That is why
     * public methods map their argument through find first.
     */
    private final Map<DownloadTask, DownloadItem> running = new IdentityHashMap<>();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * schedule reads this on every call, so a new value takes effect at the next start, stop or
     * finish. Lowering it stops no running item.
     */
    private int maxTaskCount = 2;
    /**
     * run reads this for each new item, so a change affects only tasks that start afterwards.
     */
    private String downloadDir;
    private String encryptedFilePath;
    private VidAuth vidAuth;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadManager(Context context) {
        this.context = context;
        // The service records finished downloads in the database.
        context.startService(new Intent(context, AliDownloadService.class));
    }

    public void setMaxTaskCount(int maxTaskCount) {
        this.maxTaskCount = maxTaskCount;
    }

    /** The current user's download dir. */
    public void setDownloadPath(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /** The Aliyun key file that encrypted downloads are bound to. */
    public void setEncryptedFilePath(String encryptedFilePath) {
        this.encryptedFilePath = encryptedFilePath;
    }

    public void setVidAuth(VidAuth vidAuth) {
        this.vidAuth = vidAuth;
    }

    public void addDownloadListener(DownloadListener listener) {
        // A listener added twice still hears each event only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live queue, not a copy; changes made through it skip startedTasks and running.
     */
    public ConcurrentLinkedQueue<DownloadTask> getDownloadingQueue() {
        return taskQueue;
    }

    public ConcurrentLinkedQueue<DownloadTask> getStartedTasks() {
        return startedTasks;
    }

    /**
     * Offers one task per stream of the vid through onTasksChanged; a null list means the server
     * gave no download permission.
     */
    public void prepareDownload(final VidAuth vidAuth) {
        // These tasks are only offered; they are never added to taskQueue or started here.
        requestStreams(vidAuth.getVid(), new StreamsCallback() {
            @Override
            public void onStreams(List<PlayInfoBean> infos, MediaInfo mediaInfo, String title) {
                final List<DownloadTask> tasks = new ArrayList<>();
                // Task i gets trackIndex i, so three streams give tasks 0, 1 and 2, matching
                // mediaInfo's tracks.
                for (int i = 0; i < infos.size(); i++) {
                    DownloadTask task = new DownloadTask();
                    task.setVid(vidAuth.getVid());
                    task.setQuality(infos.get(i).getDefinition());
                    task.setVidAuth(vidAuth);
                    fill(task, infos.get(i), mediaInfo, i, title);
                    tasks.add(task);
                }
                fire(l -> l.onTasksChanged(tasks));
            }

            @Override
            public void onFail(String msg) {
                // No task exists yet, so a failure is reported as a null list rather than through
                // onError.
                fire(l -> l.onTasksChanged(null));
            }
        });
    }

    /**
     * Queues the task and asks the backend for its streams; once they come, the callback gets them,
     * the task takes the stream at trackIndex, listeners hear onPrepare, and it is started. A task
     * already queued and not finished or failed is left as it is.
     */
    public synchronized void prepareDownload(final DownloadTask task, final int trackIndex, final PrepareCallback callback) {
        DownloadTask queued = find(task);
        // Any status other than Error or Complete returns early, so preparing, waiting, running or
        // stopped tasks are left untouched.
        if (queued != null && queued.getStatus() != TaskState.Error && queued.getStatus() != TaskState.Complete) {
            return;
        }
        if (queued != null) {
            // The caller's object replaces the finished or failed entry, so later lookups return
            // it.
            taskQueue.remove(queued);
        }
        // The task is queued in Prepare before the request, so a second call made meanwhile stops
        // at the check above.
        task.setStatus(TaskState.Prepare);
        taskQueue.add(task);
        requestStreams(task.getVid(), new StreamsCallback() {
            @Override
            public void onStreams(List<PlayInfoBean> infos, MediaInfo mediaInfo, String title) {
                synchronized (DownloadManager.this) {
                    // If the task was removed or re-prepared meanwhile, find no longer returns
                    // this object, and the answer is dropped.
                    if (find(task) != task) {
                        return;
                    }
                    if (callback != null) {
                        // This runs before fill, so the callback sees the task without its play
                        // URL or track info.
                        callback.onPrepared(mediaInfo);
                    }
                    // trackIndex must be below the number of streams returned.
                    fill(task, infos.get(trackIndex), mediaInfo, trackIndex, title);
                    fire(l -> l.onPrepare(task));
                    startDownload(task);
                }
            }

            @Override
            public void onFail(String msg) {
                // The task stays in taskQueue with Error status, so a later prepareDownload of it
                // passes the check and retries.
                fail(task, msg);
            }
        });
    }

    /** Queues a task and starts it; one not prepared yet is prepared first. */
    public synchronized void addTask(DownloadTask task) {
        // No track info means the task is not prepared yet; its own trackIndex picks the stream.
        if (task.getTrackInfo() == null) {
            prepareDownload(task, task.getTrackIndex(), null);
        } else if (find(task) == null) {
            taskQueue.add(task);
            startDownload(task);
        }
    }

    /** Runs the task when fewer than maxTaskCount run, else it waits for a slot. */
    public synchronized void startDownload(DownloadTask task) {
        DownloadTask t = find(task);
        // Unknown, unprepared or already started tasks are ignored, so repeated calls never list a
        // task twice.
        if (t == null || t.getTrackInfo() == null || startedTasks.contains(t)) {
            return;
        }
        // Appended at the end, and schedule walks in order, so earlier starts get free slots
        // first.
        startedTasks.add(t);
        schedule();
        // No slot was free here. With maxTaskCount 2 and two tasks running, for example, a third
        // start reports onWait.
        if (!running.containsKey(t)) {
            t.setStatus(TaskState.Wait);
            fire(l -> l.onWait(t));
        }
    }

    public synchronized void stopDownload(DownloadTask task) {
        DownloadTask t = find(task);
        // Leaving startedTasks first keeps the schedule call below from running the task again.
        if (t == null || !startedTasks.remove(t)) {
            return;
        }
        // Once the item is out of running, isCurrent drops any late callback from it.
        DownloadItem item = running.remove(t);
        if (item != null) {
            item.stopDownloadMedia();
        }
        t.setStatus(TaskState.Stop);
        fire(l -> l.onStop(t));
        schedule();
    }

    /** Waiting tasks are stopped first, so stopping the running ones starts none of them. */
    public synchronized void stopTasks(Collection<DownloadTask> tasks) {
        // Iterates copies, so both loops still work when tasks is the started queue that
        // stopDownload shrinks.
        for (DownloadTask t : new ArrayList<>(tasks)) {
            // Say A and B are running and C is waiting. Stopping A first would let schedule run C;
            // stopping C first avoids that.
            if (!running.containsKey(t)) {
                stopDownload(t);
            }
        }
        for (DownloadTask t : new ArrayList<>(tasks)) {
            stopDownload(t);
        }
    }

    /** Takes the task off the queue, stopping it; its file stays. */
    public synchronized void removeTask(DownloadTask task) {
        DownloadTask t = find(task);
        if (t == null) {
            return;
        }
        DownloadItem item = running.remove(t);
        if (item != null) {
            item.stopDownloadMedia();
        }
        // Fires no event and keeps the status as it was; deleteDownload adds onDelete on top.
        startedTasks.remove(t);
        taskQueue.remove(t);
        // A slot freed by a running task goes to the next waiting one.
        schedule();
    }

    /** Removes the task and deletes its file. */
    public synchronized void deleteDownload(DownloadTask task) {
        DownloadTask t = find(task);
        if (t == null) {
            return;
        }
        // The item is stopped before its file is deleted.
        removeTask(t);
        if (t.getFilePath() != null) {
            // Partial files are deleted too; the result of delete is ignored.
            new File(t.getFilePath()).delete();
        }
        t.setStatus(TaskState.Delete);
        fire(l -> l.onDelete(t));
    }

    /**
     * Returns the stored instance equal to task, the object that running is keyed by, or null.
     */
    private DownloadTask find(DownloadTask task) {
        for (DownloadTask t : taskQueue) {
            if (t.equals(task)) {
                return t;
            }
        }
        return null;
    }

    private void schedule() {
        // With maxTaskCount 2 and started tasks [A running, B, C], B runs and the loop returns at
        // C.
        for (DownloadTask t : startedTasks) {
            if (running.size() >= maxTaskCount) {
                return;
            }
            if (!running.containsKey(t)) {
                run(t);
            }
        }
    }

    /** Hands the task to a DownloadItem, which fetches the stream with the play auth of its URL. */
    private void run(final DownloadTask task) {
        AliyunDownloadConfig config = new AliyunDownloadConfig();
        config.setDownloadDir(downloadDir);
        config.setSecretImagePath(encryptedFilePath);
        // The item uses the play URL already resolved by the stream request, with the chosen
        // track's definition and format.
        final AliyunPlayAuth playAuth = new AliyunPlayAuth(task.getPlayUrl(), task.getTrackInfo().getVodDefinition(), task.getFormat());
        // Refreshing returns the same auth, so the item keeps the original URL instead of asking
        // the backend again.
        final DownloadItem item = new DownloadItem(context, playAuth, config, new AliyunRefreshPlayAuthCallback() {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format) {
                return playAuth;
            }
        });
        item.setDownloadInfoListener(new AliyunDownloadInfoListener() {
            @Override
            public void onStart(AliyunDownloadMediaInfo info) {
                if (isCurrent(task, item)) {
                    task.setStatus(TaskState.Start);
                    fire(l -> l.onStart(task));
                }
            }

            @Override
            public void onProgress(AliyunDownloadMediaInfo info, int percent) {
                if (isCurrent(task, item)) {
                    // The task stores info.getProgress, while listeners get the percent argument.
                    task.setProgress(info.getProgress());
                    fire(l -> l.onProgress(task, percent));
                }
            }

            @Override
            public void onStop(AliyunDownloadMediaInfo info) {
                // stopDownload reports the stop itself.
            }

            @Override
            public void onCompletion(AliyunDownloadMediaInfo info) {
                synchronized (DownloadManager.this) {
                    if (!isCurrent(task, item)) {
                        return;
                    }
                    task.setProgress(100);
                    task.setFilePath(info.getSavePath());
                    // The real file length replaces the backend's stream size that fill set.
                    task.setSize(new File(info.getSavePath()).length());
                    task.setStatus(TaskState.Complete);
                    // The slot is freed and the next waiting task started before listeners hear
                    // onComplete.
                    finish(task);
                    fire(l -> l.onComplete(task));
                }
            }

            @Override
            public void onError(AliyunDownloadMediaInfo info, int code, String msg) {
                synchronized (DownloadManager.this) {
                    if (isCurrent(task, item)) {
                        // The task leaves running and startedTasks but stays queued with Error
                        // status.
                        finish(task);
                        fail(task, msg);
                    }
                }
            }

            @Override
            public void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index) {
            }
        });
        // The save path is known before the item runs, which lets deleteDownload remove an
        // unfinished file.
        task.setFilePath(item.getDownloadMediaInfo().getSavePath());
        // Mapped before execute, so the item's first callbacks already pass isCurrent.
        running.put(task, item);
        executor.execute(item);
    }

    /** Callbacks of an item stopped or replaced meanwhile are dropped. */
    private synchronized boolean isCurrent(DownloadTask task, DownloadItem item) {
        // After a task is stopped and restarted, the first item's callbacks find the second item
        // here and are dropped.
        return running.get(task) == item;
    }

    /**
     * Called only from callbacks that already hold the manager's lock.
     */
    private void finish(DownloadTask task) {
        running.remove(task);
        startedTasks.remove(task);
        schedule();
    }

    /**
     * Every failure, from the request or the item, is reported as ERROR_UNKNOWN with its message
     * and a null last argument.
     */
    private void fail(final DownloadTask task, final String msg) {
        task.setStatus(TaskState.Error);
        task.setErrorCode(ErrorCode.ERROR_UNKNOWN);
        task.setErrorMsg(msg);
        fire(l -> l.onError(task, ErrorCode.ERROR_UNKNOWN, msg, null));
    }

    /**
     * Takes the track at trackIndex, relying on requestStreams building one track per stream in
     * order.
     */
    private void fill(DownloadTask task, PlayInfoBean info, MediaInfo mediaInfo, int trackIndex, String title) {
        task.setTvName(title);
        task.setPlayUrl(info.getPlayURL());
        task.setFormat(info.getFormat());
        task.setSize(info.getSize());
        task.setTrackIndex(trackIndex);
        task.setTrackInfo(mediaInfo.getTrackInfos().get(trackIndex));
    }

    /** The vid's streams from the backend's play answer; a refusal gives the server's message. */
    private void requestStreams(String vid, final StreamsCallback callback) {
        ApiRequests.getMediaPlayV2(vid, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                TvUrlBean bean = JsonUtil.fromJson(response, TvUrlBean.class);
                // A body that does not parse gives a null bean and counts as no streams.
                List<PlayInfoBean> infos = bean == null || bean.getPlayInfoList() == null ? null : bean.getPlayInfoList().getPlayInfo();
                if (infos == null || infos.isEmpty()) {
                    callback.onFail("无合适下载项");
                    return;
                }
                List<TrackInfo> tracks = new ArrayList<>();
                for (PlayInfoBean info : infos) {
                    // Both track values are the definition string; tracks keeps the order of
                    // infos, which fill relies on.
                    tracks.add(new TrackInfo(info.getDefinition(), info.getDefinition()));
                }
                callback.onStreams(infos, new MediaInfo(tracks), bean.getVideoBase() == null ? null : bean.getVideoBase().getTitle());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ErrorMessage error = JsonUtil.fromJson(response, ErrorMessage.class);
                // Uses the server's error_description when present, else the throwable's text,
                // which is "null" when no throwable was given.
                callback.onFail(error != null && error.getError_description() != null ? error.getError_description() : String.valueOf(throwable));
            }
        });
    }

    /** Tells every listener, on the main thread. */
    private void fire(final Event event) {
        Runnable r = () -> {
            // The copy-on-write list lets a listener remove itself during an event.
            for (DownloadListener l : listeners) {
                event.send(l);
            }
        };
        // On the main thread, listeners are called before fire returns; from other threads the
        // call is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
