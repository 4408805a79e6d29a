/*
 * Fires a load-more callback when a RecyclerView with a LinearLayoutManager comes to rest with its
 * last adapter item visible. Each scroll-state change refreshes the item count, last visible
 * position and child count, then tests them together with the loading flag before calling the
 * listener, if one is set.
 */
package com.qh.tesla.interf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class EndLessOnScrollListener extends RecyclerView.OnScrollListener {


    private OnLoadMoreListener listener;
    private int page;
    private int itemCount, lastVisiblePosition;
    private boolean loading;
    private int visibleChildCount;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The cast needs a LinearLayoutManager or a subclass; any other layout manager makes this
        // throw ClassCastException.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        itemCount = recyclerView.getAdapter().getItemCount();
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        visibleChildCount = recyclerView.getChildCount();
        // Example: with 20 items the callback fires only when the list is idle and position 19 is
        // the last visible one; with an empty adapter both sides equal -1, so the child-count
        // check is what rules that case out.
        if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE
                && lastVisiblePosition == itemCount - 1 && visibleChildCount > 0) {
            page++;
            if (listener != null) listener.onLoadMore();
            // Set after the callback, so later idle events cannot fire it again while the flag
            // stays true.
            loading = true;
        }
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
