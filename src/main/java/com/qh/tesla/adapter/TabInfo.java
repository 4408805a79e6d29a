package com.qh.tesla.adapter;

import android.os.Bundle;

/**
 * One page of a ViewPageFragmentAdapter: its title, fragment class and arguments.
 */
public class TabInfo {

    public String tag;
    public Class<?> fragmentClass;
    public Bundle arguments;
}
