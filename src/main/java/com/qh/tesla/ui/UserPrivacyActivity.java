package com.qh.tesla.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.util.AnalyticsUtil;

/**
 * The user agreement (用户协议), opened from the login pages and the privacy dialog. It shares the
 * privacy policy's layout: a themed top bar, a back button and the text.
 */
public class UserPrivacyActivity extends BaseActivity {

    private RelativeLayout topLayout;
    private TextView agreementText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void onThemeChanged() {
        int color = AppContext.getInstance().getPrimaryColor();
        // Zero means no theme colour; the value is a resource id.
        if (color != 0) {
            topLayout.setBackgroundResource(color);
        }
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.privacy_back_btn) {
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.privacy_top);
        ImageView backButton = (ImageView) findViewById(R.id.privacy_back_btn);
        backButton.setOnClickListener(this);
        agreementText = findViewById(R.id.privacyTv);
    }

    @Override
    public void onRefresh() {
        agreementText.setText("\n" +
                "欢迎使用本应用。请您在注册、登录及使用前仔细阅读本协议；您注册、登录或使用本应用，即表示您已阅读并同意本协议。\n" +
                "一、账号：您以手机号注册账号，应提供真实信息并妥善保管密码。通过您的账号进行的操作视为您本人的行为。\n" +
                "二、服务：本应用为儿童提供视频、音频的在线观看与离线缓存。会员内容须在有效期内使用，到期后需续订方可继续观看。\n" +
                "三、使用规范：内容仅供您与家人个人观看，不得复制、传播或用于商业用途；不得干扰本应用的正常运行。\n" +
                "四、未成年人：未成年人应在家长的陪同与监护下使用本应用，家长可在“家长中心”设置观看时长。\n" +
                "五、个人信息：我们按照《隐私政策》收集和使用您的个人信息。\n" +
                "六、协议变更：本协议更新时我们将在应用内提示；您继续使用即视为接受更新后的协议。\n" +
                "（正文完）\n");
    }

    @Override
    protected void retryRequest(int action) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, "用户协议");
    }

    @Override
    public void onPause() {
        AnalyticsUtil.onPageEnd(this, "用户协议");
        super.onPause();
    }
}
