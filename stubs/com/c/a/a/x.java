// loopj TextHttpResponseHandler (served) under its obfuscated name: the body is decoded with
// getCharset() (UTF-8 unless set) and handed on to the String forms of a(..).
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
