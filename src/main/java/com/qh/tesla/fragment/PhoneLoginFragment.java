/*
 * Drives a phone-number-plus-SMS-code login screen. onCreateView inflates the layout, binds the
 * views with ButterKnife and wires the listeners, and after that every click goes through onClick.
 * Requesting a code normally sends it and starts a 60-second countdown straight away. Once the
 * shared ImageCheckUtil failure counter reaches 3, a captcha runs first, and the server must
 * accept its validate token before the same send-and-countdown path runs. The send callback stores
 * the server's subactivecode, which login later passes to loginByMobile with the phone and typed
 * code, and login results go to the host activity through AccountCheckListener.
 */
package com.qh.tesla.fragment;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.ui.LoginActivity;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.UserPrivacyActivity;
import com.qh.tesla.ui2.LoginBindingBase;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ImageCheckUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Implements both the click and the editor-action listener itself, so one onClick switch handles
 * every bound view and the IME action on the code field goes straight to login.
 */
public class PhoneLoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    @BindView(R.id.rl_phone)
    public RelativeLayout mPhoneLayout;
    @BindView(R.id.et_phone)
    public EditText mPhoneView;
    @BindView(R.id.iv_clear_phone)
    public ImageView mClearPhoneView;
    @BindView(R.id.rl_msg_code)
    public RelativeLayout mMsgCodeLayout;
    @BindView(R.id.et_msg_code)
    public EditText mMsgCodeView;
    @BindView(R.id.code_bt_getcode)
    public TextView mGetCodeBtn;
    @BindView(R.id.btn_login)
    public Button mBtnLogin;
    @BindView(R.id.iv_clear_phone_code)
    public ImageView mClearShortMsgView;
    @BindView(R.id.tv_pwd_login)
    public TextView mTvPwdLogin;
    @BindView(R.id.tv_yinsixieyi)
    public TextView tvYinsixieyi;
    @BindView(R.id.tv_yonghuxieyi)
    public TextView tv_yonghuxieyi;
    @BindView(R.id.checkbox_login)
    public CheckBox checkboxLogin;
    /**
     * Filled from the subActiveCode response header when a captcha fetch succeeds.
     */
    private String activeCode;
    /**
     * Token parsed from the SMS-send response body; it stays null until a send succeeds and is
     * passed to loginByMobile as it is.
     */
    private String subActiveCode;
    private Unbinder unbinder;
    /**
     * Handle to the running countdown; it is null before the first countdown and again after one
     * completes, and onDestroy disposes it if set.
     */
    Disposable countdownDisposable;
    /**
     * Host activity cast in onAttach; login results are forwarded to it.
     */
    private AccountCheckListener accountCheckListener;

    /**
     * Handler for the SMS send request. On failure it shows a message, counts one more failure
     * toward the captcha threshold and refetches a captcha; on success it keeps the returned
     * token.
     */
    private final TextHttpResponseHandler sendCodeCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Returns early when the fragment is detached, because the request can finish after
            // the user has left the screen.
            if (getActivity() == null) {
                return;
            }
            // When the parsed result is null the branch below is skipped and only the toast after
            // it is shown.
            ErrorMessage errormsg = JsonUtil.fromJson(responseString, ErrorMessage.class);
            if (errormsg != null) {
                // IllegalStateException errors show the server's own description; any other
                // exception name shows a fixed message.
                if (errormsg.getException().equals("IllegalStateException")) {
                    ToastUtils.showToast(AppContext.getInstance(), errormsg.getError_description());
                } else if (errormsg.getException().equals("captchaPhoneServiceException")) {
                    ToastUtils.showToast(AppContext.getInstance(), "");
                } else {
                    ToastUtils.showToast(AppContext.getInstance(), "");
                }
            }
            ToastUtils.showToast(AppContext.getInstance(), "");
            // Each failed send adds to the counter that onClick compares with 3 to decide whether
            // a captcha is needed first.
            ImageCheckUtil.getInstance().increment();
            ApiRequests.fetchCaptcha(checkNumCallback);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (getActivity() == null) {
                return;
            }
            ApiClient.syncCookies();
            JSONObject object;
            try {
                // Reads subactivecode from the JSON body; a parse failure is only logged and
                // leaves the previous token in place.
                object = JSONObject.parseObject(responseString);
                subActiveCode = object.getString("subactivecode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Handler for the captcha fetch; only the success path does anything beyond the detached
     * check.
     */
    private final AsyncHttpResponseHandler checkNumCallback = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
            if (getActivity() == null) {
                return;
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (getActivity() == null) {
                return;
            }
            ApiClient.syncCookies();
            // Scans the headers in order and keeps the first one named exactly subActiveCode; the
            // name match is case-sensitive.
            for (Header item : headers) {
                if ("subActiveCode".equals(item.getName())) {
                    activeCode = item.getValue();
                    break;
                }
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement AccountCheckListener, so later
        // callbacks can call it without a null check.
        if (!(context instanceof AccountCheckListener)) {
            throw new RuntimeException("LoginActivity mast implements AccountCheckListener");
        }
        accountCheckListener = (AccountCheckListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates through data binding so the layout's callback variable can be set to the shared
        // ImageCheckUtil instance, then binds the same root with ButterKnife.
        LoginBindingBase binding = DataBindingUtil.inflate(inflater,
                R.layout.frag_phone_login, container, false);
        binding.setCallback(ImageCheckUtil.getInstance());
        // The Unbinder is kept so onDestroy can clear the view fields.
        unbinder = ButterKnife.bind(this, binding.getRoot());
        // bindListeners dereferences the bound views, so it must run after ButterKnife.bind.
        bindListeners();
        return binding.getRoot();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns true when there is no network, after showing a toast; callers treat true as a signal
     * to stop.
     */
    private boolean checkNetwork() {
        if (!DeviceUtil.isNetworkAvailable()) {
            ToastUtils.showToast(AppContext.getInstance(), "\u65e0\u7f51\u7edc\uff0c\u8bf7\u5f00\u542fWIFI/4G");
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        // Every click is dropped when offline, including the agreement links and the field-clear
        // icons.
        if (checkNetwork()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.code_bt_getcode: //Send Verify Code
                // An empty or malformed phone number also counts as a failure toward the captcha
                // threshold.
                if (TextUtils.isEmpty(mPhoneView.getText().toString())) {
                    ToastUtils.showToast(getActivity(), "\u8bf7\u586b\u5199\u624b\u673a\u53f7");
                    ImageCheckUtil.getInstance().increment();
                    return;
                } else if (!PhoneUtils.isValidPhone(mPhoneView.getText().toString())) {
                    ToastUtils.showToast(getActivity(), "\u624b\u673a\u53f7\u683c\u5f0f\u6709\u8bef");
                    ImageCheckUtil.getInstance().increment();
                    return;
                }
                // after repeated failures a captcha must be passed before the code is sent
                if (ImageCheckUtil.getInstance().count.get() >= 3) {
                    // Outside touches do not close the captcha, and its results arrive in
                    // captchaListener; the send and countdown wait until captchaVerifyCallback
                    // reports a passed check.
                    CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                            .captchaId(AppContext.appKey)
                            .listener(captchaListener)
                            .touchOutsideDisappear(false)
                            .build(getContext());
                    Captcha.getInstance().init(configuration).validate();
                } else {
                    // Clears the stored login user before asking for a new code.
                    MediaDbManager.getInstance().clearLoginUser();
                    ApiRequests.sendSmsCode(mPhoneView.getText().toString(), sendCodeCallback);
                    // The countdown starts as soon as the request is issued, without waiting for
                    // the send result, so the button is disabled even if the request fails.
                    startCountdown();
                }
                break;
            case R.id.iv_check_num:
                ApiRequests.fetchCaptcha(checkNumCallback);
                break;
            case R.id.iv_clear_phone: // Clear Phone Number
                mPhoneView.getText().clear();
                mPhoneView.requestFocus();
                break;
            case R.id.iv_clear_phone_code:
                mMsgCodeView.getText().clear();
                break;
            case R.id.tv_pwd_login:
                ((LoginActivity) getActivity()).selectAccountTab();
                break;
            case R.id.tv_yinsixieyi:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;
            case R.id.tv_yonghuxieyi:
                startActivity(new Intent(getActivity(), UserPrivacyActivity.class));
                break;
        }
    }

    /**
     * Ticks once a second on the main thread, starting at once. Ticks 0 to 59 show 60 down to 1
     * seconds left and keep the button disabled; for example, tick 15 shows 45. Tick 60 restores
     * and re-enables the button and ends the subscription.
     */
    private void startCountdown() {
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        if (aLong < 60) {
                            mGetCodeBtn.setText((60 - aLong) + "\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
                            mGetCodeBtn.setEnabled(false);
                        } else {
                            mGetCodeBtn.setText("");
                            mGetCodeBtn.setEnabled(true);
                            // Disposing stops the interval, and nulling the field marks that no
                            // countdown is running.
                            countdownDisposable.dispose();
                            countdownDisposable = null;
                        }
                    }
                });
    }

    /**
     * Checks, in order, the agreement checkbox, the phone's presence and format and the SMS code,
     * and shows only the first problem found. Every failed check re-enables the button, and phone
     * or code problems also count toward the captcha threshold. Only after all checks pass does it
     * hide the keyboard, disable the button and send phone, code and subActiveCode.
     */
    private void login() {
        if (!checkboxLogin.isChecked()) {
            ToastUtils.showToast(getActivity(), "\u8bf7\u9605\u8bfb\u5e76\u540c\u610f\u9690\u79c1\u653f\u7b56\u548c\u7528\u6237\u534f\u8bae");
            // Re-enabled here because onEditorAction disables the button before calling login.
            mBtnLogin.setEnabled(true);
            return;
        }
        boolean error = false;
        if (TextUtils.isEmpty(mPhoneView.getText().toString())) {
            ToastUtils.showToast(getActivity(), "\u8bf7\u586b\u5199\u624b\u673a\u53f7");
            error = true;
        } else if (!PhoneUtils.isValidPhone(mPhoneView.getText().toString())) {
            ToastUtils.showToast(getActivity(), "\u624b\u673a\u53f7\u683c\u5f0f\u6709\u8bef");
            error = true;
        } else if (PhoneUtils.isMsgCodeEmpty(mMsgCodeView.getText().toString())) {
            ToastUtils.showToast(getActivity(), "");
            error = true;
        }
        if (error) {
            ImageCheckUtil.getInstance().increment();
            mBtnLogin.setEnabled(true);
            return;
        }

        hideSoftKeyboard();
        mBtnLogin.setText("");
        // The button stays disabled until loginCallback.onFailure re-enables it; on success it is
        // left disabled.
        mBtnLogin.setEnabled(false);
        ApiRequests.loginByMobile(mPhoneView.getText().toString(), mMsgCodeView.getText().toString(), subActiveCode, loginCallback);
    }

    /**
     * On failure it restores the button, counts a failure, shows a message and forwards the
     * details to the host; on success it hands the response to the host.
     */
    private final TextHttpResponseHandler loginCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (getActivity() == null) {
                return;
            }
            mBtnLogin.setText("");
            ImageCheckUtil.getInstance().increment();
            Toast.makeText(getActivity(), "\u624b\u673a\u53f7\u6216\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e", Toast.LENGTH_LONG).show();
            accountCheckListener.onFailure(statusCode, headers, responseString, throwable);
            mBtnLogin.setEnabled(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (getActivity() == null) {
                return;
            }
            // The componentName argument is always empty from this fragment.
            accountCheckListener.onSuccess(statusCode, headers, responseString, "");
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shared failure counter is checked again each time this
        // screen returns to the foreground.
        ImageCheckUtil.getInstance().resetIfNewDay();
    }

    /**
     * Shows the phone clear icon only while the field holds text.
     */
    private TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Guards against text changes that arrive after unbind has set the view to null.
            if (mClearPhoneView == null) {
                return;
            }
            mClearPhoneView.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private TextWatcher msgCodeWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mClearShortMsgView == null) {
                return;
            }
            // Keeps the code clear icon hidden whenever the code text changes.
            mClearShortMsgView.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Only onValidate and onError act. A non-empty validate token is sent to the server for
     * checking, and an empty one shows a message without sending anything.
     */
    CaptchaListener captchaListener = new CaptchaListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onValidate(String result, String validate, String message) {
            if (!TextUtils.isEmpty(validate)) {
                ApiRequests.validateCaptcha(validate, captchaVerifyCallback);
            } else {
                Toast.makeText(AppContext.getInstance(), "", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(int code, String message) {
            Toast.makeText(AppContext.getInstance(), "" + message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Server check of the captcha token; a passed check runs the same clear, send and countdown
     * steps as the direct path in onClick.
     */
    TextHttpResponseHandler captchaVerifyCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(AppContext.getInstance(), "", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if (getActivity() == null) {
                return;
            }
            // getBooleanValue yields false when the result field is absent, so a missing field
            // counts as a failed check.
            boolean result = JSONObject.parseObject(responseString).getBooleanValue("result");
            if (result) {
                MediaDbManager.getInstance().clearLoginUser();
                ApiRequests.sendSmsCode(mPhoneView.getText().toString(), sendCodeCallback);
                startCountdown();
            } else {
                Toast.makeText(AppContext.getInstance(), "", Toast.LENGTH_LONG).show();
                ((LoginActivity) getActivity()).dismissLoading();
            }
        }
    };

    /**
     * Unbinds the views and stops any running countdown, so the interval no longer touches the
     * button.
     */
    @Override
    public void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
        }
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Disables the login button first; login re-enables it on any validation failure.
        mBtnLogin.setEnabled(false);
        login();
        // Returning true consumes every editor action on the code field, whatever its action id.
        return true;
    }

    /**
     * Must run after ButterKnife binding. Hooks both text watchers, the editor action on the code
     * field and the click listeners, then starts both clear icons hidden.
     */
    public void bindListeners() {
        mPhoneView.addTextChangedListener(phoneWatcher);
        mMsgCodeView.addTextChangedListener(msgCodeWatcher);
        mMsgCodeView.setOnEditorActionListener(this);
        tvYinsixieyi.setOnClickListener(this);
        tv_yonghuxieyi.setOnClickListener(this);
        mTvPwdLogin.setOnClickListener(this);
        mClearPhoneView.setOnClickListener(this);
        mGetCodeBtn.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mClearShortMsgView.setOnClickListener(this);
        mClearPhoneView.setVisibility(View.INVISIBLE);
        mClearShortMsgView.setVisibility(View.INVISIBLE);
    }

    public void hideSoftKeyboard() {
        // Needs the fragment attached, because it takes the input service from getActivity; the
        // phone row supplies the window token.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mPhoneLayout.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the host activity, which receives the raw login responses.
     */
    public interface AccountCheckListener {

        void onSuccess(int statusCode, Header[] headers, String responseString, String componentName);

        void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
    }
}
