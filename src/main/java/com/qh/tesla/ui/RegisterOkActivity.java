/*
 * Shows the screen after registration: a greeting filled with the nickname from the launching
 * intent, a notice image fetched from the server, and two buttons that lead to the main screen or
 * back to login. onRefresh fills the greeting and calls onPrepared2. retryRequest also calls
 * onPrepared2, which fetches the notices again. noticeCallback stores the first notice's link in
 * targetUrl, and onClick opens it when the image is tapped.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import com.bumptech.glide.Glide;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Notice;
import com.qh.tesla.bean.NoticePublish;
import com.qh.tesla.util.BitmapUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.RoundedCornersTransform;

public class RegisterOkActivity extends BaseActivity {

    //top bar
    private RelativeLayout titleLayout;
    private TextView tipsView;

    private String nickName;
    private ImageView bigImage;
    private Button leftButton;
    //回到登录页面
    private Button rightButton;

    /**
     * Stays null until a notice loads; a tap on the image is ignored until then.
     */
    private String targetUrl;

    private TextHttpResponseHandler noticeCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            NoticePublish noticePublish = JsonUtil.fromJson(response, NoticePublish.class);
            // Only the first notice is used. A body that fails to parse, or an empty notice list,
            // shows the bundled image and sets no link.
            if(noticePublish != null && !noticePublish.getNotices().isEmpty()) {
                Notice notice = noticePublish.getNotices().get(0);
                Glide.with(RegisterOkActivity.this).load(notice.getOriginUrl())
                        .placeholder(R.drawable.noticeloading).transform(
                        new RoundedCornersTransform(RegisterOkActivity.this, 10) ).into(bigImage);
                targetUrl = notice.getOutUrl();
            } else {
                // The bundled drawable is decoded through BitmapUtil with a requested size of 500
                // by 500.
                bigImage.setImageBitmap(BitmapUtil.decodeSampledBitmap(RegisterOkActivity.this.getResources(), R.drawable.qh, 500, 500));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response,
                               Throwable throwable) {
            // The status code and body are handed to BaseActivity.handleError together with 1.
            handleError(statusCode, response,1);
        }
    };

    @Override
    protected void retryRequest(int errCode) {
        onPrepared2();
    }

    /**
     * Unlike RegisterActivity this leaves the status bar alone and gives both buttons the same
     * drawable; a colorID of 0 leaves layout backgrounds in place.
     */
    @Override
    protected void onThemeChanged() {
        int colorID = AppContext.getInstance().getPrimaryColor();

        if (colorID != 0) {
            titleLayout.setBackgroundResource(colorID);

            if (colorID != R.color.colorPrimary && colorID != 0) {
                if (colorID == R.color.yellow) {
                    leftButton.setBackgroundResource(R.drawable.btn_yellow);
                    rightButton.setBackgroundResource(R.drawable.btn_yellow);
                } else if (colorID == R.color.pink) {
                    leftButton.setBackgroundResource(R.drawable.btn_pink);
                    rightButton.setBackgroundResource(R.drawable.btn_pink);
                } else if (colorID == R.color.orange) {
                    leftButton.setBackgroundResource(R.drawable.btn_orange);
                    rightButton.setBackgroundResource(R.drawable.btn_orange);
                } else if (colorID == R.color.green) {
                    leftButton.setBackgroundResource(R.drawable.btn_green);
                    rightButton.setBackgroundResource(R.drawable.btn_green);
                }
            } else {
                leftButton.setBackgroundResource(R.drawable.btn_blue);
                rightButton.setBackgroundResource(R.drawable.btn_blue);
            }
        }
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        switch (viewId) {
            case R.id.big_iv:
                // no notice link loaded yet
                if (TextUtils.isEmpty(targetUrl)) {
                    break;
                }
                Uri uri = Uri.parse(targetUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.btn_left:
                Intent leftIntent = new Intent(this, MainActivity.class);
                // Opens MainActivity with the "tab" extra set to 3, then finishes so back does not
                // return here.
                leftIntent.putExtra("tab", 3);
                startActivity(leftIntent);
                finish();
                break;
            case R.id.btn_right:
                Intent rightIntent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK discards the current task, so LoginActivity becomes its
                // root and back cannot reach the registration screens.
                rightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(rightIntent);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_registerok;
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onLoadMore() {

        titleLayout = (RelativeLayout) findViewById(R.id.title_register_ok);

        tipsView = (TextView) findViewById(R.id.regok_tips);

        bigImage = (ImageView) findViewById(R.id.big_iv);
        bigImage.setOnClickListener(this);

        leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(this);

        //回到登录页面
        rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {

        // The launching intent must carry extras or getExtras() returns null. A missing "nickName"
        // leaves the greeting as laid out, otherwise the layout text serves as the format string
        // for the nickname.
        nickName = getIntent().getExtras().getString("nickName");
        if(nickName != null) {
            tipsView.setText(String.format(tipsView.getText().toString(), nickName));
        }
        onPrepared2();
    }

    private void onPrepared2() {
        ApiRequests.getTouristNotices(noticeCallback);
    }
}
