/*
 * A full-screen popup with a wheel of duration choices, from no limit up to 60 minutes in 5-minute
 * steps, plus confirm and cancel buttons. TimePickerBuilder collects texts, colours and sizes, and
 * build() hands it to the constructor, which inflates the layout and fills the wheel. The wheel's
 * callback keeps selectedIndex current, and confirm sends items.get(selectedIndex) to
 * OnTimeSelectedListener. showAtBottom slides the picker container up from below. Cancel, confirm
 * and taps on the backdrop go through dismissWithAnimation, which slides the container down and
 * dismisses when the slide ends.
 */
package com.qh.tesla.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupWindow;

import com.qh.tesla.R;

import java.util.ArrayList;
import java.util.List;

public class TimePickerPopup extends PopupWindow implements View.OnClickListener {
    private View rootView, pickerContainer;
    private LoopView minutePicker;
    private Button confirmButton, cancelButton;
    private Context context;
    private String cancelText, confirmText;
    private int cancelColor, confirmColor, buttonTextSize, pickerTextSize;
    private OnTimeSelectedListener timeListener;
    private int pickerMargin = 0;
    /**
     * Index into items for the wheel's current position; it starts from the builder value and the
     * wheel callback updates it.
     */
    private int selectedIndex = 0;
    private int pickerGap = 0;
    /**
     * Filled with thirteen labels by fillMinutes: index i stands for 5*i minutes, and index 0
     * means no limit.
     */
    List<String> items = new ArrayList<>();

    public TimePickerPopup(TimePickerBuilder builder) {
        this.cancelText = builder.cancelText;
        this.confirmText = builder.confirmText;
        this.context = builder.context;
        this.timeListener = builder.listener;
        this.cancelColor = builder.cancelColor;
        this.confirmColor = builder.confirmColor;
        this.buttonTextSize = builder.buttonTextSize;
        this.pickerTextSize = builder.pickerTextSize;
        // The initial wheel position comes from the builder's pickerGap value.
        this.selectedIndex = builder.pickerGap;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_time_picker, null);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelButton.setTextColor(cancelColor);
        cancelButton.setTextSize(buttonTextSize);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setTextColor(confirmColor);
        confirmButton.setTextSize(buttonTextSize);
        minutePicker = (LoopView) rootView.findViewById(R.id.picker_minute);
        pickerContainer = rootView.findViewById(R.id.container_picker);
        // Keeps selectedIndex in step with the wheel so that confirm reads the latest choice.
        minutePicker.setLoopListener(new IndexCallback() {
            @Override
            public void onSelect(int position) {
                selectedIndex = position;
            }
        });
        // Runs after minutePicker is found and after selectedIndex is set, since it uses both.
        fillMinutes();

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // The root fills the whole screen, so a tap on the backdrop closes the popup just like
        // cancel.
        rootView.setOnClickListener(this);

        // An empty text keeps the label the layout gives the button.
        if (!TextUtils.isEmpty(confirmText))
            confirmButton.setText(confirmText);
        if (!TextUtils.isEmpty(cancelText))
            cancelButton.setText(cancelText);
        this.setTouchable(true);//设置popup可点击
        this.setFocusable(true);
        // A non-null background is what lets a PopupWindow handle outside touches and the back key
        // on older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());//设置popup背景
        this.setAnimationStyle(R.style.FadeInPopWin);//设置弹出/退出动画
        this.setContentView(rootView);//把view添加到popup里面去
        // Matching the parent in both directions makes the root cover the screen behind the
        // picker.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void fillMinutes() {
        // Runs 13 times, for i from 0 to 12.
        for (int i = 0; i <= 12; i++) {
            if (i == 0) {
                items.add("不限时");
            } else {
                // 5*i is computed before the string is joined, so i=3 gives "15分钟" and i=12 gives
                // "60分钟".
                items.add(5 * i + "分钟");
            }
        }
        minutePicker.setDataList(items);
        // The initial position is applied after the data list so that it indexes the filled items.
        minutePicker.setInitPosition(selectedIndex);
    }

    @Override
    public void onClick(View v) {
        // The backdrop and cancel both close without notifying the listener.
        if (v == rootView || v == cancelButton) {
            dismissWithAnimation();
        } else if (v == confirmButton) {
            if (null != this.timeListener) {
                StringBuffer buffer = new StringBuffer();
                // Reports the label text rather than a number of minutes; index 0 yields "不限时".
                buffer.append(String.valueOf(items.get(selectedIndex)));
                timeListener.onTimeSelected(buffer.toString());
            }
            dismissWithAnimation();
        }
    }

    public void showAtBottom(Activity activity) {
        // Nothing is shown for a null activity.
        if (activity != null) {
            /*********************设置动画*******/
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            // The popup is shown first; then pickerContainer slides over 400ms from one own height
            // below its place up to its final position.
            this.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            animation.setDuration(400);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            pickerContainer.startAnimation(animation);
        }
    }

    public void dismissWithAnimation() {
        // Mirrors showAtBottom by sliding the container down by its own height over 400ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissing only after the slide ends keeps the content visible while it moves
                // out.
                dismiss();

            }
        });
        pickerContainer.startAnimation(animation);
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(String time);
    }

    /**
     * Fields not set through the builder keep the defaults below; the context and listener are
     * given in its constructor.
     */
    public static class TimePickerBuilder {
        private Context context;
        private TimePickerPopup.OnTimeSelectedListener listener;
        private String cancelText = "Cancel";
        private String confirmText = "Confirm";
        private int cancelColor = Color.parseColor("#999999");
        private int confirmColor = Color.parseColor("#303F9F");
        private int buttonTextSize = 16;
        private int pickerTextSize = 25;
        /**
         * Passed to the popup as the initial selected index, so useful values run from 0 to 12.
         */
        private int pickerGap = 0;

        public TimePickerBuilder(Context context, OnTimeSelectedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public TimePickerBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public TimePickerBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public TimePickerBuilder setCancelColor(int color) {
            this.cancelColor = color;
            return this;
        }

        public TimePickerBuilder setConfirmColor(int color) {
            this.confirmColor = color;
            return this;
        }

        public TimePickerBuilder setButtonTextSize(int textSize) {
            this.buttonTextSize = textSize;
            return this;
        }

        public TimePickerBuilder setPickerTextSize(int textSize) {
            this.pickerTextSize = textSize;
            return this;
        }

        public TimePickerBuilder setPickerGap(int gap) {
            this.pickerGap = gap;
            return this;
        }

        public TimePickerPopup build() {
            return new TimePickerPopup(this);
        }
    }
}
