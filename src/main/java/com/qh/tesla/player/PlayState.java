package com.qh.tesla.player;

/**
 * State of the TV cast kept by CastPresenter: 1 playing, 2 paused, 3 stopped (also when no cast
 * runs). Not the same numbers as MediaPlayManager's local player state.
 */
public class PlayState {
    private static final PlayState instance = new PlayState();
    private int state = 3;

    public static PlayState getInstance() {
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
