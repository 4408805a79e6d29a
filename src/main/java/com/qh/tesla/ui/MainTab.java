package com.qh.tesla.ui;

import com.qh.tesla.R;
import com.qh.tesla.fragment.CacheFragment;
import com.qh.tesla.fragment.HomeFragment;
import com.qh.tesla.fragment.MeFragment;
import com.qh.tesla.fragment.ServerFragment;

/**
 * The bottom tabs of MainActivity, in order. Index 0 is open to guests; MainActivity asks for a
 * login on the others and for the parent puzzle on index 2. Index 1 shows the edition picked
 * on the home page (applyVersion), index 2 is the parent centre with the viewing-time limit
 * (selected while the timer runs), index 3 the offline pages (downloads, collection, history).
 */
public enum MainTab {

    HOME(R.string.main_tab_home, R.drawable.tab_icon_home, HomeFragment.class),
    SERVER(R.string.main_tab_server, R.drawable.tab_icon_server, ServerFragment.class),
    PARENT(R.string.main_tab_parent, R.drawable.tab_icon_parent, MeFragment.class),
    CACHE(R.string.main_tab_cache, R.drawable.tab_icon_cache, CacheFragment.class);

    private final int resName;
    private final int resIcon;
    private final Class<?> clz;

    MainTab(int resName, int resIcon, Class<?> clz) {
        this.resName = resName;
        this.resIcon = resIcon;
        this.clz = clz;
    }

    public int getResName() {
        return resName;
    }

    public int getResIcon() {
        return resIcon;
    }

    public Class<?> getClz() {
        return clz;
    }
}
