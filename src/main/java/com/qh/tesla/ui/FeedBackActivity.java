/*
 * Lets the user type feedback and submit it. Tapping post checks the network, rejects an empty
 * message, shows a loading dialog and sends two requests: a submit-event report whose outcome
 * logCallback only logs, and the feedback text with a fixed app version appended, sent with
 * feedbackType. On success a dialog confirms, and acknowledging it closes the screen; on failure
 * the error goes to handleError, and retryRequest resends both requests.
 */
package com.qh.tesla.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.ui.dialog.ConfirmDialog;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ToastUtils;

/**
 * 用户反馈页面
 */
public class FeedBackActivity extends BaseActivity {

    private RelativeLayout topLayout;
    private ImageView backButton;

    private EditText feedbackEdit;
    private Button postButton;
    /**
     * Sent with every submission; nothing here changes it from 1.
     */
    private int feedbackType = 1;
    private ImageView diskView;

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts on resume and ends in onPause before super.onPause, so each visible
        // stretch counts as one page visit.
        AnalyticsUtil.onPageStart(this, "用户反馈");
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "用户反馈");
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void retryRequest(int requestType) {
        // Any retry type resends both requests and rereads whatever text is in the box at that
        // moment.
        onCompletion2();
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onAudioChanged() {
        updateViews(AppContext.getInstance().getPrimaryColor());
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_post:
                // The network is checked before the text is read, so an offline tap only shows a
                // toast.
                if(!DeviceUtil.isNetworkAvailable()) {
                    ToastUtils.showToast(FeedBackActivity.this,R.string.no_net_tag);
                    return;
                }
                onPrepared2();
                break;
            case R.id.feedback_back_btn:
                finish();
                break;

            default:
                break;

        }
    }

    /**
     * Only logs the report outcome; the feedback flow does not wait on it.
     */
    private TextHttpResponseHandler logCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.v("feedback_failure", statusCode + ":" + response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.v("feedback_success", statusCode + ":" + response);
        }

    };

    private void onPrepared2() {
        String msg = feedbackEdit.getText().toString();
        // Empty text shows a toast and sends nothing; text of only spaces is not empty for
        // TextUtils.isEmpty and is sent.
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.showToast(this, R.string.leave_msg_null);
            return;
        }
        showLoadingDialog("提交中...");
        onCompletion2();
    }

    private TextHttpResponseHandler submitCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            hideLoading();
            // The loading dialog is hidden before error handling; 1 is the request type handed to
            // handleError.
            handleError(statusCode, response, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            hideLoading();
            // Success replaces the loading dialog with the confirmation dialog.
            onSeekComplete2();
        }

    };

    private void onCompletion2() {
        ApiRequests.reportFeedbackSubmit(logCallback);

        // The version string is appended to the message text after two spaces.
        ApiRequests.sendFeedback(feedbackEdit.getText().toString()+ "  APP版本:  3.2.8" , feedbackType, submitCallback);
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.feedback_top);

        backButton = (ImageView) findViewById(R.id.feedback_back_btn);
        backButton.setOnClickListener(this);

        feedbackEdit = (EditText) findViewById(R.id.fallback_edit);
        postButton = (Button) findViewById(R.id.btn_post);
        postButton.setOnClickListener(this);

        // The disk icon opens the audio screen through MediaPlayManager.
        diskView = (ImageView)findViewById(R.id.disk);
        diskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(FeedBackActivity.this).openAudioActivity();
            }
        });
    }

    private void onSeekComplete2() {
        // Back or an outside tap can also dismiss the confirmation; only the positive button also
        // finishes the activity.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.msg_tips);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    private void updateViews(int colorId) {

    }

}
