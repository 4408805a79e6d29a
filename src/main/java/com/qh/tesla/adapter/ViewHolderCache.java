/*
 * Pairs an inflated row view with a lazy cache of its child views keyed by id, and stores itself
 * as the row's tag. BaseListAdapter builds one for each new row and calls getHolder for reused
 * rows, which recovers the cache from the tag and updates the stored position.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolderCache {
    private SparseArray<View> views;
    private View rootView;
    private int position;

    public View getRootView() {
        return rootView;
    }

    public ViewHolderCache(Context context, int position, ViewGroup parent, int layoutId) {
        this.position = position;
        this.rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        this.views = new SparseArray<>();
        // getHolder depends on this tag to map a recycled view back to its cache.
        this.rootView.setTag(this);
    }

    public static ViewHolderCache getHolder(View contentView, int position) {
        ViewHolderCache holderCache = (ViewHolderCache) contentView.getTag();
        holderCache.position = position;
        return holderCache;
    }

    /**
     * The first lookup of an id walks the view tree; later calls return the cached view. A missing
     * id stores null, which SparseArray.get cannot tell apart from absent, so that id is searched
     * again next time.
     */
    public <T extends View> T findView(int viewId) {
        View value = views.get(viewId);
        if (value == null) {
            value = rootView.findViewById(viewId);
            views.put(viewId, value);
        }
        // An unchecked cast: the caller's expected type must match the real view, or a
        // ClassCastException is raised where the result is assigned.
        return (T) value;
    }
}
