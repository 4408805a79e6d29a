package com.qh.tesla.api;

import com.c.a.a.a_2;
import com.qh.tesla.app.AppContext;

import b.a.a.a.g.d_2;

public class HttpSender {
	/**
	 * 向服务器发起post请求
	 * 
	 * @param url 请求url
	 * @param entity 请求对象(参数)
	 * @param handler 处理回调
	 */
	public static void post(String url, d_2 entity, RetryResponseHandler handler) {
		// getStackTrace()[0] is this method, so a retry calls post again with the same handler.
		handler.setRequest(url, entity);
		// 记下当前类名和方法名, 供重试时反射调用
		handler.setRetryTarget(HttpSender.class.getName(), new Exception()
				.getStackTrace()[0].getMethodName());

		a_2 client = new a_2();
		// The token is read on every call, so a replayed request picks up the refreshed token.
		client.a("Authorization", "Bearer " + AppContext.getInstance().getAccessToken());
		client.a("code", AppContext.getInstance().getAppSignature());
		client.a("Android");
		client.a(AppContext.getInstance(), url, entity, "application/json", handler);
	}
}
