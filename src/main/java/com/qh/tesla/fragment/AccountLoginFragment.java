/*
 * Runs the account-and-password login screen: onCreateView binds the views with ButterKnife, and
 * initViews routes every click and text change back to this fragment. attemptLogin checks the
 * agreement checkbox, the network, the username and the password before it calls
 * ApiRequests.loginByPassword. Local input failures and failed login requests raise the shared
 * ImageCheckUtil counter, and once it reaches 3 a captcha must be solved first. After that, a
 * positive server check of the captcha token sends the same login request. Results go to the host
 * activity through AccountCheckListener, and the host is also cast to LoginActivity for loading
 * dialogs and tab switching.
 */
package com.qh.tesla.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.ui.LoginActivity;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.ResetPasswordActivity;
import com.qh.tesla.ui.UserPrivacyActivity;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ImageCheckUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;

/**
 * A single onClick handles every bound clickable view, and onEditorAction handles the password
 * field's keyboard action key, so all user input arrives through these two methods.
 */
public class AccountLoginFragment extends Fragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * The view fields are filled by ButterKnife in onCreateView and set back to null by unbind in
     * onDestroy, so the network callbacks below check mBtnLogin for null before touching the UI.
     */
    @BindView(R.id.rl_account)
    public RelativeLayout mAccountLayout;

    @BindView(R.id.et_account)
    public EditText mAccountView;

    @BindView(R.id.iv_clear_account)
    public ImageView mClearAccountView;

    @BindView(R.id.rl_passwd)
    public RelativeLayout mPasswdLayout;

    @BindView(R.id.et_passwd)
    public EditText mPasswdView;

    @BindView(R.id.iv_clear_passwd)
    public ImageView mClearPasswdView;

    @BindView(R.id.btn_login)
    public Button mBtnLogin;
    @BindView(R.id.forget_pwd)
    public TextView tvForgetPwd;
    @BindView(R.id.checkbox_login)
    public CheckBox checkboxLogin;
    @BindView(R.id.tv_yinsixieyi)
    public TextView tv_yinsixieyi;
    @BindView(R.id.tv_yonghuxieyi)
    public TextView tv_yonghuxieyi;
    @BindView(R.id.phone_login)
    public TextView phoneLogin;
    /**
     * The host activity is set in onAttach and receives the raw login response, so the host
     * decides what happens after a login.
     */
    private AccountCheckListener mListener;
    /**
     * This is the handle returned by ButterKnife.bind, and onDestroy calls unbind on it to null
     * the view fields.
     */
    private Unbinder mUnbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment fails fast when the host does not implement AccountCheckListener, because
        // the login callbacks call mListener without a null check.
        if (context instanceof AccountCheckListener) {
            mListener = (AccountCheckListener) context;
        } else {
            throw new RuntimeException("LoginActivity mast implements AccountCheckListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_account_login, container, false);

        // Binding must happen before initViews, which dereferences the bound fields.
        mUnbinder = ButterKnife.bind(this, view);

        initViews();

        return view;
    }

    /**
     * When DeviceUtil reports no network this shows a toast and returns true, so callers can
     * return early.
     */
    private boolean hasNoNetwork() {
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(AppContext.getInstance(), "无网络，请开启WIFI/4G");
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the fragment has no activity. The network check runs before the
        // switch, so with no network each click only shows the toast.
        if (getActivity() == null) return;
        if (hasNoNetwork()) return;
        switch (v.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;

            case R.id.forget_pwd:
                startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
                break;
            case R.id.iv_clear_account:
                mAccountView.getText().clear();
                mAccountView.requestFocus();
                break;

            case R.id.iv_clear_passwd:
                mPasswdView.getText().clear();
                mPasswdView.requestFocus();
                break;
            case R.id.phone_login:
                ((LoginActivity) getActivity()).selectPhoneTab();
                break;
            //跳入隐私政策
            case R.id.tv_yinsixieyi:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;
            //跳入用户协议
            case R.id.tv_yonghuxieyi:
                startActivity(new Intent(getActivity(), UserPrivacyActivity.class));
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // The button starts enabled. The text watchers only ever enable it, and attemptLogin
        // enables it again on every early return.
        mBtnLogin.setEnabled(true);
        // Taps on either text field also reach onClick, where their ids fall to the default
        // branch.
        mAccountView.setOnClickListener(this);
        mPasswdView.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        tv_yinsixieyi.setOnClickListener(this);
        tv_yonghuxieyi.setOnClickListener(this);
        phoneLogin.setOnClickListener(this);
        // Pressing the keyboard action key on the password field submits the form through
        // onEditorAction.
        mPasswdView.setOnEditorActionListener(this);

        mAccountView.addTextChangedListener(accountTextWatcher);
        mPasswdView.addTextChangedListener(passwdTextWatcher);

        mClearAccountView.setOnClickListener(this);
        mClearPasswdView.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);

        // Both clear icons start hidden, and the watchers show each one once its field has text.
        mClearAccountView.setVisibility(View.INVISIBLE);
        mClearPasswdView.setVisibility(View.INVISIBLE);
    }

    /**
     * The login button is enabled when both fields are non-empty. The account clear icon shows
     * only while its field has text: typing "a" shows it, and deleting that character hides it
     * again.
     */
    private final TextWatcher accountTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(mAccountView.getText().toString())
                    && !TextUtils.isEmpty(mPasswdView.getText().toString())) {
                mBtnLogin.setEnabled(true);
            }
            // This returns early if a text change arrives after unbind has set the icon to null.
            if (mClearAccountView == null) return;
            mClearAccountView.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    /**
     * This watcher does for the password field's clear icon what accountTextWatcher does for the
     * account field's icon.
     */
    private final TextWatcher passwdTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(mAccountView.getText().toString())
                    && !TextUtils.isEmpty(mPasswdView.getText().toString())) {
                mBtnLogin.setEnabled(true);
            }

            if (mClearPasswdView == null) return;
            mClearPasswdView.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    /**
     * The checks run in a fixed order: agreement checkbox, network, blank username, blank
     * password, password shorter than 6 characters, then the captcha gate. Each failing check
     * shows a toast, enables the button again and returns before any request is sent.
     */
    private void attemptLogin() {
        if (getActivity() == null) return;
        if (!checkboxLogin.isChecked()) {
            ToastUtils.showToast(getActivity(), "请阅读并同意隐私政策和用户协议");
            mBtnLogin.setEnabled(true);
            return;
        }

        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(getActivity(), R.string.tip_no_internet);
            mBtnLogin.setEnabled(true);
            return;
        }

        // A blank username and both password failures also raise the ImageCheckUtil counter, so
        // bad input counts toward the captcha threshold just as rejected logins do. The checkbox
        // and network failures do not raise it.
        if (PhoneUtils.isBlank(mAccountView.getText().toString())) {
            ToastUtils.showToast(getActivity(), R.string.tip_please_input_username);
            ImageCheckUtil.getInstance().increment();
            mAccountView.requestFocus();
            mBtnLogin.setEnabled(true);
            return;
        }

        String passwd = mPasswdView.getText().toString();

        if (PhoneUtils.isBlank(passwd)) {
            ToastUtils.showToast(getActivity(), R.string.tip_please_input_password);
            ImageCheckUtil.getInstance().increment();
            mPasswdView.requestFocus();
            mBtnLogin.setEnabled(true);
            return;
        }
        // Lengths 0 to 5 are rejected: a 5-character password stops here, while a 6-character one
        // passes.
        if (passwd.length() < 6) {
            ToastUtils.showToast(getActivity(), "请输入大于6位密码");
            ImageCheckUtil.getInstance().increment();
            mBtnLogin.setEnabled(true);
            return;
        }

        // after three failed attempts a captcha has to be solved before logging in
        if (ImageCheckUtil.getInstance().count.get() >= 3) {
            // From here the captcha listener takes over. A non-empty validate token is sent to the
            // server, and only a positive reply sends the login, so this branch itself never calls
            // the login endpoint.
            CaptchaConfiguration config = new CaptchaConfiguration.Builder()
                    .captchaId(AppContext.appKey)
                    .listener(mCaptchaListener)
                    .touchOutsideDisappear(false)
                    .build(getContext());
            // init must come before validate, which starts the captcha. The button is enabled
            // again because no login request has been sent yet.
            Captcha.getInstance().init(config).validate();
            mBtnLogin.setEnabled(true);
            return;
        }

        ((LoginActivity) getActivity()).showLoading("正在登录中，请稍后...");
        mBtnLogin.setText("登录中...");
        // The button stays disabled while the request runs. The failure callback restores its text
        // and enabled state, but the success callback does not.
        mBtnLogin.setEnabled(false);
        hideKeyboard();
        // MediaDbManager.clearLoginUser is called before every password login request, both here
        // and in the captcha path.
        MediaDbManager.getInstance().clearLoginUser();

        // Both fields are read again at send time, and the response arrives on
        // mPasswordLoginCallback.
        ApiRequests.loginByPassword(mAccountView.getText().toString(),
                mPasswdView.getText().toString(),
                mPasswordLoginCallback);
    }

    /**
     * The direct login and the login sent after a passed captcha both use this callback.
     */
    TextHttpResponseHandler mPasswordLoginCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // After detach or unbind there is no UI to update, but the failure still counts toward
            // the captcha threshold.
            if (getActivity() == null || mBtnLogin == null) {
                ImageCheckUtil.getInstance().increment();
                return;
            }
            showLoginError(responseString);
            mListener.onFailure(statusCode, headers, responseString, throwable);
            mBtnLogin.setEnabled(true);
            mBtnLogin.setText("登录");
            // For example, a counter of 2 becomes 3 here, and the next attemptLogin hits the >= 3
            // check and shows the captcha.
            ImageCheckUtil.getInstance().increment();
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A successful response goes straight to the host with the login type "pwd", and the
            // button stays disabled with its in-progress text.
            mListener.onSuccess(statusCode, headers, responseString, "pwd");
        }
    };

    public void showLoginError(String errorInfo) {
        // The dialog appears only when JsonUtil.fromJson returns an ErrorMessage for the body. Its
        // fields are not read, and the dialog text is fixed.
        ErrorMessage errorMessage = JsonUtil.fromJson(errorInfo, ErrorMessage.class);
        if (errorMessage != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("用户名或密码不正确")
                    .setNegativeButton("确定", null)
                    .setPositiveButton("找回密码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent toResetPasswd =
                                    new Intent(getActivity(), ResetPasswordActivity.class);
                            // The positive button opens ResetPasswordActivity, the same screen the
                            // forget-password link opens.
                            startActivity(toResetPasswd);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        // unbind nulls every bound view field, so network callbacks that arrive later must check
        // for null, as they do.
        if (mUnbinder != null) mUnbinder.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The button is disabled before submitting; attemptLogin enables it again on every early
        // return. Returning true consumes the action for any actionId.
        mBtnLogin.setEnabled(false);
        attemptLogin();
        return true;
    }

    public void hideKeyboard() {
        // This needs an attached activity, because getActivity() is dereferenced without a check.
        InputMethodManager imm =
                (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null) {
            imm.hideSoftInputFromWindow(mAccountLayout.getWindowToken(), 0);
        }
    }

    /**
     * The host activity must implement this contract. onSuccess also receives a login type, which
     * this fragment always passes as "pwd".
     */
    public interface AccountCheckListener {
        void onSuccess(int statusCode, Header[] headers, String responseString, String loginType);

        void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
    }

    /**
     * This tag is used for the Log.e calls in the captcha callbacks.
     */
    private String mLogTag = "账号密码登录";
    /**
     * This listener receives the captcha outcomes, and only onValidate and onError act on them.
     */
    CaptchaListener mCaptchaListener = new CaptchaListener() {

        @Override
        public void onReady() {//验证码加载完毕
        }

        //验证码验证结果（validate为验证码校验所需要的二次验证参数)
        @Override
        public void onValidate(String result, String validate, String message) {
            Log.e(mLogTag, "onValidate: result=" + result + " \nvalidate=" + validate);

            // A non-empty validate token is sent to the server for checking. An empty one only
            // shows a toast, so the user must start over with the login button.
            if (!TextUtils.isEmpty(validate)) {
                ((LoginActivity) getActivity()).showLoading("正在校验中，请稍后...");
                ApiRequests.validateCaptcha(validate, mCaptchaLoginCallback);
            } else {
                Toast.makeText(getContext(), "验证失败，请重新验证", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(int errorCode, String desc) {
            // The captcha library's error description is appended to the retry message.
            Toast.makeText(getContext(), "验证失败，请重新验证" + desc, Toast.LENGTH_LONG).show();
        }

        //取消验证码验证
        @Override
        public void onCancel() {
        }

        @Override
        public void onClose() {
        }
    };
    /**
     * This callback handles the server's check of the captcha token and, on a pass, sends the
     * login.
     */
    TextHttpResponseHandler mCaptchaLoginCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // It returns silently when the fragment is detached or its views are unbound.
            if (getActivity() == null || mBtnLogin == null) return;
            Toast.makeText(getContext(), "验证失败，请重新验证", Toast.LENGTH_LONG).show();
            ((LoginActivity) getActivity()).dismissLoading();
            Log.e(mLogTag, "onFailure: responseString=" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e(mLogTag, "onSuccess: responseString=" + responseString);
            if (getActivity() == null || mBtnLogin == null) return;

            // The body must be a JSON object with a boolean "result" field. getBooleanValue
            // returns false when the field is missing, so a missing field counts as a failed
            // check.
            if (JSONObject.parseObject(responseString).getBooleanValue("result")) {
                ((LoginActivity) getActivity()).showLoading("正在登录中，请稍后...");
                // These are the same steps as the end of attemptLogin, run without rechecking the
                // fields or the counter, so one solved captcha lets this one attempt through.
                mBtnLogin.setText("登录中...");
                mBtnLogin.setEnabled(false);
                hideKeyboard();
                MediaDbManager.getInstance().clearLoginUser();

                ApiRequests.loginByPassword(mAccountView.getText().toString(),
                        mPasswdView.getText().toString(),
                        mPasswordLoginCallback);
            } else {
                ((LoginActivity) getActivity()).dismissLoading();
                Toast.makeText(getContext(), "验证失败，请重新验证", Toast.LENGTH_LONG).show();
            }

        }
    };
}
