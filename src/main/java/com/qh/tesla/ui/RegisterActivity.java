/*
 * Drives phone-number sign-up: the user enters a phone number and a verification code and ticks
 * the agreement, and the next button then either submits registration or shows an
 * already-registered dialog. When the phone field loses focus, onFocusChange checks the number
 * locally. If it passes, it asks the server whether the number is registered, and
 * phoneCheckCallback writes the answer into phoneRegistered. Typing resets both phoneValid and
 * phoneRegistered, so every edit needs a fresh check, and a click before the reply arrives still
 * sees phoneRegistered true. onRefresh fetches a captcha image, registerCallback fetches another
 * after a failed registration, and a successful registration opens PassWordActivity.
 */
package com.qh.tesla.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiClient;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;
import com.qh.tesla.widget.LoginSpan;
import com.qh.tesla.widget.UserProtocolSpan;

/**
 * Registers itself as the phone field's focus listener and as the click listener for the back,
 * help, clear and next views, so onFocusChange and onClick receive those events.
 */
public class RegisterActivity extends BaseActivity implements View.OnFocusChangeListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    //top bar
    private RelativeLayout topLayout;
    //back
    private ImageView backButton;
    //help
    private ImageView helpButton;
    /**
     * Stored by helpCallback; onClick opens help only when this is non-null and carries a
     * non-empty origin URL.
     */
    private HelpBean helpBean;
    //next button
    private Button nextButton;
    //phone digits
    private EditText phoneEditText;
    /**
     * onFocusChange sets both its text and its visibility: INVISIBLE after a valid number, GONE
     * while the phone field has focus.
     */
    private TextView warningView;
    //clear user input phone number
    private View clearPhoneView;
    //validation code input
    private EditText validateCodeEditText;
    //register
    private TextView registerTipView;
    //agreement checkbox
    private CheckBox agreementCheckBox;
    //validation image
    private ImageView captchaImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPageEnd call in onPause, so each visit is timed from resume to pause.
        AnalyticsUtil.onPageStart(this, "注册");
        // Fetches help content with id 2 on every resume; onLoadMore starts helpButton as
        // INVISIBLE, and only helpCallback can reveal it.
        ApiRequests.getTouristMediaById(2, helpCallback);
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "注册");
        super.onPause();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs only on focus loss; regaining focus hides the warning with GONE so it
        // takes no layout space while the user edits.
        if(hasFocus == false) {
            // Three outcomes: text present but rejected by PhoneUtils, empty text, or a valid
            // number; only the last sets phoneValid true.
            if(!TextUtils.isEmpty(phoneEditText.getText().toString()) && !PhoneUtils.isValidPhone(phoneEditText.getText().toString())) {
                warningView.setText(getResources().getText(R.string.wrong_phone));
                warningView.setVisibility(View.VISIBLE);
                phoneValid = false;
            } else if(TextUtils.isEmpty(phoneEditText.getText().toString())) {
                warningView.setText(getResources().getText(R.string.wrong_phone_empty));
                warningView.setVisibility(View.VISIBLE);
                phoneValid = false;
            } else {
                warningView.setVisibility(View.INVISIBLE);
                phoneValid = true;
            }
            if(phoneValid) {
                // The reply arrives asynchronously in phoneCheckCallback, so phoneRegistered keeps
                // its reset value of true until then.
                ApiRequests.checkMobileRegistered(phoneEditText.getText().toString(), phoneCheckCallback);
            }
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    /**
     * textwatcher of phone number
     */
    private TextWatcher phoneTextWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear icon is shown only while there is text to clear.
            clearPhoneView.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            // Any edit voids the last check, so the next button stays inert until the field loses
            // focus again and the new number is checked.
            phoneValid = false;
            phoneRegistered = true;
        }

    };

    @Override
    protected void onThemeChanged() {

        // The default primary status-bar color is applied first, so a colorID of 0 or an unlisted
        // color keeps it.
        com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
        int colorID = AppContext.getInstance().getPrimaryColor();

        // Relies on onLoadMore having bound topLayout and nextButton; a colorID of 0 leaves both
        // with their layout backgrounds.
        if (colorID != 0) {
            topLayout.setBackgroundResource(colorID);

            if (colorID != R.color.colorPrimary && colorID != 0) {
                if (colorID == R.color.yellow) {
                    com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.yellow));
                    nextButton.setBackgroundResource(R.drawable.btn_yellow);
                } else if (colorID == R.color.pink) {
                    com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.pink));
                    nextButton.setBackgroundResource(R.drawable.btn_pink);
                } else if (colorID == R.color.orange) {
                    com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.orange));
                    nextButton.setBackgroundResource(R.drawable.btn_orange);
                } else if (colorID == R.color.green) {
                    com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.green));
                    nextButton.setBackgroundResource(R.drawable.btn_green);
                }
            } else {
                // Only the default primary color gives the blue button; a nonzero color outside
                // the four named ones leaves nextButton unchanged.
                nextButton.setBackgroundResource(R.drawable.btn_blue);
            }
        }
    }

    /**
     * click events
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        switch (viewId) {
            //top back button
            case R.id.iv_register_back:
                finish();
                break;
            case R.id.iv_clear_phone:
                phoneEditText.getText().clear();
                phoneEditText.requestFocus();
                break;
            //next button
            case R.id.btn_next:
                // With phoneValid false the click does nothing and shows no message.
                if(phoneValid) {
                    if(!onSeekComplete2()) {
                        return;
                    }
                    if(phoneRegistered) {
                        // The entered code is cleared before the dialog, so the user has to type
                        // it again for another attempt.
                        validateCodeEditText.setText("");
                        onCompletion2();
                        return;
                    } else {
                        // Both branches of registerCallback hide this loading view.
                        showLoadingRes(R.string.progress_register);
                        // Sends the phone number, the entered code and AppConstants.defaultAge;
                        // the result goes to registerCallback.
                        ApiRequests.registerUser(phoneEditText.getText().toString(), validateCodeEditText.getText().toString(), AppConstants.defaultAge, registerCallback);

                    }
                }
                break;
            //help
            case R.id.iv_help:
                // Help stays closed until helpCallback has stored a bean with an origin URL.
                if (helpBean == null || TextUtils.isEmpty(helpBean.getOriginUrl())) {
                    return;
                }
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("help_bean", helpBean);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * check validation
     */
    private boolean onSeekComplete2() {

        //check phone number
        if(!phoneValid) {
            // Checks run in the order phone, code, agreement; the first failure shows a toast and
            // returns false, so only one message appears per click.
            if(TextUtils.isEmpty(phoneEditText.getText().toString())) {
                ToastUtils.showToast(this, "请填写手机号");
                return false;
            }

            if(!PhoneUtils.isValidPhone(phoneEditText.getText().toString())) {
                ToastUtils.showToast(this, R.string.wrong_phone);
                return false;
            }
        }

        //check validation code
        if(TextUtils.isEmpty(validateCodeEditText.getText().toString())) {
            ToastUtils.showToast(this, "请填写验证码");
            return false;
        }

        //check agreement
        if(!agreementCheckBox.isChecked()) {
            ToastUtils.showToast(this, "请勾选协议");
            return false;
        }

        return true;
    }

    private void onCompletion2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("手机号已注册");
        builder.setCancelable(true);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This later call overrides the earlier setCancelable(true), so back and outside taps do
        // not close the dialog and only the button dismisses it.
        builder.setCancelable(false);
        AlertDialog aD = builder.create();
        aD.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    public void onLoadMore() {

        // Binds every view and listener that onThemeChanged, onFocusChange, onClick and the HTTP
        // callbacks use.
        topLayout = (RelativeLayout) findViewById(R.id.register_top);

        captchaImage = (ImageView) findViewById(R.id.iv_valicate);

        phoneEditText = (EditText) findViewById(R.id.et_phone);
        phoneEditText.addTextChangedListener(phoneTextWatcher);
        phoneEditText.setOnFocusChangeListener(this);

        backButton = (ImageView) findViewById(R.id.iv_register_back);
        backButton.setOnClickListener(this);

        helpButton = (ImageView) findViewById(R.id.iv_help);
        helpButton.setOnClickListener(this);
        helpButton.setVisibility(View.INVISIBLE);

        clearPhoneView = findViewById(R.id.iv_clear_phone);
        clearPhoneView.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        validateCodeEditText = (EditText) findViewById(R.id.et_valicate);

        agreementCheckBox = (CheckBox) findViewById(R.id.register_agreement);

        registerTipView = (TextView) findViewById(R.id.reg_tip_tv);
        //warning
        warningView = (TextView) findViewById(R.id.reg_warning_tv);
        //login-tip
        SpannableString spanString = new SpannableString(getResources().getString(R.string.register_tip));
        LoginSpan loginSpan = new LoginSpan(this);
        // Makes characters 17 and 18 of the register_tip string (the end index is exclusive) a
        // LoginSpan link; the offsets must match that string resource or setSpan fails or marks
        // the wrong text.
        spanString.setSpan(loginSpan, 17, 19, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        registerTipView.append(spanString);
        // Without LinkMovementMethod the span would be drawn but would not respond to taps.
        registerTipView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spanString1 = new SpannableString(getResources().getString(R.string.agreement));
        UserProtocolSpan userProtocolSpan = new UserProtocolSpan(this);
        // Characters 7 to 22 of the agreement string become a UserProtocolSpan link; the text is
        // appended to the checkbox label, so the same offset rule as above applies.
        spanString1.setSpan(userProtocolSpan, 7, 23, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementCheckBox.append(spanString1);
        agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void retryRequest(int errCode) {

    }

    @Override
    public void onRefresh() {
        // Each refresh replaces the captcha image through captchaCallback.
        ApiRequests.getCaptcha(captchaCallback);
    }

    private final AsyncHttpResponseHandler captchaCallback = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int code, Header[] headers, byte[] bytes) {
            // ApiClient syncs cookies from the captcha response before the image is shown.
            ApiClient.syncCookies();
            // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null)
            // then clears the image view.
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            captchaImage.setImageBitmap(bm);
        }

        @Override
        public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
            // A failed captcha load only shows a toast; the previous image, if any, stays.
            ToastUtils.showToast(RegisterActivity.this, "验证码加载失败");
        }
    };

    private final TextHttpResponseHandler registerCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            hideLoading();

            Intent intent = new Intent(RegisterActivity.this, PassWordActivity.class);
            startActivity(intent);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response,
                               Throwable error) {
            // The error body is parsed as JSON. Only an IllegalStateException type shows the
            // server's own description; other types or an unparseable body show the generic
            // failure text.
            ErrorMessage errorMessage = JsonUtil.fromJson(response, ErrorMessage.class);
            if(errorMessage != null) {
                if("IllegalStateException".equals(errorMessage.getException())){
                    ToastUtils.showToast(RegisterActivity.this, errorMessage.getError_description());
                } else {
                    ToastUtils.showToast(RegisterActivity.this, "注册失败");
                }
            } else {
                ToastUtils.showToast(RegisterActivity.this, "注册失败");
            }
            hideLoading();
            // A failed attempt fetches a new captcha, so the user gets a fresh image for the next
            // try.
            ApiRequests.getCaptcha(captchaCallback);
        }
    };

    /**
     * Set by onFocusChange and cleared when the phone text changes. Empty input shows a warning
     * and clears this flag.
     */
    private boolean phoneValid = false;
    /**
     * Starts true, so until phoneCheckCallback gets a "true" body, the next button shows the
     * already-registered dialog instead of registering. A failed check sets it false, so the
     * server decides at registration.
     */
    private boolean phoneRegistered = true;

    private final AsyncHttpResponseHandler phoneCheckCallback = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int code, Header[] headers, byte[] bytes) {
            // The body must be exactly "true" to mean unregistered; any other text, such as
            // "false" or a JSON object, counts as registered.
            if(new String(bytes).equals("true")) {
                phoneRegistered = false;
            } else {
                phoneRegistered = true;
            }
        }

        @Override
        public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
            phoneRegistered = false;
        }
    };

    /**
     * A failure only logs the body, so the help button stays hidden.
     */
    private TextHttpResponseHandler helpCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers,
                               String responseString, Throwable throwable) {
            LogUtil.logWarn(TAG, "mHelpHandler:" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                               String responseString) {
            helpBean = JsonUtil.fromJson(responseString, HelpBean.class);
            if (helpBean != null && !TextUtils.isEmpty(helpBean.getOriginUrl())) {
                helpButton.setVisibility(View.VISIBLE);
            }
        }

    };
}
