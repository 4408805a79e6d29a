// Stand-in for Fast Android Networking's AndroidNetworking (not served): measures no bandwidth, so never calls back.
package com.androidnetworking;

import com.androidnetworking.f.c_2;

public final class a_2 {

    private a_2() {
    }

    /** addConnectionQualityChangeListener */
    public static void a(c_2 listener) {
    }

    /** removeConnectionQualityChangeListener */
    public static void a() {
    }
}
