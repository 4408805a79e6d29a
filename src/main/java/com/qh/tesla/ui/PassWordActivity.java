/*
 * Lets the user enter a password, request a verification code and activate an account. onLoadMore
 * binds the views and routes their clicks to onClick, so it must run before onThemeChanged or
 * onRefresh touch those fields. onThemeChanged recolours the header, the status bar and both
 * buttons from AppContext's primary colour. A background countdown thread shares countdownSeconds
 * and countdownRunning with UI-thread updates and keeps the code button locked while it runs. The
 * complete button checks the password, shows a loading view and calls ApiRequests.activateAccount;
 * a 200 reply opens RegisterOkActivity with the returned nickname.
 */
package com.qh.tesla.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.TextHttpResponseHandler;
import com.githang.statusbar.StatusBarCompat;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.User;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.ToastUtils;

public class PassWordActivity extends BaseActivity {

	private RelativeLayout topLayout;
	private Button getCodeButton;
	private Button completeButton;
	private EditText passwordInput;
	private Button backButton;

	public boolean busy = false;

	/**
	 * True lets the next countdown thread run its loop; the thread sets it false after the loop
	 * and back to true once it resets.
	 */
	private boolean countdownRunning = true;
	/**
	 * Seconds left in the current countdown; the worker decrements it once a second and resets it
	 * to 60 when it ends.
	 */
	private int countdownSeconds = 60;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_password;
	}

	@Override
	protected void onThemeChanged() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
		int primaryColor = AppContext.getInstance().getPrimaryColor();
		// Zero means no theme is stored, so the status bar keeps colorPrimary and the buttons keep
		// their layout backgrounds.
		if (primaryColor != 0) {
			// The stored value is a colour resource id, so it is used directly as the header
			// background.
			topLayout.setBackgroundResource(primaryColor);
			if (primaryColor == R.color.colorPrimary || primaryColor == 0) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
				completeButton.setBackgroundResource(R.drawable.btn_blue);
				getCodeButton.setBackgroundResource(R.drawable.btn_blue);
			} else if (primaryColor == R.color.yellow) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.yellow));
				completeButton.setBackgroundResource(R.drawable.btn_yellow);
				getCodeButton.setBackgroundResource(R.drawable.btn_yellow);
			} else if (primaryColor == R.color.pink) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.pink));
				completeButton.setBackgroundResource(R.drawable.btn_pink);
				getCodeButton.setBackgroundResource(R.drawable.btn_pink);
			} else if (primaryColor == R.color.orange) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.orange));
				completeButton.setBackgroundResource(R.drawable.btn_orange);
				getCodeButton.setBackgroundResource(R.drawable.btn_orange);
			} else if (primaryColor == R.color.green) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.green));
				completeButton.setBackgroundResource(R.drawable.btn_green);
				getCodeButton.setBackgroundResource(R.drawable.btn_green);
			}
		}
	}

	@Override
	protected void onAudioChanged() {
	}

	@Override
	public void onLoadMore() {
		topLayout = (RelativeLayout) findViewById(R.id.password_top);

		getCodeButton = (Button) findViewById(R.id.bt_getcode);
		getCodeButton.setOnClickListener(this);
		completeButton = (Button) findViewById(R.id.btn_compelete);
		completeButton.setOnClickListener(this);
		passwordInput = (EditText) findViewById(R.id.et_pwd);
		backButton = (Button) findViewById(R.id.password_back_btn);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onRefresh() {
		// Starts the countdown straight away, so the code button stays disabled and grey for the
		// first 60 seconds.
		onCompletion2();
		getCodeButton.setBackgroundResource(R.drawable.btn_gray);
		getCodeButton.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_getcode:
			// The countdown clears clickability, so taps while it runs are ignored here.
			if (!getCodeButton.isClickable()) {
				break;
			}
			getCodeButton.setText(getResources().getText(R.string.getcode));
			getCodeButton.setClickable(false);
			// The countdown is started before the code request, so the button is locked even if
			// the request fails.
			onCompletion2();
			onPrepared2();
			break;
		case R.id.btn_compelete:
			// Activation is sent only when the password field passes the emptiness check.
			if (onSeekComplete2()) {
				showLoadingRes(R.string.progress_register);
				ApiRequests.activateAccount(passwordInput.getText().toString(),
						registerCallback);
			}
			break;
		case R.id.password_back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	private final TextHttpResponseHandler registerCallback = new TextHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			hideLoading();
			ToastUtils.showToast(PassWordActivity.this, "激活失败");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			hideLoading();
			// Only a 200 status opens the success screen, but daily activity is reported for any
			// status that reaches onSuccess.
			if (statusCode == 200) {
				User user = JsonUtil.fromJson(responseString, User.class);
				Intent intent = new Intent(PassWordActivity.this,
						RegisterOkActivity.class);
				Bundle bundle = new Bundle();
				// The nickname parsed from the reply's User JSON is passed under the key
				// "nickName".
				bundle.putString("nickName", user.getNickName());
				intent.putExtras(bundle);
				PassWordActivity.this.startActivity(intent);
			}
			StatisticsReporter.getInstance().reportDailyActive();
		}
	};

	/**
	 * A failed send only shows a toast; the running countdown is not stopped, so the button
	 * unlocks after the full wait.
	 */
	private final TextHttpResponseHandler sendCodeCallback = new TextHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			ToastUtils.showToast(PassWordActivity.this, "发送失败");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
		}
	};

	private void onPrepared2() {
		ApiRequests.registerPassword(sendCodeCallback);
	}

	private boolean onSeekComplete2() {
		// On failure, a toast asks for the password and the field takes focus.
		if (PhoneUtils.isEmpty(passwordInput.getText().toString())) {
			ToastUtils.showToast(this, R.string.tip_please_input_pwd);
			passwordInput.requestFocus();
			return false;
		}
		return true;
	}

	// 开始倒计时
	private void onCompletion2() {
		// Each second the loop decrements the counter and posts a label update, so starting from
		// 60 the first label reads 59 and the loop ends at 0. If the activity is finishing, the
		// loop breaks early. The button is re-enabled in both cases.
		new Thread() {
			@Override
			public void run() {
				if (countdownRunning) {
					while (countdownSeconds > 0) {
						countdownSeconds--;
						if (!PassWordActivity.this.isFinishing()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getCodeButton.setText(countdownSeconds
											+ "秒后重新获取");
									getCodeButton.setClickable(false);
									getCodeButton
											.setBackgroundResource(R.drawable.btn_gray);
								}
							});
						} else {
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupted sleep ends the thread through an unchecked exception,
							// so the reset below does not run.
							throw new RuntimeException(e);
						}
					}
					countdownRunning = false;
				}
				// The reset lets the next countdown start again from 60 seconds.
				countdownSeconds = 60;
				countdownRunning = true;

				if (PassWordActivity.this != null) {
					// Restores the normal label, the blue background and clickability on the UI
					// thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getCodeButton.setText(getResources().getText(
									R.string.getcode));
							getCodeButton.setClickable(true);
							getCodeButton
									.setBackgroundResource(R.drawable.btn_blue);
						}
					});
				}
			};
		}.start();
	}

	@Override
	protected void retryRequest(int requestCode) {
	}

}
