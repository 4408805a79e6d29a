/*
 * Concrete cache tab host built on BaseViewPagerFragment; it adds a Refreshable hook that passes
 * cancellation on to the child page on screen.
 */
package com.qh.tesla.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qh.tesla.interf.Refreshable;

public class CacheFragment extends BaseViewPagerFragment implements Refreshable {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public CacheFragment() {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void cancelLoadTask()
    {
        // 转发给当前页的子Fragment
        try {
            // The pager position is used as an index into the child manager's fragment list. A
            // NullPointerException, for example when no view exists yet, is swallowed and nothing
            // is cancelled.
            int currentItem = viewPager.getCurrentItem();
            Fragment fragment = getChildFragmentManager().getFragments().get(currentItem);
            if (fragment != null && fragment instanceof Refreshable)//是否实现了刷新接口
            {
                Refreshable refreshable = (Refreshable) fragment;
                refreshable.cancelLoadTask();
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onViewSetup(View rootView) {
    }

    @Override
    public void onLazyLoad() {
    }
}
