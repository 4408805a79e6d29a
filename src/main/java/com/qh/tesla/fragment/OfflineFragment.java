/*
 * Runs the offline-cache screen: a header card for the download in progress, a list of downloaded
 * albums, a downloaded-media count and storage usage, with album selection and deletion. onResume
 * calls onLazyLoad, which reads the DownloadManager queue and MediaDbManager, builds a fresh
 * CacheAdapter and registers downloadListener, whose onComplete redraws the header, count and list
 * as items finish. Broadcasts registered in onCreate switch edit mode or reset the header. Check
 * boxes and the select-all box fill selectedAlbums, which the confirm dialog deletes from disk,
 * database and the download queue. Whenever loginType is not "E", every album and media list
 * loaded here goes through the same filter.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.player.bean.ErrorCode;
import com.bumptech.glide.Glide;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.adapter.CacheAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.ui.CachingActivity;
import com.qh.tesla.ui.DownLoadMediasActivity;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.util.JsonUtil;
import cz.msebera.android.httpclient.Header;
import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the adapter's CacheCheckBoxListener, so per-album check changes arrive in
 * onCheckBoxClicked. It is also the click listener for the delete button and the downloading
 * header, both handled in onClick.
 */
public class OfflineFragment extends BaseFragment implements CacheAdapter.CacheCheckBoxListener{

    private CheckBox selectAllCheckBox;
    private Button deleteButton;
    private RecyclerView recyclerView;
    private CacheAdapter adapter;
    private TextView mediaSizeText;
    private TextView downloadedCountText;
    private TextView cacheStatusText;
    private TextView mediaNameText;
    private SeekBar cacheProgress;
    /**
     * Holds the value last passed to adapter.setEditMode. That value is the negation of the
     * "isEdit" extra from the most recent edit broadcast.
     */
    private boolean editMode;
    private TextView memoryText;
    private ProgressBar memoryProgress;
    /**
     * Most recent downloaded-album list after the loginType filter. It is reassigned on every
     * reload and handed to the adapter.
     */
    private List<TbAlbum> albums;
    /**
     * Assigned only in onLazyLoad. onDestroy null-checks it because it stays unset if onLazyLoad
     * never ran.
     */
    private DownloadManager downloadManager;
    private RelativeLayout downloadingLayout;
    /**
     * Albums picked for deletion. onCheckBoxClicked keeps it free of duplicates, select-all
     * replaces it wholesale, and it is emptied after a delete or when selection mode is entered
     * afresh.
     */
    private List<TbAlbum> selectedAlbums = new ArrayList<>();
    /**
     * Built in onCreate with a radius of 5. Every Glide load of the cover image uses it.
     */
    private RoundedCornersTransform coverTransform;
    private ImageView coverImage;

    /**
     * Listens for the two actions registered in onCreate: "action.Edit" toggles selection mode,
     * and "caching_is_null" resets the downloading header to its empty state.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
             if(action.equals("action.Edit")){

                 int currentPage = intent.getIntExtra("currentPage",0);

                 // Reacts only when the broadcast targets page 0 and the list has items. adapter
                 // must already exist, which setupAdapter ensures once onResume has run.
                 if(currentPage ==0&&adapter.getItemCount()>0){
                     editMode = intent.getBooleanExtra("isEdit",false);

                         // The branch follows the incoming "isEdit" extra. True hides the
                         // select-all box and clears the adapter's selection. False shows an
                         // unchecked "全选" box and drops any earlier selection.
                         if(editMode){
                             selectAllCheckBox.setVisibility(View.GONE);
                             downloadedCountText.setVisibility(View.VISIBLE);
                             deleteButton.setVisibility(View.GONE);
                             adapter.resetSelection();
                         }else{
                             selectAllCheckBox.setChecked(false);
                             selectAllCheckBox.setText("全选");
                             selectAllCheckBox.setVisibility(View.VISIBLE);
                             downloadedCountText.setVisibility(View.GONE);
                             deleteButton.setVisibility(View.GONE);
                             adapter.refresh();
                             selectedAlbums.clear();
                         }
                     // The stored flag is inverted before it reaches the adapter. For example,
                     // isEdit=false shows the select-all box, then editMode becomes true and the
                     // adapter enters edit mode. isEdit=true hides the box and the adapter leaves
                     // edit mode.
                     editMode = !editMode;
                         adapter.setEditMode(editMode);

                 }
            }else if(action.equals("caching_is_null")){
                 //下载之后正在下载界面为空
                 cacheStatusText.setText("无正在缓存");
                 // The static drawable is set at once, then Glide loads the same drawable through
                 // coverTransform so the placeholder also gets rounded corners.
                 coverImage.setImageResource(R.drawable.icon_caching);
                 Glide.with(getActivity()).load(R.drawable.icon_caching)
                         .transform(coverTransform)
                         .placeholder(R.drawable.icon_caching)
                         .into(coverImage);
                // INVISIBLE rather than GONE keeps the progress bar's space, so the header layout
                // does not shift.
                cacheProgress.setVisibility(View.INVISIBLE);
             }

        }
    };

    /**
     * Only onProgress and onComplete do any work. The other callbacks are intentionally empty.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onPrepare(DownloadTask task) {

        }

        @Override
        public void onWait(DownloadTask task) {

        }

        @Override
        public void onStart(DownloadTask task) {

        }

        @Override
        public void onStop(DownloadTask task) {

        }

        @Override
        public void onProgress(DownloadTask task, int progress) {
            MediaDbManager.getInstance().getMediaByVid(task.getVid());
            // Writes the reporting task's name and percentage straight into the header. Nothing
            // checks that it is the task currently shown there.
            mediaNameText.setText(task.getTvName());
            cacheProgress.setProgress(progress);
        }

        @Override
        public void onComplete(DownloadTask task) {
            // The media is marked downloaded before the re-query, so the new count already
            // includes the finished item.
            MediaDbManager.getInstance().markMediaDownloaded(task);
            List<MediaEntity> downloadedMedias = MediaDbManager.getInstance().getDownloadedMedias();

            // When loginType is not "E", this drops each media whose album year-month equals
            // userPhone and whose album version equals userAvatarUrl. Iterator.remove deletes
            // during the walk without a ConcurrentModificationException.
            if(!AppContext.getInstance().loginType.equals("E")){
                Iterator<MediaEntity> iter2 = downloadedMedias.iterator();
                while (iter2.hasNext()){
                    MediaEntity media = iter2.next();
                    if(AppContext.getInstance().userPhone.equals(media.getAlbumYearMonth())&&AppContext.getInstance().userAvatarUrl.equals(media.getAlbumVersion())){
                        iter2.remove();
                    }
                }
            }
            // The label counts media items, not albums. Zero switches to the "nothing cached" text
            // instead of showing "(0)".
            if(downloadedMedias.size()==0){
                downloadedCountText.setText("还未有缓存");
            }else{
                downloadedCountText.setText("已缓存("+downloadedMedias.size()+")");
            }

            // The album list gets the same filter, using the album's year-month and cbsNumber
            // fields, before the adapter is updated.
            albums = MediaDbManager.getInstance().getDownloadedAlbums();
            if(!AppContext.getInstance().loginType.equals("E")){
                Iterator<TbAlbum> iter3 = albums.iterator();
                while (iter3.hasNext()){
                    TbAlbum album = iter3.next();
                    if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                        iter3.remove();
                    }
                }
            }
         adapter.updateAlbums(albums);
            // Pending tasks are those whose status is not Complete. The header always describes
            // the first pending task in queue order.
            ConcurrentLinkedQueue<DownloadTask> queue = downloadManager.getDownloadingQueue();
            List<DownloadTask> list = new ArrayList<>();
            for(DownloadTask t: queue) {
                if (t.getStatus() != DownloadTask.TaskState.Complete) {//筛选未下载完成的集合
                    list.add(t);
                }
            }

            // With nothing pending, the name and size labels are hidden, progress drops to 0 and
            // the static cover comes back.
            if(list.size()==0){
                mediaNameText.setVisibility(View.INVISIBLE);
                mediaSizeText.setVisibility(View.INVISIBLE);
                cacheProgress.setProgress(0);
                cacheStatusText.setText("无正在缓存");
                coverImage.setImageResource(R.drawable.icon_caching);
                Glide.with(getActivity()).load(R.drawable.icon_caching)
                        .transform(coverTransform)
                        .placeholder(R.drawable.icon_caching)
                        .into(coverImage);
                cacheProgress.setVisibility(View.INVISIBLE);
            }else{
                // The first pending task's vid is looked up to get its cover URL. The placeholder
                // shows until Glide finishes.
                MediaEntity media = MediaDbManager.getInstance().getMediaByVid(list.get(0).getVid());
                Glide.with(getActivity())
                        .load(media.getPictureUrl())
                        .transform(coverTransform)
                        .placeholder(R.drawable.icon_caching)
                        .into(coverImage);
                cacheProgress.setVisibility(View.VISIBLE);
                cacheStatusText.setText("正在缓存("+list.size()+")");
            }
            // Sets AppContext's refresh flag after the downloaded set has changed.
            AppContext.getInstance().setNeedRefresh(true);
        }

        @Override
        public void onDelete(DownloadTask task) {

        }

        @Override
        public void onError(DownloadTask task, ErrorCode reason, String errorMsg, String drmInfo) {

        }

        @Override
        public void onTasksChanged(List<DownloadTask> tasks) {

        }

        @Override
        public void onFileReady(DownloadTask task) {

        }
    };

    /**
     * Keeps the "statistics" preference, a JSON array string, in step with the outcome of an
     * upload request.
     */
    private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {


        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            // Status 401 and 429 leave the stored array untouched. Any other failure resets it to
            // "[]", discarding the queued entries.
            if ((statusCode == 401) || (statusCode == 429)) {


                PreferenceUtil.getString(getActivity(), "statistics", "[]");
            } else {


                PreferenceUtil.putPreference(getActivity(), "statistics", "[]");
            }
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {

            List dataList = JsonUtil.parseList(PreferenceUtil.getString(getActivity(), "statistics", "[]"));

            // On success: an empty store is left alone, fewer than 10 entries are cleared,
            // otherwise the first 10 are dropped. For example, 23 stored entries become
            // subList(10, 23), which keeps 13.
            if (dataList.size() == 0) {

            } else {

                if (dataList.size() < 10) {
                    PreferenceUtil.putPreference(getActivity(), "statistics", "[]");

                } else {

                    String s = JsonUtil.toJson(dataList.subList(10, dataList.size()));
                    PreferenceUtil.putPreference(getActivity(), "statistics", s);
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with AnalyticsUtil.onPageEnd in onPause. The full reload runs on every resume,
        // not only the first.
        AnalyticsUtil.onPageStart(getActivity(), "离线缓存");
        onLazyLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.Edit");
        filter.addAction("caching_is_null");
        // Registered on the host activity before any view exists, and unregistered in onDestroy.
        // Both actions reach the receiver while the fragment is created, even when paused.
        getActivity().registerReceiver(actionReceiver,filter);
        coverTransform = new RoundedCornersTransform(getActivity(),5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_offline, container, false);
        // onViewSetup binds every view field. onLazyLoad and the receiver rely on these being
        // non-null.
        onViewSetup(view);
        return view;

    }

    @Override
    public void onViewSetup(View view) {
        cacheStatusText = (TextView) view.findViewById(R.id.cache_name_tv);
        coverImage = (ImageView) view.findViewById(R.id.cache_pic_imv);
        mediaNameText = (TextView) view.findViewById(R.id.cache_media_name_tv);
        mediaSizeText = (TextView) view.findViewById(R.id.cache_media_size);
        cacheProgress = (SeekBar) view.findViewById(R.id.cache_media_pb);
        // Disabled so the SeekBar only displays download progress and cannot be dragged.
        cacheProgress.setEnabled(false);
        downloadedCountText = (TextView) view.findViewById(R.id.downloaded_media_tv);
        deleteButton = (Button) view.findViewById(R.id.cache_delete);
        deleteButton.setOnClickListener(OfflineFragment.this);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.cache_all);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The isPressed check limits this to real touches. The receiver's programmatic
                // setChecked(false) therefore does not clear the adapter or selection a second
                // time.
                if(compoundButton.isPressed()){

                    if(isChecked){
                        selectAllCheckBox.setText("反选");
                        adapter.selectAll();
                        selectedAlbums.clear();
                        // Select-all rebuilds selectedAlbums from a fresh, filtered database query
                        // rather than from the adapter's current list.
                        albums = MediaDbManager.getInstance().getDownloadedAlbums();
                        if(!AppContext.getInstance().loginType.equals("E")){
                            Iterator<TbAlbum> iter2 = albums.iterator();
                            while (iter2.hasNext()){
                                TbAlbum album = iter2.next();
                                if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                                    iter2.remove();
                                }
                            }
                        }
                        selectedAlbums .addAll(albums);
                        deleteButton.setVisibility(View.VISIBLE);
                    }else{
                        // Unchecking empties the selection and hides delete, returning the box to
                        // its "全选" label.
                        deleteButton.setVisibility(View.GONE);
                        selectedAlbums.clear();
                        selectAllCheckBox.setText("全选");
                        adapter.deselectAll();

                    }

                }
            }
        });

        downloadingLayout = (RelativeLayout) view.findViewById(R.id.downloading_rll);
        downloadingLayout.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.cache_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        memoryText = (TextView) view.findViewById(R.id.cache_memory_tv);
        memoryProgress = (ProgressBar) view.findViewById(R.id.cache_memory_pb);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both views route here because onViewSetup passed this fragment as their click listener.
        switch (v.getId()){

            case R.id.cache_delete:
                showDeleteConfirm();
                break;

            case R.id.downloading_rll:
                Intent intent = new Intent(getActivity(), CachingActivity.class);
                startActivity(intent);
                break;

        }
    }

    private void showDeleteConfirm() {
        // An empty selection shows a toast instead of opening the dialog.
        if(selectedAlbums.size()==0){
            Toast.makeText(getContext(),"请选择要删除的对象",Toast.LENGTH_SHORT).show();
        }else {

            AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
            // The prompt shows how many albums are selected, for example "已选中3个文件" for three.
            normalDialog.setMessage("已选中" + selectedAlbums.size() + "个文件，确定删除？");

            normalDialog.setPositiveButton("确认",

                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                    // The confirm action reloads and filters albums before deleting.
                    // removeSelectedFiles reloads them again after the files are gone.
                    albums = MediaDbManager.getInstance().getDownloadedAlbums();


                    if(!AppContext.getInstance().loginType.equals("E")){
                        Iterator<TbAlbum> iter2 = albums.iterator();
                        while (iter2.hasNext()){
                            TbAlbum album = iter2.next();
                            if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                                iter2.remove();
                            }
                        }
                    }

                    deleteSelected();
                    dialog.dismiss();
                }
            });
            // A null listener on cancel just dismisses the dialog and leaves the selection in
            // place.
            normalDialog.setNegativeButton("取消", null);

            // 显示
            normalDialog.show();
        }
    }



    /**
     * Files and records are removed first, then the selection UI is hidden and "action.Delete" is
     * broadcast so other listeners can update.
     */
    private void deleteSelected(){
        removeSelectedFiles();

        selectAllCheckBox.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        adapter.resetSelection();
        Intent intent = new Intent("action.Delete");
        getActivity().sendBroadcast(intent);
        downloadedCountText.setVisibility(View.VISIBLE);

        // Recounts after deletion so the label matches what remains on disk and in the database.
        List<MediaEntity> downloadedMedias = MediaDbManager.getInstance().getDownloadedMedias();
        if(!AppContext.getInstance().loginType.equals("E")){
            Iterator<MediaEntity> iter2 = downloadedMedias.iterator();
            while (iter2.hasNext()){
                MediaEntity media = iter2.next();
                if(AppContext.getInstance().userPhone.equals(media.getAlbumYearMonth())&&AppContext.getInstance().userAvatarUrl.equals(media.getAlbumVersion())){
                    iter2.remove();
                }
            }
        }
        if(downloadedMedias.size()==0){
            downloadedCountText.setText("还未有缓存");
        }else{
            downloadedCountText.setText("已缓存("+downloadedMedias.size()+")");
        }

        deleteButton.setVisibility(View.GONE);
        AppContext.getInstance().setNeedRefresh(true);
    }

    private void removeSelectedFiles() {

                // For each selected album, every downloaded media loses its files under
                // downloadPath and its download record (keyed by medPubId). Any queued task with
                // the same vid is then removed, so no task remains for deleted media.
                for(TbAlbum url : selectedAlbums){
                    List<MediaEntity> list = MediaDbManager.getInstance().getDownloadedMediasByAlbum(url.getAid());
                            for (MediaEntity media : list){
                                StorageUtil.deleteRecursively(new File(media.getDownloadPath()));
                                MediaDbManager.getInstance().clearDownload(media.getMedPubId());

                                DownloadManager downloadManager = DownloadManager.getInstance(getContext());
                                for (DownloadTask task : downloadManager.getDownloadingQueue()) {
                                    if(media.getVid().equals(task.getVid())){
                                        downloadManager.removeTask(task);
                                    }
                                }
                            }
                }
                // The selection is cleared only after the loop, because the loop iterates
                // selectedAlbums itself.
                selectedAlbums.clear();
                albums = MediaDbManager.getInstance().getDownloadedAlbums();

        if(!AppContext.getInstance().loginType.equals("E")){
            Iterator<TbAlbum> iter2 = albums.iterator();
            while (iter2.hasNext()){
                TbAlbum album = iter2.next();
                if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                    iter2.remove();
                }
            }
        }
                // setAlbums replaces the adapter's data with the filtered list that remains.
                adapter.setAlbums(albums);
    }

    @Override
    public void onLazyLoad() {
        // Every load starts in the non-selection state: select-all and delete are hidden and the
        // count is shown.
        selectAllCheckBox.setVisibility(View.GONE);
        downloadedCountText.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        // Broadcasts "action.Delete" on every load, as deleteSelected also does.
        Intent intent = new Intent("action.Delete");
        getActivity().sendBroadcast(intent);
        downloadManager = DownloadManager.getInstance(getActivity());
        ConcurrentLinkedQueue<DownloadTask> queue = downloadManager.getDownloadingQueue();
        List<DownloadTask> list = new ArrayList<>();
        // A null or empty queue leaves list empty, which leads to the "无正在缓存" branch below.
        if(queue!=null&&queue.size()>0){
            for(DownloadTask t:queue){
                if(t.getStatus()!= DownloadTask.TaskState.Complete){
                    list.add(t);
                }
            }
        }

        String cacingStatus;
        int count;

            if(list.size()>0){
                count = list.size();
                cacingStatus = "正在缓存("+count+")";
                cacheStatusText.setText(cacingStatus);
                cacheProgress.setVisibility(View.VISIBLE);

            }else{
                cacheStatusText.setText("无正在缓存");
                Glide.clear(coverImage);
                coverImage.setImageResource(R.drawable.icon_caching);
                cacheProgress.setVisibility(View.INVISIBLE);
                count = 0;
            }

        // With tasks pending, the header shows the first one's cover, name and current progress.
        // The size label stays hidden in both branches.
        if(count>0){
            MediaEntity media = MediaDbManager.getInstance().getMediaByVid(list.get(0).getVid());
            Glide.with(getActivity())
                    .load(media.getPictureUrl())
                    .transform(coverTransform)
                    .placeholder(R.drawable.icon_caching)
                    .into(coverImage);

            mediaNameText.setText(list.get(0).getTvName());
            cacheProgress.setProgress(list.get(0).getProgress());
            mediaNameText.setVisibility(View.VISIBLE);
            mediaSizeText.setVisibility(View.INVISIBLE);

        }else{

            coverImage.setImageResource(R.drawable.icon_caching);

            mediaNameText.setVisibility(View.INVISIBLE);
            mediaSizeText.setVisibility(View.INVISIBLE);
            cacheProgress.setProgress(0);

        }
        // Runs on every onLazyLoad, so each resume registers downloadListener again.
        downloadManager.addDownloadListener(downloadListener);

        // A new CacheAdapter is built on each load, replacing the RecyclerView's previous one.
        setupAdapter();

        String memoryMsg = "已用空间:"+StorageUtil.getUsedStorage()+"/可用空间:"+StorageUtil.getAvailableStorage();

        memoryText.setText(memoryMsg);
        // The used-percent value is truncated to an int for the progress bar.
        memoryProgress.setProgress((int)StorageUtil.getUsedPercent());

        // The warning fires only when StorageUtil reports low space, which the message gives as
        // under 300MB.
        if(StorageUtil.hasLowSpace()){
            ToastUtils.showToast(getActivity(), "SD卡剩余空间小于300MB");

        }
    }

    private void setupAdapter() {

        // Media items drive the count label, while albums drive the list. Both get the loginType
        // filter.
        List<MediaEntity> downloadedMedias = MediaDbManager.getInstance().getDownloadedMedias();

        if(!AppContext.getInstance().loginType.equals("E")){
            Iterator<MediaEntity> iter2 = downloadedMedias.iterator();
            while (iter2.hasNext()){
                MediaEntity media = iter2.next();
                if(AppContext.getInstance().userPhone.equals(media.getAlbumYearMonth())&&AppContext.getInstance().userAvatarUrl.equals(media.getAlbumVersion())){
                    iter2.remove();
                }
            }
        }
        albums = MediaDbManager.getInstance().getDownloadedAlbums();

        if(!AppContext.getInstance().loginType.equals("E")){
            Iterator<TbAlbum> iter2 = albums.iterator();
            while (iter2.hasNext()){
                TbAlbum album = iter2.next();
                if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                    iter2.remove();
                }
            }
        }


        if(downloadedMedias.size()==0){
            downloadedCountText.setText("还未有缓存");
        }else{
            downloadedCountText.setText("已缓存("+downloadedMedias.size()+")");
        }

        adapter = new CacheAdapter(getActivity(),albums, new CacheAdapter.CacheItemListener() {
                @Override
                public void onAlbumClicked(TbAlbum album) {
                        // Opens the album's media list, passing its name as "title" and its aid as
                        // "albumId".
                        Intent intent = new Intent(getActivity(), DownLoadMediasActivity.class);
                        intent.putExtra("title", album.getName());
                        intent.putExtra("albumId",  album.getAid());
                        startActivity(intent);
                }

                @Override
                public void onAlbumDeleteRequested(int albumId) {

                    List<MediaEntity> list = MediaDbManager.getInstance().getDownloadedMediasByAlbum(albumId);
                    for (MediaEntity media : list){
                        StorageUtil.deleteRecursively(new File(media.getDownloadPath()));
                        MediaDbManager.getInstance().clearDownload(media.getMedPubId());
                        for (DownloadTask task : downloadManager.getDownloadingQueue()) {

                            if(media.getVid().equals(task.getVid())){
                                downloadManager.removeTask(task);

                            }
                        }
                    }
                    albums = MediaDbManager.getInstance().getDownloadedAlbums();

                    if(!AppContext.getInstance().loginType.equals("E")){
                        Iterator<TbAlbum> iter2 = albums.iterator();
                        while (iter2.hasNext()){
                            TbAlbum album = iter2.next();
                            if(AppContext.getInstance().userPhone.equals(album.getYearsMonth())&&AppContext.getInstance().userAvatarUrl.equals(album.getCbsNumber())){
                                iter2.remove();
                            }
                        }
                    }
                    adapter.setAlbums(albums);

                    List<MediaEntity> mediaEntities = MediaDbManager.getInstance().getDownloadedMedias();
                    if(!AppContext.getInstance().loginType.equals("E")){
                        Iterator<MediaEntity> iter3 = mediaEntities.iterator();
                        while (iter3.hasNext()){
                            MediaEntity media = iter3.next();
                            if(AppContext.getInstance().userPhone.equals(media.getAlbumYearMonth())&&AppContext.getInstance().userAvatarUrl.equals(media.getAlbumVersion())){
                                iter3.remove();
                            }
                        }
                    }
                    if(mediaEntities.size()==0){
                        downloadedCountText.setText("还未有缓存");
                    }else{
                        downloadedCountText.setText("已缓存("+mediaEntities.size()+")");
                    }

                   // Sets AppContext's refresh flag after the downloaded set has changed.
                   AppContext.getInstance().setNeedRefresh(true);
                }

            });
        adapter.setOnCheckBoxClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        AnalyticsUtil.onPageEnd(getActivity(), "离线缓存");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate on the same activity.
        getActivity().unregisterReceiver(actionReceiver);

        // Removes the listener added in onLazyLoad, if a manager was ever obtained.
        if(downloadListener!=null&&downloadManager!=null){
            downloadManager.removeDownloadListener(downloadListener);
        }

    }

    @Override
    public void onCheckBoxClicked(int position,boolean isChecked, TbAlbum album) {

        // Checking adds the album only if it is absent and shows delete. Unchecking removes it and
        // hides delete once nothing is left selected.
        if(isChecked){
            deleteButton.setVisibility(View.VISIBLE);
            if(!selectedAlbums.contains(album)){
                selectedAlbums.add(album);
            }
        }else{
            selectedAlbums.remove(album);//取消选中
            if(selectedAlbums.size()==0){
                deleteButton.setVisibility(View.GONE);
            }
        }


    }
}
