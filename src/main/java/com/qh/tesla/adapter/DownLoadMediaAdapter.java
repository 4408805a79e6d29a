/*
 * A RecyclerView adapter for the downloaded media of DownLoadMediasActivity. Each row shows a
 * name, a cover, a video or music icon and a formatted size; tapping a row forwards the entity to
 * ItemActionListener. The right menu asks for confirmation, then reports the deletion, removes the
 * row, notifies the activity when the list empties and sets the app-wide refresh flag. Checkbox
 * state lives in checkedStates keyed by position, with allChecked as the default that selectAll
 * and deselectAll switch. setEditMode does not rebind, so callers follow it with refresh or
 * another notify.
 */
package com.qh.tesla.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.DownLoadMediasActivity;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.widget.SwipeItemLayout;

import ralrono.th.greeandao.MediaEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadMediaAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<MediaEntity> mediaList;
    private DownLoadMediasActivity activity;
    private ItemActionListener itemListener;
    /**
     * One false entry per position; deleteItem rebuilds it so the keys stay 0..size-1.
     */
    private HashMap<Integer,Boolean> checkedMap;
    private boolean editMode;
    private boolean showMenu=false;
    private boolean allChecked=false;
    /**
     * Written by the checkbox listener on every change, including those made during bind; a
     * missing entry means the row follows allChecked.
     */
    private Map<Integer,Boolean> checkedStates=new HashMap<>();
    private OnItemCheckboxCheckedListener checkListener;
    private RoundedCornersTransform spacing;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSimpleViewHolder((SimpleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSimpleViewHolder(parent, viewType);
    }

    public DownLoadMediaAdapter(DownLoadMediasActivity activity, Context context,
                                List<MediaEntity> mediaList,ItemActionListener itemListener){
        this.context=context;
        this.mediaList=mediaList;
        this.activity=activity;
        this.itemListener=itemListener;
        checkedMap=new HashMap<>();

        initCheckedMap();
        this.spacing=new RoundedCornersTransform(context,5);
    }

    /**
     * Replaces the list without notifying or rebuilding checkedMap; the caller must call refresh.
     */
    public void setMediaList(List<MediaEntity> mediaList){
        this.mediaList=mediaList;
    }

    private void initCheckedMap(){
        for(int i=0;i<mediaList.size();i++){
            checkedMap.put(i,false);
        }
    }

    public DownLoadMediaAdapter.SimpleViewHolder createSimpleViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.download_media_item, parent, false);
          return new SimpleViewHolder(view);
    }

    public void bindSimpleViewHolder(DownLoadMediaAdapter.SimpleViewHolder holder, final int position) {
        SimpleViewHolder holder1= holder;
        SwipeItemLayout swipeLayout=holder1.swipeLayout;
        // The checkbox listener reads this tag to index both checkedStates and mediaList.
        holder1.itemView.setTag(position);
        holder1.itemView.setTag(position);
        swipeLayout.setEdit(editMode);
        holder1.titleView.setText(mediaList.get(position).getName());

            // The cover is requested again on every bind, with the placeholder shown until it
            // arrives.
            Uri uri=Uri.parse(mediaList.get(position).getPictureUrl());
            holder1.coverImage.setImageURI(uri);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();

        holder1.coverImage.setController(controller);
        holder1.coverImage.getHierarchy()
                    .setPlaceholderImage(R.drawable.medialoading);
        DraweeBorderHelper.setBorder(holder1.coverImage,5.0F);

        // Type 0 gets the video icon; every other type gets the music icon.
        if(mediaList.get(position).getType()==0){
            holder1.typeIcon.setImageResource(R.drawable.icon_media_video);

        }else {
            holder1.typeIcon.setImageResource(R.drawable.icon_media_music);
        }
        holder1.sizeView.setText(StorageUtil.formatBytes
                (mediaList.get(position).getSize().longValue()));
        // Listeners and checkbox visibility are applied only when an ItemActionListener was given.
        if(itemListener!=null){
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time; the rebinding done after a delete
                    // keeps it current.
                    itemListener.onItemClick(mediaList.get(position));
                }
            });

            // Swallow swipe gestures while in edit mode
            holder1.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            if (editMode){
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // Deletion goes through a confirmation dialog first.
            holder1.rightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(holder);
                }
            });

            if(editMode){
                holder1.checkBox.setVisibility(View.VISIBLE);
            }else{
                holder1.checkBox.setVisibility(View.GONE);
            }
        }
        // With "select all" on, an item stays checked unless it was explicitly unchecked
        if(allChecked){
            // For example, after selectAll clears the map and the user unticks row 2,
            // checkedStates holds {2:false}: row 2 shows unchecked and all others checked. Each
            // setChecked here also runs the holder listener, which writes the shown value back, so
            // every bound row gains an explicit entry.
            if(checkedStates.get(position)!=null && !checkedStates.get(position))
            {
                holder1.checkBox.setChecked(false);
            }else{
                holder1.checkBox.setChecked(true);
            }

        }else{
            // Without select-all, only rows with an explicit true entry are checked.
            if(checkedStates.get(position)!=null &&checkedStates.get(position)){
                holder1.checkBox.setChecked(true);
            }else{
                holder1.checkBox.setChecked(false);

            }
        }
    }

    /**
     * Only the positive button deletes; the negative button has no listener and just closes the
     * dialog.
     */
    private void confirmDelete(final SimpleViewHolder holder){
        new AlertDialog.Builder(context)
                .setMessage("确定删除？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(holder);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消",null)
                .show();
    }

    /**
     * The position is read when the dialog is confirmed; NO_POSITION means the row is gone and
     * nothing is deleted.
     */
    private void deleteItem(SimpleViewHolder holder){
        final int position=holder.getAdapterPosition();
        if(position==RecyclerView.NO_POSITION){
            return;
        }
        // The listener receives the entity before it is removed from the list.
        itemListener.onItemDelete(mediaList.get(position));
        mediaList.remove(position);
        // Removing a key leaves a gap, so the map is cleared and rebuilt below. For example, keys
        // 0..3 minus key 1 become 0, 2, 3, and the rebuild gives 0..2. checkedStates is not
        // shifted.
        checkedMap.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows after the removed one so their tags and captured positions move down by
        // one.
        if(position!=mediaList.size()) {
            notifyItemRangeChanged(position, mediaList.size() - position);
        }
        holder.swipeLayout.close();
        checkedMap.clear();
        initCheckedMap();
        // An empty list is reported to the activity through onPrepared2.
        if (mediaList.size()==0){
            activity.onPrepared2();
        }
        AppContext.getInstance().setNeedRefresh(true);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder{
        SwipeItemLayout swipeLayout;
        TextView titleView;
        SimpleDraweeView coverImage;
        ImageView typeIcon;
        TextView sizeView;
        CheckBox checkBox;
        View rightMenu;
        ImageView iconView;


        SimpleViewHolder(View itemView){
            super(itemView);
            this.swipeLayout=itemView.findViewById(R.id.edit_layout);
            this.titleView = itemView.findViewById(R.id.item_download_media_tv);
            this.coverImage = itemView.findViewById(R.id.item_download_media_img);
            this.typeIcon = itemView.findViewById(R.id.item_download_media_type);
            this.sizeView = itemView.findViewById(R.id.cache_item_album_size_tv);
            this.checkBox=itemView.findViewById(R.id.download_media_left_menu);
            // Every change is stored under the row's tag, but only user presses reach
            // checkListener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   checkedStates.put((int)itemView.getTag(),isChecked);
                   if(buttonView.isPressed()){
                       checkListener.onItemChecked((int)itemView.getTag(),isChecked,mediaList.get((int)itemView.getTag()));
                   }

                }
            });
            this.rightMenu=itemView.findViewById(R.id.download_media_right_menu);
            this.iconView=itemView.findViewById(R.id.cache_item_icon);

        }
    }

    /**
     * Only stores the flag; rows pick it up at their next bind.
     */
    public void setEditMode(boolean editMode){
        this.editMode=editMode;
    }

    public void closeEditMode(){
        this.editMode=false;
        notifyDataSetChanged();
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    /**
     * Clearing removes individual unticks, so every row shows checked on the rebind.
     */
    public void selectAll(){
        checkedStates.clear();
        allChecked=true;

        notifyDataSetChanged();

    }

    /**
     * Clearing removes individual ticks, so every row shows unchecked on the rebind.
     */
    public void deselectAll(){
        checkedStates.clear();
        allChecked=false;

        notifyDataSetChanged();

    }

    public void setOnItemCheckboxCheckedListener(OnItemCheckboxCheckedListener checkListener){
        this.checkListener=checkListener;
    }

    public interface OnItemCheckboxCheckedListener{
        void onItemChecked(int position,boolean isChecked,MediaEntity media);
    }

    public interface ItemActionListener{
        void onItemClick(MediaEntity media);
        void onItemDelete(MediaEntity media);
    }
}
