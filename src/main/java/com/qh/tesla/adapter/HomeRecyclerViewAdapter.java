/*
 * Binds AlbumXMedias into item_home_new2 cards for the inner home grids. Each card gets a black
 * title, a cover at half the screen width less 20dp in 16:9, and an image from albumPic or else
 * from the first media's picture. A "new" badge is shown or hidden by the Boolean in selections at
 * the card's adapter position. setSelections can supply that list, and bindItem pads it with false
 * when it is shorter than the item count.
 */
package com.qh.tesla.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Media;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页圈时适配器中嵌套的列表的适配器
 */

public class HomeRecyclerViewAdapter extends BaseQuickAdapter {
    private List<Boolean> selections = new ArrayList<>();
    private int position = 0;
    private String albumName = "";
    private boolean badgeVisible = false;

    private RoundedCornersTransform decoration = new RoundedCornersTransform(mContext, 10);

    public HomeRecyclerViewAdapter(@Nullable List data) {
        super(R.layout.item_home_new2, data);
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new RecyclerItemViewHolder(view);
    }


    @Override
    protected void convert(@NonNull BaseViewHolder helper, Object item) {
        bindItem((RecyclerItemViewHolder) helper, (AlbumXMedias) item);

    }

    /**
     * The list is stored by reference, so the padding in bindItem also grows the caller's list.
     */
    public void setSelections(List<Boolean> selections) {
        this.selections = selections;
    }

    protected void bindItem(@NonNull RecyclerItemViewHolder holder, AlbumXMedias data) {
        holder.title.setText(data.getName());
        holder.title.setTextColor(Color.BLACK);
        // getItemCount() false entries are appended, not just the missing ones. Example: 2 entries
        // and 4 items give 6 entries, and the first two keep their values.
        if (selections.size() < getItemCount()) {
            for (int i = 0; i < getItemCount(); i++) {
                selections.add(false);
            }
        }
        ViewGroup.LayoutParams coverLayoutParams = holder.cover.getLayoutParams();
        coverLayoutParams.width = DeviceUtil.getScreenWidth(mContext) / 2 - DeviceUtil.dipToPx(20.0F);
        coverLayoutParams.height = coverLayoutParams.width * 9 / 16;
        holder.cover.setLayoutParams(coverLayoutParams);
        // getAdapterPosition counts header views. With one header, the first album reads entry 1
        // of selections.
        if (selections.get(holder.getAdapterPosition())) {
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        String picUrl = data.albumPic;

        // An empty albumPic falls back to the first media's picture, which requires getMedias() to
        // be non-empty.
        if (TextUtils.isEmpty(picUrl)) {
            picUrl = ((Media) data.getMedias().get(0)).getPictureUrl();
        }

        holder.cover.setImageURI(Uri.parse(picUrl));


    }

    /**
     * createBaseViewHolder returns this type so that the cast in convert succeeds.
     */
    class RecyclerItemViewHolder extends BaseViewHolder {

        SimpleDraweeView cover;
        TextView title;
        ImageView badge;
        TextView mask;

        public RecyclerItemViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.tv_home_title);
            cover = (SimpleDraweeView) view.findViewById(R.id.iv_image_home);
            badge = (ImageView) view.findViewById(R.id.iv_media_new);
            mask = (TextView) view.findViewById(R.id.iv_home_item_mengban);

        }


    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setPosition(int position) {
        this.position = position;


    }

    public void showBadges() {
        badgeVisible = true;
        notifyDataSetChanged();
    }
}
