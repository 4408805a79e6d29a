/*
 * Pages the "我的" fragments in a ViewPager directly from the given list, which is held by
 * reference; getCount reports its current size.
 */
package com.qh.tesla.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * “我的”Fragment的ViewPager适配器
 */

public class MeFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    /**
     * The caller keeps ownership of the list, and changes to it take effect after
     * notifyDataSetChanged.
     */
    public MeFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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

}
