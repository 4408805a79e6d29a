/*
 * Shows a settings page that loads stored preferences into its switches and labels, writes each
 * change back to preferences and to the shared AppContext singleton, and reports or clears the
 * per-user watch cache. onCreateView inflates the layout, wires the rows in onViewSetup, fills in
 * the cache size in onLazyLoad, then applies theme colors. A receiver for the "action.Theme"
 * broadcast is registered on the host activity in onCreate and removed from it in onDestroy. The
 * cache path is built the same way in three places, from the app files directory, "watchcache" and
 * the current user value, so size checks and deletion target one directory. Choosing a time limit
 * keeps the stored minutes, the label text and AppContext's timer fields in step.
 */
package com.qh.tesla.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.FeedBackActivity;
import com.qh.tesla.ui.MainActivity;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.FileSizeUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.StorageUtil;
import com.qh.tesla.widget.SwitchView;
import com.qh.tesla.widget.TimePickerPopup;

import java.io.File;

public class MyOneFragment extends BaseFragment {

    //边下边播设置项的键
    private static String downloadAndPlayKey = "settings_download_and_play";

    //是否允许下载设置项的键
    private static String accessDownloadKey = "settings_access_download";

    //时间限制设置项的键
    private static String timeLimitKey = "settings_limit";

    /**
     * Row that starts clearCache; it uses this fragment as its click listener, so its taps arrive
     * in onClick and are told apart by view id.
     */
    private LinearLayout cleanCacheLayout;

    //快速入门布局
    private LinearLayout problemLayout;
    //问题反馈布局
    private LinearLayout feedbackLayout;
    //是否允许下载
    private SwitchView downloadSwitch;
    //护耳开关
    private SwitchView earSwitch;
    /**
     * Set in onAttach from the host activity.
     */
    private MainActivity mainActivity;
    private LinearLayout timeLimitLayout;
    /**
     * Shows the current limit, either the no-limit label or a number of minutes, and is also
     * recolored by onThemeChanged.
     */
    private TextView timeLimitText;
    /**
     * Shows the cache size after a used-space prefix; onLazyLoad refreshes it and a confirmed
     * clear resets it to zero bytes.
     */
    private TextView volumeText;
    private Activity activity;
    private View rootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //注册主题切换广播
        super.onCreate(savedInstanceState);
        // The receiver is registered on the activity rather than the fragment, so onDestroy must
        // unregister it from that same activity and the two calls have to stay paired.
        IntentFilter intentFilter = new IntentFilter("action.Theme");
        getActivity().registerReceiver(themeReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager adds the view to container
        // itself.
        rootView = inflater.inflate(R.layout.my_one_fragment, container, false);
        activity = getActivity();
        // Order matters here: onViewSetup looks up every view that onLazyLoad and the theme step
        // then touch, so calling either of them first would dereference null fields.
        onViewSetup(rootView);
        onLazyLoad();
        cancelPendingTask();
        return rootView;
    }

    private void cancelPendingTask() {
        // Applies the current theme colors to the views that were just inflated.
        onThemeChanged();
    }

    /**
     * Recolors the time label and both switches from AppContext's primary color, which is a color
     * resource id; zero means no color is set and leaves the layout's own colors in place. Each
     * known theme (default primary, yellow, pink, orange, green) gives both switches that color
     * over white, and any other id recolors only the label.
     */
    @Override
    public void onThemeChanged() {
        int r = AppContext.getInstance().getPrimaryColor();
        if (r == 0) {
            return;
        }
        timeLimitText.setTextColor(getResources().getColor(r));
        if (r == R.color.colorPrimary || r == 0) {
            earSwitch.setColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.white));
            downloadSwitch.setColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.white));
        } else if (r == R.color.yellow) {
            earSwitch.setColors(getResources().getColor(R.color.yellow), getResources().getColor(R.color.white));
            downloadSwitch.setColors(getResources().getColor(R.color.yellow), getResources().getColor(R.color.white));
        } else if (r == R.color.pink) {
            earSwitch.setColors(getResources().getColor(R.color.pink), getResources().getColor(R.color.white));
            downloadSwitch.setColors(getResources().getColor(R.color.pink), getResources().getColor(R.color.white));
        } else if (r == R.color.orange) {
            earSwitch.setColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.white));
            downloadSwitch.setColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.white));
        } else if (r == R.color.green) {
            earSwitch.setColors(getResources().getColor(R.color.green), getResources().getColor(R.color.white));
            downloadSwitch.setColors(getResources().getColor(R.color.green), getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onViewSetup(View view) {
        initTimeLimit(view);
        initEarSwitch(view);  //开关
        initDownloadSwitch(view);
        cleanCacheLayout = (LinearLayout) view.findViewById(R.id.rl_clean_cache);
        cleanCacheLayout.setOnClickListener(this);
        volumeText = (TextView) view.findViewById(R.id.tv_volume);
        feedbackLayout = (LinearLayout) view.findViewById(R.id.ll_problem_feedback);
        feedbackLayout.setOnClickListener(this);
        problemLayout = (LinearLayout) view.findViewById(R.id.ll_problem);
        problemLayout.setOnClickListener(this);
    }

    /**
     * Measures the cache directory through cancelLoadTask and writes the result after the
     * used-space prefix.
     */
    @Override
    public void onLazyLoad() {
        String size = cancelLoadTask();
        volumeText.setText("已使用" + size);

    }

    /**
     * Builds filesDir/watchcache/<user value> and returns FileSizeUtil's formatted size for it.
     * clearCache compares this string with "0B" to decide whether anything is cached, so the two
     * must agree on how zero is formatted.
     */
    private String cancelLoadTask() {
        String path = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
        return FileSizeUtil.formatPathSize(path);
    }

    /**
     * 允许下载开关
     */
    private void initDownloadSwitch(final View view) {
        downloadSwitch = (SwitchView) view.findViewById(R.id.button_access_download);
        // Off by default when the key has never been written.
        boolean download = PreferenceUtil.getBoolean(getActivity(), "allow_download_monet", false);
        downloadSwitch.setOpened(download);

        downloadSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the switch state seen at click time both in AppContext through
                // setAdLoaded and under the same preference key read above, so the next inflation
                // restores it.
                AppContext.getInstance().setAdLoaded(downloadSwitch.isOpened());
                PreferenceUtil.putPreference(getActivity(), "allow_download_monet", downloadSwitch.isOpened());
            }
        });

    }

    /**
     * 护耳开关，切换后发送广播
     */
    private void initEarSwitch(final View view) {
        earSwitch = (SwitchView) view.findViewById(R.id.my_switch_ear);
        // Ear protection is off by default.
        boolean b = PreferenceUtil.getBoolean(getActivity(), AppConstants.earHealthPage, false);
        earSwitch.setOpened(b);

        earSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is saved before the "ear_health_broadcase" action is sent, so any
                // receiver that reads this preference when the broadcast arrives sees the new
                // value.
                PreferenceUtil.putPreference(getActivity(), AppConstants.earHealthPage, earSwitch.isOpened());
                Intent intent = new Intent();
                intent.setAction("ear_health_broadcase");
                getContext().sendBroadcast(intent);
            }
        });

    }

    /**
     * 观看时间限制
     */
    private void initTimeLimit(View view) {
        timeLimitText = (TextView) view.findViewById(R.id.my_tv_time_limit);
        timeLimitLayout = (LinearLayout) view.findViewById(R.id.rl_time_limit);
        // Stored minutes, where 0 is both the default and no limit; 0 shows the no-limit label and
        // any other value shows the number with the minutes suffix, so 30 shows 30分钟.
        final int timelimit = PreferenceUtil.getIntOrDefault(getActivity(), "sp_time_limit", 0);
        if (timelimit == 0) {
            timeLimitText.setText("不限时");
        } else {
            timeLimitText.setText(timelimit + "分钟");
        }

        timeLimitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored limit is read again each time the picker opens. The picker gap is
                // that value divided by 5, e.g. 15 gives 3.
                TimePickerPopup timePickerPopup = new TimePickerPopup.TimePickerBuilder(getActivity(), new TimePickerPopup.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String text) {
                        // A new choice restarts timing: any running countdown is cancelled and the
                        // finish and start times are set to zero before the new limit is stored.
                        if (AppContext.getInstance().getCountDownTimer() != null) {
                            AppContext.getInstance().getCountDownTimer().cancel();
                        }
                        AppContext.getInstance().setUntilFinishTime(0L);
                        AppContext.getInstance().setTimerStartTime(0L);
                        timeLimitText.setText(text);
                        // The label text is turned back into minutes by parseTimeLimit, so the
                        // picker's texts must match its cases; for example "45分钟" stores 45 both
                        // in preferences and in AppContext.
                        PreferenceUtil.putPreference(getActivity(), "sp_time_limit", parseTimeLimit(text));
                        AppContext.getInstance().setTimeLimit(parseTimeLimit(text));
                    }
                })
                        .setConfirmText("确定")
                        .setCancelText("取消")
                        .setPickerGap(PreferenceUtil.getIntOrDefault(getActivity(), "sp_time_limit", 0) / 5)
                        .setButtonTextSize(16)
                        .setPickerTextSize(25)
                        .setCancelColor(getActivity().getResources().getColor(R.color.black_3e))
                        .setConfirmColor(getActivity().getResources().getColor(R.color.black_3e))
                        .build();
                timePickerPopup.showAtBottom(getActivity());
            }
        });
    }

    /**
     * Handles taps on the three rows registered in onViewSetup, chosen by view id; any other id
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_clean_cache://清理缓存
                clearCache();
                break;
            case R.id.ll_problem_feedback://问题反馈
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.ll_problem://快速入门
                // Opens the quick-start web page in whatever app handles ACTION_VIEW for this
                // address.
                Uri uri = Uri.parse("http://help.example/indexmoblie/index.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }

    /**
     * The host must be a MainActivity, because the cast below throws ClassCastException for any
     * other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * When the formatted size is "0B", the directory is still deleted but the user is only told
     * there is nothing to clean and no dialog appears. Otherwise a confirmation dialog is shown,
     * and deletion happens only on its positive button.
     */
    private void clearCache() {
        if ("0B".equals(cancelLoadTask())) {
            String filesDir = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
            StorageUtil.deleteRecursively(new File(filesDir));
            Toast.makeText(getActivity(), "没有可清理的缓存", Toast.LENGTH_SHORT).show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.deal_delete_cache);

            builder.setCancelable(true);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String filesDir = getContext().getFilesDir() + "/watchcache/" + AppContext.getInstance().getUserSub();
                    StorageUtil.deleteRecursively(new File(filesDir));
                    // The label is set to zero directly rather than measured again.
                    volumeText.setText("已使用0B");
                    dialog.dismiss();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // This later call overrides the setCancelable(true) above, so the back key cannot
            // close the dialog and only the two buttons do.
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Maps a picker label back to minutes: the no-limit label gives 0, and the labels from 5 to 60
     * minutes in steps of 5 give their numbers. Any other text falls through the switch and
     * returns 0, the same as no limit, while a null argument throws NullPointerException because a
     * switch on a String calls hashCode.
     */
    private int parseTimeLimit(String timeLimit) {
        int i = 0;
        switch (timeLimit) {
            case "不限时":
                i = 0;
                break;
            case "5分钟":
                i = 5;
                break;
            case "10分钟":
                i = 10;
                break;
            case "15分钟":
                i = 15;
                break;
            case "20分钟":
                i = 20;
                break;
            case "25分钟":
                i = 25;
                break;
            case "30分钟":
                i = 30;
                break;
            case "35分钟":
                i = 35;
                break;
            case "40分钟":
                i = 40;
                break;
            case "45分钟":
                i = 45;
                break;
            case "50分钟":
                i = 50;
                break;
            case "55分钟":
                i = 55;
                break;
            case "60分钟":
                i = 60;
                break;
        }
        return i;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; getActivity must still return the host activity
        // at this point.
        getActivity().unregisterReceiver(themeReceiver);
    }
}
