/*
 * Builds a tabbed pager of ten HomeNewPagerFragment pages and inflates its layout only once,
 * keeping it in rootView. Because onCreateView inflates only when rootView is null, later calls
 * return the cached view and do not add pages again. onViewSetup fills pages and titles, binds a
 * MeFragmentPagerAdapter whose getPageTitle reads from titles, and links the TabLayout to the
 * pager. onLazyLoad and onClick do nothing.
 */
package com.qh.tesla.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qh.tesla.R;
import com.qh.tesla.adapter.MeFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoServerNewFragment extends BaseFragment {

    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> pages = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null){
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_video_server_new,null);
            onViewSetup(rootView);
            onLazyLoad();
        }
        return rootView;
    }

    @Override
    public void onViewSetup(View rootView) {
        // Page i gets the argument "内容"+i and the title "标题"+i, so i = 3 gives "内容3" and "标题3",
        // and the two lists stay aligned by index.
        for(int i=0;i<10;i++){
            pages.add(HomeNewPagerFragment.newInstance("内容"+i));
            titles.add("标题"+i);
        }

        tabLayout = (TabLayout) rootView.findViewById(R.id.video_tablayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.video_viewpager);

        MeFragmentPagerAdapter pagerAdapter = new MeFragmentPagerAdapter(getChildFragmentManager(),pages) {
            @Override
            public CharSequence getPageTitle(int position) {
                // 重写这个方法，将设置每个Tab的标题
                return titles.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // The tabs are linked after the adapter is set, so they are built from its pages and
        // titles.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onLazyLoad() {
    }

    @Override
    public void onClick(View v) {

    }
}
