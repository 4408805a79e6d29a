package com.qh.tesla.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.qh.tesla.util.DeviceUtil;

public class ItemSpacing {

    /**
     * Both values are in dp and are converted to pixels on each call.
     */
    private int horizontalPadding = 3;//dp
    private int itemSpacing = 15;//dp

    public void fitItemWidth(ViewGroup parent, View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The item is narrower than the parent by 2 x (3 + 15) = 36 dp, which leaves room for
        // padding and an outer gap on each side.
        params.width = parent.getWidth() - DeviceUtil.dipToPxWithContext(view.getContext(), (horizontalPadding + itemSpacing) * 2);
        view.setLayoutParams(params);
    }

    public void applyItemSpacing(View view, int index, int size) {
        int emptySapce = DeviceUtil.dipToPxWithContext(view.getContext(), horizontalPadding);
        view.setPadding(emptySapce, 0, emptySapce, 0);
        // Only the first item's left side and the last item's right side get the converted spacing
        // plus padding. A list of one item gets both. The inner sides use the converted spacing alone.
        applyMargins(view,
                (index == 0) ? (DeviceUtil.dipToPxWithContext(view.getContext(), itemSpacing) + emptySapce) : DeviceUtil.dipToPxWithContext(view.getContext(), itemSpacing),//left
                0,//top
                (index == size - 1) ? (emptySapce + DeviceUtil.dipToPxWithContext(view.getContext(), itemSpacing)) : DeviceUtil.dipToPxWithContext(view.getContext(), itemSpacing),//right
                0);//bottom
    }

    private void applyMargins(View view, int left, int top, int right, int bottom) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Layout params are only set again when a margin actually changes, which avoids needless
        // layout passes when items are rebound.
        if (params.leftMargin != left || params.topMargin != top
                || params.rightMargin != right || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }
}
