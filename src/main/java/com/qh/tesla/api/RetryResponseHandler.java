/*
 * Wraps loopj text responses so a 401 on a recorded request refreshes the access token and resends
 * the request once. The sender must call setRequest and setRetryTarget first; otherwise a 401 goes
 * straight to handleFailure. The refresh runs on a shared background thread. The resend is posted
 * through the static Handler, which looks up the stored target by reflection and invokes it with
 * this same handler, so the retrying flag carries into the second attempt.
 */
package com.qh.tesla.api;

import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

public abstract class RetryResponseHandler extends TextHttpResponseHandler {

	/**
	 * True from a 401-triggered retry until the next success or failure. It blocks a second retry,
	 * so a repeated 401 ends in handleFailure.
	 */
	private boolean retrying;
	/**
	 * Created when the class is initialized, so it posts to the looper of the thread that first
	 * loads this class.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * One thread shared by every handler, so token refreshes run one after another.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private String requestUrl;
	private ByteArrayEntity request;
	private String callbackClass;
	private String callbackMethod;

	public void setRequest(String url, ByteArrayEntity entity) {
		requestUrl = url;
		request = entity;
	}

	public void setRetryTarget(String targetClass, String targetMethod) {
		callbackClass = targetClass;
		callbackMethod = targetMethod;
	}

	public void retry() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// 重新获取token在后台线程
					TokenRefresher.getInstance().refreshToken();
					// 重新发起调用在主线程
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// The target must be a public static method taking (String, ByteArrayEntity,
								// RetryResponseHandler), because it is invoked with a null
								// receiver.
								Class<?> targetClass = Class.forName(callbackClass);
								Method targetMethod = targetClass.getMethod(
										callbackMethod, String.class,
										ByteArrayEntity.class,
										RetryResponseHandler.class);
								targetMethod.invoke(null, requestUrl, request,
										RetryResponseHandler.this);
							} catch (Exception e) {
								e.printStackTrace();
								failRetry(e);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					failRetry(e);
				}
			}
		});
	}

	private void failRetry(final Throwable error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				retrying = false;
				// Reported as a 401 with null headers and body, so handleFailure implementations
				// must accept nulls.
				handleFailure(401, null, null, error);
			}
		});
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, String responseBody,
			Throwable error) {
		// 401时刷新token后重试一次
		if (401 == statusCode && !retrying
				&& !TextUtils.isEmpty(requestUrl) && null != request
				&& !TextUtils.isEmpty(callbackClass)
				&& !TextUtils.isEmpty(callbackMethod)) {
			retrying = true;
			retry();
			return;
		}
		retrying = false;
		handleFailure(statusCode, headers, responseBody, error);
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, String content) {
		// Clearing the flag lets a later 401 on this handler trigger a fresh retry.
		retrying = false;
		handleSuccess(statusCode, headers, content);
	}

	public abstract void handleSuccess(int statusCode, Header[] headers,
			String content);

	public abstract void handleFailure(int statusCode, Header[] headers,
			String responseBody, Throwable error);
}
