/*
 * Lets the user ask for an SMS code for a phone number, and then passes the typed code on to
 * NewPassWordActivity. The two text watchers share the phoneNumberValid and codeLengthValid flags,
 * and each one recomputes whether the next button is enabled. requestCode checks the network and
 * the phone number. It then either sends the code request at once, or, once the shared
 * ImageCheckUtil counter reaches 3, shows a captcha whose token smsCallback checks before sending.
 * A successful send starts a background countdown that relabels the get-code button every second.
 * The countdownIdle flag makes sure only one countdown runs at a time.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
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
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ImageCheckUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.SimpleTextWatcher;
import com.qh.tesla.util.ToastUtils;

/*
* 修改密码
*/
public class ResetPasswordActivity extends BaseActivity implements View.OnFocusChangeListener {
  private EditText phoneEditText;
  private EditText codeEditText;
  private TextView getCodeButton;
  private Button nextButton, backButton;
  private RelativeLayout topLayout;
  private boolean phoneValid;
  /**
   * Remaining countdown seconds. The countdown thread writes it, and the runnables it posts read
   * it on the UI thread. It is set back to 60 after each full run.
   */
  private int countdownSeconds = 60;
  /**
   * True while no countdown is running. Threads test it and clear it under the activity's monitor,
   * so only one countdown runs even when two callers start one.
   */
  private boolean countdownIdle = true;
  /**
   * Set by phoneWatcher and read by both watchers to decide whether the next button is enabled.
   */
  private boolean phoneNumberValid;
  /**
   * Set by codeWatcher and read by both watchers. It starts false, so an untouched code field
   * keeps the next button disabled.
   */
  private boolean codeLengthValid=false;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_resetpwd;
  }

  @Override
  public void onLoadMore() {
    topLayout = (RelativeLayout) findViewById(R.id.reset_pwd_top);
    phoneEditText = (EditText) findViewById(R.id.et_reset_phone);
    phoneEditText.addTextChangedListener(phoneWatcher);
    codeEditText = (EditText) findViewById(R.id.reset_et_messager);
    codeEditText.addTextChangedListener(codeWatcher);
    getCodeButton = (TextView) findViewById(R.id.reset_bt_getcode);
    getCodeButton.setOnClickListener(this);
    nextButton = (Button) findViewById(R.id.reset_btn_next);
    // The button starts disabled because both flags begin false. Only the watchers enable it.
    nextButton.setEnabled(false);
    nextButton.setOnClickListener(this);
    backButton = (Button) findViewById(R.id.reset_back_btn);
    backButton.setOnClickListener(this);

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Uses the same page label as onPageEnd in onPause, so the analytics start and end calls pair
    // up.
    AnalyticsUtil.onPageStart(this, "密码重置");
  }

  @Override
  protected void onPause() {
    AnalyticsUtil.onPageEnd(this, "密码重置");
    super.onPause();

  }

  private TextWatcher phoneWatcher = new SimpleTextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (PhoneUtils.isValidPhone(s.toString())) {
        phoneNumberValid=true;
      }else {
        phoneNumberValid=false;
      }

      // Each watcher checks both flags, because the other field may already be valid. Editing
      // either field can therefore enable or disable the button.
      if (phoneNumberValid && codeLengthValid){
        nextButton.setEnabled(true);
      }else {
        nextButton.setEnabled(false);
      }
    }

  };

  private TextWatcher codeWatcher = new SimpleTextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Only the length is checked here. For example, "12345" counts as valid, while "123" and
      // "1234567" do not, whatever characters they contain.
      if (s.length()>=4 && s.length()<=6){
        codeLengthValid = true;
      }else {
        codeLengthValid = false;
      }

      if (phoneNumberValid && codeLengthValid){
        nextButton.setEnabled(true);
      }else {
        nextButton.setEnabled(false);
      }
    }

  };

  @Override
  public void onRefresh() {

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.reset_back_btn:
        finish();
        break;
      case R.id.reset_bt_getcode:
        // Resets the label before the request. A successful send then starts the countdown, which
        // overwrites the label and disables the button.
        getCodeButton.setText("获取短信验证码");
        getCodeButton.setEnabled(true);
        requestCode();
        break;
      case R.id.reset_btn_next:
        openNewPassword();
        break;
      default:
        break;
    }
  }
  private void openNewPassword() {

    // Only the SMS code is put in the intent. The phone number is not passed to the next screen.
    String MsgCode = codeEditText.getText().toString();
    Intent intent = new Intent(this, NewPassWordActivity.class);
    intent.putExtra("msgCode", MsgCode);
    startActivity(intent);
  }

  private void requestCode() {
    // The network is checked first, so an offline tap neither validates the phone number nor
    // changes the captcha counter.
    if (!DeviceUtil.isNetworkAvailable()) {
      Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
      return;
    }
    if (validatePhone()) {
      // After three failed phone checks the shared counter reads 3, and every later valid tap
      // opens a captcha instead of sending directly.
      if (ImageCheckUtil.getInstance().count.get() >= 3) {
        CaptchaConfiguration config = new CaptchaConfiguration.Builder()
                .captchaId(AppContext.appKey)
                .listener(captchaListener)
                .touchOutsideDisappear(false)  //验证码加载框点击外部是否消失
                .build(this);
        // The captcha result comes back through captchaListener.onValidate. The SMS request is
        // sent only from smsCallback after the server accepts the token.
        Captcha.getInstance().init(config).validate();
      } else {
        // Direct send without a captcha. sendCodeCallback handles the outcome and starts the
        // countdown on success.
        ApiRequests.resetPassword(phoneEditText.getText().toString(), "1234", sendCodeCallback);
      }
    }else {
      // Each rejected phone number raises the shared counter, and validatePhone has already shown
      // the reason.
      ImageCheckUtil.getInstance().increment();
    }
  }

  private void startCountdown() {
    // The countdown runs on a plain thread so it can sleep. Every view change is posted back with
    // runOnUiThread.
    Thread thread = new Thread() {

      @Override
      public void run() {

        boolean started;
        // This is a test-and-set. smsCallback and sendCodeCallback can both start a countdown for
        // one request; only the first thread sees true, and the second thread does nothing at all.
        synchronized (ResetPasswordActivity.this) {
          started = countdownIdle;
          countdownIdle = false;
        }
        if (started) {
          while (countdownSeconds > 0) {
            // The counter is decremented before it is shown, so the labels run from 59 down to 0,
            // about one second apart.
            countdownSeconds--;

            // Once the activity is finishing, the loop stops, but the reset below still runs.
            if (!ResetPasswordActivity.this.isFinishing()) {
              ResetPasswordActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  // The value is read when the runnable runs on the UI thread, not when it was
                  // posted.
                  getCodeButton.setText(countdownSeconds + "秒后重新获取");
                  getCodeButton.setEnabled(false);

                }
              });
            } else {
              break;
            }
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          }

        // Reached after the loop. The counter and button
        // are restored so a new code can be requested.
        countdownSeconds = 60;
        synchronized (ResetPasswordActivity.this) {
          // Clearing the flag under the same monitor lets the next startCountdown call run a new
          // countdown.
          countdownIdle = true;
        }
        if (ResetPasswordActivity.this != null) {
          ResetPasswordActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

              getCodeButton.setText("获取短信验证码");
              getCodeButton.setEnabled(true);
            }
          });
        }
        }
      }
    };
    thread.start();
  }

  /*
   * 图片验证
   */
  CaptchaListener captchaListener = new CaptchaListener() {
    @Override
    public void onValidate(String result, String validate, String message) {
      // An empty validate string means the captcha was not passed. Otherwise the token is checked
      // by the server through smsCallback.
      if (!TextUtils.isEmpty(validate)) {
        ApiRequests.validateCaptcha(validate, smsCallback);

      } else {
        Toast.makeText(getApplicationContext(), "验证失败", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onError(int errorCode, String message) {
      Toast.makeText(ResetPasswordActivity.this, "验证出错" + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onReady() {

    }
  };
  TextHttpResponseHandler smsCallback = new TextHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse) {
      JSONObject result = JSONObject.parseObject(rawJsonResponse);
      // getBooleanValue yields false when "result" is missing, so only an explicit true sends the
      // SMS request and starts the countdown.
      if (result.getBooleanValue("result")) {
        ApiRequests.resetPassword(phoneEditText.getText().toString(), "1234", sendCodeCallback);
        startCountdown();
      } else {
        Toast.makeText(getApplicationContext(), "验证失败，请重新验证", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

      Toast.makeText(getApplicationContext(), "验证失败，请重新验证", Toast.LENGTH_LONG).show();
    }
  };
  private final TextHttpResponseHandler sendCodeCallback = new TextHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
      hideLoading();
      // Cookies are synced before the countdown starts on a successful send.
      ApiClient.syncCookies();
      startCountdown();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      hideLoading();
      // If the body cannot be parsed into an ErrorMessage, the generic "发送失败" toast is shown.
      ErrorMessage errorMessage = JsonUtil.fromJson(responseString, ErrorMessage.class);
      if (errorMessage != null) {
        // An IllegalStateException whose description contains "相关的用户信息不存在" takes the success path.
        // Cookies are synced and the countdown starts, with no toast.
        if (errorMessage.getException().equals("IllegalStateException")) {
          if (!TextUtils.isEmpty(errorMessage.getError_description()) && errorMessage
                  .getError_description().contains("相关的用户信息不存在")) {
            ApiClient.syncCookies();
            startCountdown();
            return;
          }
          ToastUtils.showToast(ResetPasswordActivity.this, errorMessage.getError_description());
        } else if (errorMessage.getException().equals("CaptchaServiceException")) {
          ToastUtils.showToast(ResetPasswordActivity.this, "验证码错误");
        } else {
          ToastUtils.showToast(ResetPasswordActivity.this, "发送失败");
        }
      } else {
        ToastUtils.showToast(ResetPasswordActivity.this, "发送失败");
      }
    }
  };
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Runs only when the field loses focus, and then records whether the number passes
    // PhoneUtils.isValidPhone.
    if (!hasFocus) {
      if (!PhoneUtils.isValidPhone(phoneEditText.getText().toString())) {
        ToastUtils.showToast(this, "手机号格式有误");
        phoneValid = false;
      } else {
        phoneValid = true;
      }
    }

  }

  private boolean validatePhone() {
    // The empty check comes first so that an empty field gets its own message rather than the
    // format error.
    if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
      ToastUtils.showToast(this, "请填写手机号");
      return false;
    }
    if (!PhoneUtils.isValidPhone(phoneEditText.getText().toString())) {
      ToastUtils.showToast(this, "手机号格式有误");
      return false;
    }
    return true;
  }

  private final AsyncHttpResponseHandler rawCallback = new AsyncHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] rawResponse) {

      String ret = new String(rawResponse);
      ApiClient.syncCookies();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] rawResponse, Throwable throwable) {

    }

  };

  @Override
  protected void onThemeChanged() {
    // The status bar is set to the white colour resource.
    int textColorPrimary = getResources().getColor(R.color.white);
    com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, textColorPrimary);
  }



  @Override
  protected void onAudioChanged() {

  }

  @Override
  protected void retryRequest(int retryCode) {
    // A retry runs the whole requestCode path again, including the network check, the phone check
    // and the captcha threshold.
    requestCode();
  }

}
