/*
 * Shows the signed-in user's avatar, nickname, subscribed versions and a now-playing disk icon,
 * and links to screens that change the avatar, nickname and password. onLoadMore binds the views
 * and loads the stored avatar. onRefresh fills in the nickname and the version list.
 * onActivityResult applies results from the avatar picker (request 1) and the nickname editor
 * (request 2). Logout goes through a confirmation dialog, then appends a sign-out record to the
 * JSON list stored under the "statistics" preference. It then clears the session state, broadcasts
 * "user_logout", removes pending downloads and closes the screen. statisticsCallback trims that
 * same stored list when an upload succeeds.
 */
package com.qh.tesla.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.githang.statusbar.StatusBarCompat;
import com.qh.tesla.R;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalActivity extends BaseActivity {

	private RelativeLayout topLayout;
	private Button backButton;
	private ImageView avatarImage;
	private LinearLayout avatarLayout;
	private LinearLayout nicknameLayout;
	private LinearLayout changePwdLayout;
	private LinearLayout logoutLayout;
	private TextView nicknameText;
	private TextView versionText;
	/**
	 * Collects the comma-joined version names that onRefresh shows in versionText.
	 */
	private StringBuilder versionBuilder = new StringBuilder();
	private ImageView diskImage;
	/**
	 * Any callbacks still queued on this handler are dropped in onDestroy.
	 */
	private Handler handler = new Handler();
	private TextHttpResponseHandler statisticsCallback = new TextHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (statusCode == 401 || statusCode == 429) {
				PreferenceUtil.getString(
						PersonalActivity.this.getApplicationContext(),
						"statistics", "[]");
			}
			// Every failure status ends the session: it logs out, clears the stored login user and
			// closes the screen.
			AppContext.getInstance().logout();
			MediaDbManager.getInstance().clearLoginUser();
			PersonalActivity.this.finish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// Reads the queued statistics records, treating a missing preference as an empty list.
			List list = JsonUtil.parseList(PreferenceUtil.getString(
					PersonalActivity.this.getApplicationContext(),
					"statistics", "[]"));
			// An empty queue is left untouched.
			if (list.size() != 0) {
				// Fewer than 10 entries clears the queue. Otherwise the first ten are dropped: 14
				// entries keep subList(10, 14), the last 4, and exactly 10 leaves an empty list.
				if (list.size() < 10) {
					PreferenceUtil.putPreference(
							PersonalActivity.this.getApplicationContext(),
							"statistics", "[]");
				} else {
					PreferenceUtil.putPreference(
							PersonalActivity.this.getApplicationContext(),
							"statistics",
							JsonUtil.toJson(list.subList(10, list.size())));
				}
			}
		}
	};

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_pseronal;
	}

	@Override
	protected void onThemeChanged() {
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));
		int primaryColor = AppContext.getInstance().getPrimaryColor();
		// Zero means no theme, and colorPrimary has no branch below, so in both cases the status
		// bar keeps the colour set on the first line.
		if (primaryColor != 0) {
			topLayout.setBackgroundResource(primaryColor);
			if (primaryColor == R.color.yellow) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.yellow));
			} else if (primaryColor == R.color.pink) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.pink));
			} else if (primaryColor == R.color.orange) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.orange));
			} else if (primaryColor == R.color.green) {
				StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.green));
			}
		}
		updateDiskVisibility(primaryColor);
	}
	
	private void updateDiskVisibility(int primaryColor) {
		// With no player the icon's visibility is left as it is. Otherwise play state 3 shows the
		// icon and any other state hides it.
		if (MediaPlayManager.getInstance(this.getApplicationContext())
				.getPlayer() != null) {
			if (MediaPlayManager.getInstance(this.getApplicationContext())
					.getPlayState() == 3) {
				diskImage.setVisibility(View.VISIBLE);
			} else {
				diskImage.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onAudioChanged() {
		updateDiskVisibility(AppContext.getInstance().getPrimaryColor());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_back_btn:
			finish();
			break;
		case R.id.rl_nickname:
			// Both the nickname and password screens are opened only when a network is available;
			// otherwise a toast is shown.
			if(!DeviceUtil.isNetworkAvailable()){
				ToastUtils.showToast(PersonalActivity.this, R.string.no_net_tag);
			}else{
				// Request code 2 routes the editor's result to the nickname branch of
				// onActivityResult.
				startActivityForResult(new Intent(this, NickNameActivity.class),
						2);
			}
			break;
		case R.id.rl_loginout:
			onPrepared2();
			break;
		// Request code 1 routes the picker's result to the avatar branch of onActivityResult.
		case R.id.rl_avator:
			// 换头像
			startActivityForResult(new Intent(this, SelectAvatorActivity.class),
					1);
			break;
		case R.id.rl_changepwd:
			if(!DeviceUtil.isNetworkAvailable()){
				ToastUtils.showToast(PersonalActivity.this, R.string.no_net_tag);
			}else{
				startActivity(new Intent(this, ChangePwdActivity.class));
			}
			break;
		default:
			break;
		}
	}

	private void onPrepared2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定退出登录？");
		builder.setCancelable(true);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Stats are reported and the sign-out record is queued before logout
						// clears the session. The player is released only while its state is 3.
						BehaviorStats.reportLogout();
						AppContext.getInstance().setAgeSelect(null);
						AppContext.getInstance().setAdShown(false);
						StatisticsReporter.getInstance().reportBatch();
						if (MediaPlayManager.getInstance(
								getApplicationContext()).getPlayer() != null) {
							if (MediaPlayManager
									.getInstance(getApplicationContext())
									.getPlayState() == 3) {
								MediaPlayManager.getInstance(
										getApplicationContext())
										.getPlayer().release();
							}
						}
						// Queues the sign-out record in the "statistics" preference list before
						// the user data is cleared.
						onCompletion2();
						AppContext.getInstance().logout();
						AppContext.getInstance().setCollectedMedPubIds(new ArrayList<Integer>());
						MediaDbManager.getInstance().clearLoginUser();
						PreferenceUtil.putPreference(PersonalActivity.this,
								"already_show", false);
						// Other components listening for "user_logout" are told the session ended.
						Intent intent = new Intent("user_logout");
						sendBroadcast(intent);
						DownloadManager downloadManager = DownloadManager
								.getInstance(PersonalActivity.this);
						// Every task in the downloading queue is removed before the screen closes.
						for (DownloadTask downloadTask : downloadManager.getDownloadingQueue()) {
							downloadManager.removeTask(downloadTask);
						}
						finish();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// This replaces the earlier setting, so the dialog closes only through its two buttons.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void onCompletion2() {
		JSONObject jsonObject = new JSONObject();
		try {
			// The timestamp is set 4000 ms (4 s) before the current time.
			jsonObject.put("time", System.currentTimeMillis() - 4000);
			jsonObject.put("op", "sign-out");
			jsonObject.put("devm", DeviceUtil.getModel());
			jsonObject.put("devs", "Android " + DeviceUtil.getOsVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Read-modify-write of the stored JSON array: a missing preference starts from "[]" and
		// the new record goes at the end.
		String json = PreferenceUtil.getString(this, "statistics",
				"[]");
		List list = JsonUtil.parseList(json);
		list.add(jsonObject);
		PreferenceUtil.putPreference(this, "statistics",
				JsonUtil.toJson(list));
	}

	@Override
	public void onLoadMore() {
		topLayout = (RelativeLayout) findViewById(R.id.personal_top);
		backButton = (Button) findViewById(R.id.personal_back_btn);
		backButton.setOnClickListener(this);
		avatarImage = (ImageView) findViewById(R.id.iv_avatar);
		// Needs only avatarImage, which is bound just above.
		onSeekComplete2();
		avatarLayout = (LinearLayout) findViewById(R.id.rl_avator);
		avatarLayout.setOnClickListener(this);
		nicknameLayout = (LinearLayout) findViewById(R.id.rl_nickname);
		nicknameLayout.setOnClickListener(this);
		changePwdLayout = (LinearLayout) findViewById(R.id.rl_changepwd);
		changePwdLayout.setOnClickListener(this);
		nicknameText = (TextView) findViewById(R.id.my_nickname);
		logoutLayout = (LinearLayout) findViewById(R.id.rl_loginout);
		logoutLayout.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.me_version);
		diskImage = (ImageView)findViewById(R.id.disk);
		diskImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaPlayManager.getInstance(getApplicationContext()).openAudioActivity();
			}
		});
	}

	private void onSeekComplete2() {
		// Stored indexes 0–5 pick headphoto1–6, and a missing value reads as 0; any other value
		// keeps the layout's image.
		switch (PreferenceUtil.getIntOrDefault(this, "settings_avator", 0)) {
		case 0:
			avatarImage.setImageResource(R.drawable.headphoto1);
			break;
		case 1:
			avatarImage.setImageResource(R.drawable.headphoto2);
			break;
		case 2:
			avatarImage.setImageResource(R.drawable.headphoto3);
			break;
		case 3:
			avatarImage.setImageResource(R.drawable.headphoto4);
			break;
		case 4:
			avatarImage.setImageResource(R.drawable.headphoto5);
			break;
		case 5:
			avatarImage.setImageResource(R.drawable.headphoto6);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		nicknameLayout.setClickable(true);
		nicknameText.setText(AppContext.getInstance().getNickname());
		// Keys exactly three characters long are moved to the end in their original order:
		// ["AB12","100","X"] becomes ["AB12","X","100"].
		List<String> cookieKeys = AppContext.getInstance().getCookieKeys();
		List<String> numbers = new ArrayList<String>();
		for (String productId : cookieKeys) {
			if (productId.length() == 3) {
				numbers.add(productId);
			}
		}
		if (numbers.size() > 0) {
			cookieKeys.removeAll(numbers);
		}
		cookieKeys.addAll(numbers);
		if (cookieKeys.size() > 0) {
			for (String productId : cookieKeys) {
				versionBuilder.append(productId + ",");
			}
			// Cuts the trailing comma, so "A,B," is shown as "A,B".
			versionText.setText(versionBuilder.toString().substring(0,
					versionBuilder.toString().length() - 1));
		} else {
			// With no keys, a placeholder text is shown.
			versionText.setText("暂无订购版本");
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// Uses the same 0–5 mapping as onSeekComplete2; a missing "avator" extra reads as
				// 0 and shows headphoto1.
				switch (data.getIntExtra("avator", 0)) {
				case 0:
					avatarImage.setImageResource(R.drawable.headphoto1);
					break;
				case 1:
					avatarImage.setImageResource(R.drawable.headphoto2);
					break;
				case 2:
					avatarImage.setImageResource(R.drawable.headphoto3);
					break;
				case 3:
					avatarImage.setImageResource(R.drawable.headphoto4);
					break;
				case 4:
					avatarImage.setImageResource(R.drawable.headphoto5);
					break;
				case 5:
					avatarImage.setImageResource(R.drawable.headphoto6);
					break;
				default:
					break;
				}
			} else if (requestCode == 2) {
				// The new nickname is read from AppContext's "nickName" value, then
				// "action.nickname" is broadcast so listeners can refresh.
				nicknameText.setText(AppContext.getInstance().getValue("nickName"));
				this.sendBroadcast(new Intent("action.nickname"));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing starts on resume and ends on pause under the same label.
		AnalyticsUtil.onPageStart(this, "个人信息");
	}

	@Override
	protected void onPause() {
		AnalyticsUtil.onPageEnd(this, "个人信息");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any callbacks still queued on the handler once the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void retryRequest(int requestCode) {
		
	}

}
