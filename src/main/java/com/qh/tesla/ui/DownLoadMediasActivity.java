/*
 * Lists the already downloaded media of one album, plays an item when it is tapped, deletes single
 * or selected downloads, and can queue every remaining item of the album for download at a chosen
 * quality. onRefresh reads the album id from the intent, loads the downloaded list from
 * MediaDbManager into the adapter and registers a download listener. Finished downloads and
 * deletes raise the app-wide refresh flag, which onResume checks before reloading the list. Edit
 * mode is held in isManaging and the selection in selectedList, fed by adapter checkbox callbacks
 * and the select-all box. Cache-all runs a permission check, a network check, an optional
 * mobile-data prompt, a quality popup, then downloadAll.
 */
package com.qh.tesla.ui;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.adapter.DownLoadMediaAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PermissionHelper;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.util.ToastUtils;
import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 下载视频列表页面
 */
public class DownLoadMediasActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener, DownLoadMediaAdapter.ItemActionListener,
        DownLoadMediaAdapter.OnItemCheckboxCheckedListener {

    private RelativeLayout topLayout;
    private TextView titleText;
    private ImageView backButton;
    private RecyclerView recyclerView;
    private TextView rightText;
    private CheckBox selectAllCheckBox;
    private Button deleteButton;
    private ObjectAnimator animator;
    private ImageView diskView;
    /**
     * Downloaded media of the current album that the adapter shows; replaced on reload and shrunk
     * in place by a batch delete.
     */
    private List<MediaEntity> mediaList = new ArrayList<>();
    //缓存全部
    private RelativeLayout cacheAllLayout, selectAllLayout;
    private DownLoadMediaAdapter adapter;
    private DownloadManager dlMgr;
    /**
     * True while the list is in edit mode; toggleEditMode flips it and deleteSelected forces it
     * back to false.
     */
    private boolean isManaging;
    /**
     * Album id read from the intent in onRefresh, 0 when the extra is absent; onResume reuses it
     * to reload the list.
     */
    private int albumId;
    /**
     * Play auth string filled by callback2; startDownload uses it for the first VidAuth and again
     * when fetching a fresh one fails.
     */
    private String playAuth;
    /**
     * Media picked for deletion, filled from item checkboxes or the select-all box and emptied
     * after a delete or on leaving edit mode.
     */
    private List<MediaEntity> selectedList = new ArrayList<>();
    /**
     * Vid of the media most recently passed to startDownload.
     */
    private String currentVid;
    /**
     * Assigned in onCompletion2, which builds a new helper on every cache-all tap; the permission
     * result callbacks forward to the latest one.
     */
    private PermissionHelper permissionHelper;


    private TextHttpResponseHandler callback2 = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // Keeps only the nested play auth string from the parsed AiyunPlay response.
            AiyunPlay data = JsonUtil.fromJson(response, AiyunPlay.class);
            playAuth = data.getPlayAuth().getPlayAuth();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onCompletion(DownloadTask task) {
            // Marks the media as downloaded in the database and raises the refresh flag, so the
            // next onResume reloads the list from the database.
            MediaDbManager.getInstance().markMediaDownloaded(task);
            AppContext.getInstance().setNeedRefresh(true);
        }

        @Override
        public void onAdd(DownloadTask task) {
        }

        @Override
        public void onProgress(DownloadTask task, int progress) {
        }

        @Override
        public void onError(DownloadTask task, ErrorCode code, String msg, String requestId) {
        }

        @Override
        public void onPrepared(List<DownloadTask> tasks) {
        }

        @Override
        public void onStart(DownloadTask task) {
        }

        @Override
        public void onStop(DownloadTask task) {
        }

        @Override
        public void onWait(DownloadTask task) {
        }

        @Override
        public void onDelete(DownloadTask task) {
        }

        @Override
        public void onUpdate(DownloadTask task) {
        }

    };

    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String respString, Throwable throwable) {
            if (statusCode == 401 || statusCode == 429) {
                PreferenceUtil.getString(DownLoadMediasActivity.this, "statistics", "[]");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String respString) {
            // Stored statistics are a JSON array under the key statistics, and a successful upload
            // drops its first 10 entries. With 25 stored, the sublist from index 10 keeps 15
            // entries; with 1 to 9 stored, the key is reset to an empty array; with none, nothing
            // is written.
            String data = PreferenceUtil.getString(DownLoadMediasActivity.this, "statistics", "[]");
            List list = JsonUtil.parseList(data);
            int len = list.size();
            if (len == 0) {
                return;
            }

            if (len < 10) {
                PreferenceUtil.putPreference((Context) DownLoadMediasActivity.this, "statistics", (Object) "[]");
            } else {
                List temp = list.subList(10, len);
                String dataString = JsonUtil.toJson(temp);
                PreferenceUtil.putPreference((Context) DownLoadMediasActivity.this, "statistics", (Object) dataString);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_download_media;
    }

    @Override
    protected void retryRequest(int requestType) {
    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected void onAudioChanged() {
        // Re-checks whether the spinning disk shortcut should show whenever the audio state
        // changes.
        updateDiskVisibility(AppContext.getInstance().getPrimaryColor());
    }

    @Override
    public void onLoadMore() {
        // Binds the header, the list, the edit controls and the cache-all row and routes their
        // clicks to onClick; onRefresh and the other handlers depend on the views stored here.
        topLayout = (RelativeLayout) findViewById(R.id.download_media_top);
        selectAllLayout = (RelativeLayout) findViewById(R.id.rl_select_all);
        cacheAllLayout = (RelativeLayout) findViewById(R.id.rl_cache_all);
        cacheAllLayout.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.download_media_title);

        backButton = (ImageView) findViewById(R.id.download_media_back_btn);
        backButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.download_recyclerView);
        rightText = (TextView) findViewById(R.id.download_media_right_txt);
        rightText.setOnClickListener(this);
        selectAllCheckBox = (CheckBox) findViewById(R.id.download_media_all);
        selectAllCheckBox.setOnCheckedChangeListener(this);
        deleteButton = (Button) findViewById(R.id.download_media_delete);
        deleteButton.setOnClickListener(this);

        diskView = (ImageView)findViewById(R.id.album_download_media_disk);
        diskView.setOnClickListener(this);
        // The disk turns a full 360 degrees every 4000 ms at constant speed and repeats until
        // onDestroy cancels it.
        animator = ObjectAnimator.ofFloat(diskView, "rotation", 0f, 360f);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(4000);
        animator.start();
    }

    @Override
    public void onRefresh() {
        // Title and album id come from the launching intent; the list is whatever the database
        // returns for that id, possibly empty.
        titleText.setText(getIntent().getStringExtra("title"));
        albumId = getIntent().getIntExtra("albumId", 0);
        mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(albumId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // The activity is passed as the item action listener, so taps and single deletes arrive at
        // onItemClick and onItemDelete, and checkbox changes at onItemChecked.
        adapter = new DownLoadMediaAdapter(this, DownLoadMediasActivity.this, mediaList, this);
        adapter.setOnItemCheckboxCheckedListener(this);
        recyclerView.setAdapter(adapter);
        dlMgr = DownloadManager.getInstance(this);
        // Registered here and removed in onDestroy, so the download manager stops calling this
        // listener once the activity is gone.
        dlMgr.addDownloadListener(downloadListener);
    }

    private void updateDiskVisibility(int state) {
        // Shows the disk only while a player exists and its play state equals 3, hides it for any
        // other state, and leaves it as it is when there is no player.
        if (MediaPlayManager.getInstance(DownLoadMediasActivity.this).getPlayer()!= null) {
            if(MediaPlayManager.getInstance(DownLoadMediasActivity.this).getPlayState() == 3) {
                diskView.setVisibility(View.VISIBLE);
            } else {
                diskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only while the app-wide flag is set. An empty result hides both the cache-all
        // row and the edit text, since there is nothing left to manage.
        if (AppContext.getInstance().isNeedRefresh()) {
            mediaList = MediaDbManager.getInstance().getDownloadedMediasByAlbum(albumId);
            adapter.setMediaList(mediaList);
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
            if (mediaList.size() == 0) {
                cacheAllLayout.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_download_media_disk:
                MediaPlayManager.getInstance(DownLoadMediasActivity.this).openAudioActivity();
                break;
            case R.id.download_media_back_btn:
                finish();
                break;
            case R.id.download_media_right_txt:
                toggleEditMode();
                break;
            case R.id.download_media_delete:
                confirmDelete();
                break;
            // The cache-all row starts the permission, network and quality-popup chain.
            case R.id.rl_cache_all:
                onCompletion2();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the helper built in onCompletion2, so it can finish a permission
        // request it started.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onCompletion2() {
        // When permissions are missing, the helper requests them and this method returns, and the
        // granted listener later resumes with onSeekComplete2; otherwise the flow goes on at once.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            @Override
            public void onPermissionGranted() {
                onSeekComplete2();
            }
        });
        if (!permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
            return;
        }
        onSeekComplete2();
    }

    private void onSeekComplete2() {
        // With no network it shows a toast and stops. When isAdLoaded is true, the popup opens
        // without a Wi-Fi check; otherwise a connection that is not Wi-Fi first asks for
        // mobile-data consent.
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(DownLoadMediasActivity.this, R.string.no_net_tag);
            return;
        }
        if (AppContext.getInstance().isAdLoaded()) {
            showClarityPopup();
        } else {
            if (!DeviceUtil.isWifiConnected(this)) {
                showMobileDataDialog();
            } else {
                showClarityPopup();
            }
        }
    }

    private void showMobileDataDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("是否允许4G网络下，下载该视频？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button goes on to the quality popup; cancel just closes
                        // the dialog.
                        DownLoadMediasActivity.this.showClarityPopup();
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
     * 编辑/取消 按钮点击
     */
    private void toggleEditMode() {
        // The true branch leaves edit mode: it clears the selection in the adapter and in the
        // list, restores the cache-all row and hides select-all. The false branch enters edit
        // mode. Both hide the delete button, which appears only once something is checked.
        if (isManaging) {
            selectAllCheckBox.setVisibility(View.GONE);
            selectAllCheckBox.setBackgroundResource(R.drawable.icon_checkbox_no);
            selectAllCheckBox.setChecked(false);
            deleteButton.setVisibility(View.GONE);
            rightText.setText("编辑");
            adapter.deselectAll();
            selectedList.clear();
            cacheAllLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            adapter.closeEditMode();
        } else {
            selectAllCheckBox.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            rightText.setText("取消");
            //管理界面隐藏  "全部缓存"
            cacheAllLayout.setVisibility(View.GONE);
            //显示  "编辑界面选择全部/取消全部"
            selectAllLayout.setVisibility(View.VISIBLE);
            adapter.refresh();
            adapter.closeEditMode();
        }
        // The flag flips after the branches, so each branch acts on the mode being left; the
        // adapter then gets the new mode.
        isManaging = !isManaging;
        adapter.setEditMode(isManaging);

    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The count is read from selectedList before deleteSelected clears it.
        builder.setMessage("已选中" + selectedList.size() + "个文件，确定删除？");
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 删除选中视频
     */
    private void deleteSelected() {
        // Files and records are removed first; the controls are then reset to normal mode
        // whichever mode was showing.
        removeSelectedFiles();
        selectAllCheckBox.setVisibility(View.GONE);
        selectAllCheckBox.setChecked(false);
        selectAllCheckBox.setBackgroundResource(R.drawable.icon_checkbox_no);
        deleteButton.setVisibility(View.GONE);
        rightText.setText("编辑");
        //修改界面显示
        selectAllLayout.setVisibility(View.GONE);
        isManaging = false;
        //缓存全部按钮，数据在的情况下才显示
        if (mediaList.size() > 0) {
            cacheAllLayout.setVisibility(View.VISIBLE);
        } else {
            rightText.setVisibility(View.GONE);
        }

        // Makes the next onResume here reload the list from the database.
        AppContext.getInstance().setNeedRefresh(true);
    }

    /**
     * 批量删除视频
     */
    private void removeSelectedFiles() {
        // The list shrinks before any files are touched, so the adapter redraws without the
        // deleted items; removeAll matches entries by MediaEntity equality.
        mediaList.removeAll(selectedList);
        adapter.setMediaList(mediaList);
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
        // For each selected media, deletes its download folder, clears its database download
        // record and passes any task in the download queue with a matching vid to deleteDownload.
        for (int i = 0; i < selectedList.size(); i++) {
            StorageUtil.deleteRecursively(new File(selectedList.get(i).getDownloadPath()));
            MediaDbManager.getInstance().clearDownload(selectedList.get(i).getMedPubId());
            ConcurrentLinkedQueue<DownloadTask> tasks = dlMgr.getDownloadingQueue();
            for (DownloadTask task : tasks) {
                if (selectedList.get(i).getVid().equals(task.getVid())) {
                    dlMgr.deleteDownload(task);
                }
            }
        }
        // Emptied last, so the loop above sees the whole selection.
        selectedList.clear();
    }

    /**
     * 全部缓存
     */
    private void showClarityPopup() {
        //当前没有网络
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(DownLoadMediasActivity.this, getResources().getString(R.string.no_net_tag));
            return;
        }

        //移除已经下载的和下载中的
        List<MediaEntity> tempList = MediaDbManager.getInstance().getMediasByAlbum(mediaList.get(0).getAlbumId());
        //需要缓存的数据
        final List<MediaEntity> ml = tempList;
        //下载中的
        ConcurrentLinkedQueue<DownloadTask> downloadingList = dlMgr.getDownloadingQueue();
        //已经下载过的
        List<MediaEntity> downloadedList = MediaDbManager.getInstance().getDownloadedMedias();
        // ml is the same list object as tempList: every media of the album of the first shown
        // item, so mediaList must not be empty here. Entries whose vid matches a downloaded media
        // are removed first, then entries whose vid matches a queued task. The loops run from the
        // end, so removing index j does not skip the next entry. Example: 6 album items with 2
        // downloaded and 1 downloading leaves 3.
        for (int i = 0; i < downloadedList.size(); i++) {
            for (int j = tempList.size() - 1; j >= 0; j--) {
                if (downloadedList.get(i).getVid().equals(tempList.get(j).getVid())) {
                    ml.remove(j);
                }
            }
        }
        for (DownloadTask task : downloadingList
                ) {
            for (int i = ml.size() - 1; i >= 0; i--) {
                if (task.getVid().equals(ml.get(i).getVid())) {
                    ml.remove(i);
                }
            }
        }
        // Nothing is left to fetch, so no popup is shown.
        if (ml.size() == 0) {
            return;
        }
        //全部缓存
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_select_clarity, null);
        final PopupWindow popupWindow = new PopupWindow(DownLoadMediasActivity.this);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so that a tap outside the
        // popup closes it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        View fdButton = contentView.findViewById(R.id.tv_fd);
        View ldButton = contentView.findViewById(R.id.tv_ld);
        View sdButton = contentView.findViewById(R.id.tv_sd);
        View cancelButton = contentView.findViewById(R.id.tv_cancel);
        // Each quality button passes its code, FD, LD or SD, together with the filtered list to
        // downloadAll and then closes the popup.
        fdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll("FD", ml);
                popupWindow.dismiss();
            }
        });
        ldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll("LD", ml);
                popupWindow.dismiss();
            }
        });
        sdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAll("SD", ml);
                popupWindow.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        View rootview = getWindow().getDecorView();
        // Anchored to the decor view and shown along the bottom edge.
        popupWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
    }

    private void downloadAll(String quality, List<MediaEntity> medias) {

        // Shows a wait dialog that cannot be cancelled; a background thread dismisses it after
        // about 2 seconds, however the downloads go.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "稍后...", false, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    dialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Each media gets its own task, all with the chosen quality.
        for (MediaEntity media : medias) {
            startDownload(media, quality);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends one download statistic per media on the UI thread, about 1 second apart:
                // with 3 items the reports go out at roughly 1, 2 and 3 seconds.
                for (final MediaEntity item : medias) {
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //上报数据
                            TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(item.getAlbumId());
                            // The album name is looked up by album id. The flag is 1 when the
                            // album id exceeds AppContext.maxSize and 2 otherwise. The quality
                            // chosen in the popup is sent as well.
                            StatisticsReporter.getInstance().reportDownload(item.getType(),
                                    item.getAlbumYearMonth(), item.getName(), item.getId() + "", item.getAlbumId() > AppContext.maxSize ? "1" : "2", tbAlbum.getName(), item.getAlbumId() + "", quality);
                        }
                    });

                }
            }
        }).start();
    }


    private void startDownload(MediaEntity media, final String quality) {
        // Builds one task with a single retry, the vid and an m3u8 play URL, first authorised with
        // the cached playAuth. It then asks the server for a fresh play auth for that vid: success
        // uses the returned auth and failure falls back to the cached one. Both paths rebuild the
        // VidAuth and call prepareDownload with the same task, and their prepare callbacks do
        // nothing.
        currentVid = media.getVid();
        final DownloadTask task = new DownloadTask();
        task.setQuality(quality);

        task.setRetryCount(1);
        task.setVid(media.getVid());
        task.setPlayUrl("m3u8");
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(task.getVid());
        vidAuth.setPlayAuth(playAuth);
        vidAuth.setQuality(quality, false);
        task.setVidAuth(vidAuth);
        ApiRequests.getMediaPlayV2(task.getVid(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                VidAuth vidAuth = new VidAuth();
                vidAuth.setVid(task.getVid());
                vidAuth.setPlayAuth(playAuth);
                vidAuth.setQuality(quality, false);
                task.setVidAuth(vidAuth);
                dlMgr.prepareDownload(task, 0, new DownloadManager.PrepareCallback() {
                    @Override
                    public void onPrepared(MediaInfo mediaInfo) {

                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                AiyunPlay data = JsonUtil.fromJson(response, AiyunPlay.class);
                VidAuth vidAuth = new VidAuth();
                vidAuth.setVid(task.getVid());
                vidAuth.setPlayAuth(data.getPlayAuth().getPlayAuth());
                vidAuth.setQuality(quality, false);
                task.setVidAuth(vidAuth);
                dlMgr.prepareDownload(task, 0, new DownloadManager.PrepareCallback() {
                    @Override
                    public void onPrepared(MediaInfo mediaInfo) {
                    }
                });
            }
        });
    }


    public void onPrepared2() {
        // Hides the edit text, the select-all row and the cache-all row together.
        rightText.setVisibility(View.GONE);
        selectAllLayout.setVisibility(View.GONE);
        cacheAllLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemChecked(int pos, boolean checked, MediaEntity media) {
        // Checking an item shows delete and adds the media once, judged by list equality.
        // Unchecking removes every entry with the same vid and hides delete when nothing remains.
        if (checked) {
            deleteButton.setVisibility(View.VISIBLE);
            if (selectedList.contains(media)) {
                return;
            }
            selectedList.add(media);
        } else {
            for (int i = selectedList.size() - 1; i >= 0; i--) {
                if (selectedList.get(i).getVid().equals(media.getVid())) {
                    selectedList.remove(i);
                }
            }
            if (selectedList.size() == 0) {
                deleteButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select-all copies the whole current list into the selection and checks every row through
        // the adapter; clearing it empties both.
        if (isChecked) {
            selectedList.clear();
            selectedList.addAll(mediaList);
            deleteButton.setVisibility(View.VISIBLE);
            selectAllCheckBox.setBackgroundResource(R.drawable.icon_checkbox_yes);
            adapter.selectAll();
        } else {
            deleteButton.setVisibility(View.GONE);
            selectedList.clear();
            selectAllCheckBox.setBackgroundResource(R.drawable.icon_checkbox_no);
            adapter.deselectAll();
        }
    }

    @Override
    public void onItemClick(MediaEntity media) {

        // Copies the stored entity into a MediaPub for the player; the vid serves as both the data
        // path and the origin URL.
        MediaPub mediaPub = new MediaPub();
        mediaPub.setId(media.getMediaId());
        mediaPub.setMedPubId(media.getMedPubId());
        mediaPub.setDataPath(media.getVid());
        mediaPub.setCopyright(media.getCopyright());
        mediaPub.setName(media.getName());
        mediaPub.setDescription(media.getDescription());
        mediaPub.setAlbumId(media.getAlbumId());
        mediaPub.setType(media.getType());
        mediaPub.setPictureUrl(media.getPictureUrl());
        mediaPub.setTimeUpdated(media.getTimeUpdated());
        mediaPub.setOriginUrl(media.getVid());
        mediaPub.setYearMonth(media.getAlbumYearMonth());
        mediaPub.setVersion(media.getAlbumVersion());

        // The media is set first and playback is started after it.
        MediaPlayManager.getInstance(DownLoadMediasActivity.this).setMediaPub(mediaPub);
        MediaPlayManager.getInstance(DownLoadMediasActivity.this).startPlayback();
    }

    @Override
    public void onItemDelete(MediaEntity media) {
        // Deletes one item's folder and database download record and passes any queued task with
        // the same vid to deleteDownload; mediaList and the adapter are left unchanged here.
        final File file = new File(media.getDownloadPath());
        StorageUtil.deleteRecursively(file);
        MediaDbManager.getInstance().clearDownload(media.getMedPubId());
        final ConcurrentLinkedQueue<DownloadTask> tasks = dlMgr.getDownloadingQueue();
        for (final DownloadTask task : tasks) {
            if (media.getVid().equals(task.getVid())) {
                dlMgr.deleteDownload(task);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the endless rotation and unregisters the listener added in onRefresh.
        animator.cancel();
        animator = null;
        dlMgr.removeDownloadListener(downloadListener);
    }
}
