/*
 * Shows a developer screen with a back button that closes it and a header that takes the app's
 * primary colour when the theme changes. onLoadMore binds the header and back button, and
 * onThemeChanged works on the header stored there.
 */
package com.qh.tesla.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;

/**
 * 开发者页面
 */
public class DevActivity extends BaseActivity {

    private RelativeLayout topLayout;
    private Button backButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dev;
    }

    @Override
    protected void retryRequest(int requestType) {

    }

    @Override
    protected void onThemeChanged() {
        // A colour of 0 counts as unset and leaves the header as it is; any other value is applied
        // as a background resource id, not as a raw colour value.
        int color = AppContext.getInstance().getPrimaryColor();
        if (color != 0) {
            topLayout.setBackgroundResource(color);
        }
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.dev_top);

        backButton = (Button) findViewById(R.id.dev_back_btn);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {

    }
}
