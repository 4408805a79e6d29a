// loopj TextHttpResponseHandler (served) under its obfuscated name: decodes the body with loopj's own helper.
package com.c.a.a;

import b.a.a.a.e_2;

public abstract class x extends c_2 {

    public abstract void a(int statusCode, e_2[] headers, String responseString);

    public abstract void a(int statusCode, e_2[] headers, String responseString, Throwable throwable);

    @Override
    public void a(int statusCode, e_2[] headers, byte[] responseBody) {
        a(statusCode, headers, text(responseBody));
    }

    @Override
    public void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, headers, text(responseBody), error);
    }

    private String text(byte[] body) {
        return com.loopj.android.http.TextHttpResponseHandler.getResponseString(body, getCharset());
    }
}
