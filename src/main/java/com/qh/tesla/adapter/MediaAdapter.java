/*
 * Lists media items as a RecyclerView of thumbnails with names. It highlights the item whose data
 * path equals the selected path, and shows a lock icon based on login state read from the
 * AppContext singleton. The caller passes the list, the selected path and the click listener at
 * construction, and setSelectedPath moves the highlight later. Each bind reads the list entry at
 * its position, so the list must hold an entry for every index below getItemCount. Image taps go
 * back through OnItemClickListener with the item and its adapter position.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter {

    private List<MediaPub> mediaList;
    private Context context;
    private String selectedPath;
    private RoundedCornersTransform imageHelper;
    private final int viewType = 1;

    /**
     * Rebinds every row so the old highlighted row loses its highlight and the new one gains it; a
     * path that matches no item leaves all rows unhighlighted.
     */
    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick2(MediaPub mediaPub, int position);
    }

    private OnItemClickListener clickListener;

    /**
     * The list is kept by reference, so later changes to it show only after a notify call.
     */
    public MediaAdapter(String selectedPath, List<MediaPub> mediaList, Context context, OnItemClickListener listener) {
        this.mediaList = mediaList;
        this.context = context;
        this.selectedPath = selectedPath;
        this.clickListener = listener;
        imageHelper = new RoundedCornersTransform(this.context, 10);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no bind runs.
        return mediaList == null ? 0 : mediaList.size();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_recycle_item, parent, false));
    }

    public void bindItem(ItemViewHolder holder, final int position) {
        final MediaPub mediaPub = mediaList.get(position);
        holder.nameText.setText(mediaPub.getName());

        // The highlight test is exact string equality on the data path, so getDataPath must not
        // return null here.
        if (mediaPub.getDataPath().equals(selectedPath)) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black));
            holder.nameText.setBackgroundResource(R.drawable.shape_video_list_item_nobg1);
            holder.background.setVisibility(View.VISIBLE);
            holder.playingText.setVisibility(View.VISIBLE);
        } else {
            holder.playingText.setVisibility(View.GONE);
            holder.background.setVisibility(View.GONE);
            holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            holder.nameText.setBackgroundResource(R.drawable.shape_video_list_item_nobg);
        }

        // The listener is set on every bind, so a recycled holder reports the item and position it
        // shows now, not the one it showed before.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    Log.e("Asd", "onItemClick:position------> " + position);
                    clickListener.onItemClick2(mediaPub, position);
                }
            }
        });
        // The lock icon is hidden when loginType is "E" or loginPending is false. Otherwise it
        // stays visible unless allowedTypes holds an entry equal to this position, and with an
        // empty allowedTypes it stays shown. maskText is hidden in every branch.
        if (!AppContext.getInstance().loginType.equals("E")) {
            if (AppContext.getInstance().loginPending) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.maskText.setVisibility(View.GONE);
                for (int i = 0; i < AppContext.getInstance().allowedTypes.size(); i++) {
                    if (AppContext.getInstance().allowedTypes.get(i) == position) {
                        holder.lockIcon.setVisibility(View.GONE);
                        holder.maskText.setVisibility(View.GONE);
                        break;
                    } else {
                        if (AppContext.getInstance().loginType.equals("E")) {
                            holder.maskText.setVisibility(View.GONE);
                            holder.lockIcon.setVisibility(View.GONE);
                        } else {
                            holder.lockIcon.setVisibility(View.VISIBLE);
                            holder.maskText.setVisibility(View.GONE);
                        }

                    }
                }
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.maskText.setVisibility(View.GONE);
            }
        } else {
            holder.lockIcon.setVisibility(View.GONE);
            holder.maskText.setVisibility(View.GONE);
        }
        // setImageURI starts a load, then a controller built for the same URI replaces it so that
        // animated images play automatically.
        Uri uri = Uri.parse(mediaPub.getPictureUrl());
        holder.image.setImageURI(uri);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
        holder.image.setController(controller);

        DraweeBorderHelper.setBorder(holder.image, 8);
    }

    /**
     * Caches the row's views, found once per inflated row, so binds skip repeated lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;
        private ImageView background;
        private ImageView lockIcon;
        private TextView nameText;
        private TextView playingText;
        private TextView maskText;

        public ItemViewHolder(View itemView) {
            super(itemView);

            image = (SimpleDraweeView) itemView.findViewById(R.id.media_item_img);

            background = (ImageView) itemView.findViewById(R.id.media_item_bg);
            lockIcon = (ImageView) itemView.findViewById(R.id.iv_item_lock);

            nameText = (TextView) itemView.findViewById(R.id.media_item_tv);
            playingText = (TextView) itemView.findViewById(R.id.tv_playing);
            maskText = (TextView) itemView.findViewById(R.id.iv_home_item_mengban);
        }
    }

}
