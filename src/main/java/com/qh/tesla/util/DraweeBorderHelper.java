package com.qh.tesla.util;

import android.graphics.Color;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class DraweeBorderHelper {

    /**
     * Applies rounding params based on 5dp to the view's hierarchy.
     *
     * @param imageView The DraweeView to configure
     */
    public static void setDefaultBorder(SimpleDraweeView imageView) {
        // The dp value is converted with DeviceUtil.dipToPx, and the same pixel value goes to both
        // the factory and the float setter. White is the only color set.
        RoundingParams build = RoundingParams.fromCornersRadius((float) DeviceUtil.dipToPx(5.0F));
        build.setRoundAsCircle(false);
        build.setBorderColor(Color.WHITE);
        build.setBorderWidth((float) DeviceUtil.dipToPx(5.0F));
        imageView.getHierarchy().setRoundingParams(build);
    }

    /**
     * Applies rounding params based on the given dp value to the view's hierarchy.
     *
     * @param imageView The DraweeView to configure
     * @param dp        The size in dp
     */
    public static void setBorder(SimpleDraweeView imageView, float dp) {
        RoundingParams build = RoundingParams.fromCornersRadius((float) DeviceUtil.dipToPx(dp));
        build.setRoundAsCircle(false);
        build.setBorderColor(Color.WHITE);
        build.setBorderWidth((float) DeviceUtil.dipToPx(dp));
        imageView.getHierarchy().setRoundingParams(build);
    }
}
