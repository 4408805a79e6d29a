package com.qh.tesla.api;

import android.os.Looper;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;

import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * Refreshes the access token synchronously (RetryResponseHandler runs it on a background thread
 * and then replays the request).
 */
public class TokenRefresher {

    private static final TokenRefresher instance = new TokenRefresher();

    public static TokenRefresher getInstance() {
        return instance;
    }

    /** Returns once oauth/token has answered; on success the new tokens are stored. */
    public synchronized void refreshToken() {
        if (Looper.myLooper() == null) Looper.prepare(); // callers' worker threads: loopj builds its handlers on a Looper
        ApiRequests.refreshTokenV2(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Map map = JsonUtil.parseMap(responseString);
                if (map == null || map.get("access_token") == null) {
                    return;
                }
                AppContext.getInstance().setAccessToken(map.get("access_token").toString());
                if (map.get("refresh_token") != null) {
                    AppContext.getInstance().setRefreshToken(map.get("refresh_token").toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.logWarn("TokenRefresher", "refresh failed: " + statusCode + " " + responseString);
            }
        });
    }
}
