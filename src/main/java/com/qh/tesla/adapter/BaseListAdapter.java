/*
 * Supplies a generic list adapter that inflates one layout per row and hands each row's filling to
 * a subclass through bindItemView. getView builds a new ViewHolderCache when no recycled view is
 * passed in, or recovers the cache stored in the recycled view's tag. It then binds the item at
 * that position and returns the cache's root view.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> items;
    private int layoutId;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Notifying after the swap makes the list view call getCount and getView again with the new
     * list.
     */
    public void setItems(List<T> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolderCache holderCache;
        // Recycled views carry the ViewHolderCache set as their tag by its constructor, which is
        // what lets getHolder cast the tag back.
        if (contentView == null) {
            holderCache = new ViewHolderCache(context, position, parent, layoutId);
        } else {
            holderCache = (ViewHolderCache) ViewHolderCache.getHolder(contentView,
                    position);
        }
        bindItemView(holderCache, getItem(position));
        return holderCache.getRootView();
    }

    /**
     * Subclasses look up child views with holderCache.findView and fill them from item.
     */
    protected abstract void bindItemView(ViewHolderCache holderCache, T item);
}
