/*
 * Declares a RecyclerView adapter with a fixed count of five rows, whose create and bind steps are
 * routed to the overridable createHolder and bindHolder. In this class createHolder returns null
 * and bindHolder does nothing, so rows get a holder and content only through overrides of those
 * two methods.
 */
package com.qh.tesla.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ItemViewHolder> {

    @Override
    public ThemeAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(ThemeAdapter.ItemViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(ThemeAdapter.ItemViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // The count is fixed at five regardless of any data.
        return 5;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The protected constructor limits creation to this package and subclasses.
         */
        protected ItemViewHolder(View itemView) {
            super(itemView);
        }

    }
}
