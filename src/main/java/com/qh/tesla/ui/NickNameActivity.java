/*
 * Changes the user's nickname. The OK button runs onPrepared2, which rejects an empty name or one
 * whose trimmed length falls outside 5 to 25; a valid name goes to a confirmation dialog built
 * from alert_dialog_layout. Confirming sends a report request, which logCallback only logs, and
 * the change request handled by updateCallback. When the server accepts, the new name is stored in
 * AppContext, the local database and saved values, and the activity finishes with RESULT_OK;
 * errors appear through showError.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.ToastUtils;

public class NickNameActivity extends BaseActivity {

    private ImageView backButton;

    private ImageView clearButton;
    private TextView tipsText;
    private EditText nickNameEdit;
    private Button okButton;
    /**
     * Untrimmed field text captured when the confirmation dialog opens; updateCallback stores this
     * exact value after success.
     */
    private String newNickName;
    private RelativeLayout topLayout;
    private ImageView diskIcon;




    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nickname;
    }


    /**
     * No request is retried from this screen.
     */
    @Override
    protected void retryRequest(int requestCode) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.nickname_back_btn:
                finish();
                break;
            case R.id.iv_clear_nickname:
                nickNameEdit.setText(null);
                break;
        }
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.nickname_top);
        backButton = (ImageView) findViewById(R.id.nickname_back_btn);
        backButton.setOnClickListener(this);
        tipsText=(TextView) findViewById(R.id.tv_nickname_tips);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.nickname_tips));
        // append adds the tip after any text the layout already put in the view.
        tipsText.append(spanString);

        okButton=(Button) findViewById(R.id.btn_nickname_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrepared2();
            }
        });
        nickNameEdit=(EditText) findViewById(R.id.et_nickname);
        diskIcon = (ImageView) findViewById(R.id.disk);
        diskIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(NickNameActivity.this).openAudioActivity();
            }
        });

        clearButton=(ImageView) findViewById(R.id.iv_clear_nickname);
        clearButton.setOnClickListener(this);


    }

    private void onPrepared2() {
        // PhoneUtils.isEmpty decides emptiness, while the length rule works on trimmed text: "
        // abcd  " trims to 4 characters and is rejected, but " abcde " passes and keeps its
        // spaces, since onCompletion2 stores the untrimmed text.
        if (PhoneUtils.isEmpty(nickNameEdit.getText().toString())){
            ToastUtils.showToast(this,R.string.nickname_not_null);
            return;
        }
        if (nickNameEdit.getText().toString().trim().length()<5||nickNameEdit.getText().toString().trim().length()>25){
            new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("新用户名长度应为5-25个字符")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        onCompletion2();
    }

    private void onCompletion2() {
        newNickName = nickNameEdit.getText().toString();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.alert_dialog_layout, null);

        // 更新提示语区域
        TextView alertText = (TextView) view.findViewById(R.id.tv_alert);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.nickname_post_tips));
        alertText.append(spanString);

        // 更新昵称显示
        TextView newNickNameText = (TextView) view.findViewById(R.id.tv_new_nickname);
        newNickNameText.setText(newNickName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // setCancelable(false) below overrides this, so only the buttons close the dialog.
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //显示加载窗口
                showLoading();
                // Both requests are sent together without waiting for each other; only
                // updateCallback's result changes the screen or hides the loading dialog.
                ApiRequests.reportChangeNickname(logCallback);
                // The current nickname held by AppContext is sent along with the new one.
                ApiRequests.changeNickname(AppContext.getInstance().getNickname(), newNickName, updateCallback);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);//点击屏幕不关闭dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRefresh() {

    }

    private final TextHttpResponseHandler updateCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            hideLoading();
            // If the body parses to null, showError is given a null message.
            JSONObject object= JSONObject.parseObject(response);
            String error_description=object != null ? object.getString("error_description") : null;
            showError(error_description);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            JSONObject object= JSONObject.parseObject(response);
            // The change counts only when flag and status are both 1; a status other than 1 shows
            // the server's new_nickname_error, while a flag other than 1 just hides the loading
            // dialog with no message.
            int flag=object.getInteger("flag");
            if (flag==1){
                int  status=object.getInteger("status");
                if (status==1){
                    hideLoading();
                    ToastUtils.showToast(NickNameActivity.this,"修改昵称成功");
                    // The new name is stored in three places, AppContext, the local database and
                    // the saved "nickName" value, before RESULT_OK tells the caller it changed.
                    AppContext.getInstance().setNickname(newNickName);
                    MediaDbManager mediaDbManager = MediaDbManager.getInstance();
                    mediaDbManager.updateNickname(newNickName);
                    AppContext.getInstance().saveValue("nickName",newNickName);
                    setResult(RESULT_OK);
                    finish();
                }else {
                    hideLoading();
                    String new_nickname_error=object.getString("new_nickname_error");
                    showError(new_nickname_error);
                }

            } else {
                hideLoading();
            }
        }
    };

    /**
     * Handler for the report request; both outcomes are only logged and never touch the UI or the
     * loading dialog.
     */
    private final TextHttpResponseHandler logCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.v("nickname_failure", statusCode + ":" + response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.v("nickname_success", statusCode + ":" + response);
        }
    };

    /**
     * 显示错误对话框
     */
    private void showError(String error_description) {
        // Shared by updateCallback's failure path and its rejected-name path.
        new AlertDialog.Builder(NickNameActivity.this)
                .setTitle("错误")
                .setMessage(error_description)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
