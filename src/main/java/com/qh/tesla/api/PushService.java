/*
 * Calls the push and message endpoints of the TV API for the logged-in user: binding the JPush
 * registration id, paging and indexing messages, and marking a message read. Every request needs a
 * non-empty user sub from the AppContext singleton. bindDevice, fetchMessages and
 * fetchMessageIndex go through HttpSender, so a 401 refreshes the token and resends once. markRead
 * builds its own client and gets no retry. The preference key "jpush_bind_user" links bindDevice
 * to BindDeviceHandler, which records the bound user on success so later calls for that user stop
 * early.
 */
package com.qh.tesla.api;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PreferenceUtil;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

public class PushService {
	// 格式化后用于请求api的url
	private static final String apiUrlFormat = ApiClient.tvUrl;

	/**
	 * 发送设备id
	 */
	public static void bindDevice() {
		// 获取AppContext
		AppContext appContext = AppContext.getInstance();
		if (appContext == null) {
			return;
		}
		// 获取上次绑定的用户sub
		String lastSub = PreferenceUtil.getString(appContext, "jpush_bind_user", "");
		// 获取当前sub
		String userSub = appContext.getUserSub();
		// 获取不到sub, 那就算了
		if (TextUtils.isEmpty(userSub)) {
			return;
		}
		// 获取不到token, 那就算了
		String accessToken = appContext.getAccessToken();
		if (TextUtils.isEmpty(accessToken)) {
			return;
		}
		// 绑定用户没换, 那就算了
		if (userSub.equals(lastSub)) {
			return;
		}
		// 获取设备id
		String deviceId = JPushInterface.getRegistrationID(appContext);
		// 如果设备id为空, 那就算了
		if (TextUtils.isEmpty(deviceId)) {
			return;
		}
		// 格式化发送设备id的url
		String url = String.format(apiUrlFormat, "push/insert");
		// 构造请求参数
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userSub);
			jsonObject.put("deviceId", deviceId);
			jsonObject.put("mark", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 指定编码方式
		try {
			byte[] content = jsonObject.toString().getBytes("UTF-8");
			ByteArrayEntity paramEntity = new ByteArrayEntity(content);
			paramEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			// A new BindDeviceHandler per request keeps its retry flag and stored request separate
			// from any other call.
			HttpSender.post(url, paramEntity, new BindDeviceHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param start 页起始
	 * @param end 页结束
	 * @param handler 处理回调
	 */
	public static void fetchMessages(int start, int end, RetryResponseHandler handler) {
		AppContext appContext = AppContext.getInstance();
		if (appContext == null) {
			return;
		}
		String userSub = appContext.getUserSub();
		// Without a user sub this returns without touching the handler, so the caller gets no
		// callback at all.
		if (TextUtils.isEmpty(userSub)) {
			return;
		}
		String url = String.format(apiUrlFormat, "messages/getByUserId");
		try {
			// 构造请求参数
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("userId", userSub);
				// start and end are sent as given; nothing here checks their order or range.
				jsonObject.put("start", start);
				jsonObject.put("end", end);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ByteArrayEntity paramEntity = null;
			try {
				byte[] content = jsonObject.toString().getBytes("UTF-8");
				paramEntity = new ByteArrayEntity(content);
				paramEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpSender.post(url, paramEntity, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取消息索引
	 * 
	 * @param handler 处理回调
	 */
	public static void fetchMessageIndex(RetryResponseHandler handler) {
		AppContext appContext = AppContext.getInstance();
		if (appContext == null) {
			return;
		}
		String userSub = appContext.getUserSub();
		if (TextUtils.isEmpty(userSub)) {
			return;
		}
		String url = String.format(apiUrlFormat, "messages/getIndex");
		try {
			// 构造请求参数
			JSONObject jsonObject = new JSONObject();
			try {
				// The position field is the same fixed string on every index request; only userId
				// varies.
				jsonObject.put("position", "02");
				jsonObject.put("userId", userSub);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ByteArrayEntity paramEntity = null;
			// 指定编码方式
			try {
				byte[] content = jsonObject.toString().getBytes("UTF-8");
				paramEntity = new ByteArrayEntity(content);
				paramEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Unlike fetchMessages, an encoding failure here stops before anything is posted.
				return;
			}
			HttpSender.post(url, paramEntity, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标记消息已读
	 * 
	 * @param msg 消息
	 */
	public static void markRead(MessageBean msg) {
		if (msg == null) {
			return;
		}
		// A null, empty or "0" isRead counts as unread. Any other value, such as "1", counts as
		// already read and sends nothing.
		if (!TextUtils.isEmpty(msg.getIsRead()) && !"0".equals(msg.getIsRead())) {
			LogUtil.logWarn("JPush", "has flag read");
			return;
		}
		AppContext appContext = AppContext.getInstance();
		if (appContext == null) {
			return;
		}
		String userSub = appContext.getUserSub();
		if (TextUtils.isEmpty(userSub)) {
			return;
		}
		// A positive id selects a GET on messages/read/ with the id appended. Otherwise the
		// message is identified by its messageId in a JSON POST to messages/readque.
		if (msg.getId() > 0) {
			try {
				// The path is formatted first and the id appended after it, so id 42 gives the
				// formatted messages/read/ url followed by 42.
				String url = String.format("%s%d",
						String.format(apiUrlFormat, "messages/read/"),
						msg.getId());
				// A plain AsyncHttpResponseHandler sends the same headers as HttpSender, but a 401
				// here is only logged, never refreshed or retried.
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Authorization",
						"Bearer " + AppContext.getInstance().getAccessToken());
				client.addHeader("code",
						AppContext.getInstance().getAppSignature());
				client.setUserAgent("Android");
				client.get(url, new AsyncHttpResponseHandler() {
					// The response body is ignored, and the local msg object is not updated on
					// success.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Failures that carry no Throwable are dropped without logging.
						if (error == null) {
							return;
						}
						LogUtil.logWarn("JPush", String.format(
								"flag read onFailure:%s", error));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				String url = String.format(apiUrlFormat, "messages/readque");
				// 构造请求参数
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userSub);
				jsonObject.put("messageId", msg.getMessageId());

				ByteArrayEntity paramEntity = null;
				// 指定编码方式
				try {
					byte[] content = jsonObject.toString().getBytes("UTF-8");
					paramEntity = new ByteArrayEntity(content);
					paramEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				// Same headers as the GET branch; the body carries both userId and messageId.
				AsyncHttpClient client = new AsyncHttpClient();
				client.addHeader("Authorization",
						"Bearer " + AppContext.getInstance().getAccessToken());
				client.addHeader("code", AppContext.getInstance()
						.getAppSignature());
				client.setUserAgent("Android");
				client.post(AppContext.getInstance(), url, paramEntity, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (error == null) {
							return;
						}
						LogUtil.logWarn("JPush", String.format(
								"flag read onFailure:%s", error));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送设备id的处理回调
	 */
	static class BindDeviceHandler extends RetryResponseHandler {

		/**
		 * Stores the sub read at success time. bindDevice compares against this value to skip
		 * rebinding the same user.
		 */
		@Override
		public void handleSuccess(int statusCode, Header[] headers, String content) {
			// 获取当前sub
			String userSub = AppContext.getInstance().getUserSub();
			// 保存设备id没有问题, 当做已经保存
			PreferenceUtil.putPreference(AppContext.getInstance(), "jpush_bind_user", (Object) userSub);
		}

		@Override
		public void handleFailure(int statusCode, Header[] headers, String content, Throwable error) {
			if (error == null) {
				return;
			}
			LogUtil.logWarn("JPush", String.format("bindDevice onFailure:%s", error));
		}
	}
}
