/*
 * Keeps pools of scrapped views, one SparseArray per view type, along with arrays of active views
 * and their positions that start out empty rather than null.
 */
package com.qh.tesla.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * View缓冲池，可以按不同类型回收
 */
public class ViewRecycler {
    private View[] activeViews = new View[0];
    private int[] activeViewPositions = new int[0];
    private SparseArray<View> currentScrapViews;
    private SparseArray<View>[] scrapViews;
    private int viewTypeCount;

    /**
     * Rejects counts below 1; otherwise it replaces all pools with new empty ones, so views
     * scrapped earlier are dropped, and makes the pool for type 0 current.
     */
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        //默认当前使用的viewSparseArray
        currentScrapViews = scrapViews[0];
        this.scrapViews = scrapViews;
    }
}
