// Stand-in for the Aliyun legacy VOD SDK (not served): the old player's state.
package com.aliyun.vodplayer.media;

public interface IAliyunVodPlayer {
    enum PlayerState { Idle, Prepared, Started, Paused, Stopped, Completed, Error }

    PlayerState getPlayerState();
}
