/*
 * Collects the old password and a new one entered twice, checks them locally and sends them
 * through ApiRequests.changePassword. onLoadMore binds the inputs and attaches watchers that show
 * each clear button only while its field has text. On success the app restarts at the login
 * screen. On failure the server's error body decides the toast text.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;

public class ChangePwdActivity extends BaseActivity {

    private Button confirmButton;
    private ImageView backButton;
    private ImageView diskButton;
    private RelativeLayout topLayout;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private ImageView clearNewPwdButton;
    private ImageView clearConfirmPwdButton;
    private EditText oldPwdInput;
    private ImageView clearOldPwdButton;
    /**
     * All three watchers use INVISIBLE rather than GONE, so the clear button keeps its space and
     * the input does not shift when text appears.
     */
    private final TextWatcher newPwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            clearNewPwdButton.setVisibility(TextUtils.isEmpty(sequence) ? View.INVISIBLE : View.VISIBLE);
        }
    };
    private final TextWatcher confirmPwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            clearConfirmPwdButton.setVisibility(TextUtils.isEmpty(sequence) ? View.INVISIBLE : View.VISIBLE);
        }
    };
    private final TextWatcher oldPwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            clearOldPwdButton.setVisibility(TextUtils.isEmpty(sequence) ? View.INVISIBLE : View.VISIBLE);
        }
    };
    /**
     * Both callbacks first hide the loading indicator shown in onClick before the request.
     */
    private final TextHttpResponseHandler changeCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            hideLoading();
            Intent intent = new Intent(ChangePwdActivity.this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the existing task, so back from the login screen
            // cannot return to this or earlier screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            hideLoading();
            // A server-side IllegalStateException carries a message meant for display, so its
            // description is shown. Any other error, or a body that does not parse, gets the
            // generic failure toast.
            ErrorMessage response = JsonUtil.fromJson(responseString, ErrorMessage.class);
            if (response != null) {
                if (response.getException().equals("IllegalStateException")) {
                    ToastUtils.showToast(ChangePwdActivity.this, response.getError_description());
                } else {
                    ToastUtils.showToast(ChangePwdActivity.this, "密码修改失败");
                }
            } else {
                ToastUtils.showToast(ChangePwdActivity.this, "密码修改失败");
            }


        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_pwd;
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_change_ok:
                // The request is sent only after onPrepared2 passes, with the loading indicator
                // shown just before it.
                if (onPrepared2()) {
                    showLoadingRes(R.string.progress_process);
                    // The new password is passed first, then the old one, both as typed without
                    // trimming.
                    ApiRequests.changePassword(newPwdInput.getText().toString(), oldPwdInput.getText().toString(), changeCallback);
                }
                break;
            case R.id.change_pwd_back_btn:
                finish();
                break;
            case R.id.change_iv_clear_newpwd:
                // Clearing also moves focus back to the field so the user can type straight away.
                newPwdInput.getText().clear();
                newPwdInput.requestFocus();
                break;
            case R.id.change_iv_clear_repwd:
                confirmPwdInput.getText().clear();
                confirmPwdInput.requestFocus();
                break;
            case R.id.change_iv_clear_oldpwd:
                oldPwdInput.getText().clear();
                oldPwdInput.requestFocus();
                break;
            default:
                break;
        }
    }


    /**
     * Returns true only if every check passes, stopping at the first failure with its own toast.
     * The order is network, then old, new and confirm fields empty after trimming, then matching,
     * then the password rule. Matching compares trimmed values, while the rule and the request use
     * the raw text. So "abc1234 " and "abc1234" match, and the trailing space is still validated
     * and sent.
     */
    private boolean onPrepared2() {
        if (!DeviceUtil.isNetworkAvailable()) {
            Toast.makeText(this,  "网络异常，请确保您连接到正确的网络", Toast.LENGTH_SHORT).show();
            return false;
        }


        if (TextUtils.isEmpty(oldPwdInput.getText().toString().trim())) {
            ToastUtils.showToast(this, getString(R.string.password_alter_old_empty));
            return false;
        }

        if (TextUtils.isEmpty(newPwdInput.getText().toString().trim())) {
            ToastUtils.showToast(this, getString(R.string.password_alter_newpwd_empty));
            return false;
        }

        if (TextUtils.isEmpty(confirmPwdInput.getText().toString().trim())) {
            ToastUtils.showToast(this, getString(R.string.password_alter_confirmpwd_empty));
            return false;
        }

        if (!newPwdInput.getText().toString().trim().equals(confirmPwdInput.getText().toString().trim())) {
            ToastUtils.showToast(this, "两次新密码输入不一致");
            return false;
        }

        if (!PhoneUtils.isValidPassword(newPwdInput.getText().toString())) {
            ToastUtils.showToast(this, getString(R.string.reset_password_alter));
            return false;
        }
        return true;
    }


    @Override
    public void onLoadMore() {
        // Each clear button is bound before its watcher is attached, because a watcher sets its
        // button's visibility as soon as the text changes. oldPwdInput is looked up just before
        // its own watcher is added.
        topLayout = (RelativeLayout) findViewById(R.id.change_pwd_top);
        newPwdInput = (EditText) findViewById(R.id.change_et_newpwd);
        confirmPwdInput = (EditText) findViewById(R.id.change_et_repwd);
        confirmButton = (Button) findViewById(R.id.btn_change_ok);
        confirmButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.change_pwd_back_btn);
        backButton.setOnClickListener(this);
        clearNewPwdButton = (ImageView) findViewById(R.id.change_iv_clear_newpwd);
        clearNewPwdButton.setOnClickListener(this);
        clearConfirmPwdButton = (ImageView) findViewById(R.id.change_iv_clear_repwd);
        clearConfirmPwdButton.setOnClickListener(this);
        clearOldPwdButton = (ImageView) findViewById(R.id.change_iv_clear_oldpwd);
        clearOldPwdButton.setOnClickListener(this);
        newPwdInput.addTextChangedListener(newPwdWatcher);
        confirmPwdInput.addTextChangedListener(confirmPwdWatcher);
        oldPwdInput = (EditText) findViewById(R.id.change_et_old);
        oldPwdInput.addTextChangedListener(oldPwdWatcher);

        diskButton = (ImageView) findViewById(R.id.disk);
        // The disk icon opens the audio screen through the shared MediaPlayManager.
        diskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlayManager.getInstance(ChangePwdActivity.this).openAudioActivity();
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void retryRequest(int requestCode) {

    }
}
