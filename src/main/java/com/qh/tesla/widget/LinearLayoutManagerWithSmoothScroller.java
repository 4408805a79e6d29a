/*
 * A LinearLayoutManager whose smooth scroll uses a LinearSmoothScroller that snaps to the start on
 * both axes, so the target item lines up with the top edge of a vertical list or the left edge of
 * a horizontal one. Reverse layout is always off.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * smoothScrollToPosition brings the target item to the top of the list, not just into view.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    /**
     * A vertical list unless the two-argument constructor is used.
     */
    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, VERTICAL, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation) {
        super(context, orientation, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller for each call; startSmoothScroll stops one that is still running. Items
        // near the end can stop short of the top, because the list cannot scroll past its last
        // item.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
