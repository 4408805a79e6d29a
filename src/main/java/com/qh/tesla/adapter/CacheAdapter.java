/*
 * Lists downloaded albums with a cover, a count of cached media, their total downloaded size and a
 * year-month label, querying MediaDbManager on every bind. Each row has a swipe menu whose delete
 * button asks for confirmation and then reports the album id, and an edit mode that shows a left
 * check box and swallows touches so the row cannot be swiped. Check states live in selectionMap
 * keyed by position and are read together with selectAllMode. Without the item listener no row
 * handlers are attached, and a pressed check box calls the check box listener without a null
 * check.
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
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.widget.SwipeItemLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

public class CacheAdapter extends RecyclerView.Adapter<CacheAdapter.SimpleViewHolder> {

    private boolean unused = false;
    public interface CacheItemListener {
        void onAlbumClicked(TbAlbum album);
        void onAlbumDeleteRequested(int albumId);
    }

    private boolean selectAllMode = false;
    /**
     * Explicit check state per position. It is written on every check change, including the
     * setChecked calls made while binding, and cleared by setAlbums, resetSelection, selectAll and
     * deselectAll.
     */
    private Map<Integer, Boolean> selectionMap = new HashMap<>();

    /**
     * albums must not be null, since initCheckStates iterates it straight away.
     */
    public CacheAdapter(Context context, List<TbAlbum> albums,
                        CacheItemListener listener) {
        this.context = context;
        this.albums = albums;
        this.itemListener = listener;
        positionChecked = new HashMap<Integer, Boolean>();
        initCheckStates();
        imageCache = new RoundedCornersTransform(context, 5);
    }


    /**
     * Unlike setAlbums, this refills positionChecked but leaves selectionMap, so explicit checks
     * stay tied to positions of the old list.
     */
    public void updateAlbums(List<TbAlbum> albums) {
        this.albums = albums;
        notifyDataSetChanged();
        initCheckStates();
    }

    private HashMap<Integer, Boolean> positionChecked;
    private void initCheckStates() {
        // Only sets keys 0 to size-1 to false; keys from a longer earlier list remain, so going
        // from 5 albums to 3 leaves entries 3 and 4 as they were.
        for (int i = 0; i < albums.size(); i++) {
            getCheckStates().put(i, false);
        }
    }

    public HashMap<Integer, Boolean> getCheckStates() {
        return positionChecked;
    }


    private RoundedCornersTransform imageCache;

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeItemLayout swipeLayout;
        TextView nameView;
        SimpleDraweeView coverImage;
        View rightMenu;
        TextView sizeView;
        TextView albumNameView;
        TextView mediaCountView;
        TextView albumLabelView;

        CheckBox leftCheckBox;

        SimpleViewHolder(final View itemView) {
            super(itemView);

            swipeLayout = (SwipeItemLayout) itemView.findViewById(R.id.cache_edit_layout);
            nameView = (TextView)itemView.findViewById(R.id.cache_item_name_tv);
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.item_chache_img);
            rightMenu = itemView.findViewById(R.id.cache_right_menu);
            sizeView = (TextView)itemView.findViewById(R.id.cache_item_album_size_tv);
            albumNameView = (TextView)itemView.findViewById(R.id.cache_item_album_name_tv);
            mediaCountView = (TextView)itemView.findViewById(R.id.cache_item_media_num);
            albumLabelView = (TextView)itemView.findViewById(R.id.cache_item_album);

            leftCheckBox = (CheckBox)itemView.findViewById(R.id.cache_left_menu);
            leftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the bound position, so this runs for the setChecked calls in
                    // onBindViewHolder as well as for taps.
                    selectionMap.put((Integer) (itemView.getTag()), isChecked);
                    // isPressed separates a user tap from the setChecked calls made while binding,
                    // so only taps reach checkBoxListener.
                    if (buttonView.isPressed()) {
                        checkBoxListener.onCheckBoxClicked((Integer) itemView.getTag(), isChecked, albums.get((Integer) itemView.getTag()));
                    }
                }
            });
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cache_item,
                parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        // Must be set before setChecked below, because the check box listener reads the position
        // from this tag.
        holder.itemView.setTag(position);
        final TbAlbum album = albums.get(position);

        List<MediaEntity> medias = MediaDbManager.getInstance().getDownloadedMediasByAlbum(album.getAid());

        // The cover is set only when the drawee has no image yet, so a recycled holder keeps the
        // cover it showed before. The album needs at least one downloaded media here, or get(0)
        // throws IndexOutOfBoundsException.
        if (!holder.coverImage.getHierarchy().hasImage() ) {
            Uri uri = Uri.parse(medias.get(0).getPictureUrl());
            holder.coverImage.setImageURI(uri);
            // The controller built from the same uri replaces the one set by setImageURI and adds
            // autoplay for animated images.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            holder.coverImage.setController(controller);
            holder.coverImage.getHierarchy().setPlaceholderImage(R.drawable.medialoading);

            DraweeBorderHelper.setBorder(holder.coverImage, 5.0F);
        }

        // For an album with 4 downloaded media this shows 已缓存(4).
        holder.mediaCountView.setText("已缓存(" + MediaDbManager.getInstance().countDownloadedMedias(album.getAid()) + ")");
        holder.nameView.setText(album.getName());
        holder.albumLabelView.setText("合集");
        holder.sizeView.setText(StorageUtil.formatBytes(MediaDbManager.getInstance().getDownloadedSize(album.getAid())));
        // getYearsMonth must not be null, since equals is called on it.
        if (!album.getYearsMonth().equals("")) {
            holder.albumNameView.setText(album.getYearsMonth());
        } else {
            holder.albumNameView.setText("");
        }
        holder.swipeLayout.setEdit(editMode);
        // The handlers and the check box visibility are set only with a listener; without one the
        // check box keeps whatever visibility the recycled view had.
        if (itemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the album's new flag to 0 in the database before handing the album to
                    // the listener, using the bind-time position.
                    MediaDbManager.getInstance().setAlbumNew(albums.get(position).getAid(), 0);
                    itemListener.onAlbumClicked(albums.get(position));
                }
            });

            holder.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode down, move and up events are consumed so the row cannot be
                    // dragged open; otherwise every event passes through.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            if (editMode) {
                                return true;
                            }
                            break;
                    }
                    return false;
                }
            });

            holder.rightMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(holder);
                }
            });

            if (editMode) {
                holder.leftCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.leftCheckBox.setVisibility(View.GONE);
            }
        }
        // After selectAll, a row the user unchecked has false in selectionMap and shows unchecked
        // while every other row shows checked; after deselectAll only rows with true show checked.
        if(selectAllMode) {
            if(selectionMap.get(position) != null && selectionMap.get(position) == false) {
                holder.leftCheckBox.setChecked(false);
            } else {
                holder.leftCheckBox.setChecked(true);
            }
        } else {
            if(selectionMap.get(position) != null && selectionMap.get(position) == true) {
                holder.leftCheckBox.setChecked(true);
            } else {
                holder.leftCheckBox.setChecked(false);
            }
        }

    }

    /**
     * Deletion runs only from the positive button; the negative button just closes the dialog.
     */
    private void confirmDelete(final SimpleViewHolder holder) {
        new AlertDialog.Builder(context)
                .setMessage("确定删除？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAlbum(holder);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void deleteAlbum(SimpleViewHolder holder) {
        // Uses the adapter position at confirmation time rather than at bind time, since the list
        // may have changed while the dialog was open; NO_POSITION makes this a no-op.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // Only reports the id; the album stays in albums until a new list is supplied.
        itemListener.onAlbumDeleteRequested(albums.get(adapterPosition).getAid());
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    private Context context;
    private List<TbAlbum> albums;
    private CacheItemListener itemListener;
    private CacheCheckBoxListener checkBoxListener;
    private boolean editMode;

    public void setAlbums(List<TbAlbum> albums) {
        selectionMap.clear();
        this.albums = albums;
        notifyDataSetChanged();
    }
    /**
     * Does not redraw; rows show the new mode only after refresh or another notify call.
     */
    public void setEditMode(boolean edit) {
        this.editMode = edit;
    }

    /**
     * Leaves edit mode, drops every explicit check and select-all, then redraws.
     */
    public void resetSelection() {
        selectionMap.clear();
        editMode = false;
        selectAllMode = false;
        notifyDataSetChanged();
    }
    public void refresh() {
        this.notifyDataSetChanged();
    }

    /**
     * Clearing explicit states first makes every row bind as checked.
     */
    public void selectAll() {
        selectionMap.clear();
        this.selectAllMode = true;
        this.notifyDataSetChanged();
    }

    public void deselectAll() {
        selectionMap.clear();
        this.selectAllMode = false;
        this.notifyDataSetChanged();
    }

    public interface CacheCheckBoxListener {
        void onCheckBoxClicked(int position, boolean checked, TbAlbum album);
    }
    public void setOnCheckBoxClickListener(CacheCheckBoxListener callback) {
        this.checkBoxListener = callback;
    }
}
