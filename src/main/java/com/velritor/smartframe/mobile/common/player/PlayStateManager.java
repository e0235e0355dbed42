package com.velritor.smartframe.mobile.common.player;

/**
 * The state of the voice player, shared by the voice list and PlayBackManager.
 */
public class PlayStateManager {
    public static final int PLAYING = 10;
    public static final int PAUSED = 20;
    public static final int COMPLETED = 30;
    public static final int ERROR = 40;

    private static final PlayStateManager instance = new PlayStateManager();
    /**
     * Starts as COMPLETED, so pauseVoice does nothing before the first play.
     */
    private int curPlayState = COMPLETED;

    public static PlayStateManager getInstance() {
        return instance;
    }

    public int getCurPlayState() {
        return curPlayState;
    }

    public void setCurPlayState(int curPlayState) {
        this.curPlayState = curPlayState;
    }
}
