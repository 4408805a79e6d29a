// Stand-in for Fresco's drawee (not served in a usable form): a SimpleDraweeView's placeholder and rounding.
package com.facebook.drawee.generic;

import com.facebook.drawee.view.SimpleDraweeView;

public class GenericDraweeHierarchy {
    private final SimpleDraweeView view;
    private int placeholderResId;
    private RoundingParams roundingParams;
    private boolean hasImage;

    public GenericDraweeHierarchy(SimpleDraweeView view) {
        this.view = view;
    }

    /** Shown until the image has arrived. */
    public void setPlaceholderImage(int resourceId) {
        placeholderResId = resourceId;
        if (!hasImage) {
            view.showPlaceholder(resourceId);
        }
    }

    /** Whether the requested image (not the placeholder) is shown. */
    public boolean hasImage() {
        return hasImage;
    }

    public void setRoundingParams(RoundingParams params) {
        roundingParams = params;
        view.invalidate();
    }

    public int getPlaceholderResId() {
        return placeholderResId;
    }

    public RoundingParams getRoundingParams() {
        return roundingParams;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }
}
