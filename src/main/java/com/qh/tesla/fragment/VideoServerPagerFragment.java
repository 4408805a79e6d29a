/*
 * A pager page that reads an int "type" argument in onCreate and inflates fragment_video_pager_new
 * once, caching it in rootView. onViewSetup only looks up the RecyclerView, and onLazyLoad and
 * onClick have empty bodies.
 */
package com.qh.tesla.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qh.tesla.R;

public class VideoServerPagerFragment extends BaseFragment {

    private View rootView;
    private int type = 0;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be created with arguments; a Bundle without "type" gives the
        // default 0.
        type = getArguments().getInt("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the cached rootView, so onViewSetup and onLazyLoad run only on the
        // first inflation.
        if(rootView==null){
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_video_pager_new,null);
            onViewSetup(rootView);
            onLazyLoad();
        }
        return rootView;
    }

    @Override
    public void onViewSetup(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.video_recyclerview);

    }

    @Override
    public void onLazyLoad() {

    }

    @Override
    public void onClick(View v) {

    }
}
