/*
 * Shows search suggestions from MediaEntity items, each row with the entity's name and an icon for
 * its type. A tap hands the name to SearchItemListener.onItemClick3. The item list starts empty
 * and is replaced wholesale by setItems, and both getItemCount and onBindViewHolder read that
 * list.
 */
package com.qh.tesla.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.tesla.R;
import ralrono.th.greeandao.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemHolder> {
    private Activity activity;
    /**
     * Starts as an empty list so getItemCount returns 0 before setItems is called.
     */
    private List<MediaEntity> items = new ArrayList<>();
    private SearchItemListener listener;

    public interface SearchItemListener {
        void onItemClick3(String value);
    }

    public SearchAdapter(Activity activity, SearchItemListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public SearchAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout's root is given no layout params from the
        // RecyclerView at this point.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_search_item, null);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final MediaEntity entity = items.get(position);
        holder.nameView.setText(entity.getName());
        // Type 0 shows the video icon and type 1 the music icon; any other type keeps whatever
        // icon the recycled holder last showed.
        if (entity.getType() == 0) {
            holder.typeIcon.setImageResource(R.drawable.ic_search_video);
        } else if (entity.getType() == 1) {
            holder.typeIcon.setImageResource(R.drawable.ic_search_music);
        }
        // With no listener, the holder keeps the no-op click listener set in its constructor.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the name rather than the entity, taken from the entity captured at
                    // bind time.
                    listener.onItemClick3(entity.getName());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * No change is signalled here; the list redraws with the new items only once the adapter is
     * notified.
     */
    public void setItems(List<MediaEntity> items) {
        this.items = items;
    }


    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView typeIcon;

        public ItemHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.filter_title);
            typeIcon = (ImageView) itemView.findViewById(R.id.filter_type);
            // This listener is replaced in onBindViewHolder whenever a SearchItemListener exists.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
