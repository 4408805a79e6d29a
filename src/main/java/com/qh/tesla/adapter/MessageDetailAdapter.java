/*
 * RecyclerView adapter that shows each Message as one row, with its content and its creation time
 * formatted by DateFormatter.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.bean.Message;
import com.qh.tesla.util.DateFormatter;

import java.util.List;

public class MessageDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list reference is stored, so later changes to it show only after the adapter is
     * notified.
     */
    private List<Message> messages;

    public MessageDetailAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View v = LayoutInflater.from(context).inflate(R.layout.message_detail_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).contentView.setText(messages.get(position).getContent());
        ((ViewHolder) holder).dateView.setText(DateFormatter.formatTime(messages.get(position).getTimeCreated()));
    }

    @Override
    public int getItemCount() {
        // The row count follows the list directly, so an empty list shows no rows.
        return messages.size();
    }

    /**
     * The two views are looked up once per row view and reused on every rebind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView contentView;

        public ViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView)itemView.findViewById(R.id.detail_date);
            contentView = (TextView)itemView.findViewById(R.id.detail_content);
        }
    }
}
