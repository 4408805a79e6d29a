// loopj AsyncHttpResponseHandler (android-async-http 1.4.11, served) under its obfuscated name.
package com.c.a.a;

import b.a.a.a.e_2;
import b.a.a.a.k.b_2;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public abstract class c_2 extends AsyncHttpResponseHandler {

    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody);

    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, wrap(headers), responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, wrap(headers), responseBody, error);
    }

    private static b.a.a.a.Header[] wrap(Header[] headers) {
        if (headers == null) {
            return null;
        }
        b.a.a.a.Header[] wrapped = new b.a.a.a.Header[headers.length];
        for (int i = 0; i < headers.length; i++) {
            wrapped[i] = new b_2(headers[i].getName(), headers[i].getValue());
        }
        return wrapped;
    }
}
