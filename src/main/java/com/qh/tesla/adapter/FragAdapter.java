/*
 * Gives a FragmentPagerAdapter a fixed list of fragments, with page titles taken from a parallel
 * list at the same position, so titles needs at least as many entries as fragments.
 */
package com.qh.tesla.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragAdapter extends FragmentPagerAdapter{

    public FragAdapter(FragmentManager fg,List<Fragment> mFragmentList,List<String> mTitles){
        super(fg);
        this.fragments=mFragmentList;
        this.titles=mTitles;

    }

    private List<Fragment> fragments;
    private List<String> titles;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
