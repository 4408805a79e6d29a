/*
 * Binds Media search results into single-text rows showing each item's name. A null list counts as
 * empty, and every row uses the one holder type.
 */
package com.qh.tesla.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.bean.Media;

import java.util.List;

public class SearchMediaResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Media> mediaList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HolderType(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_media_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only builds HolderType, so the cast holds.
        HolderType holder1 = (HolderType) holder;
        holder1.nameView.setText(mediaList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so binding never reads it.
        return mediaList == null ? 0 : mediaList.size();
    }

    /**
     * Caches the title TextView so it is looked up once per inflated row.
     */
    public class HolderType extends RecyclerView.ViewHolder {

        public TextView nameView;

        public HolderType(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.search_media_title);
        }
    }
}
