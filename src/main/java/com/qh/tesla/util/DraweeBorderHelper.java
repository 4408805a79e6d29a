package com.qh.tesla.util;

import android.graphics.Color;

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
        com.facebook.drawee.e.e_2 build = com.facebook.drawee.e.e_2.b((float) DeviceUtil.dipToPx(5.0F));
        build.a(false);
        build.a(Color.WHITE);
        build.a((float) DeviceUtil.dipToPx(5.0F));
        imageView.getHierarchy().a(build);
    }

    /**
     * Applies rounding params based on the given dp value to the view's hierarchy.
     *
     * @param imageView The DraweeView to configure
     * @param dp        The size in dp
     */
    public static void setBorder(SimpleDraweeView imageView, float dp) {
        com.facebook.drawee.e.e_2 build = com.facebook.drawee.e.e_2.b((float) DeviceUtil.dipToPx(dp));
        build.a(false);
        build.a(Color.WHITE);
        build.a((float) DeviceUtil.dipToPx(dp));
        imageView.getHierarchy().a(build);
    }
}
