/*
 * Shows watch-history entries with swipe-to-delete and an edit mode that adds a checkbox to each
 * row. Selection lives in checkedStates: while selectAll is true it holds only explicit
 * exceptions, otherwise only checked rows. positionStates, returned by getCheckedStates, is a
 * separate map that initCheckStates fills with false for each row. Each SwipeItemLayout that gets
 * bound is remembered, so setEditMode and closeAllSwipes can reach live views. Tapping a row
 * builds a MediaPub from the history entry, but when offline only downloaded media is opened.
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
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.SwipeItemLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.HistoryMedia;
import ralrono.th.greeandao.MediaEntity;

public class HistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Filled by initCheckStates and returned by getCheckedStates; binding and the checkbox
     * listener never read it.
     */
    private HashMap<Integer, Boolean> positionStates;
    private List<HistoryMedia> historyList;
    private OnHistoryActionListener actionListener;
    //当前的编辑模式，true表示编辑模式
    private boolean editMode;
    //记录所有Item的引用
    private List<SwipeItemLayout> swipeLayouts = new ArrayList<>();
    //item的左侧多选按钮改变事件接口
    private OnHistoryCheckListener checkBoxListener;
    //是否需要全选的标志位
    private boolean selectAllFlag = false;
    //是否全选
    private boolean selectAll = false;
    //记录每个相关条目对应的编辑栏选中状态（是否选中）
    private Map<Integer, Boolean> checkedStates = new HashMap<>();
    private RoundedCornersTransform thumbnailLoader;
    
    public HistoryAdapter(Context context, List<HistoryMedia> historyList, OnHistoryActionListener actionListener) {
        this.context = context;
        this.historyList = historyList;
        this.actionListener = actionListener;
        positionStates = new HashMap<>();
        thumbnailLoader = new RoundedCornersTransform(this.context, 8);
    }

    public void replaceData(List<HistoryMedia> medias) {
        // Resets select-all and checkedStates, but leaves positionStates and edit mode as they
        // were.
        this.historyList = medias;
        this.selectAll = false; //全不选
        checkedStates.clear(); //清除选择状态
        notifyDataSetChanged();
    }

    public void setData(List<HistoryMedia> medias) {
        // Unlike replaceData, this keeps checkedStates and select-all; only positionStates is
        // refilled.
        this.historyList = medias;
        notifyDataSetChanged();
        initCheckStates();  //清除多选状态事件
    }

    //初始化checkBox状态为：未选中
    private void initCheckStates() {
        // Puts false for indices 0 to size-1 of the current list; entries at higher indices left
        // from a longer earlier list stay in the map.
        for (int i = 0; i < historyList.size(); i++) {
            getCheckedStates().put(i, false);
        }
    }

    /**
     * Returns positionStates itself, not checkedStates, so changes made by the caller affect the
     * adapter's map.
     */
    public HashMap<Integer, Boolean> getCheckedStates() {
        return this.positionStates;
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
        View view = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        return holder;
    }

    // item加载
    public void bindItemHolder(final SimpleViewHolder holder, final int position) {
        // The tag must be set before the setChecked calls below, because the checkbox listener
        // stores the state under this tag.
        holder.itemView.setTag(position);
        //编辑栏左右滑动事件
        SwipeItemLayout swipeLayout = holder.swipeLayout;
        HistoryMedia historyMedia = historyList.get(position);
        //显示名称
        holder.titleView.setText(historyMedia.getName());
        // 设置缩略图
        holder.coverView.getHierarchy().setPlaceholderImage(R.drawable.medialoading);
        // Only a drawee that has no image yet gets a URI, controller and border.
        if (!holder.coverView.getHierarchy().hasImage()) {
            Uri uri = Uri.parse(historyMedia.getPictureUrl());
            holder.coverView.setImageURI(uri);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
            holder.coverView.setController(controller);
            DraweeBorderHelper.setBorder(holder.coverView, 5.0F);
        }
        // 设置文件类型
        if (historyList.get(position).getType() == 0) {
            holder.typeView.setImageResource(R.drawable.icon_media_video);
        } else {
            holder.typeView.setImageResource(R.drawable.icon_media_music);
        }

        //保存swipeLayout供后续控制使用
        if (!swipeLayouts.contains(swipeLayout)) {
            // The contains check keeps each layout once when its holder is rebound, so the list
            // has one entry per created holder.
            swipeLayouts.add(swipeLayout);
        }
        // 设置是否处于编辑模式
        swipeLayout.setEdit(editMode);

        // All handlers and the checkbox state are applied only when an action listener was given,
        // so deleteItem runs only with one set.
        if (actionListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HistoryMedia hisMedia = historyList.get(position);
                    // A row counts as downloaded when its dataPath equals the vid of any
                    // downloaded media; the loop keeps scanning after a match, which does not
                    // change the result.
                    List<MediaEntity> list = MediaDbManager.getInstance().getDownloadedMedias();
                    // 是否是已下载的视频
                    boolean mediaId = false;

                    for (int i = 0; i < list.size(); i++) {
                        if (hisMedia.getDataPath().equals(list.get(i).getVid())) {
                        	mediaId = true;
                        }
                    }
                    // Without network, a row that is not downloaded shows the no-network toast and
                    // is not opened.
                    if (!DeviceUtil.isNetworkAvailable() && !mediaId) {
                        ToastUtils.showToast(context, R.string.no_net_tag);
                        return;
                    }
                    // The listener gets a new MediaPub copied field by field from the history
                    // entry.
                    MediaPub media = new MediaPub();
                    media.setId(hisMedia.getId());
                    media.setDataPath(hisMedia.getDataPath());
                    media.setPictureUrl(hisMedia.getPictureUrl());
                    media.setType(hisMedia.getType());
                    media.setAlbumId(hisMedia.getAlbumId());
                    media.setCopyright(hisMedia.getCopyright());
                    media.setMedPubId(hisMedia.getMedPubId());
                    media.setDescription(hisMedia.getDescription());
                    media.setName(hisMedia.getName());
                    media.setTimeUpdated(hisMedia.getTimeUpdated());
                    media.setOriginUrl(hisMedia.getOriginUrl());
                    media.setVersion(hisMedia.getVersion());
                    media.setYearMonth(hisMedia.getYearMonth());
                    actionListener.onMediaClick(media);
                }
            });

            //条目左右滑动编辑控制
            holder.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode the touch is consumed so rows cannot be swiped open; otherwise
                    // false lets the swipe layout handle it.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            if (editMode) {
                                return true;    //去除条目侧滑效果
                            }
                            break;
                    }
                    return false;
                }
            });

            //绑定数据、滑动删除某项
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
            if (selectAll) {
                //如果条目被取消选中，设置该条目checkBox为不选中，否则选中
                if (checkedStates.get(position) != null && !checkedStates.get(position)) {
                    // In select-all mode only an explicit false leaves a row unchecked; a missing
                    // entry means checked.
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
            } else {
                //非全选时，检查Map中是否有要显示的条目，没有设置false
                //有，根据具体存储的boolean值显示
                if (checkedStates.get(position) != null && checkedStates.get(position)) {
                    // Outside select-all, only an explicit true checks a row.
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    //删除条目提醒对话框
    private void showDeleteDialog(final SimpleViewHolder holder) {
        // Confirming deletes the row; cancelling just closes the dialog.
        new AlertDialog.Builder(context).setMessage("确定删除?")
        .setNegativeButton("取消", null)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(holder);
                dialog.dismiss();
            }
        }).show();
    }

    // 删除方法，点击侧滑的删除按钮回调
    private void deleteItem(SimpleViewHolder holder) {
        // The position is read when the user confirms, and NO_POSITION means the holder is no
        // longer tied to a row.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The id is read before the entry is removed, since the listener needs the deleted row's
        // value.
        actionListener.onDeleteItem(historyList.get(position).getMediaId());
        historyList.remove(position);
        //移除该条目的编辑按钮同步状态
        positionStates.remove(position);
        // Example: deleting position 1 from {0:false, 1:true, 3:true} gives {0:false, 2:true}.
        Map<Integer, Boolean> shifted = new HashMap<>();
        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
            int key = entry.getKey();
            if (key != position) {
                shifted.put(key > position ? key - 1 : key, entry.getValue());
            }
        }
        // Replacing the field is safe for the checkbox listeners, because they read checkedStates
        // through the adapter on every call.
        checkedStates = shifted;
        //局部刷新，防止状态混乱
        notifyItemRemoved(position);
        // Later rows are rebound so their tags and captured click positions drop by one; deleting
        // the last row needs no range update.
        if (position != historyList.size()) {
            notifyItemRangeChanged(position, historyList.size() - position);
        }
        // The swipe menu is closed because this view may be reused for another row.
        holder.swipeLayout.close();
        // positionStates is cleared and then refilled below as false for the remaining rows.
        // checkedStates was re-keyed above to follow the remaining rows.
        positionStates.clear();       //删除项后清除标志位

        //再次初始化状态
        initCheckStates();
    }

    @Override
    public int getItemCount() {
        return historyList != null ? historyList.size() : 0;
    }

    /**
     * 设置编辑模式
     * @param isEdit
     */
    public void setEditMode(boolean isEdit) {
        // Touch blocking follows at once, because the touch listener reads editMode on each event.
        // Checkbox visibility changes only when rows are rebound, which enterEditMode and
        // closeAllSwipes do.
        editMode = isEdit;
        for (SwipeItemLayout layout : swipeLayouts) {
            layout.setEdit(isEdit);
        }
    }

    /**
     * Closes every remembered swipe menu, leaves edit mode, and rebinds so the checkboxes
     * disappear.
     */
    public void closeAllSwipes() {
        for (SwipeItemLayout layout : swipeLayouts) {
            layout.close();
        }
        editMode = false;
        notifyDataSetChanged();
    }

    public void enterEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    //全选方法
    public void selectAll() {
        // Clearing the map puts it in exception mode, so every row shows checked until the user
        // unchecks it.
        checkedStates.clear();
        selectAll = true;
        notifyDataSetChanged();
    }

    //全不选方法
    public void deselectAll() {
        // With the map cleared and select-all off, every row shows unchecked.
        checkedStates.clear();
        selectAll = false;
        notifyDataSetChanged();
    }

    //设置checkBox的点击事件接口
    public void setOnCheckBoxClickListener(OnHistoryCheckListener listener) {
        this.checkBoxListener = listener;
    }
    
    // ViewHolder for HistoryAdapter
    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeItemLayout swipeLayout;
        TextView titleView;
        SimpleDraweeView coverView;
        ImageView typeView;
        View rightMenu;
        CheckBox checkBox;
        
        /**
         * The holder is an inner class so that its checkbox listener can update the adapter's
         * checkedStates.
         */
        SimpleViewHolder(final View itemView) {
            super(itemView);
            swipeLayout = (SwipeItemLayout)itemView.findViewById(R.id.history_layout);
            titleView = (TextView)itemView.findViewById(R.id.item_history_tv);
            coverView = (SimpleDraweeView) itemView.findViewById(R.id.item_history_img);
            typeView = (ImageView)itemView.findViewById(R.id.item_history_type);
            rightMenu = itemView.findViewById(R.id.history_right_menu);
            checkBox = (CheckBox)itemView.findViewById(R.id.history_left_menu);
            //监听点击事件，操作标志位
            //记录checkBox的状态值
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                // This runs both for user taps and for setChecked during binding; in both cases
                // the state is stored under the row's tag.
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    //设置该条目编辑级别的状态
                    checkedStates.put((Integer) itemView.getTag(), isChecked);
                    //判断手动操作，取消静默导致Bug
                    //notifyDataSetChanged会触发此事件，致使checkBox默认初始状态为false
                    if (checkBox.isPressed()) {
                        // isPressed is true only during a user touch, so binding changes are not
                        // reported. setOnCheckBoxClickListener must have been called before the
                        // user taps a checkbox.
                        checkBoxListener.onCheckedChanged3((Integer) itemView.getTag(), isChecked);
                    }
                }
            });
        }
    }
    
    /**
     *  历史条目事件
     */
    public interface OnHistoryActionListener {
        // 条目点击
        void onMediaClick(MediaPub media);
        // 删除方法，点击侧滑的删除按钮回调
        void onDeleteItem(int mediaId);
    }

    //Change接口CallBack方法
    public interface OnHistoryCheckListener {
        /**
         * Called only for checkbox changes made by the user's touch, with the row position and the
         * new state.
         */
        void onCheckedChanged3(int position, boolean isChecked);
    }
    
}
