// Stand-in for Fast Android Networking's AndroidNetworking (not served): measures no bandwidth, so never calls back.
package com.androidnetworking;

import com.androidnetworking.interfaces.ConnectionQualityChangeListener;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static void setConnectionQualityChangeListener(ConnectionQualityChangeListener listener) {
    }

    public static void removeConnectionQualityChangeListener() {
    }
}
