/*
 * Shows each Media as a card in the item_home_new2 layout. The card has the name in black, a video
 * icon for type 0 or a music icon otherwise, the "new" badge and mask hidden, and the cover loaded
 * by a Fresco controller that autoplays animations. createBaseViewHolder supplies
 * ExperienceViewHolder so that convert can cast to it and bind through its cached cover and title
 * views. The holder sizes the cover once, when it is created, and does not size it again on each
 * bind.
 */
package com.qh.tesla.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.bean.Media;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.DraweeBorderHelper;
import com.qh.tesla.util.RoundedCornersTransform;

import java.util.List;

/**
 * 首页-体验游览的适配器
 */

public class HomeExperienceAdapter extends BaseQuickAdapter {

    private RoundedCornersTransform decoration;


    public HomeExperienceAdapter(@Nullable List data) {
        super(R.layout.item_home_new2, data);
    }

    /**
     * BaseQuickAdapter passes this holder back to convert. Returning the plain BaseViewHolder here
     * would make the cast in convert throw ClassCastException.
     */
    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ExperienceViewHolder(view);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Object item) {
        bindMedia((ExperienceViewHolder) helper, (Media) item);
    }

    protected void bindMedia(@NonNull ExperienceViewHolder holder, Media data) {
        decoration = new RoundedCornersTransform(mContext, 5);
        holder.title.setText(data.getName());
        holder.title.setTextColor(Color.BLACK);
        // Only type 0 counts as video. Any other type, including unknown values, gets the music
        // icon.
        if (data.getType() == 0) {
            holder.setImageResource(R.id.iv_media_heji, R.drawable.icon_media_video);
        } else {
            holder.setImageResource(R.id.iv_media_heji, R.drawable.icon_media_music);
        }
        holder.getView(R.id.iv_media_new).setVisibility(View.GONE);
        holder.getView(R.id.iv_home_item_mengban).setVisibility(View.GONE);

        // The same Uri is set directly and through a controller. The controller adds
        // setAutoPlayAnimations, so an animated picture starts playing without a tap.
        Uri imageUri = Uri.parse(data.getPictureUrl());
        holder.cover.setImageURI(imageUri);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(imageUri).setAutoPlayAnimations(true).build();
        holder.cover.setController(controller);
        DraweeBorderHelper.setDefaultBorder(holder.cover);

    }

    class ExperienceViewHolder extends BaseViewHolder {

        SimpleDraweeView cover;
        TextView title;

        public ExperienceViewHolder(View view) {
            super(view);

            cover = (SimpleDraweeView) view.findViewById(R.id.iv_image_home);
            title = (TextView) view.findViewById(R.id.tv_home_title);
            ViewGroup.LayoutParams coverLayoutParams = cover.getLayoutParams();
            // The cover is half the screen width less 20dp, at a 16:9 ratio. For example, a 1080px
            // screen at density 3 gives 540 - 60 = 480px wide and 480 * 9 / 16 = 270px high.
            coverLayoutParams.width = DeviceUtil.getScreenWidth(mContext) / 2 - DeviceUtil.dipToPx(20.0F);
            coverLayoutParams.height = coverLayoutParams.width * 9 / 16;
            cover.setLayoutParams(coverLayoutParams);
        }


    }
}
