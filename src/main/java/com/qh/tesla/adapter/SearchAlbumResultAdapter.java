/*
 * Binds Album search results into rows showing each album's name and a year-month label built from
 * getYear and getMonth. A null album list counts as empty.
 */
package com.qh.tesla.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.bean.Album;

import java.util.List;

public class SearchAlbumResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Album> albums;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the item layout's own layout params
        // are kept for RecyclerView to attach.
        return new HolderType(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever builds HolderType, so the cast holds for every holder.
        HolderType holder1 = (HolderType) holder;
        holder1.titleView.setText(albums.get(position).getName());
        // The values are concatenated as they come, so month 3 gives "3月", not "03月".
        holder1.timeView.setText(albums.get(position).getYear() + "年" + albums.get(position).getMonth() + "月");
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which makes onBindViewHolder unreachable until albums is
        // set.
        return albums == null ? 0 : albums.size();
    }

    public class HolderType extends RecyclerView.ViewHolder {

        public TextView titleView, timeView;
        private ImageView coverView;

        public HolderType(View itemView) {
            super(itemView);
            titleView = ((TextView) itemView.findViewById(R.id.tv_album_title));
            coverView = ((ImageView) itemView.findViewById(R.id.iv_album_img));
            timeView = ((TextView) itemView.findViewById(R.id.tv_album_time));
        }
    }
}
