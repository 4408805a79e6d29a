// loopj AsyncHttpClient (served) under its obfuscated name: a(..) = addHeader, setUserAgent, post; b(..) = get.
package com.c.a.a;

import android.content.Context;
import com.loopj.android.http.AsyncHttpClient;
import cz.msebera.android.httpclient.HttpEntity;

public class a_2 extends AsyncHttpClient {

    public void a(String header, String value) {
        addHeader(header, value);
    }

    public void a(String userAgent) {
        setUserAgent(userAgent);
    }

    public void a(Context context, String url, HttpEntity entity, String contentType, c_2 handler) {
        post(context, url, entity, contentType, handler);
    }

    public void b(String url, c_2 handler) {
        get(url, handler);
    }
}
