/*
 * Renders a list of video quality options, labelling each row with the value of its quality enum.
 * The selected option gets a drawable background and the others get a flat translucent color.
 * Tapping a row reports its position to the QualityClickListener registered through
 * setOnItemClickListener. The RecyclerView overrides delegate to createHolder and bindHolder,
 * which use the inflater built in the constructor.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.bean.VideoBean;

import java.util.List;

/**
 * <p>SimplePlayer中清晰度选择控件Adapter</p>
 */
public class StreamSelectAdapter extends RecyclerView.Adapter<StreamSelectAdapter.QualityViewHolder> {
    /**
     * Held to create the LayoutInflater in the constructor.
     */
    private Context context;
    /**
     * 从外面传过来的清晰度表
     */
    private List<VideoBean> videos;

    public interface QualityClickListener {
        /**
         * qualityIndex is the row's adapter position, which is also its index in videos.
         */
        void onQualityClick(int qualityIndex);
    }

    public QualityViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.simple_player_list_item, null);
        QualityViewHolder holder = new QualityViewHolder(view);
        return holder;
    }

    public void bindHolder(final QualityViewHolder holder, final int position) {
        VideoBean videoBean = videos.get(position);

        String quality = videoBean.getQualityEnum().getValue();
        holder.nameView.setText(quality);
        // Both branches set a background, so a recycled row never keeps another row's highlight.
        if (videoBean.isSelect()) {
            holder.nameView.setBackgroundResource(R.drawable.stream_bg);
        } else {
            holder.nameView.setBackgroundColor(Color.parseColor("#55000000"));
        }
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one registered after binding still
                // receives clicks; with none, clicks are ignored.
                if (listener != null) {
                    listener.onQualityClick(position);
                }
            }
        });
    }

    private QualityClickListener listener;
    private LayoutInflater inflater;

    public StreamSelectAdapter(Context context, List<VideoBean> videos) {
        this.context = context;
        this.videos = videos;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return videos == null ? 0 : videos.size();
    }

    class QualityViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        QualityViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.simple_player_stream_name);
        }
    }

    public void setOnItemClickListener(QualityClickListener l) {
        this.listener = l;
    }

    @Override
    public long getItemId(int pos) {
        // Ids are simply positions, so an id changes whenever rows shift.
        return pos;
    }

    @Override
    public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final QualityViewHolder holder, final int position) {
        bindHolder(holder, position);
    }
}
