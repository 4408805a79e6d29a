/*
 * Hosts a three-tab pager of offline cache, favourites and recent history pages under a top bar
 * whose right-hand text toggles an edit mode. The isEditing flag is shared by the bar text click,
 * the search button and the delete receiver. Each of these paths updates the bar text, the tab
 * strip visibility and pager scrolling together, and the first two broadcast "action.Edit" so the
 * child pages can follow. Views are bound in onViewCreated, so onResume and the click handlers
 * rely on that having run. Receivers registered in onCreate are released in onDestroy.
 */
package com.qh.tesla.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.adapter.MeFragmentPagerAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.SearchActivity;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseViewPagerFragment extends BaseFragment {
    /**
     * True while the child pages are in edit mode; it starts false, so the first bar click enters
     * editing.
     */
    private boolean isEditing;

    protected TabLayout tabLayout;
    protected MyViewPager viewPager;
    private TextView rightText;
    private RelativeLayout topLayout;

    /**
     * Titles by page index, in the same order as the fragments added in onViewCreated;
     * getPageTitle indexes this array directly, so both lists must stay the same length.
     */
    private String[] tabTitles = new String[] { "离线缓存", "我的收藏", "最近观看" };

    /**
     * On "action.Delete" it restores the normal bar text, shows the tabs and re-enables paging
     * without sending "action.Edit", leaving isEditing false.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.Delete")) {
                rightText.setText("编辑");
                isEditing = false;
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setIsCanScroll(true);
            }
        }
    };

    public BaseViewPagerFragment() { }

    @Override
    public void onThemeChanged() {
        // The value is passed as a background resource id; 0 is treated as no theme colour and
        // leaves the layout's own background.
        int colorPrimary = AppContext.getInstance().getPrimaryColor();
        if (colorPrimary != 0) {
            topLayout.setBackgroundResource(colorPrimary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("action.Delete");
        // Registered against the activity here and unregistered in onDestroy, so delete and theme
        // broadcasts reach the fragment for its whole life, across view recreation.
        getActivity().registerReceiver(deleteReceiver,intentFilter);

        IntentFilter themeFilter = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver,themeFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new user is sent once to page 1, the favourites tab, and the flag is cleared so later
        // resumes keep whatever page the user was on.
        if (AppContext.getInstance().isNewUser()) {
            viewPager.setCurrentItem(1);
            AppContext.getInstance().setNewUser(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cache, null);
        StatusBarUtil.setStatusBarHeight(rootView.findViewById(R.id.status_bar), getActivity());
        // Search first leaves edit mode if needed; that broadcast carries isEdit as true, the
        // value before the reset, which matches what the bar text click sends when it ends
        // editing.
        rootView.findViewById(R.id.cache_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    rightText.setText("编辑");
                    viewPager.setIsCanScroll(true);
                    tabLayout.setVisibility(View.VISIBLE);
                    Intent intent = new Intent();
                    intent.setAction("action.Edit");
                    intent.putExtra("currentPage", tabLayout.getSelectedTabPosition());
                    intent.putExtra("isEdit", isEditing);
                    getActivity().sendBroadcast(intent);
                    isEditing = false;
                }
                Intent intent = new Intent(getActivity(),SearchActivity.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        topLayout = (RelativeLayout) view.findViewById(R.id.cache_top);

        tabLayout = (TabLayout) view.findViewById(R.id.pager_tabstrip);
        viewPager = (MyViewPager) view.findViewById(R.id.pager);
        // A limit of 2 keeps both neighbours of any page alive, so all three child fragments stay
        // created while the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        // 关联tabLayout与viewpager
        tabLayout.setupWithViewPager(viewPager);

        // Hook for subclasses, run before the adapter and its child fragments are created; it is
        // empty here.
        cancelPendingTask();

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new OfflineFragment());
        fragmentList.add(new MyCollectionFragment());
        fragmentList.add(new HistoryFragment());

        MeFragmentPagerAdapter pagerAdapter = new MeFragmentPagerAdapter(getChildFragmentManager(), fragmentList) {
            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        };
        viewPager.setAdapter(pagerAdapter);

        rightText = (TextView) view.findViewById(R.id.cache_right_txt);
        // Toggles edit mode, and the broadcast is sent before isEditing flips, so isEdit holds the
        // old state. Starting from false: the bar shows the cancel text, the tabs hide, paging
        // stops, isEdit=false is sent and isEditing becomes true. The next click reverses each
        // step and sends isEdit=true.
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    rightText.setText("编辑");
                    viewPager.setIsCanScroll(true);
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    rightText.setText("取消");
                    viewPager.setIsCanScroll(false);
                    tabLayout.setVisibility(View.GONE);
                }
                Intent intent = new Intent();
                intent.setAction("action.Edit");
                // The tab strip's selection is kept in step with the pager by setupWithViewPager,
                // so this is the page on screen.
                intent.putExtra("currentPage", tabLayout.getSelectedTabPosition());
                intent.putExtra("isEdit", isEditing);
                getActivity().sendBroadcast(intent);
                isEditing = !isEditing;
            }
        });
        // Runs after topLayout is bound, because onThemeChanged writes to it.
        applyTheme();
    }

    protected void cancelPendingTask() {

    }

    private void applyTheme() {
        onThemeChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(themeReceiver);
        getActivity().unregisterReceiver(deleteReceiver);
    }
}
