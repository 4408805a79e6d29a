package com.qh.tesla.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qh.tesla.R;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.List;

/**
 * Message list with three row layouts: text only, thumbnail plus text, and a large cover image.
 */
public class MessageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MessageBean> messages;
    private int screenWidth;
    private int dpPixel;
    /**
     * Read messages use the light gray highlightColor, unread ones the dark dimColor.
     */
    final int highlightColor = Color.parseColor("#c0c0c0");
    final int dimColor = Color.parseColor("#3e3e3e");

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public MessageAdapter(Context context, List<MessageBean> messages) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.messages = messages;

        DisplayMetrics metrics = new DisplayMetrics();
        // Only an Activity context yields a screen width. Any other context leaves screenWidth at
        // 0, so thumbnail and cover sizes computed from it become 0.
        if (context instanceof Activity) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
        } else if (context instanceof FragmentActivity) {
            ((FragmentActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
        }
        // Pixels per dp, truncated to int: 3 on a 480 dpi screen, but 1.5 on a 240 dpi screen
        // becomes 1.
        this.dpPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.context.getResources().getDisplayMetrics());
    }

    @Override
    public int getViewTypeCount() {
        //只有图片加文字的布局和单纯的文字布局以及图片布局三种样式
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MessageBean bean = messages.get(position);
        int typeCount = 0;
        // Type "1" gives 0 without a thumbnail and 1 with one; "2" and any other value give 2.
        // Results must stay below getViewTypeCount (3). A null type throws NullPointerException in
        // the string switch.
        switch (bean.getType()) {
            case "1":
                if (TextUtils.isEmpty(bean.getThumb())) {
                    typeCount = 0;
                } else {
                    typeCount = 1;
                }
                break;
            case "2":
                typeCount = 2;
                break;
            default:
                //其他类型按图片布局显示
                typeCount = 2;
                break;

        }
        return typeCount;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public MessageBean getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // These cases must match the values from getItemViewType.
        switch (getItemViewType(position)) {
            case 0:
                return getTextItemView(position, contentView, parent);
            case 1:
                return getImageTextItemView(position, contentView, parent);
            case 2:
                return getCoverItemView(position, contentView, parent);

        }
        return null;
    }

    private View getTextItemView(int position, View contentView, ViewGroup parent) {
        TextViewHolder holder = null;
        // Inflate and tag only when there is nothing to recycle. ListView hands back only views of
        // the same view type, so a recycled view carries this holder type.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.item_message_1, parent, false);
            holder = new TextViewHolder();
            holder.root = (LinearLayout) contentView.findViewById(R.id.ll_total);
            holder.titleView = ((TextView) contentView.findViewById(R.id.title));
            holder.contentView = ((TextView) contentView.findViewById(R.id.content));
            contentView.setTag(holder);
        }
        if (contentView != null && contentView.getTag() instanceof TextViewHolder) {
            holder = (TextViewHolder) contentView.getTag();
        }
        //未读和已读的颜色区分
        if (TextUtils.isEmpty(getMessage(position).getIsRead()) || "0".equals(getMessage(position).getIsRead())) {
            holder.titleView.setTextColor(dimColor);
            holder.contentView.setTextColor(dimColor);
        } else {
            holder.titleView.setTextColor(highlightColor);
            holder.contentView.setTextColor(highlightColor);
        }
        holder.titleView.setText(getMessage(position).getTitle());
        holder.contentView.setText(getMessage(position).getContent());
        return contentView;
    }

    private View getImageTextItemView(int position, View contentView, ViewGroup parent) {
        ImageTextViewHolder holder = null;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.item_message_2, parent, false);
            holder = new ImageTextViewHolder();
            holder.root = (RelativeLayout) contentView.findViewById(R.id.rl_total);
            holder.titleView = ((TextView) contentView.findViewById(R.id.title));
            holder.thumb = ((ImageView) contentView.findViewById(R.id.iv));
            holder.contentView = ((TextView) contentView.findViewById(R.id.content));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumb.getLayoutParams();
            // The thumbnail is a square one fifth of the screen width, e.g. 216 px on a 1080 px
            // screen.
            params.height = screenWidth / 5;
            params.width = screenWidth / 5;
            holder.thumb.setLayoutParams(params);
            contentView.setTag(holder);
        }
        if (contentView != null && contentView.getTag() instanceof ImageTextViewHolder) {
            holder = (ImageTextViewHolder) contentView.getTag();
        }
        //未读和已读的颜色区分
        if (TextUtils.isEmpty(getMessage(position).getIsRead()) || "0".equals(getMessage(position).getIsRead())) {
            holder.titleView.setTextColor(dimColor);
            holder.contentView.setTextColor(dimColor);
        } else {
            holder.titleView.setTextColor(highlightColor);
            holder.contentView.setTextColor(highlightColor);
        }
        holder.titleView.setText(getMessage(position).getTitle());
        String thumbUrl = getMessage(position).getThumb();
        if (!TextUtils.isEmpty(thumbUrl)) {
            // 75 * dpPixel is 75 dp in pixels, e.g. 225 when dpPixel is 3.
            Glide.with(context).load(thumbUrl).placeholder(R.drawable.ph_msg_small).override(75 * dpPixel, 75 * dpPixel).into(holder.thumb);
        }
        holder.contentView.setText(getMessage(position).getContent());
        return contentView;
    }


    private View getCoverItemView(int position, View contentView, ViewGroup parent) {
        CoverViewHolder holder = null;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.item_message_3, parent, false);
            holder = new CoverViewHolder();
            holder.root = (RelativeLayout) contentView.findViewById(R.id.rl_total);
            holder.cover = ((ImageView) contentView.findViewById(R.id.iv));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover.getLayoutParams();
            // Cover height is 4/7 of screen width, e.g. 4320 / 7 = 617 px on a 1080 px screen,
            // truncated.
            params.height = screenWidth * 4 / 7;
            holder.cover.setLayoutParams(params);
            contentView.setTag(holder);
        }
        if (contentView != null && contentView.getTag() instanceof CoverViewHolder) {
            holder = (CoverViewHolder) contentView.getTag();
        }
        String coverUrl = getMessage(position).getCover();
        RoundedCornersTransform transform = new RoundedCornersTransform(context, 6);
        Glide.with(context).load(coverUrl).placeholder(R.drawable.ph_msg_big).error(R.drawable.ph_msg_big).transform(transform).into(holder.cover);
        return contentView;
    }

    private class TextViewHolder {
        LinearLayout root;
        TextView titleView, contentView;
    }

    private class ImageTextViewHolder {
        RelativeLayout root;
        TextView titleView, contentView;
        ImageView thumb;
    }

    private class CoverViewHolder {
        RelativeLayout root;
        ImageView cover;
    }
}
