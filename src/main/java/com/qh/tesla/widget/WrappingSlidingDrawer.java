/*
 * A SlidingDrawer that measures to the size of its handle plus content instead of taking the whole
 * space it is offered. Both constructors read android:orientation and android:topOffset as plain
 * ints from the XML attributes, defaulting to vertical and 0. onMeasure gives the content what
 * remains along the drawer's axis after the handle and topOffset, then adds the three together.
 * Across the axis it takes the larger of the handle and the content.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class WrappingSlidingDrawer extends SlidingDrawer {
    private boolean vertical;
    private int topOffset;

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attrs must not be null, so the drawer has to be built from XML.
        int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", ORIENTATION_VERTICAL);
        topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);

        vertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", ORIENTATION_VERTICAL);
        topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);

        vertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Either UNSPECIFIED mode throws before anything is measured.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED
                || heightSpecMode == MeasureSpec.UNSPECIFIED) {

            throw new RuntimeException(
                    "SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = getHandle();
        final View content = getContent();
        // The handle is measured first because its size is subtracted from the content's space.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        int height = 0;
        int width = 0;

        if (vertical) {
            // Example: a height of 800 with a 60 px handle and topOffset 20 leaves 720 for the
            // content; if the content measures 300, the drawer is 380 high.
            int contentHeightSpec = MeasureSpec.makeMeasureSpec(
                    heightSpecSize - handle.getMeasuredHeight() - topOffset,
                    heightSpecMode);
            content.measure(widthMeasureSpec, contentHeightSpec);
            height = handle.getMeasuredHeight() + topOffset
                    + content.getMeasuredHeight();
            width = content.getMeasuredWidth();
            if (handle.getMeasuredWidth() > width) {
                width = handle.getMeasuredWidth();
            }
        } else {
            // The horizontal case mirrors the vertical one, with widths and heights swapped.
            int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize
                    - handle.getMeasuredWidth() - topOffset, widthSpecMode);
            getContent().measure(contentWidthSpec, heightMeasureSpec);
            width = handle.getMeasuredWidth() + topOffset
                    + content.getMeasuredWidth();
            height = content.getMeasuredHeight();
            if (handle.getMeasuredHeight() > height) {
                height = handle.getMeasuredHeight();
            }
        }

        setMeasuredDimension(width, height);
    }
}
