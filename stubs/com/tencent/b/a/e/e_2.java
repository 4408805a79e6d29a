// WeChat open SDK WXAPIFactory (wechat-sdk-android-without-mta 6.8.0, served) under its obfuscated name.
package com.tencent.b.a.e;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class e_2 {

    private e_2() {
    }

    public static c_2 a(Context context, String appId) {
        return new c_2(WXAPIFactory.createWXAPI(context, appId));
    }
}
