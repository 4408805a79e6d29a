/*
 * Lists the clarity options as text rows and gives the row at selectedPosition the selected
 * background. One click listener, the adapter itself, is attached to every row view. It reads the
 * row position from the view tag that binding stores and passes it to OnClarityClickListener.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;

import java.util.List;

public class FullScreenDownloadAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    // 存放清晰度描述的集合
    private List<String> items;
    // 当前选择的项
    private int selectedPosition;
    private Context context;
    private OnClarityClickListener clickListener;
    private View rootView;
    private ClarityViewHolder holder;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindClarityHolder((ClarityViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createClarityHolder(viewGroup, i);
    }

    /**
     * rootView and holder keep only the most recently created row.
     */
    public ClarityViewHolder createClarityHolder(ViewGroup parent, int viewType) {
        // 创建一个视图
        rootView = LayoutInflater.from(context).inflate(R.layout.recycler_item_full_screen, parent, false);

        // 创建一个ViewHolder
        holder = new ClarityViewHolder(rootView);

        // 将创建的视图注册点击事件
        rootView.setOnClickListener(this);

        return holder;
    }

    public void bindClarityHolder(ClarityViewHolder viewHolder, int position) {
        // 绑定数据
        viewHolder.clarityText.setText(items.get(position));

        // 默认选中第0项
        viewHolder.clarityText.setBackgroundResource(R.drawable.stream_bg_unselect);
        // The unselected background is set first, so a recycled view that last showed the selected
        // row loses its highlight.
        if (position == selectedPosition) {
            viewHolder.clarityText.setBackgroundResource(R.drawable.stream_bg);
        }

        // 将position保存到itemView的Tag中
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View view) {
        // The tag is the position stored by bindClarityHolder; setOnItemClickListener must have
        // been called before a row can be tapped.
        clickListener.onClarityClick(view, (Integer) view.getTag());
    }

    // 创建ViewHolder
    class ClarityViewHolder extends RecyclerView.ViewHolder {

        private TextView clarityText;
        public ClarityViewHolder(View clarityItem) {
            super(clarityItem);
            clarityText = (TextView) clarityItem.findViewById(R.id.tv_show_clarity);
        }
    }

    // 自定义的recycler的点击事件
    public interface OnClarityClickListener {
        void onClarityClick(View view, int position);
    }

    // 为recyclerView设置监听器
    public void setOnItemClickListener(OnClarityClickListener onItemClickListener) {
        this.clickListener = onItemClickListener;
    }
}
