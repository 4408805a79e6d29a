/*
 * Sends authenticated JSON POST requests through a new AsyncHttpClient and registers itself on the
 * handler as the target to call again on retry.
 */
package com.qh.tesla.api;

import com.loopj.android.http.AsyncHttpClient;
import com.qh.tesla.app.AppContext;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

public class HttpSender {
	/**
	 * 向服务器发起post请求
	 * 
	 * @param url 请求url
	 * @param entity 请求对象(参数)
	 * @param handler 处理回调
	 */
	public static void post(String url, ByteArrayEntity entity, RetryResponseHandler handler) {
		// Storing the url and body lets the handler resend the same request after a 401.
		handler.setRequest(url, entity);
		// 记下当前类名和方法名, 供重试时反射调用
		handler.setRetryTarget(HttpSender.class.getName(), new Exception()
				.getStackTrace()[0].getMethodName());

		AsyncHttpClient client = new AsyncHttpClient();
		// Headers are read on every call, so a retry that re-enters this method sends the token
		// AppContext holds at that moment.
		client.addHeader("Authorization", "Bearer " + AppContext.getInstance().getAccessToken());
		client.addHeader("code", AppContext.getInstance().getAppSignature());
		client.setUserAgent("Android");
		client.post(AppContext.getInstance(), url, entity, "application/json", handler);
	}
}
