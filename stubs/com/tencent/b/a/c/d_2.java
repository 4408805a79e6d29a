// WeChat open SDK WXLaunchMiniProgram (served) under its obfuscated name; a_2 = Req.
package com.tencent.b.a.c;

public final class d_2 {

    private d_2() {
    }

    public static class a_2 {
        public String c; // userName
        public String d; // path
        public int e; // miniprogramType
    }
}
