/*
 * Base view holder that adds only a protected constructor to RecyclerView.ViewHolder.
 */
package com.qh.tesla.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adapter的Holder封装
 */
public class BaseHolder<T> extends RecyclerView.ViewHolder {

	protected BaseHolder(View itemView) {
		super(itemView);
	}
}
