/*
 * Builds pager fragments from a list of TabInfo entries, creating each page by class name with its
 * arguments. As a page-change listener it records the selected page index in the static
 * currentPosition. getCount, getItem and getPageTitle all read the same pages list.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class ViewPageFragmentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance and readable without an adapter reference; it
     * holds the page last selected in any of them.
     */
    public static int currentPosition;
    private ArrayList<TabInfo> pages = new ArrayList<TabInfo>();
    private Context context;

    protected ViewPageFragmentAdapter() {
        super(null);
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = pages.get(position);
        // Fragment.instantiate creates a new instance by reflection on each call, so the fragment
        // class needs a public no-argument constructor.
        return Fragment.instantiate(context, tabInfo.fragmentClass.getName(), tabInfo.arguments);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The entry's tag doubles as the tab title.
        return pages.get(position).tag;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing fragment as removed on
        // notifyDataSetChanged, so all pages are rebuilt from pages.
        return POSITION_NONE;
    }
}
