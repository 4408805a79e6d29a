package com.qh.tesla.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.util.AnalyticsUtil;

public class CopyRightActivity extends BaseActivity {

    private ImageView backButton;
    private TextView copyrightText;
    private RelativeLayout topLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_copyright;
    }

    @Override
    protected void onThemeChanged() {
        final int top = AppContext.getInstance().getPrimaryColor();
        // Zero means no primary colour is configured, so the layout's own background stays.
        if (top != 0) {
            topLayout.setBackgroundResource(top);
        }
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copyright_back_btn:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.copyright_top);
        backButton = (ImageView) findViewById(R.id.copyright_back_btn);
        backButton.setOnClickListener(this);
        copyrightText = (TextView) findViewById(R.id.copyrightTv);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void onResume() {
        // onResume and onPause report start and end under the same page name, so each visit
        // produces a matching pair; the end is sent before super.onPause.
        super.onResume();
        AnalyticsUtil.onPageStart(CopyRightActivity.this, "版权声明");
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(CopyRightActivity.this, "版权声明");
        super.onPause();
    }

    @Override
    protected void retryRequest(int requestCode) {

    }
}
