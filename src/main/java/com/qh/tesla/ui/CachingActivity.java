/*
 * Lists unfinished video downloads from the shared DownloadManager and lets the user start all,
 * pause all, or select and delete them. onLoadMore binds the views and the storage readout, and
 * onRefresh must run after it because it touches those views while building the task list and
 * adapter. The manager reports changes through downloadListener, whose callbacks go through
 * updateTask to copy state into the shown list. The paused and allStarted flags coordinate the
 * start-all and pause-all paths, while editMode and selectedTasks drive multi-select deletion.
 */
package com.qh.tesla.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.adapter.DownLoadAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.Media;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.ClickFilter;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.RecyclerViewNoBugLinearLayoutManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CachingActivity extends BaseActivity implements DownLoadAdapter.OnCheckBoxClickListener {


    private RecyclerView recyclerView;
    /**
     * tasks
     */
    private List<DownloadTask> tasks = new ArrayList<>();
    /**
     * Set by startDownloadAll and cleared by pauseDownloadAll, so a second start-all press does
     * not start every task again while they are already running.
     */
    private boolean allStarted = false;

    public LinearLayout opLayout;
    private DownLoadAdapter adapter;
    private RelativeLayout topLayout;
    private ImageView diskButton;
    private DownloadManager downloadManager;
    private String playAuth;
    private ImageView backButton;


    public LinearLayout downStartAllLayout;
    public LinearLayout downPauseAllLayout;
    private ImageView startImage;
    private ImageView pauseImage;
    /**
     * True after pause-all. onProgress uses it to force late progress events to show Stop, and the
     * adapter's item callbacks clear it.
     */
    private boolean paused = false;
    public TextView editText;
    public LinearLayout selectAllLayout;
    private CheckBox selectAllBox;
    private RelativeLayout bottomDeleteLayout;
    private Button deleteAllButton;
    private boolean editMode = false;
    private boolean allSelected = false;
    /**
     * Can hold the same task twice, for example when items are checked one by one and select-all
     * then appends the whole list. onSeekComplete2 removes duplicates before deleting.
     */
    private List<DownloadTask> selectedTasks = new ArrayList<>();
    private TextView memoryText;
    private ProgressBar memoryProgress;

    private HashMap<DownloadTask, VidAuth> vidAuths;
    private TextView emptyView;
    /**
     * Parses the reply into AiyunPlay and keeps the nested play auth string in playAuth. A failed
     * request leaves playAuth unchanged.
     */
    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay aiyunPlay = JsonUtil.fromJson(responseString,AiyunPlay.class);
            playAuth = aiyunPlay.getPlayAuth().getPlayAuth();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }

    };

    /**
     * Registered on the manager in onRefresh and removed in onDestroy. Every state-changing
     * callback goes through updateTask so the adapter list mirrors the manager.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onPrepare(DownloadTask task) {
            // A task the manager has prepared is started at once, so prepare and start are chained
            // here rather than in the caller.
            downloadManager.startDownload(task);
        }

        @Override
        public void onStart(DownloadTask task) {
            updateTask(task);
        }

        @Override
        public void onStop(DownloadTask task) {
            updateTask(task);
        }

        @Override
        public void onProgress(DownloadTask task, int percent) {
            // A progress event can still arrive after pause-all has stopped the tasks. Overriding
            // the status keeps the row from flipping back to a running state.
            if (paused) {
                task.setStatus(DownloadTask.TaskState.Stop);
            }
            updateTask(task);

        }

        @Override
        public void onWait(DownloadTask task) {
            updateTask(task);
        }

        @Override
        public void onError(DownloadTask task, ErrorCode errorCode, String msg, String requestId) {
            updateTask(task);
        }

        @Override
        public void onComplete(DownloadTask task) {
            // The finished task is recorded in the media database before its row is updated.
            MediaDbManager.getInstance().markMediaDownloaded(task);

            updateTask(task);
            memoryText.setText("已用空间:"+StorageUtil.getUsedStorage()+"/可用空间:"+StorageUtil.getAvailableStorage());
            memoryProgress.setProgress((int) StorageUtil.getUsedPercent());
            emptyView.setVisibility(View.GONE);
            // Raises the app-wide refresh flag so code that checks it can reload after a finished
            // download.
            AppContext.getInstance().setNeedRefresh(true);
            // When no started task is left, the control bar is hidden and the empty hint shown,
            // overriding the GONE set just above.
            if (downloadManager.getStartedTasks().size() == 0) {
                opLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDelete(DownloadTask task) {
        }

        @Override
        public void onFileReady(DownloadTask task) {
        }

        @Override
        public void onTasksChanged(List<DownloadTask> tasks) {
        }
    };

    ProgressDialog startDialog;
    ProgressDialog pauseDialog;
    /**
     * Handles replies to an upload of statistics stored locally as a JSON array under the
     * "statistics" preference.
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (statusCode == 401 || statusCode == 429) {
                PreferenceUtil.getString(CachingActivity.this, "statistics", "[]");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            String statisticsString = PreferenceUtil.getString(CachingActivity.this, "statistics", "[]");
            List statistics = JsonUtil.parseList(statisticsString);
            // An empty list needs nothing, and fewer than ten entries reset the store to "[]".
            // With 25 stored entries, the else branch keeps 15.
            if (statistics.size() == 0) {
            } else if (statistics.size() < 10) {
                PreferenceUtil.putPreference((Context) CachingActivity.this, "statistics", (Object) "[]");
            } else {
                // drop the first ten entries that have been reported
                PreferenceUtil.putPreference((Context) CachingActivity.this, "statistics", (Object) JsonUtil.toJson(
                        statistics.subList(10, statistics.size())));
            }
        }

    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_caching;
    }

    @Override
    protected void onThemeChanged() {
        pauseImage.setImageResource(R.drawable.ic_stop_download);
        startImage.setImageResource(R.drawable.ic_start_download);
    }

    @Override
    protected void onAudioChanged() {
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped, so a double tap cannot open two dialogs or start and
        // pause in quick succession.
        if (ClickFilter.isFastClick()) {
            return;
        }

        switch (view.getId()) {

            case R.id.down_start_all:
                onPrepared2();
                break;
            case R.id.down_pause_all:
                pauseDownloadAll();
                break;
            case R.id.tv_edit:
                toggleEditMode();
                break;
            case R.id.ll_select_all:
                toggleSelectAll();
                break;
            case R.id.btn_delete_all:
                // The delete confirmation opens only when something is selected.
                if (selectedTasks.size() > 0) {
                    onSeekComplete2();
                }
                break;
            case R.id.caching_back_btn:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Decides whether start-all may run. Without a network it shows a toast and stops, and if the
     * app reports an ad loaded it starts at once. On a non-Wi-Fi connection it asks first via
     * onCompletion2, and on Wi-Fi it starts directly.
     */
    private void onPrepared2() {
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(CachingActivity.this, R.string.no_net_tag);
            return;
        }
        if (AppContext.getInstance().isAdLoaded()) {
            startDownloadAll();
            return;
        }
        if (!DeviceUtil.isWifiConnected(CachingActivity.this)) {
            onCompletion2();
            return;
        }
        startDownloadAll();
    }

    /**
     * Asks whether downloading over a 4G mobile connection is allowed. Only the confirm button
     * calls startDownloadAll; cancel just closes the dialog.
     */
    private void onCompletion2() {
        new AlertDialog.Builder(this).setMessage("是否允许4G网络下，下载该视频？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownloadAll();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void onSeekComplete2() {
        // Copying through a HashSet removes duplicate entries, so the count in the message matches
        // the number of distinct tasks; the order of selectedTasks may change.
        HashSet<DownloadTask> h = new HashSet<DownloadTask>(selectedTasks);
        selectedTasks.clear();
        selectedTasks.addAll(h);
        new AlertDialog.Builder(this).setMessage("已选中" + selectedTasks.size() + "个文件确定删除？").
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only while the shown list still has tasks.
                        if (tasks.size() > 0) {
                            deleteSelectedTasks();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Switches between selecting every listed task and clearing the selection. It keeps the
     * select-all box, the adapter check marks, the delete button and selectedTasks in step.
     */
    private void toggleSelectAll() {
        if (!allSelected) {
            allSelected = true;
            selectAllBox.setChecked(true);
            adapter.setAllChecked(true);
            deleteAllButton.setVisibility(View.VISIBLE);
            // Appends to whatever was already selected rather than replacing it, which is how
            // duplicates can appear.
            selectedTasks.addAll(tasks);
        } else {
            deleteAllButton.setVisibility(View.GONE);
            allSelected = false;
            selectAllBox.setChecked(false);
            adapter.setAllChecked(false);
            selectedTasks.clear();
        }
    }

    private void toggleEditMode() {
        // Open swipe menus are closed first, so no row stays swiped open when checkboxes appear or
        // disappear.
        adapter.collapseSwipeItems();

        // Leaving edit mode restores the start-all button, not pause-all, and drops any selection.
        // Entering it hides both start and pause controls and shows the select-all row with
        // nothing checked.
        if (editMode) {
            editText.setText("编辑");
            editMode = false;
            adapter.setShowCheckBoxes(false);

            downPauseAllLayout.setVisibility(View.GONE);
            downStartAllLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            selectAllBox.setChecked(false);
            deleteAllButton.setVisibility(View.GONE);
            selectedTasks.clear();
        } else {
            editMode = true;
            editText.setText("取消");
            adapter.setShowCheckBoxes(true);
            adapter.setAllChecked(false);
            downPauseAllLayout.setVisibility(View.GONE);
            downStartAllLayout.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
            selectedTasks.clear();
        }
    }

    /**
     * Binds every view and click listener and fills the storage readout. Nothing here depends on
     * the download list, which onRefresh builds afterwards.
     */
    @Override
    public void onLoadMore() {
        emptyView = (TextView) findViewById(R.id.tv_nodata);
        topLayout = (RelativeLayout) findViewById(R.id.caching_top);
        backButton = (ImageView) findViewById(R.id.caching_back_btn);
        backButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.caching_recyclerview);
        RecyclerViewNoBugLinearLayoutManager mLinearLayoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // With change animations off, the frequent progress updates redraw rows in place without a
        // fade.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        diskButton = (ImageView) findViewById(R.id.disk);
        diskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayManager.getInstance(getApplicationContext()).openAudioActivity();
            }
        });

        downStartAllLayout = (LinearLayout) findViewById(R.id.down_start_all);
        downStartAllLayout.setOnClickListener(this);
        downPauseAllLayout = (LinearLayout) findViewById(R.id.down_pause_all);
        downPauseAllLayout.setOnClickListener(this);
        opLayout = (LinearLayout) findViewById(R.id.op_layout);
        startImage = (ImageView) findViewById(R.id.down_start);
        pauseImage = (ImageView) findViewById(R.id.down_pause);
        editText = (TextView) findViewById(R.id.tv_edit);
        editText.setOnClickListener(this);
        selectAllLayout = (LinearLayout) findViewById(R.id.ll_select_all);//全选LinearLayout
        selectAllLayout.setOnClickListener(this);
        selectAllBox = (CheckBox) findViewById(R.id.cb_select_all);
        deleteAllButton = (Button) findViewById(R.id.btn_delete_all);
        deleteAllButton.setOnClickListener(this);
        bottomDeleteLayout = (RelativeLayout) findViewById(R.id.rl_bottom_delete);
        bottomDeleteLayout.setVisibility(View.VISIBLE);
        memoryText = (TextView) findViewById(R.id.cache_memory_tv);
        memoryProgress = (ProgressBar) findViewById(R.id.cache_memory_pb);
        // The text shows used and available space. The bar takes the used percentage truncated to
        // an int, so 42.9 shows as 42.
        memoryText.setText("已用空间:"+StorageUtil.getUsedStorage()+"/可用空间:"+StorageUtil.getAvailableStorage());
        memoryProgress.setProgress((int) StorageUtil.getUsedPercent());
    }

    /**
     * Registers the listener, then rebuilds tasks from two manager queues. It takes every
     * downloading task that is not Complete, then every started task not already in the list by
     * equals. With tasks present, the control bar and the pause-all button show; otherwise the
     * empty hint shows and editing is hidden. A new adapter is then built over tasks and this
     * activity's checkbox callback.
     */
    @Override
    public void onRefresh() {
        downloadManager = DownloadManager.getInstance(getApplicationContext());
        downloadManager.addDownloadListener(downloadListener);
        // Cleared first so a repeated refresh does not append the same tasks again.
        tasks.clear();
        ConcurrentLinkedQueue<DownloadTask> queue = downloadManager.getDownloadingQueue();

        ConcurrentLinkedQueue<DownloadTask> startQueue = downloadManager.getStartedTasks();
        List<DownloadTask> startCopyTasks = new ArrayList<DownloadTask>();
        // prepare a fresh copy of every started task
        for (DownloadTask task:startQueue) {
            // Each started task gets a fresh DownloadTask copy with the same url, vid, status,
            // quality and retry count. The copy is passed to prepareDownload with index 0 and an
            // empty callback; copies go into startCopyTasks, not into tasks.
            DownloadTask t = new DownloadTask();
            t.setPlayUrl(task.getPlayUrl());
            t.setVid(task.getVid());
            t.setStatus(task.getStatus());
            t.setQuality(task.getQuality());
            t.setRetryCount(task.getRetryCount());
            startCopyTasks.add(t);

            downloadManager.prepareDownload(t, 0, new DownloadManager.PrepareCallback() {
                @Override
                public void onPrepared(MediaInfo mediaInfo) {

                }
            });
        }

        for (DownloadTask task : queue) {
            if (task.getStatus() != DownloadTask.TaskState.Complete) {
                tasks.add(task);
            }
        }

        for (DownloadTask task : startQueue) {
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }

        if (tasks.size() > 0) {
            opLayout.setVisibility(View.VISIBLE);
            downPauseAllLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {

            emptyView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            opLayout.setVisibility(View.GONE);

        }

        adapter = new DownLoadAdapter(this,this, tasks, new DownLoadAdapter.ItemListener() {
            @Override
            public void onItemClick(Media media) {
                // Any item click or item action from the adapter clears paused, so progress events
                // are no longer forced to Stop.
                paused = false;
            }

            @Override
            public void onItemAction(DownloadTask task) {
                paused = false;
            }
        },downloadManager,vidAuths);



        recyclerView.setAdapter(adapter);
        adapter.setOnCheckBoxClickListener(this);
    }

    /**
     * Stops all started tasks on a worker thread. The UI thread then marks every listed task Stop,
     * redraws the list and dismisses the pause dialog that pauseDownloadAll shows before calling
     * here.
     */
    private void pauseAllTasks() {
        paused = true;
        new Thread() {
            @Override
            public void run() {
                final ConcurrentLinkedQueue<DownloadTask> starts = downloadManager.getStartedTasks();
                downloadManager.stopTasks(starts);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tasks.size(); i++) {
                            tasks.get(i).setStatus(DownloadTask.TaskState.Stop);
                        }
                        adapter.notifyDataSetChanged();

                        pauseDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * The worker thread only posts back to the UI thread. There each listed task is passed to
     * startDownload and the start dialog is dismissed.
     */
    private void startAllTasks() {

        new Thread() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadManager.getStartedTasks();
                        for (DownloadTask task : tasks) {
                            downloadManager.startDownload(task);
                        }
                        startDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Shows a lazily created, reused progress dialog and stores true under "stop_or_start_all". It
     * also swaps to the pause-all button and hides edit. Tasks start only if allStarted was false;
     * otherwise the dialog closes at once.
     */
    private void startDownloadAll() {
        if (startDialog == null) {
            startDialog = new ProgressDialog(this);
        }
        startDialog.setMessage("开始中...");
        startDialog.show();

        PreferenceUtil.putPreference(CachingActivity.this, "stop_or_start_all", true);

        downPauseAllLayout.setVisibility(View.VISIBLE);
        downStartAllLayout.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);

        if (!allStarted) {
            allStarted = true;
            paused = false;
            startAllTasks();
        } else {
            startDialog.dismiss();
        }
    }

    /**
     * Mirrors startDownloadAll by storing false. With tasks present it pauses them in the
     * background and clears allStarted so start-all works again; with an empty list it just closes
     * the dialog. Either way the start-all button and edit text are shown.
     */
    private void pauseDownloadAll() {

        if (pauseDialog == null) {
            pauseDialog = new ProgressDialog(this);
        }
        pauseDialog.setMessage("暂停中...");
        pauseDialog.show();

        PreferenceUtil.putPreference(CachingActivity.this, "stop_or_start_all", false);

        if (tasks.size() > 0) {
            pauseAllTasks();
            paused = true;
            allStarted = false;
        } else {
            pauseDialog.dismiss();
        }
        downPauseAllLayout.setVisibility(View.GONE);
        downStartAllLayout.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
    }

    /**
     * Running tasks are stopped before the manager deletes them, and the deleted tasks are then
     * removed from the shown list. When the list becomes empty, the controls are hidden, a
     * "caching_is_null" broadcast is sent and the start/pause preference goes back to true.
     */
    private void deleteSelectedTasks() {
        for (DownloadTask task : selectedTasks) {
            if (task.getStatus() == DownloadTask.TaskState.Start) {
                downloadManager.stopDownload(task);
            }
            downloadManager.deleteDownload(task);
        }
        tasks.removeAll(selectedTasks);
        selectedTasks.clear();
        adapter.notifyDataSetChanged();
        if (tasks.size() == 0) {
            opLayout.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setAction("caching_is_null");
            sendBroadcast(intent);
            PreferenceUtil.putPreference(CachingActivity.this, "stop_or_start_all", true);
        }

    }





    // copies the reported task's state into the listed task with the same vid, or drops it once completed
    private synchronized void updateTask(DownloadTask task) {
        // Walks backwards so removing an index does not skip the next entry. Every matching entry
        // is handled, and removal depends on that entry's own status, not the reported one. The
        // whole list is then handed back to the adapter.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).getVid().equals(task.getVid())) {
                if (DownloadTask.TaskState.Complete.equals(tasks.get(i).getStatus())) {
                    tasks.remove(i);
                    adapter.notifyItemRemoved(i);
                } else {
                    tasks.get(i).setFilePath(task.getFilePath());
                    tasks.get(i).setProgress(task.getProgress());
                    tasks.get(i).setStatus(task.getStatus());
                    tasks.get(i).setSize(task.getSize());
                }
            }
        }
        adapter.setTaskList(tasks);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the manager obtained through getInstance from calling back into this
        // destroyed screen. The null checks cover a screen destroyed before onRefresh ran.
        super.onDestroy();
        if (downloadListener != null && downloadManager != null) {
            downloadManager.removeDownloadListener(downloadListener);
        }
    }

    @Override
    public void onCheckBoxClick(int pos, boolean check) {
        if (check) {
            deleteAllButton.setVisibility(View.VISIBLE);
            selectedTasks.add(tasks.get(pos));
        } else {
            for (int i = selectedTasks.size() - 1; i >= 0; i--) {
                if (selectedTasks.get(i).getVid() == tasks.get(pos).getVid()) {
                    selectedTasks.remove(i);
                }
            }
            if (selectedTasks.size() == 0) {
                deleteAllButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void retryRequest(int requestCode) {

    }
}
