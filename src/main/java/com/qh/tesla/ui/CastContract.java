/*
 * Declares the callbacks through which the cast presenter reports to its screen: HTTP results and
 * errors, devices found and connected, playback position, pause, start, stop and completion
 * events, network changes and the end of initialization.
 */
package com.qh.tesla.ui;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class CastContract {
    interface View2 {
        Context getContext2();

        void onRequestResult(int statusCode, Header[] headers, String response);

        void onRequestError(int statusCode, Header[] headers, String response, Throwable throwable);

        void onPositionChanged(long duration, long position);

        void onDeviceConnected(LelinkServiceInfo info);

        void onDevicesFound(List<LelinkServiceInfo> list);

        void onPauseStateChanged(boolean isPaused);

        void onPlayStarted();

        void onPlayStopped();

        void onCompleted();

        void onNetworkChanged(int networkType);

        void onInitialized();
    }
}
