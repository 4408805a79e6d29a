/*
 * A linear snap helper that can be switched off at run time. While the public snapDisabled flag is
 * set, the distance to the snap target is reported as zero, so no settling scroll happens.
 */
package com.qh.tesla.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CardLinearSnapHelper extends LinearSnapHelper {
    public boolean snapDisabled = false;

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (snapDisabled) {
            return new int[]{0, 0};
        }
        return super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }
}
