package com.qh.tesla.widget;

import android.content.Context;

/**
 * The support library's list divider under the app's name (orientation 1 = vertical list).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
