// WeChat open SDK IWXAPI (served) under its obfuscated name: a() = isWXAppInstalled, a(req) = sendReq.
package com.tencent.b.a.e;

import com.tencent.b.a.c.d_2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class c_2 {
    private final IWXAPI api;

    c_2(IWXAPI api) {
        this.api = api;
    }

    // Called once before the others, its result unused: nothing to do here.
    public void c() {
    }

    public boolean a() {
        return api.isWXAppInstalled();
    }

    public boolean a(d_2.a_2 req) {
        WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
        launch.userName = req.c;
        launch.path = req.d;
        launch.miniprogramType = req.e;
        return api.sendReq(launch);
    }
}
