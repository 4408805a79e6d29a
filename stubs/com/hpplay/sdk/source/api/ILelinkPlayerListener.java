// Stand-in for the Lelink cast SDK (not served): playback on the TV.
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
    void onLoading();
    void onStart();
    void onPause();
    void onCompletion();
    void onStop();
    void onSeekComplete(int position);
    void onInfo(int what, int extra);
    void onInfo(int what, String extra);
    void onError(int what, int extra);
    void onVolumeChanged(float percent);
    /** Both in seconds. */
    void onPositionUpdate(long duration, long position);
}
