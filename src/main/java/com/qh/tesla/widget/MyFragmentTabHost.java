/*
 * A FragmentTabHost with only the two standard view constructors, adding no behaviour of its own.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host (android:id/tabhost in activity_main).
 */
public class MyFragmentTabHost extends FragmentTabHost {

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    /**
     * The constructor used when inflated from a layout.
     */
    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
