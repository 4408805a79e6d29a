/*
 * Sets a new password using the msgCode passed in the launching intent. onLoadMore binds the two
 * password fields and buttons, onRefresh reads msgCode, and two TextWatchers enable the OK button
 * only while both fields hold 6 to 20 characters. Tapping OK runs onPrepared2's checks, shows a
 * loading dialog and sends setPassword. Success opens LoginActivity in a fresh task; failure shows
 * a toast.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.content.Intent;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.githang.statusbar.StatusBarCompat;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;

public class NewPassWordActivity extends BaseActivity {

    private Button backButton;
    private Button okButton;

    private ImageView clearNewPwdButton;
    private ImageView clearRePwdButton;

    private EditText newPwdEdit;
    private EditText rePwdEdit;

    private boolean newPwdValid;
    private boolean rePwdValid = false;

    /**
     * Read from the "msgCode" intent extra in onRefresh and sent with every setPassword request,
     * retries included; it stays null if the extra is absent.
     */
    private String msgCode;

    @Override
    protected void retryRequest(int requestCode) {
        // Ignores the request code and repeats the password request with the fields' current text.
        ApiRequests.setPassword(newPwdEdit.getText().toString(), msgCode, resetCallback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_newpwd;
    }

    @Override
    protected void onThemeChanged() {
        // Paints the status bar white instead of using the app's primary color.
        int colorPrimary = getResources().getColor(R.color.white);
        StatusBarCompat.setStatusBarColor(this, colorPrimary);
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_clear_newpwd:
                // Clearing the text fires the watcher, which hides this clear icon and disables
                // OK.
                newPwdEdit.getText().clear();
                newPwdEdit.requestFocus();
                break;
            case R.id.iv_clear_renewpwd:
                rePwdEdit.getText().clear();
                rePwdEdit.requestFocus();
                break;
            case R.id.btn_ok:
                // The watchers enforce only length; onPrepared2 adds the remaining checks before
                // anything is sent.
                if (onPrepared2()) {
                    showLoadingRes(R.string.progress_process);
                    ApiRequests.setPassword(newPwdEdit.getText().toString(), msgCode, resetCallback);
                }
                break;
            case R.id.newpwd_back_btn:
                finish();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: new field empty,
     * confirm field empty, fields differ, then PhoneUtils.isValidPassword rejects the new
     * password.
     */
    private boolean onPrepared2() {
        if (TextUtils.isEmpty(newPwdEdit.getText().toString())) {
            ToastUtils.showToast(this, getString(R.string.password_alter_newpwd_empty));
            return false;
        }
        if (TextUtils.isEmpty(rePwdEdit.getText().toString())) {
            ToastUtils.showToast(this, getString(R.string.password_alter_confirmpwd_empty));
            return false;
        }
        if (!newPwdEdit.getText().toString().equals(rePwdEdit.getText().toString())) {
            ToastUtils.showToast(this,getString(R.string.password_alter_pwd_not_equals));
            return false;
        }
        if (!PhoneUtils.isValidPassword(newPwdEdit.getText().toString())) {
            ToastUtils.showToast(this, getString(R.string.reset_password_alter));
            return false;
        }
        return true;
    }
    @Override
    public void onLoadMore() {
        backButton = (Button) findViewById(R.id.newpwd_back_btn);
        backButton.setOnClickListener(this);
        newPwdEdit=(EditText) findViewById(R.id.et_newpwd);
        newPwdEdit.addTextChangedListener(newPwdWatcher);

        rePwdEdit=(EditText) findViewById(R.id.et_repassword);
        rePwdEdit.addTextChangedListener(rePwdWatcher);

        okButton = (Button) findViewById(R.id.btn_ok);
        // Starts disabled; only the watchers enable it, once both lengths are in range.
        okButton.setEnabled(false);

        okButton.setOnClickListener(this);

        clearNewPwdButton = (ImageView) findViewById(R.id.iv_clear_newpwd);
        clearNewPwdButton.setOnClickListener(this);

        clearRePwdButton = (ImageView) findViewById(R.id.iv_clear_renewpwd);
        clearRePwdButton.setOnClickListener(this);
    }

    private final TextWatcher newPwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 控制删除按钮显示与隐藏
            clearNewPwdButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            // Bounds are 6 to 20 inclusive. With "abc123" (6) here and "abc12" (5) in the confirm
            // field OK stays disabled; one more character there enables it. Each watcher
            // recomputes the button from both flags, so the order of typing doesn't matter.
            if (s.length() < 6 || s.length() > 20) {
                newPwdValid = false;
            } else {
                newPwdValid = true;
            }
            if (newPwdValid && rePwdValid) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    };

    private final TextWatcher rePwdWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 控制删除按钮显示与隐藏
            clearRePwdButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            // Same rule as newPwdWatcher, tracked separately in rePwdValid.
            if (s.length() < 6 || s.length() > 20) {
                rePwdValid = false;
            } else {
                rePwdValid = true;
            }
            if (newPwdValid && rePwdValid) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onRefresh() {
        Intent intent = getIntent();
        msgCode=intent.getStringExtra("msgCode");
    }

    private final TextHttpResponseHandler resetCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            hideLoading();
            // The body is parsed into ErrorMessage; only an IllegalStateException error shows the
            // server's description, while any other error or an unparsable body shows a generic
            // failure toast.
            ErrorMessage ermsg = JsonUtil.fromJson(response, ErrorMessage.class);
            if (ermsg != null) {
                if ("IllegalStateException".equals(ermsg.getException())){
                    ToastUtils.showToast(NewPassWordActivity.this,ermsg.getError_description());
                } else {
                    ToastUtils.showToast(NewPassWordActivity.this, "密码修改失败");
                }
            } else {
                ToastUtils.showToast(NewPassWordActivity.this,"密码修改失败");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            hideLoading();
            //完成，返回登录页面
            Intent intent=new Intent(NewPassWordActivity.this,LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing back stack, leaving
            // LoginActivity as the only activity in the new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };
}
