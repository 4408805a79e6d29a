/*
 * Delays a subclass's first data load until its view exists and the fragment is visible to the
 * user, calling onLazyLoad at most once per created view. Subclasses supply createContentView and
 * onLazyLoad.
 */
package com.qh.tesla.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseHomeFragment extends BaseFragment {

    private boolean lazyLoadPending = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container);

        // The flag is set before the visibility check, so if the fragment is hidden at creation, a
        // later setUserVisibleHint(true) still triggers the load.
        lazyLoadPending = true;
        if (getUserVisibleHint()) {
            onLazyLoad();
            lazyLoadPending = false;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is cleared so that a hint arriving while there is no view does not load; a
        // recreated view sets it again.
        lazyLoadPending = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can run before onCreateView, when the flag is still false, so the
        // load waits for onCreateView's own visibility check.
        if (lazyLoadPending && isVisibleToUser) {
            onLazyLoad();
            lazyLoadPending = false;
        }
    }

    @Override
    public abstract void onLazyLoad();

    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container);
}
