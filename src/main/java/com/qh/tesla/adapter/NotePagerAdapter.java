/*
 * Hands a ViewPager the caller's fragment list by position; the list is kept by reference, so page
 * count and order follow it directly.
 */
package com.qh.tesla.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class NotePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public NotePagerAdapter(FragmentManager fm, List<Fragment> fraList) {
        super(fm);
        fragments = fraList;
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
