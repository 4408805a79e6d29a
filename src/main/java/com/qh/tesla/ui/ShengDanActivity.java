/*
 * Event page that shows a fixed rules text, tints the status bar, and on creation calls
 * reportChristmasGetMedal once, only logging the reply. Taps close the page or show and hide a
 * rules panel, and one button builds a request with a fixed page path through SDK objects from
 * com.tencent, sending it when api.a() returns true and otherwise showing an install prompt
 * dialog.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.util.TrialStatisticsUtil;
import com.tencent.b.a.c.d_2;
import com.tencent.b.a.e.c_2;
import com.tencent.b.a.e.e_2;

public class ShengDanActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView tvMsg;
    private ImageView ivClose;
    private LinearLayout llBackground;
    private RelativeLayout rlBackground;
    private ImageView ivApplets;
    private ImageView ivBack;
    private TextView tvActiveRule;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheng_dan);

        StatusBarUtil.setColor(ShengDanActivity.this, getResources().getColor(R.color.color_default), 0);
        StatusBarUtil.setLightStatusBar(this);

        // Views are bound before the request is sent; the reply only reaches the log and touches
        // no view.
        initViews();
        requestData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.iv_close:
                // Hides the rules panel that tv_active_rule shows; the two cases together toggle
                // ll_background.
                llBackground.setVisibility(View.GONE);
                break;
            case R.id.tv_go_applets:
                c_2  api = e_2.a(this, AppConstants.wechatAppId);

                api.c();

                // Statistics are sent on every tap, before and regardless of the api.a() result
                // below.
                TrialStatisticsUtil.sendAll();

                if (api.a()) {
                    d_2.a_2 req = new d_2.a_2();
                    req.c = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                    // The pathurl value is percent-encoded so its own slashes and query stay
                    // inside that one parameter.
                    req.d = "/pages/index?pathurl=%2Fpages%2Fbadge%3Ftype%3D1&scene=videocny2021";
                    req.e = 0; // 可选打开 开发版，体验版和正式版

                    api.a(req);
                } else {
                    // With api.a() false no request is sent; a dialog with a single dismiss-only
                    // button appears instead.
                    new AlertDialog.Builder(this)
                            .setMessage("请先安装微信。")
                            .setTitle("提示")
                            .setNegativeButton("确定", null)
                            .create()
                            .show();
                }
                break;
            case R.id.tv_active_rule:
                llBackground.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);

        tvMsg = (TextView) findViewById(R.id.tv_msg);

        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);

        llBackground = (LinearLayout) findViewById(R.id.ll_background);
        // Registering a listener makes the view clickable, so taps on it are consumed; onClick has
        // no case for this id, so nothing else happens.
        llBackground.setOnClickListener(this);

        rlBackground = (RelativeLayout) findViewById(R.id.rl_background);
        // Same as the panel above: taps are consumed and match no case in onClick.
        rlBackground.setOnClickListener(this);

        // The view with id tv_go_applets is cast to ImageView, so the layout must declare it as an
        // ImageView or a subclass.
        ivApplets = (ImageView) findViewById(R.id.tv_go_applets);
        ivApplets.setOnClickListener(this);

        tvActiveRule = (TextView) findViewById(R.id.tv_active_rule);
        tvActiveRule.setOnClickListener(this);

        tvMsg.setText("小朋友，你好！2021年到了，\n我们为你准备了新年特辑视频，\n看完视频可以领取好看的“新年徽章”哦。\n\n活动时间：2021年2月7日～2021年2月19日\n\n参加方式：观看【精选】新年特辑\n视频中的任意视频超过10秒钟，\n即可从星星会员中心小程序\n领取活动“徽章”，活动期间\n每个会员只能领取一次哦。\n※天津和唐山地区的会员无法\n参加该活动");
    }

    public void requestData() {
        // Sent once per onCreate; both outcomes are only logged, so a failure shows nothing to the
        // user.
        ApiRequests.reportChristmasGetMedal(new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e("ShengDanActivity", "onFailure: " + responseString );
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("ShengDanActivity", "onSuccess: " + responseString );
            }
        });
    }
}
