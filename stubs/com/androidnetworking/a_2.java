// Stand-in for Fast Android Networking's AndroidNetworking (not served): a(listener) sets and a() removes
// the connection-quality listener; no bandwidth is measured here, so it is never called back.
package com.androidnetworking;

import com.androidnetworking.f.c_2;

public final class a_2 {

    private a_2() {
    }

    public static void a(c_2 listener) {
    }

    public static void a() {
    }
}
