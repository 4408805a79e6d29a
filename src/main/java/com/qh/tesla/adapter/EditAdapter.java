/*
 * Shows the collected media in a RecyclerView. Each row can be swiped open to delete it, and in
 * edit mode each row shows a checkbox. The constructor, replaceData and resetData all pass the
 * list through setMedias, which drops entries whose medPubId has no media in MediaDbManager.
 * bindItemHolder wires the click, swipe-blocking and delete handlers and restores each checkbox
 * from checkedStates. The meaning of checkedStates depends on allSelected: while it is true the
 * map holds only exceptions, otherwise only checked rows. Deleting asks for confirmation, tells
 * OnEditActionListener, then re-keys checkedStates so the selection stays with the remaining rows.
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
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.Media;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.widget.SwipeItemLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * This is the same list object the caller passed in, after filtering, so removals in setMedias
     * and deleteItem also change the caller's list.
     */
    private List<CollectionMedia> medias;
    private OnEditActionListener actionListener;
    //当前的编辑模式，true表示编辑模式
    private boolean editMode;
    //item的左侧多选按钮点击事件接口
    private EditAdapter.OnEditCheckListener checkBoxListener;
    //记录每个条目对应的编辑按钮的选中状态
    private Map<Integer, Boolean> positionStates = new HashMap<>();
    private List<CollectionMedia> items = new ArrayList<>();
    private boolean selectAllFlag = false;
    //是否全选的标志位
    private boolean allSelected = false;
    //记录每个相关条目对应的编辑栏选中状态（是否选中）
    private Map<Integer, Boolean> checkedStates = new HashMap<>();
    private RoundedCornersTransform thumbnailLoader;

    public EditAdapter(Context context, List<CollectionMedia> medias, OnEditActionListener listener) {
        this.context = context;
        setMedias(medias);
        this.actionListener = listener;
        thumbnailLoader = new RoundedCornersTransform(this.context, 8);
    }
    
    // 移除数据库中找不到对应媒资的收藏条目
    private void setMedias(List<CollectionMedia> medias) {
        // Filters in place: after removing index i, i-- makes the loop check the element that slid
        // into i. Example: with [A, B, C] and B missing, B is removed at i=1, i steps back to 0,
        // then C is checked at index 1. A null or empty list is stored unchanged.
        if(medias != null && medias.size()>0) {
            for(int i=0; i<medias.size(); i++) {
                int medPubId = medias.get(i).getMedPubId();
                if(MediaDbManager.getInstance().getMediaByMedPubId(medPubId) == null) {       // 根据mid获取对应的media为空
                    medias.remove(i);                // 移除条目
                    i--;
                }
            }
        }
        this.medias = medias;
    }

    public void replaceData(List<CollectionMedia> medias) {
        setMedias(medias);
        notifyDataSetChanged();
    }

    /**
     * Unlike replaceData, this also leaves edit mode and drops every selection, so the new rows
     * start unchecked and without checkboxes.
     */
    public void resetData(List<CollectionMedia> datas) {
        checkedStates.clear();  //清除条目状态
        this.editMode = false;  //初始化为编辑模式关闭状态
        this.allSelected = false;   //初始化为全不选状态
        setMedias(datas);         //设置新数据
        notifyDataSetChanged();     //刷新数据
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItemHolder((SimpleViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public SimpleViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.collecion_item, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        return holder;
    }

    public void bindItemHolder(final SimpleViewHolder holder, final int position) {
        // The tag must be set before the setChecked calls below, because setChecked can fire the
        // checkbox listener, which stores the state under this tag; otherwise a recycled holder
        // would write to the row it showed before.
        holder.itemView.setTag(position);
        holder.swipeLayout.setEdit(editMode);
        holder.titleView.setText(medias.get(position).getMedia().getName());

        // 设置缩略图
        holder.coverView.getHierarchy().setPlaceholderImage(R.drawable.medialoading);
        // Only a drawee that has no image yet gets a URI, controller and border; the placeholder
        // shows until the picture arrives.
        if (!holder.coverView.getHierarchy().hasImage()) {
            Uri uri = Uri.parse(medias.get(position).getMedia().getPictureUrl());
            holder.coverView.setImageURI(uri);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            holder.coverView.setController(controller);
            DraweeBorderHelper.setBorder(holder.coverView, 5.0F);
        }

        // 设置文件类型
        if (medias.get(position).getMedia().getType() == 0) {
            // Type 0 gets the video icon; any other value gets the music icon.
            holder.typeView.setImageResource(R.drawable.icon_media_video);
        } else {
            holder.typeView.setImageResource(R.drawable.icon_media_music);
        }

        // All handlers, and the checkbox visibility and state, are applied only when an action
        // listener was given, so deleteItem, which calls that listener, is reachable only with one
        // set.
        if(actionListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onMediaClick(medias.get(position).getMedia());
                }
            });

            //条目左右滑动编辑控制
            holder.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode the down, up and move events are consumed, so the swipe layout
                    // never sees them and rows cannot be swiped open; otherwise false lets the
                    // layout handle them.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            if (editMode) {
                                return true;    //去除条目侧滑效果
                            }
                    }
                    return false;
                }
            });

            holder.rightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(holder);
                }

            });

            //选择框状态显示控制
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            //更新checkBox选中状态，此处两种情况：全选和非全选
            if (allSelected) {
                //如果条目被取消选中，设置该条目checkBox为不选中，否则选中
                if (checkedStates.get(position) != null && !checkedStates.get(position)) {
                    // In select-all mode a row is unchecked only if the map holds an explicit
                    // false for it, so selectAll only has to clear the map.
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
            } else {
                if (checkedStates.get(position) != null) {
                    holder.checkBox.setChecked(checkedStates.get(position));
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    // 删除对话框，ViewHolder为删除项的ViewHolder
    private void showDeleteDialog(final EditAdapter.SimpleViewHolder holder) {
        // The holder is passed on so that deleteItem reads the row's position at confirmation
        // time, not the one from binding.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("确定删除");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(holder);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    // 删除收藏条目方法
    private void deleteItem(SimpleViewHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the holder is no longer tied to a row, for example because it was
        // already removed; nothing is deleted then.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The ids are read before the entry is removed, since the listener needs the deleted row's
        // values.
        actionListener.onDeleteItem(medias.get(position).getMedia().getId(), medias.get(position).getMedPubId());
        medias.remove(position);
        // Shift the selection of the rows after the removed one down by one position.
        Map<Integer, Boolean> shiftedStates = new HashMap<>();
        // Example: removing position 2 from {0:true, 2:false, 3:true} gives {0:true, 2:true}; the
        // removed row's own entry is dropped.
        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
            int key = entry.getKey();
            if (key < position) {
                shiftedStates.put(key, entry.getValue());
            } else if (key > position) {
                shiftedStates.put(key - 1, entry.getValue());
            }
        }
        checkedStates.clear();
        checkedStates.putAll(shiftedStates);
        //移除该条目的编辑按钮同步状态
        positionStates.remove(position);
        //局部刷新，防止状态混乱
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so that their tags and captured click positions
        // drop by one. Example: deleting position 1 of 5 leaves 4 rows and refreshes positions 1
        // to 3. Deleting the last row skips this, because position then equals the new size.
        if (position != medias.size()) {
            notifyItemRangeChanged(position, medias.size() - position);
        }
        // The swipe menu is closed because this view may be reused for another row.
        holder.swipeLayout.close();
        positionStates.clear();       //删除项后清除标志位
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    //设置为编辑模式
    public void setEditMode(boolean editMode) {
        // Rebinding every row applies the mode to checkbox visibility and swipe state.
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    //全选
    public void selectAll() {
        // Puts checkedStates into exception mode, so every row shows checked until the user
        // unchecks it.
        checkedStates.clear();
        allSelected = true;
        notifyDataSetChanged();
    }

    public void setEditModeAndReset(boolean editMode) {
        this.editMode = editMode;
        checkedStates.clear();
        allSelected = false;
        notifyDataSetChanged();
    }

    //设置checkBox的点击/改变事件接口
    public void setOnCheckBoxClickListener(OnEditCheckListener listener) {
        this.checkBoxListener = listener;
    }

    //Change以及接口CallBack方法
    public interface OnEditCheckListener {
        void onCheckedChanged2(int position, boolean isChecked);
    }

    //条目绑定的自定义ViewHolder
    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeItemLayout swipeLayout;
        TextView titleView;
        ImageView typeView;
        View rightMenu;
        SimpleDraweeView coverView;
        CheckBox checkBox;

        /**
         * The holder is an inner, non-static class so that the checkbox listener can write the
         * adapter's checkedStates directly.
         */
        SimpleViewHolder(final View itemView) {
            super(itemView);
            swipeLayout = (SwipeItemLayout) itemView.findViewById(R.id.edit_layout);
            titleView = (TextView) itemView.findViewById(R.id.item_collection_tv);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.item_collection_img);
            typeView = (ImageView) itemView.findViewById(R.id.item_collection_type);
            rightMenu = itemView.findViewById(R.id.right_menu);
            checkBox = (CheckBox) itemView.findViewById(R.id.left_menu);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                // This runs both for user taps and for setChecked during binding; in both cases
                // the state is stored under the tag set by bindItemHolder.
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    //设置该条目编辑级别的状态
                    checkedStates.put((Integer) itemView.getTag(), isChecked);
                    //判断手动操作，取消静默导致错误
                    //notifyDataSetChanged会触发此事件，致使checkBox默认初始状态为false
                    if (checkBox.isPressed()) {
                        // isPressed is true only during a user touch, so changes made while
                        // binding are not reported. setOnCheckBoxClickListener must have been
                        // called before the user taps a checkbox.
                        checkBoxListener.onCheckedChanged2((Integer) itemView.getTag(), isChecked);
                    }
                }
            });
        }
    }
    
    /**
     * onDeleteItem receives the media id and the entry's medPubId.
     */
    public interface OnEditActionListener {
        // 条目点击
        void onMediaClick(Media media);
        // 删除条目
        void onDeleteItem(int mid, int medPubId);
    }
}
