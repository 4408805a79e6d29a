/*
 * Pages the navigation fragments in a ViewPager from a list of Fragment instances. setFragments
 * replaces the list contents in place and asks the pager to refresh.
 */
package com.qh.tesla.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 导航Fragment的ViewPager适配器
 */

public class HomeFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public HomeFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * A null argument is ignored. Otherwise the list from the constructor is cleared and refilled,
     * so any outside reference to that list sees the new pages too.
     */
    public void setFragments(List<Fragment> fragments) {
        if (fragments == null) return;
        this.fragments.clear();
        this.fragments.addAll(fragments);
        notifyDataSetChanged();
    }
}
