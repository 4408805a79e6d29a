/*
 * A RecyclerView adapter for the caching screen's list of download tasks. Each row shows a title,
 * a cover, a status text or icon and a progress bar chosen by the task's state. Tapping the status
 * icon starts, resumes, retries or stops the download through DownloadManager and reports to
 * ItemListener. The swipe-revealed right menu deletes the task, and when the list becomes empty it
 * hides the activity's controls and sends a broadcast. Three HTTP callbacks and handleError
 * refresh the play auth and the access token. Edit mode, checkbox visibility and select-all are
 * adapter-wide flags read at bind time, so their setters rebind every row.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.Media;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.ui.CachingActivity;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.widget.SwipeItemLayout;

import ralrono.th.greeandao.MediaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<DownloadTask> taskList;
    private DownLoadAdapter.ItemListener itemListener;
    private DownloadManager downloadManager;
    /**
     * Queue read by playAuthCallback: each successful auth response starts the first queued task
     * and removes it, or starts selectedTask when the queue is empty.
     */
    private List<DownloadTask> pendingTasks=new ArrayList<>();
    private OnCheckBoxClickListener checkBoxListener;
    /**
     * Pushed into each SwipeItemLayout on bind and read by the touch listener at event time; only
     * collapseSwipeItems sets it back to false.
     */
    private boolean editMode;
    /**
     * Filled with one false entry per index of the list passed to the constructor.
     */
    private HashMap<Integer,Boolean> checkedStates=new HashMap<>();
    private boolean listLoaded=false;
    /**
     * Every SwipeItemLayout bound so far, kept free of duplicates, so collapseSwipeItems can close
     * all of them, including those in recycled holders.
     */
    private List<SwipeItemLayout> swipeLayouts=new ArrayList<>();
    /**
     * Starts as an empty task so playAuthCallback has a non-null fallback before any icon is
     * tapped.
     */
    private DownloadTask selectedTask=new DownloadTask();
    private HashMap<DownloadTask,VidAuth> vidAuthMap;
    private CachingActivity activity;
    /**
     * Maps each bound position to holder.getPosition() as it was at bind time.
     */
    HashMap<Integer,Integer> positionMap=new HashMap<>();
    /**
     * Every holder ever created, so setTaskList can rebind the rows currently on screen.
     */
    ArrayList<SimpleViewHolder> holders=new ArrayList<>();
    /**
     * Overwritten by the success of both refreshCallback and playAuthCallback.
     */
    private String playAuth;
    int holderCount=0;
    private String accountId;

    private boolean showCheckBoxes=false;
    private boolean allChecked=false;
    /**
     * Error type 8 makes an expired 401 trigger a token refresh instead of a logout.
     */
    private TextHttpResponseHandler refreshCallback=new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response,Throwable throwable) {
            handleError(statusCode, response, 8);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            AiyunPlay aiyunPlay=JsonUtil.fromJson(response,AiyunPlay.class);
            // The token sits nested one level inside the parsed response, so getPlayAuth is called
            // twice.
            playAuth=aiyunPlay.getPlayAuth().getPlayAuth();
        }
    };


    /**
     * Error type 9 takes the same token-refresh path as type 8.
     */
    private TextHttpResponseHandler playAuthCallback=new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response,Throwable throwable) {
            handleError(statusCode, response, 9);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            AiyunPlay aiyunPlay=JsonUtil.fromJson(response,AiyunPlay.class);
            playAuth=aiyunPlay.getPlayAuth().getPlayAuth();
            if(pendingTasks.size()>0){
                startTask(pendingTasks.get(0));
                pendingTasks.remove(0);
            }else{
                startTask(selectedTask);
            }
        }
    };


    /**
     * Error type 0 marks a failed token refresh, so an expired 401 here logs the user out instead
     * of trying to refresh again.
     */
    protected TextHttpResponseHandler tokenCallback=new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String response,Throwable throwable) {
            handleError(statusCode, response, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Map<String,Object> resultMap=JsonUtil.parseMap(response);
            String newToken=resultMap.get("access_token").toString();
            AppContext.getInstance().setAccessToken(newToken);
            // After storing the new token, play info is requested again through refreshCallback,
            // so any failure of the retried call is handled as type 8.
            ApiRequests.getMediaPlay(accountId,refreshCallback);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createSimpleViewHolder.
        bindSimpleViewHolder((SimpleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSimpleViewHolder(parent, viewType);
    }

    public DownLoadAdapter(CachingActivity activity, Context context, List<DownloadTask> taskList,
                           DownLoadAdapter.ItemListener itemListener, DownloadManager downloadManager, HashMap<DownloadTask, VidAuth> vidAuthMap){
        this.context=context;
        this.taskList=taskList;
        this.itemListener=itemListener;
        this.downloadManager=downloadManager;
        this.vidAuthMap=vidAuthMap;
        this.activity=activity;
        initCheckedStates();
    }

    /**
     * This map is not rebuilt when setTaskList replaces the list.
     */
    private void initCheckedStates(){
        for(int i=0;i<taskList.size();i++){
            checkedStates.put(i,false);
        }
    }

    public DownLoadAdapter.SimpleViewHolder createSimpleViewHolder(ViewGroup parent, int viewType){
        holderCount++;
        // attachToRoot is false so the row takes its layout params from the parent while
        // RecyclerView does the attaching.
        SimpleViewHolder holder= new SimpleViewHolder(LayoutInflater.from(context).inflate(R.layout.download_item,parent,false));
        holders.add(holder);
        return holder;
    }

    public void bindSimpleViewHolder(DownLoadAdapter.SimpleViewHolder holder, final int position){
        // The checkbox listener reads this tag to report which row changed.
        holder.itemView.setTag(position);
        positionMap.put(position,holder.getPosition());
        final SwipeItemLayout swipeLayout=holder.swipeLayout;
        // Holders are rebound many times, so the contains check keeps each layout in the list only
        // once.
        if(!swipeLayouts.contains(swipeLayout)){
            swipeLayouts.add(swipeLayout);
        }
        swipeLayout.setEdit(editMode);

        final DownloadTask task=taskList.get(position);
        // The vid-based title is replaced below when the media database has an entry for this
        // task.
        holder.titleView.setText(task.getTvId());
        // Wait and Prepare look the same: waiting text, download icon, size hidden.
        if(task.getStatus()==DownloadTask.TaskState.Wait||
                task.getStatus()==DownloadTask.TaskState.Prepare){
            holder.statusView.setText("等待下载");
            holder.statusView.setVisibility(View.VISIBLE);
            holder.sizeView.setVisibility(View.GONE);
            holder.statusIcon.setImageResource(R.drawable.btn_cache_download);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(task.getProgress());
        }else if(task.getStatus()==DownloadTask.TaskState.Stop){
            holder.statusView.setText("暂停中");
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.btn_cache_download);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.fileInfoLayout.setVisibility(View.GONE);
            holder.progressBar.setProgress(task.getProgress());
            holder.progressBar.setVisibility(View.VISIBLE);

        }else if(task.getStatus()==DownloadTask.TaskState.Error){
            holder.statusView.setText("网络出错");
            holder.statusView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(task.getProgress());
            holder.statusIcon.setImageResource(R.drawable.btn_cache_restart);

        }else if(task.getStatus()==DownloadTask.TaskState.Start){
            holder.statusView.setVisibility(View.GONE);
            holder.statusIcon.setImageResource(R.drawable.btn_cache_pause);
            holder.fileInfoLayout.setVisibility(View.VISIBLE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Progress is a percentage, so downloaded bytes are size × progress × 0.01. For
            // example, size 200,000,000 and progress 25 gives 50,000,000, shown as the formatted
            // pair "downloaded/total". The double casts keep the arithmetic out of integer math.
            holder.sizeView.setText(StorageUtil.formatBytes((double)task.getSize()*((double)task.getProgress()*0.01)) +
                                    "/" + StorageUtil.formatBytes(task.getSize()));
            holder.progressBar.setProgress(task.getProgress());


        }else if(task.getStatus()==DownloadTask.TaskState.Complete){
            holder.fileInfoLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText("完成");
            holder.progressBar.setProgress(task.getProgress());
            holder.statusIcon.setVisibility(View.GONE);


        }else if(task.getStatus()==DownloadTask.TaskState.Idle){

        }
        // Looks the task up in the local media table by vid to get a display name and a cover URL.
        MediaEntity mediaEntity= MediaDbManager.getInstance().getMediaByVid(task.getVid());
        if(mediaEntity!=null){
            holder.titleView.setText(mediaEntity.getName());
            Log.e("DownLoadAdapter", "onBindViewHolder: "+mediaEntity.getPictureUrl() );
            // The cover is set only while the drawee shows no image; once an image is shown, later
            // binds leave it in place.
            if(!holder.coverImage.getHierarchy().hasImage()) {
                Uri uri = Uri.parse(mediaEntity.getPictureUrl());
                holder.coverImage.setImageURI(uri);
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                holder.coverImage.setController(controller);
                holder.coverImage.getHierarchy()
                        .setPlaceholderImage(R.drawable.medialoading);
                // Rounds the cover with an 8.0 border setting after the controller is attached.
                DraweeBorderHelper.setBorder(holder.coverImage,8.0F);

            }
        }else {
            holder.coverImage.setImageResource(R.drawable.medialoading);
        }
        // Click and touch listeners are attached only when an ItemListener exists. Each bind
        // replaces the previous listeners, so they capture this bind's task.
        if(itemListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media media=new Media();
                    // The listener always receives a new, empty Media object, not data from the
                    // task.
                    itemListener.onItemClick(media);

                }
            });

            // Swallow swipe gestures while in edit mode
            swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            if(editMode){
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before branching so that onItemAction, and the fallback in
                    // playAuthCallback, see this task.
                    selectedTask=task;
                    // Wait, Stop and Prepare start the download; Error goes through startTask;
                    // Start stops it. Complete and Idle make no manager call, but onItemAction
                    // still fires.
                    if(task.getStatus()==DownloadTask.TaskState.Wait){
                        downloadManager.startDownload(task);
                        Toast.makeText(context, "Wait开始下载！！！！", Toast.LENGTH_SHORT).show();
                    }else if(task.getStatus()==DownloadTask.TaskState.Stop){
                        downloadManager.startDownload(task);
                    } else if(task.getStatus()==DownloadTask.TaskState.Error){
                        startTask(task);
                    } else if(task.getStatus()==DownloadTask.TaskState.Start){
                        downloadManager.stopDownload(task);
                    } else if(task.getStatus()==DownloadTask.TaskState.Prepare){
                        Toast.makeText(context, "prepare开始下载！！！！",Toast.LENGTH_SHORT).show();
                        downloadManager.startDownload(task);
                    }
                    itemListener.onItemAction(selectedTask);
                }
            });

            holder.rightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A running download is stopped before it is deleted from the manager.
                    if(task.getStatus()==DownloadTask.TaskState.Start){
                        downloadManager.stopDownload(task);
                    }
                    downloadManager.deleteDownload(task);
                    // The position is read at click time rather than taken from the bind, because
                    // earlier removals shift rows. The manager deletion has already run even when
                    // the position is NO_POSITION; only the list update is skipped.
                    final int adapterPosition=holder.getAdapterPosition();
                    if(adapterPosition==RecyclerView.NO_POSITION){
                        return;
                    }
                    taskList.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                        // Rebinds the rows after the removed one so their tags and captured tasks
                        // match their new positions. For example, with 5 rows and index 1 removed,
                        // the size becomes 4 and rows 1 to 3 rebind. When the last row is removed,
                        // the position equals the new size and nothing needs rebinding.
                        if(adapterPosition!=taskList.size()) {
                            notifyItemRangeChanged(adapterPosition, taskList.size() - adapterPosition);
                        }
                        // With no tasks left, the activity's operation bar and edit control are
                        // hidden, stop_or_start_all is stored as true, and a "caching_is_null"
                        // broadcast is sent.
                        if (taskList.size()==0){
                            activity.opLayout.setVisibility(View.GONE);
                            activity.editText.setVisibility(View.GONE);
                            PreferenceUtil.putPreference(context, "stop_or_start_all", true);
                            Intent intent = new Intent();
                            intent.setAction("caching_is_null");
                            context.sendBroadcast(intent);

                        }
                    // Closes the swipe menu so the recycled holder does not come back open.
                    holder.swipeLayout.close();
                }
            });

        }
        // Hiding the box also unchecks it.
        if(showCheckBoxes){
            holder.checkBox.setVisibility(View.VISIBLE);
        }else{
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }
        // Every bind sets the box to the global allChecked flag, so individual ticks are not held
        // here; they reach the outside only through checkBoxListener.
        if(allChecked){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);

        }
    }

    /**
     * Copies play URL, vid, track index and quality into a fresh task and hands it to
     * prepareDownload with index 0. The prepared callback takes no action in this adapter.
     */
    private void startTask(DownloadTask task){
        DownloadTask newTask=new DownloadTask();
        newTask.setPlayUrl(task.getPlayUrl());
        newTask.setVid(task.getVid());
        newTask.setTrackIndex(task.getTrackIndex());
        newTask.setQuality(task.getQuality());
        downloadManager.prepareDownload(newTask, 0, new DownloadManager.PrepareCallback() {
            @Override
            public void onPrepared(MediaInfo mediaInfo) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return taskList.size();
    }

    /**
     * Replaces the list and rebinds only the holders that are attached and have a closed swipe
     * menu, so an open menu is not redrawn shut.
     */
    public void setTaskList(List<DownloadTask> taskList){
        listLoaded=true;
        this.taskList=taskList;
        for(SimpleViewHolder holder:holders){
            int position=holder.getAdapterPosition();
            if(position!=RecyclerView.NO_POSITION&&!holder.swipeLayout.isOpen()){
                notifyItemChanged(position);
            }

        }
    }

    public interface ItemListener{
        void onItemClick(Media media);

        void onItemAction(DownloadTask task);
    }



    public class SimpleViewHolder extends RecyclerView.ViewHolder{
        SwipeItemLayout swipeLayout;
        TextView titleView;
        SimpleDraweeView coverImage;
        TextView sizeView;
        SeekBar progressBar;
        RelativeLayout fileInfoLayout;
        TextView statusView;
        ImageView statusIcon;
        View rightMenu;
        CheckBox checkBox;


        SimpleViewHolder(View itemView){
            super(itemView);
            this.swipeLayout=itemView.findViewById(R.id.edit_layout);
            this.titleView = itemView.findViewById(R.id.item_download_tv);
            this.coverImage = itemView.findViewById(R.id.item_download_img);
            this.sizeView = itemView.findViewById(R.id.download_media_size);
            this.progressBar = itemView.findViewById(R.id.download_media_pb);
            this.fileInfoLayout=itemView.findViewById(R.id.download_media_file_info);
            this.statusView=itemView.findViewById(R.id.download_media_status);
            this.statusIcon=itemView.findViewById(R.id.download_media_status_iv);
            this.rightMenu=itemView.findViewById(R.id.right_menu);
            this.checkBox=itemView.findViewById(R.id.cb_edit_delete);
            // setChecked during bind also fires this listener; the isPressed check forwards only
            // user taps, with the row position taken from the item tag.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(buttonView.isPressed()){
                        checkBoxListener.onCheckBoxClick((int)itemView.getTag(),isChecked);
                    }

                }
            });
        }
    }
    /**
     * On a 401 whose description contains "expired", type 0 logs out and opens the login screen,
     * and any other type refreshes the token. Other 401s are ignored. A 429 retries getMediaPlay
     * after 800 ms through refreshCallback, whichever request failed.
     */
    public void handleError(int statusCode,String response,int type){
        String result=response;
        ErrorMessage errorMessage= JsonUtil.fromJson(result,ErrorMessage.class);
        // If the body does not parse, the 401 branch is skipped but the 429 check below still
        // runs.
        if(errorMessage!=null){
            if(statusCode==401){
                if(errorMessage.getError_description().contains("expired")){
                    if(type==0){
                        AppContext.getInstance().logout();
                        LoginNavigator.startLoginActivity(context);
                    }else {
                        ApiRequests.refreshToken(tokenCallback);
                    }
                }
            }
        }
        if(statusCode==429){
            // The no-argument Handler posts to the Looper of the calling thread.
            Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getMediaPlay(accountId,refreshCallback);
                }
            },800);
        }
    }

    /**
     * Closes every known swipe menu and leaves edit mode, then rebinds all rows so the new flag
     * reaches each layout.
     */
    public void collapseSwipeItems(){
        for(SwipeItemLayout layout:swipeLayouts){
            layout.close();
        }
        editMode=false;
        notifyDataSetChanged();
    }

    /**
     * Rebinds everything because checkbox visibility is applied only in bindSimpleViewHolder.
     */
    public void setShowCheckBoxes(boolean showCheckBoxes){
        this.showCheckBoxes=showCheckBoxes;
        notifyDataSetChanged();
    }

    /**
     * Rebinds everything so every visible box takes the new value.
     */
    public void setAllChecked(boolean allChecked){
        this.allChecked=allChecked;
        notifyDataSetChanged();

    }

    public void setOnCheckBoxClickListener(OnCheckBoxClickListener checkBoxListener){
        this.checkBoxListener=checkBoxListener;
    }

    public interface OnCheckBoxClickListener{
        void onCheckBoxClick(int position,boolean isChecked);
    }
}
