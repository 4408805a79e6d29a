/*
 * Builds the new home screen: a title bar with search, message and "more" controls above a tab
 * strip bound to a view pager of ten pages. onCreateView inflates the layout once and caches it in
 * rootView. It then runs onViewSetup to find views and wire clicks, cancelPendingTask to build the
 * pages and the pager adapter, and cancelLoadTask to link the tabs to the pager. That order
 * matters because the tabs take their titles from the adapter. Taps other than help pass a login
 * check before opening an activity or a popup menu whose background follows the app's primary
 * color.
 */
package com.qh.tesla.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.adapter.MeFragmentPagerAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.MyCollectionActivity;
import com.qh.tesla.ui.SearchActivity;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.widget.PopupBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 新版主界面
 */
public class HomeNewFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = "HomeNewFragment";
    
    private View rootView;
    
    private View titleView;
    
    private RelativeLayout titleLayout;
    
    private ImageView helpIcon;
    
    private ImageView searchIcon;
    
    private ImageView messageIcon;
    
    private ImageView moreIcon;
    
    private TextView msgCount;
    
    private RelativeLayout msgLayout;
    
    private PopupBuilder popupWindow;
    
    private TabLayout tabLayout;
    
    private ViewPager viewPager;
    
    /**
     * pages and titles are parallel lists: the adapter's getPageTitle reads titles at the same
     * index as the page, so both must grow together.
     */
    private List<Fragment> pages = new ArrayList<>();
    
    private List<String> titles = new ArrayList<>();
    
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle bundle) {

        // rootView survives view re-creation, so pages and adapter are built only on the first
        // call; without this check cancelPendingTask would append ten more pages and titles each
        // time.
        if (null == rootView) {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_new_home, null);
            onViewSetup(rootView);
            cancelPendingTask();
            cancelLoadTask();
        }
        
        // Runs on every onCreateView, including when the cached view is returned, unlike the setup
        // steps above.
        onLazyLoad();
        
        return rootView;
    }
    
    @Override
    public void onViewSetup(View rootView) {
        tabLayout = (TabLayout)rootView.findViewById(R.id.tab_home_new);
        viewPager = (ViewPager)rootView.findViewById(R.id.vp_home_new);
        
        // titleView is the anchor the "more" popup drops down from; titleLayout below looks up the
        // same view id.
        titleView = rootView.findViewById(R.id.home_titile_view);
        helpIcon = (ImageView) rootView.findViewById(R.id.iv_help);
        helpIcon.setOnClickListener(this);
        moreIcon = (ImageView) rootView.findViewById(R.id.iv_home_more);
        moreIcon.setOnClickListener(this);
        searchIcon = (ImageView) rootView.findViewById(R.id.iv_home_search);
        searchIcon.setOnClickListener(this);
        // messageIcon gets no listener of its own; message taps are handled through msgLayout
        // (rl_msg).
        messageIcon = (ImageView) rootView.findViewById(R.id.iv_home_message);

        msgCount = (TextView) rootView.findViewById(R.id.tv_msg_no);
        // The unread count badge starts hidden.
        msgCount.setVisibility(View.INVISIBLE);

        msgLayout = (RelativeLayout) rootView.findViewById(R.id.rl_msg);
        msgLayout.setOnClickListener(this);

        helpIcon.setOnClickListener(this);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.home_titile_view);
    }

    @Override
    public void onClick(View v) {
        // Help taps return here, ahead of the login check.
        if (v == helpIcon) {
            return;
        }
        // When the user is not logged in, search, more and message taps are ignored with no
        // feedback.
        if (!AppContext.getInstance().isLoggedIn()) {
            return;
        }

        // Routes by view id, so these cases must match the ids wired in onViewSetup.
        switch (v.getId()) {
            case R.id.iv_home_search: {
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                startActivity(searchIntent);
            }
            break;
            case R.id.iv_home_more: {
                showMoreMenu();
            }
                break;
            case R.id.rl_msg: {
                // Request code 1 marks the message screen's result when it comes back to this
                // fragment.
                startActivityForResult(new Intent(getActivity(), MessageActivity.class), 1);
            }
                break;
            default:
                break;
        }

    }
    
    /**
     * Adds ten title/page pairs, i from 0 to 9, each page made by HomeNewPagerFragment.newInstance
     * with a type string built from a fixed prefix plus i. HomeNewPagerFragment.onLazyLoad only
     * sends a request for two fixed type strings, so this argument decides whether a page loads
     * anything.
     */
    private void cancelPendingTask() {
        for (int i = 0; i < 10; i++) {
            titles.add("标题" + i);
            pages.add(HomeNewPagerFragment.newInstance("内容" + i));
        }

        // The child fragment manager is used because the pages live inside this fragment; the
        // anonymous subclass supplies each tab's title from titles.
        MeFragmentPagerAdapter adapter = new MeFragmentPagerAdapter(getChildFragmentManager(), pages) {

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        };
        
        // The adapter must be set before cancelLoadTask, since setupWithViewPager creates one tab
        // per adapter page using getPageTitle.
        viewPager.setAdapter(adapter);
    }
    
    private void cancelLoadTask() {
        tabLayout.setupWithViewPager(viewPager);
    }
    
    /**
     * A fresh menu view is inflated on each open, given a themed background, wired, and then shown
     * below titleView, shifted right by the title width minus DeviceUtil.dipToPxByDensity(110.0F)
     * and 20 down.
     */
    private void showMoreMenu() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_layout, null);
        setMoreMenuBackground(contentView);
        bindMenuClicks(contentView);
        int[] location = new int[2];
        moreIcon.getLocationOnScreen(location);
        // popupWindow keeps the reference that the menu item listener uses to dismiss the popup.
        popupWindow = new PopupBuilder.Builder(getActivity())
                .setContentView(contentView)
                .build()
                .showAsDropDown(titleView,
                        titleView.getWidth() - DeviceUtil.dipToPxByDensity(110.0F), 20);
    }

    /**
     * Picks the menu background from the primary color in AppContext: 0 and colorPrimary both give
     * the blue one, and a value matching none of the branches leaves the layout's own background.
     */
    private void setMoreMenuBackground(View view) {
        int screenMode = AppContext.getInstance().getPrimaryColor();

        if (screenMode == R.color.colorPrimary || screenMode == 0) {
            view.setBackgroundResource(R.drawable.home_more_bg_blue3);
        } else if (screenMode == R.color.yellow) {
            view.setBackgroundResource(R.drawable.home_more_bg_yellow);
        } else if (screenMode == R.color.pink) {
            view.setBackgroundResource(R.drawable.home_more_bg_pink);
        } else if (screenMode == R.color.orange) {
            view.setBackgroundResource(R.drawable.home_more_bg_orange);
        } else if (screenMode == R.color.green) {
            view.setBackgroundResource(R.drawable.home_more_bg_green);
        }
    }

    private void bindMenuClicks(View contentView) {
        // One listener serves both menu entries: it dismisses the popup first, then only the
        // favorites entry opens a screen, with request code 2.
        View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                switch (v.getId()) {
                    case R.id.ll_more_fav: {
                        Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
                        startActivityForResult(intent, 2);
                    }
                    break;
                }


            }
        };

        contentView.findViewById(R.id.ll_more_last).setOnClickListener(moreClickListener);
        contentView.findViewById(R.id.ll_more_fav).setOnClickListener(moreClickListener);
    }

    @Override
    public void onLazyLoad() {
        
    }

}
