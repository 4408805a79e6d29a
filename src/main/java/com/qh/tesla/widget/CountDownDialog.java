/*
 * Shows a centered dialog, half the screen wide, that counts down isLookTime milliseconds in
 * one-second ticks and displays what is left as mm:ss. Before starting, it cancels any timer
 * stored in AppContext and then stores its own, so a new dialog replaces the previous countdown.
 * Each tick saves the remaining milliseconds in AppContext. On finish it resets the look-finish
 * preference and the saved times, then dismisses the dialog. The OK button only hides the dialog,
 * so the countdown keeps running behind it.
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.PreferenceUtil;

/**
 * 提示对话框.
 */
public class CountDownDialog {

    protected Context context;
    public View view;
    private Dialog dialog;
    private TextView timeText;
    private CountDownTimer timer;

    public CountDownDialog(Context context, long isLookTime) {

        this.context = context;
        this.view = LayoutInflater.from(context).inflate(R.layout.count_down, null);
        this.dialog = new Dialog(context);
        // Neither the back key nor an outside touch closes it; only tv_ok or the timer's finish
        // does.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(this.view);
        //确定按钮
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    // hide() keeps the dialog and its timer alive, and the dialog can be shown
                    // again through getDialog().
                    dialog.hide();
                }
            }
        });

        //设置dialog属性
        WindowManager.LayoutParams p = this.dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.dimAmount = 0.5f;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The width is half the screen in pixels, e.g. 1080 gives 540.
        p.width = (screenWidth / 2);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;// 设置高度
        dialog.getWindow().setAttributes(p);

        timeText = (TextView) dialog.findViewById(R.id.tv_time);

        // Cancelling the previous timer first stops two timers from writing the remaining time at
        // once.
        if (AppContext.getInstance().getCountDownTimer() != null) {
            AppContext.getInstance().getCountDownTimer().cancel();
            AppContext.getInstance().setCountDownTimer(null);
        }
        timer = new CountDownTimer(isLookTime, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("CountDownDialog", "onTick: " + millisUntilFinished);
                AppContext.getInstance().setUntilFinishTime(millisUntilFinished);
                // minuteLeft holds whole seconds: 125000 ms gives 125, shown as "02:05"; 45000 ms
                // shows "00:45".
                long minuteLeft = (millisUntilFinished / 1000);
                if (minuteLeft <= 59) {
                    timeText.setText(String.format("00:%02d", minuteLeft));
                } else {
                    timeText.setText(String.format("%02d:%02d", minuteLeft / 60, minuteLeft % 60));
                }
            }

            @Override
            public void onFinish() {
                Log.e("CountDownDialog", "onFinish: ");
                PreferenceUtil.putBoolean(context, AppConstants.isLookFinishKey, false);
                AppContext.getInstance().setTimerStartTime(0L);
                AppContext.getInstance().setUntilFinishTime(0L);
                PreferenceUtil.putLong(context, "sp_time_until_finish_alltime", 0L);

                // Any exception from dismiss is ignored, and dialog is set to null either way, so
                // getDialog() returns null after the countdown ends.
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {

                } finally {
                    dialog = null;
                }
            }
        };
        timer.start();
        AppContext.getInstance().setCountDownTimer(timer);
    }

    public Dialog getDialog() {
        return dialog;
    }
}
