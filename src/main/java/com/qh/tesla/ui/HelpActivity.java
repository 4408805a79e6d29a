/*
 * Shows a help page driven by a HelpBean that arrives in the launching Intent under "help_bean".
 * onLoadMore finds the views and wires clicks. onRefresh then reads the bean, loads its image with
 * Glide scaled to the screen width, and shows the button only when the bean has both a description
 * and an outer link. onRefresh uses button and imageView, so it depends on onLoadMore having run
 * first. Tapping the button hands the outer link to whatever app handles ACTION_VIEW.
 */
package com.qh.tesla.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qh.tesla.R;
import com.qh.tesla.api.EventStats;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.util.DeviceUtil;

public class HelpActivity extends BaseActivity {

    private HelpBean helpBean;
    private ImageView imageView;
    private RelativeLayout topLayout;
    private Button button;

    @Override
    protected void onAudioChanged() {

    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void onLoadMore() {
        View imageButton = findViewById(R.id.iv_back);
        button = (Button) findViewById(R.id.btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity itself handles this button in onClick below, while the back image has its
        // own listener.
        button.setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id.iv);
        topLayout = (RelativeLayout) findViewById(R.id.help_top);
    }

    @Override
    public void onRefresh() {
        // If the extra is absent, helpBean is null, and both the image load and the button setup
        // are skipped.
        helpBean = getIntent().getParcelableExtra("help_bean");
        if (helpBean != null && !TextUtils.isEmpty(helpBean.getOriginUrl())) {
            EventStats.countHelp(this, helpBean);
            // dontAnimate delivers the drawable without a transition, and the SimpleTarget sizes
            // the view before it sets the image.
            Glide.with(this).load(helpBean.getOriginUrl()).dontAnimate().into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> transition) {
                    int imageWidth = drawable.getIntrinsicWidth();
                    int imageHeight = drawable.getIntrinsicHeight();

                    // The cast requires the image's parent in the layout to be a LinearLayout,
                    // since the params type follows the parent.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                    layoutParams.width = DeviceUtil.getScreenWidth((Context) HelpActivity.this);
                    // Keeps the image's aspect ratio at full screen width. For example, a 750x1500
                    // image on a 1080-wide screen gets a height of 1080*1500/750 = 2160.
                    // Multiplying before dividing keeps the integer result exact.
                    layoutParams.height = DeviceUtil.getScreenWidth((Context) HelpActivity.this) * imageHeight / imageWidth;

                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        if (helpBean != null) {
            // The button appears only when it has both a label and a target. Otherwise it is made
            // INVISIBLE, which still keeps its space in the layout.
            if (!TextUtils.isEmpty(helpBean.getDescription()) && !TextUtils.isEmpty(helpBean.getOutUrl())) {
                button.setText(helpBean.getDescription());
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Compares by identity with the bound button. The null check covers a launch without the
        // bean extra.
        if (button == v) {
            if (helpBean != null) {
                Uri uri = Uri.parse(helpBean.getOutUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void retryRequest(int reason) {

    }
}
