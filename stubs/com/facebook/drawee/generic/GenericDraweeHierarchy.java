// Stand-in for Fresco's drawee (not served in a usable form): a SimpleDraweeView's placeholder and rounding.
package com.facebook.drawee.generic;

import com.facebook.drawee.e.e_2;
import com.facebook.drawee.view.SimpleDraweeView;

public class GenericDraweeHierarchy {
    private final SimpleDraweeView view;
    private int placeholderResId;
    private e_2 roundingParams;
    private boolean hasImage;

    public GenericDraweeHierarchy(SimpleDraweeView view) {
        this.view = view;
    }

    /** setPlaceholderImage: shown until the image has arrived. */
    public void a(int resourceId) {
        placeholderResId = resourceId;
        if (!hasImage) {
            view.showPlaceholder(resourceId);
        }
    }

    /** hasImage: whether the requested image (not the placeholder) is shown. */
    public boolean c() {
        return hasImage;
    }

    /** setRoundingParams */
    public void a(e_2 params) {
        roundingParams = params;
        view.invalidate();
    }

    public int getPlaceholderResId() {
        return placeholderResId;
    }

    public e_2 getRoundingParams() {
        return roundingParams;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }
}
