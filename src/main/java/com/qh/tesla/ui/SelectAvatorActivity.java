/*
 * Lets the user pick an avatar from a three-column grid and hands the chosen index back three
 * ways: a broadcast on each tap, the activity result on back, and the "settings_avator" preference
 * in onDestroy. Setup is split across base class hooks: onLoadMore finds views and creates the
 * adapter, and onRefresh reads the saved index into it, so onRefresh relies on onLoadMore having
 * run.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qh.tesla.R;
import com.qh.tesla.adapter.AvatorGridAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.PreferenceUtil;

public class SelectAvatorActivity extends BaseActivity implements AvatorGridAdapter.AvatarSelectListener {
    /**
     * Index of the current avatar; starts from the saved preference, 0 if unset, and is the value
     * returned and persisted.
     */
    private int selectedAvator;

    private RelativeLayout topLayout;
    private RecyclerView avatorList;
    private AvatorGridAdapter avatorAdapter;
    private Button backButton;
    private ImageView diskView;

    @Override
    protected void onThemeChanged() {
        int primaryColor = AppContext.getInstance().getPrimaryColor();
        if (primaryColor != 0) {
            this.topLayout.setBackgroundResource(primaryColor);
        }
        updateDiskVisibility(primaryColor);
    }

    /**
     * Shows the disk only when a player exists and its play state is 3; with no player the
     * visibility is left unchanged.
     */
    private void updateDiskVisibility(int primaryColor) {
        if (MediaPlayManager.getInstance(this).getPlayer() != null) {
            if (MediaPlayManager.getInstance(this).getPlayState() == 3) {
                diskView.setVisibility(View.VISIBLE);
            } else {
                diskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAudioChanged() {
        updateDiskVisibility(AppContext.getInstance().getPrimaryColor());
    }

    @Override
    protected void retryRequest(int action) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.avator_back_btn) {
            Intent data = new Intent();
            data.putExtra("avator", selectedAvator);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press with no repeat sets the same result as the back button; the event is still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent data = new Intent();
            data.putExtra("avator", selectedAvator);
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_avator;
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.avator_top);
        backButton = (Button) findViewById(R.id.avator_back_btn);
        backButton.setOnClickListener(this);

        avatorList = (RecyclerView) findViewById(R.id.avator_recyclerView);
        int columnCount = 3;
        GridLayoutManager layout = new GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false);
        avatorList.setLayoutManager(layout);

        avatorAdapter = new AvatorGridAdapter(this);
        avatorAdapter.setItemClickListener(this);
        avatorList.setAdapter(avatorAdapter);

        diskView = (ImageView) findViewById(R.id.disk);
        diskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(SelectAvatorActivity.this).openAudioActivity();
            }
        });
    }

    @Override
    public void onRefresh() {
        selectedAvator = PreferenceUtil.getIntOrDefault(this, "settings_avator", 0);
        avatorAdapter.setSelectedIndex(selectedAvator);
    }

    @Override
    public void onAvatarSelected(int index) {
        avatorAdapter.setSelectedIndex(index);
        selectedAvator = index;

        Intent intent = new Intent("action.AVATOR_CHANGE");
        intent.putExtra("avator_change", selectedAvator);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists the last selection, so it is kept even when the activity ends without the back
        // handling.
        PreferenceUtil.putPreference(this, "settings_avator", selectedAvator);
    }
}
