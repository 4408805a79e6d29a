/*
 * Binds a list of media entities to rows that show each entity's name, a cover loaded with Glide
 * behind a loading placeholder, and a small icon chosen from its type. A tap on a row hands that
 * row's entity to the listener given at construction, and the item count follows the list held by
 * reference.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qh.tesla.R;

import java.util.List;

import ralrono.th.greeandao.MediaEntity;

public class AlbumMediaAdapter extends RecyclerView.Adapter<AlbumMediaAdapter.SimpleViewHolder> {

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView coverView;
        ImageView typeIconView;
        SimpleViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.item_album_media_tv);
            coverView = (ImageView)itemView.findViewById(R.id.item_album_media_img);
            typeIconView = (ImageView)itemView.findViewById(R.id.item_album_media_type);
        }
    }

    public interface AlbumItemClickListener {
        void onItemClick(MediaEntity media);
    }

    private Context context;
    private List<MediaEntity> mediaList;

    /**
     * The listener is fixed here; passing null leaves every row without a click handler.
     */
    public AlbumMediaAdapter(Context context, List<MediaEntity> mediaList,
                             AlbumItemClickListener listener) {
        this.context = context;
        this.mediaList = mediaList;
        this.itemClickListener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.album_media_item,
                parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {
        holder.titleView.setText(mediaList.get(position).getName());
        Glide.with(context).load(mediaList.get(position).getPictureUrl())
                .placeholder(R.drawable.medialoading).into(holder.coverView);
        // Type 0 shows the video icon; every other value, not only one audio code, shows the audio
        // icon.
        if (mediaList.get(position).getType() == 0) {
            holder.typeIconView.setImageResource(R.drawable.icon_video_little);
        } else {
            holder.typeIconView.setImageResource(R.drawable.icon_audio_little);
        }

        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the list at the position captured at bind time, so after the list
                    // changes the adapter must be notified for taps to match the rows shown.
                    itemClickListener.onItemClick(mediaList.get(position));
                }
            });
        }
    }

    private AlbumItemClickListener itemClickListener;

    @Override
    public int getItemCount() {
        // Changes to the held list show only after the adapter is notified.
        return this.mediaList.size();
    }
}
