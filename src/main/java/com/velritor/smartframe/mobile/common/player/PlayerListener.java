package com.velritor.smartframe.mobile.common.player;

import android.view.View;

/**
 * Playback events of PlayBackManager; each gets the play view of the row that is playing.
 */
public interface PlayerListener {
    void onPrepareListener(View v);

    void onPlayListener(View v);

    void onPauseListener(View v);

    void onContinueListener(View v);

    /**
     * Also sent when the file cannot be prepared, with the state set to ERROR.
     */
    void onCompletedListener(View v);
}
