/*
 * Theme picker with five colours. A tap on a colour button sets the status bar, stores the colour
 * resource id in AppContext and in the "current_bg" preference, relabels all five buttons and
 * broadcasts "action.Theme". onRefresh and onThemeChanged redraw the selected button from that
 * preference, first restoring each button's original background and text colour captured in
 * onLoadMore. A disk icon is visible while MediaPlayManager reports play state 3 and opens the
 * audio activity when tapped; onThemeChanged and onAudioChanged keep its visibility current. Page
 * start and end are reported to AnalyticsUtil around resume and pause.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.PreferenceUtil;

public class ThemeActivity extends BaseActivity{

    TextView blueTv;
    TextView yellowTv;
    TextView pinkTv;
    TextView orangeTv;
    TextView greenTv;
    TextView backButton;
    RelativeLayout topLayout;
    private ImageView diskView;
    /**
     * Each button's background as inflated, indexed in the blue, yellow, pink, orange, green order
     * that resetThemeButtons also uses.
     */
    private Drawable[] defaultBgs;
    /**
     * Text colours captured the same way and restored together with the backgrounds.
     */
    private ColorStateList[] defaultTextColors;

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this,"主题选择");
    }


    @Override
    protected void onPause() {
        // Page end is reported before super.onPause, while onResume reports the start after super.
        AnalyticsUtil.onPageEnd(this,"主题选择");
        super.onPause();
    }

    @Override
    protected void onThemeChanged() {
        // Blue is set first as the fallback; a stored colour outside the five cases below leaves
        // it in place.
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.colorPrimary));
        int primaryColor = AppContext.getInstance().getPrimaryColor();
        // A value of 0 means no colour is set in AppContext: the header and buttons are then left
        // as they are, but the disk icon is still refreshed.
        if(primaryColor != 0){
            switch (primaryColor){
                case R.color.colorPrimary:
                    StatusBarCompat.setStatusBarColor(this,getResources().getColor(primaryColor));
                    break;
                case R.color.yellow:
                    StatusBarCompat.setStatusBarColor(this,getResources().getColor(primaryColor));
                    break;
                case R.color.green:
                    StatusBarCompat.setStatusBarColor(this,getResources().getColor(primaryColor));
                    break;
                case R.color.orange:
                    StatusBarCompat.setStatusBarColor(this,getResources().getColor(primaryColor));
                    break;
                case R.color.pink:
                    StatusBarCompat.setStatusBarColor(this,getResources().getColor(primaryColor));
                    break;
            }
            // primaryColor is a colour resource id, so it is applied as a background resource.
            topLayout.setBackgroundResource(primaryColor);
            // Redraws the selection from the preference rather than from primaryColor; the two
            // agree when both were written by onClick.
            onSeekComplete2();
        }
        onPrepared2();
    }

    private void onPrepared2() {
        // With no player the disk icon keeps its current visibility.
        if (MediaPlayManager.getInstance(this).getPlayer() != null) {
            // Only play state 3 shows the icon; any other state hides it.
            if (MediaPlayManager.getInstance(this).getPlayState() == 3) {
                diskView.setVisibility(View.VISIBLE);
            } else {
                diskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAudioChanged() {
        onPrepared2();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.theme_blue_tv:
                StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.colorPrimary));
                // The colour goes to AppContext, which onThemeChanged reads, and to the
                // preference, which onSeekComplete2 reads.
                AppContext.getInstance().setPrimaryColor(R.color.colorPrimary);
                PreferenceUtil.putPreference(this, "current_bg", R.color.colorPrimary);
                blueTv.setText("当前");
                yellowTv.setText("使用");
                pinkTv.setText("使用");
                orangeTv.setText("使用");
                greenTv.setText("使用");
                // Each colour case ends by broadcasting "action.Theme"; within this method only
                // the labels change, not the button backgrounds.
                onCompletion2();
                break;
            case R.id.theme_yellow_tv:
                StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.yellow));
                AppContext.getInstance().setPrimaryColor(R.color.yellow);
                PreferenceUtil.putPreference(this, "current_bg", R.color.yellow);
                blueTv.setText("使用");
                yellowTv.setText("当前");
                pinkTv.setText("使用");
                orangeTv.setText("使用");
                greenTv.setText("使用");
                onCompletion2();
                break;
            case R.id.theme_pink_tv:
                StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.pink));
                AppContext.getInstance().setPrimaryColor(R.color.pink);
                PreferenceUtil.putPreference(this, "current_bg", R.color.pink);
                blueTv.setText("使用");
                yellowTv.setText("使用");
                pinkTv.setText("当前");
                orangeTv.setText("使用");
                greenTv.setText("使用");
                onCompletion2();
                break;
            case R.id.theme_orange_tv:
                StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.orange));
                AppContext.getInstance().setPrimaryColor(R.color.orange);
                PreferenceUtil.putPreference(this, "current_bg", R.color.orange);
                blueTv.setText("使用");
                yellowTv.setText("使用");
                pinkTv.setText("使用");
                orangeTv.setText("当前");
                greenTv.setText("使用");
                onCompletion2();
                break;
            case R.id.theme_green_tv:
                StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.green));
                AppContext.getInstance().setPrimaryColor(R.color.green);
                PreferenceUtil.putPreference(this, "current_bg", R.color.green);
                blueTv.setText("使用");
                yellowTv.setText("使用");
                pinkTv.setText("使用");
                orangeTv.setText("使用");
                greenTv.setText("当前");
                onCompletion2();
                break;
            case R.id.theme_back_btn:
                finish();
                break;
        }
    }

    private void onCompletion2() {
        // The action string must match the filter of any receiver that listens for theme changes.
        sendBroadcast(new Intent("action.Theme"));
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.theme_top);
        blueTv = (TextView) findViewById(R.id.theme_blue_tv);
        blueTv.setOnClickListener(this);
        yellowTv = (TextView) findViewById(R.id.theme_yellow_tv);
        yellowTv.setOnClickListener(this);
        pinkTv = (TextView) findViewById(R.id.theme_pink_tv);
        pinkTv.setOnClickListener(this);
        orangeTv = (TextView) findViewById(R.id.theme_orange_tv);
        orangeTv.setOnClickListener(this);
        greenTv = (TextView) findViewById(R.id.theme_green_tv);
        greenTv.setOnClickListener(this);
        backButton = (TextView) findViewById(R.id.theme_back_btn);
        backButton.setOnClickListener(this);
        // The array order fixes the index pairing with defaultBgs and defaultTextColors.
        TextView[] buttons = {blueTv, yellowTv, pinkTv, orangeTv, greenTv};
        defaultBgs = new Drawable[buttons.length];
        defaultTextColors = new ColorStateList[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            // Captured here so resetThemeButtons can return each button to its inflated look.
            defaultBgs[i] = buttons[i].getBackground();
            defaultTextColors[i] = buttons[i].getTextColors();
        }
        diskView = (ImageView) findViewById(R.id.disk);
        diskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(ThemeActivity.this).openAudioActivity();
            }
        });
    }

    @Override
    public void onRefresh() {
        onSeekComplete2();
    }

    private void onSeekComplete2() {
        // A stored 0 is treated like blue below.
        int bg = PreferenceUtil.getInt(this, "current_bg");
        // Every button is restored first so that only the chosen one ends up highlighted;
        // defaultBgs must already be filled by onLoadMore.
        resetThemeButtons();
        // For example, bg equal to R.color.pink fails the first two tests and gives the pink
        // button its selection drawable, white text and the 当前 label.
        if (bg == R.color.colorPrimary || bg == 0) {
            blueTv.setBackgroundResource(R.drawable.theme_select_bg);
            blueTv.setTextColor(getResources().getColor(R.color.white));
            blueTv.setText("当前");
        } else if (bg == R.color.yellow) {
            yellowTv.setBackgroundResource(R.drawable.theme_select_yellow_bg);
            yellowTv.setTextColor(getResources().getColor(R.color.white));
            yellowTv.setText("当前");
        } else if (bg == R.color.pink) {
            pinkTv.setBackgroundResource(R.drawable.theme_select_pink_bg);
            pinkTv.setTextColor(getResources().getColor(R.color.white));
            pinkTv.setText("当前");
        } else if (bg == R.color.orange) {
            orangeTv.setBackgroundResource(R.drawable.theme_select_orange_bg);
            orangeTv.setTextColor(getResources().getColor(R.color.white));
            orangeTv.setText("当前");
        } else if (bg == R.color.green) {
            greenTv.setBackgroundResource(R.drawable.theme_select_green_bg);
            greenTv.setTextColor(getResources().getColor(R.color.white));
            greenTv.setText("当前");
        }
    }

    private void resetThemeButtons() {
        TextView[] buttons = {blueTv, yellowTv, pinkTv, orangeTv, greenTv};
        for (int i = 0; i < buttons.length; i++) {
            // setBackgroundDrawable sets the captured drawable back, undoing any
            // setBackgroundResource from onSeekComplete2.
            buttons[i].setBackgroundDrawable(defaultBgs[i]);
            buttons[i].setTextColor(defaultTextColors[i]);
        }
    }

    @Override
    protected void retryRequest(int requestCode) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_theme;
    }
}
