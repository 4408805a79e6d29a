// loopj RequestParams (served) under its obfuscated name.
package com.c.a.a;

import com.loopj.android.http.RequestParams;

public class r extends RequestParams {
}
