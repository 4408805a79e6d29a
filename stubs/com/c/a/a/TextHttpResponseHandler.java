// loopj TextHttpResponseHandler under the obfuscated package with its real name: an x calling onSuccess/onFailure.
package com.c.a.a;

import b.a.a.a.Header;
import b.a.a.a.e_2;

public abstract class TextHttpResponseHandler extends x {

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public void a(int statusCode, e_2[] headers, String responseString) {
        onSuccess(statusCode, (Header[]) headers, responseString);
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, (Header[]) headers, responseString, throwable);
    }
}
