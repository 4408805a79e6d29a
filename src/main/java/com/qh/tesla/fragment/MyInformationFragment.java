/*
 * Builds a profile screen with a theme-coloured header (avatar, nickname, theme and message
 * buttons) above a two-page ViewPager whose pages stay in step with a pair of radio tabs. onCreate
 * registers broadcast receivers that onDestroy unregisters. onCreateView wires the views, fills
 * them, then applies the theme. A logout broadcast swaps the main content for a login prompt
 * through cancelLoadTask.
 */
package com.qh.tesla.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.adapter.NotePagerAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.MessageActivity;
import com.qh.tesla.ui.PersonalActivity;
import com.qh.tesla.ui.ThemeActivity;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyInformationFragment extends BaseFragment {
    private ViewPager viewPager;
    private RadioButton tabOneRadio;
    private RadioButton tabTwoRadio;
    private RadioGroup tabGroup;
    private View unloginView;
    private RelativeLayout topLayout;
    private TextView nameText;
    private Button changeThemeButton;
    private Button messageButton;
    private FrameLayout topFrame;
    private CircleImageView avatarView;
    private LinearLayout rootLayout;
    /**
     * Once set by the logout broadcast, nothing in this class clears it, so the login prompt stays
     * for the life of this fragment.
     */
    private boolean loggedOut;
    private TextView noticeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three actions share one receiver, which branches on the action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.AVATOR_CHANGE");
        filter.addAction("action.LOGOUT");
        filter.addAction("action.nickname");
        getActivity().registerReceiver(receiver, filter);


        IntentFilter filter1 = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, filter1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewSetup must run first because onLazyLoad and the theme step read the view fields it
        // assigns.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        onViewSetup(view);
        onLazyLoad();
        cancelPendingTask();
        return view;
    }

    @Override
    public void onThemeChanged() {
        int color = AppContext.getInstance().getPrimaryColor();
        // A stored colour of 0 keeps the layout's default header backgrounds.
        if (color != 0) {
            topLayout.setBackgroundResource(color);
            topFrame.setBackgroundResource(color);
            avatarView.setBorderColor(color);
        }
    }

    /**
     * Only re-applies the theme; onCreateView calls it after the views exist.
     */
    private void cancelPendingTask() {
        onThemeChanged();
    }


    private void cancelLoadTask() {
        // Shows exactly one of the two areas: the main content while logged in, and the login
        // prompt otherwise.
        if (loggedOut) {
            rootLayout.setVisibility(View.GONE);
            unloginView.setVisibility(View.VISIBLE);
        } else {
            rootLayout.setVisibility(View.VISIBLE);
            unloginView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onViewSetup(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.rootview);
        unloginView = view.findViewById(R.id.rl_user_unlogin);
        unloginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginNavigator.startLoginActivity(getActivity());
            }
        });


        topLayout = (RelativeLayout) view.findViewById(R.id.me_top);
        topFrame = (FrameLayout) view.findViewById(R.id.me_top2);
        viewPager = (ViewPager) view.findViewById(R.id.my_information_pager);
        tabOneRadio = (RadioButton) view.findViewById(R.id.my_information_rg_a);
        tabTwoRadio = (RadioButton) view.findViewById(R.id.my_information_rg_b);
        tabGroup = (RadioGroup) view.findViewById(R.id.my_information_rg);

        // The list order sets the page order: index 0 matches tabOneRadio and index 1 matches
        // tabTwoRadio in both listeners below.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MeFirstFragment());
        fragments.add(new MeSecondFragment());
        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        NotePagerAdapter adapter = new NotePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page other than 0 checks the second tab, which is correct only while there
                // are exactly two pages.
                if (position == 0) {
                    tabOneRadio.setChecked(true);
                } else {
                    tabTwoRadio.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Syncing in both directions does not loop: checking an already-checked radio
                // button fires no change, and selecting the current page fires no page-selected
                // callback.
                if (checkedId == tabOneRadio.getId()) {
                    viewPager.setCurrentItem(0);
                } else if (checkedId == tabTwoRadio.getId()) {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        // Starts on the first page; the first tab's initial checked state comes from the layout,
        // not from this call.
        viewPager.setCurrentItem(0);

        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(this);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        changeThemeButton = (Button) view.findViewById(R.id.me_change_theme_btn);
        changeThemeButton.setOnClickListener(this);
        messageButton = (Button) view.findViewById(R.id.me_message);
        messageButton.setOnClickListener(this);
    }

    @Override
    public void onLazyLoad() {
        String nickname = AppContext.getInstance().getNickname();
        if (!TextUtils.isEmpty(nickname)) {
            nameText.setText(nickname);
        }
        // Index 0–5 selects headphoto1–headphoto6; any other stored value keeps the layout's
        // image.
        int avator = PreferenceUtil.getIntOrDefault(getActivity(), "settings_avator", 0);
        switch (avator) {
            case 0:
                avatarView.setImageResource(R.drawable.headphoto1);
                break;
            case 1:
                avatarView.setImageResource(R.drawable.headphoto2);
                break;
            case 2:
                avatarView.setImageResource(R.drawable.headphoto3);
                break;
            case 3:
                avatarView.setImageResource(R.drawable.headphoto4);
                break;
            case 4:
                avatarView.setImageResource(R.drawable.headphoto5);
                break;
            case 5:
                avatarView.setImageResource(R.drawable.headphoto6);
                break;
        }
        if (noticeText != null && AppContext.getInstance().getCategoryMonthMap() != null && AppContext.getInstance().getCategoryMonthMap().size() > 0) {
            noticeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //修改主题
            case R.id.me_change_theme_btn:
                startActivity(new Intent(getActivity(), ThemeActivity.class));
                break;
            case R.id.me_message:
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
            case R.id.iv_avatar:
                startActivity(new Intent(getActivity(), PersonalActivity.class));
                break;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra defaults to 0, so a broadcast without it shows the first avatar.
            if (action.equals("action.AVATOR_CHANGE")) {
                int avator = intent.getIntExtra("avator_change", 0);
                switch (avator) {
                    case 0:
                        avatarView.setImageResource(R.drawable.headphoto1);
                        break;
                    case 1:
                        avatarView.setImageResource(R.drawable.headphoto2);
                        break;
                    case 2:
                        avatarView.setImageResource(R.drawable.headphoto3);
                        break;
                    case 3:
                        avatarView.setImageResource(R.drawable.headphoto4);
                        break;
                    case 4:
                        avatarView.setImageResource(R.drawable.headphoto5);
                        break;
                    case 5:
                        avatarView.setImageResource(R.drawable.headphoto6);
                        break;
                }
            } else if (action.equals("action.LOGOUT")) {
                loggedOut = true;
                // Hides the profile content and shows the login prompt in place; no login screen
                // is opened automatically.
                cancelLoadTask();
            } else if (action.equals("action.nickname")) {
                // Reads the nickname through getValue("nickName"), whereas onLazyLoad uses
                // getNickname().
                nameText.setText(AppContext.getInstance().getValue("nickName"));
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same two receivers registered on the host activity in onCreate.
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(themeReceiver);
        receiver = null;
    }
}
