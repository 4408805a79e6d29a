/*
 * Settings page for two stored preferences: an ear-health switch and a play-time limit in minutes.
 * Both are read through PreferenceUtil when the view is set up and written back when they change.
 * The limit is shown as "N分钟", picked in a TimePickerPopup and turned back into minutes by
 * parseMinutes.
 */
package com.qh.tesla.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.widget.SwitchView;
import com.qh.tesla.widget.TimePickerPopup;

/**
 * A simple {@link Fragment} subclass.
 */
public class MeFirstFragment extends BaseFragment {
    private static String earHealthKey = "settings_ear_health";
    private static String playCacheKey = "settings_play_cache";
    private static String monetKey = "settings_monet";
    private static String limitKey = "settings_limit";

    private SwitchView earSwitch;
    private TextView timeLimitView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout inflated below, without attaching it to the container, replaces whatever the
        // base class returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_me_first, container, false);
        onViewSetup(view);
        return view;
    }

    @Override
    public void onViewSetup(View view) {
        earSwitch = (SwitchView) view.findViewById(R.id.my_switch_ear);
        // The switch is off until a value has been saved.
        boolean ear = PreferenceUtil.getBoolean(getActivity(), earHealthKey, false);
        earSwitch.setOpened(ear);
        earSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores whatever isOpened reports at the time of the click.
                PreferenceUtil.putPreference(getActivity(), earHealthKey, earSwitch.isOpened());
            }
        });

        timeLimitView = (TextView) view.findViewById(R.id.my_tv_time_limit);
        // A stored 0 shows as "0分钟" here, while choosing the first picker entry shows that entry's
        // own text and also stores 0.
        int limitTime = PreferenceUtil.getIntOrDefault(getActivity(), limitKey, 0);

        timeLimitView.setText(limitTime + "分钟");
        timeLimitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at index stored limit / 5, e.g. 25 minutes gives 5; the
                // default 0 gives 0 ("不限时").
                new TimePickerPopup.TimePickerBuilder(getActivity(), new TimePickerPopup.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String result) {
                        timeLimitView.setText(result);
                        // The chosen label is shown as it is and stored as a minute count.
                        PreferenceUtil.putPreference(getActivity(), limitKey, parseMinutes(result));
                    }
                }).setConfirmText("确定").setCancelText("取消")
                        .setPickerGap(PreferenceUtil.getIntOrDefault(getActivity(), limitKey, 0) / 5).setButtonTextSize(16)
                        .setPickerTextSize(25)
                        .setCancelColor(getActivity().getResources().getColor(R.color.black_3e))
                        .setConfirmColor(getActivity().getResources().getColor(R.color.black_3e))
                        .build().showAtBottom(getActivity());
            }
        });
    }

    /**
     * Maps the labels "5分钟" through "60分钟", in steps of 5, to their minute count; any other text,
     * such as "不限时", gives 0.
     */
    private int parseMinutes(String time) {
        switch (time) {
            case "5分钟":
                return 5;
            case "10分钟":
                return 10;
            case "15分钟":
                return 15;
            case "20分钟":
                return 20;
            case "25分钟":
                return 25;
            case "30分钟":
                return 30;
            case "35分钟":
                return 35;
            case "40分钟":
                return 40;
            case "45分钟":
                return 45;
            case "50分钟":
                return 50;
            case "55分钟":
                return 55;
            case "60分钟":
                return 60;
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }
}
