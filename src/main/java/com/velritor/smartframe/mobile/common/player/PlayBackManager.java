/*
 * Singleton that drives one MediaPlayer for the voice list. playVoice resets and prepares the file
 * synchronously, starts it, sets the shared PlayStateManager state and tells the listener. It then
 * posts a progress task that reposts itself every 200 ms on the given handler until the state
 * leaves PLAYING; pauseVoice and completion remove that task and report through the listener.
 * setPlayerListener and setCurView must come before playVoice, since every path calls
 * playerListener and tags curView.
 */
package com.velritor.smartframe.mobile.common.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;

/**
 * Plays one voice share at a time from a local file. While playing it sends the position to the
 * list's handler (obj = play view, arg1 = ms) and keeps it in the play view's
 * R.id.sharevoice_content_tv tag, which the list reads when it binds the playing row.
 */
public class PlayBackManager {
    private static final int PROGRESS_INTERVAL = 200;
    private static final PlayBackManager instance = new PlayBackManager();

    private MediaPlayer mediaPlayer;
    private PlayerListener playerListener;
    private ShareRecordsModel.Records currentRecord;
    private View curView;
    private Handler uiHandler;

    /**
     * The state check comes first, so a tick still queued after a pause or completion does nothing
     * and stops the chain; otherwise ticks at about 0, 200 and 400 ms store and send those
     * positions.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (PlayStateManager.getInstance().getCurPlayState() != PlayStateManager.PLAYING) {
                return;
            }
            int position = mediaPlayer.getCurrentPosition();
            curView.setTag(R.id.sharevoice_content_tv, position);
            Message msg = uiHandler.obtainMessage();
            msg.obj = curView;
            msg.arg1 = position;
            uiHandler.sendMessage(msg);
            uiHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public static PlayBackManager getInstance() {
        return instance;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public ShareRecordsModel.Records getCurrentRecord() {
        return currentRecord;
    }

    public void setCurrentRecord(ShareRecordsModel.Records currentRecord) {
        this.currentRecord = currentRecord;
    }

    public void setCurView(View curView) {
        this.curView = curView;
        // Resets the stored position to 0 so the newly bound row starts from the beginning.
        curView.setTag(R.id.sharevoice_content_tv, 0);
    }

    /**
     * Plays the file from the start; the handler must run on the main looper.
     */
    public void playVoice(String localPath, Handler uiHandler) {
        // Drops any tick pending on the previous handler; otherwise the same task could keep
        // running on two handlers after a switch.
        if (this.uiHandler != null) {
            this.uiHandler.removeCallbacks(progressTask);
        }
        this.uiHandler = uiHandler;
        // The player and its completion listener are made once and then reused; the listener reads
        // the uiHandler field, so it always uses the latest handler.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayBackManager.this.uiHandler.removeCallbacks(progressTask);
                    PlayStateManager.getInstance().setCurPlayState(PlayStateManager.COMPLETED);
                    playerListener.onCompletedListener(curView);
                }
            });
        }
        // reset() brings the player back to idle, which setDataSource requires whether the player
        // was playing, stopped or never used.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(localPath);
            // prepare() blocks the calling thread until the file is ready to play.
            mediaPlayer.prepare();
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.e(e.getMessage(), e);
            PlayStateManager.getInstance().setCurPlayState(PlayStateManager.ERROR);
            playerListener.onCompletedListener(curView);
            return;
        }
        mediaPlayer.start();
        curView.setTag(R.id.sharevoice_content_tv, 0);
        PlayStateManager.getInstance().setCurPlayState(PlayStateManager.PLAYING);
        playerListener.onPlayListener(curView);
        uiHandler.post(progressTask);
    }

    /**
     * Stops the voice that is playing; does nothing when none is.
     */
    public void pauseVoice() {
        if (PlayStateManager.getInstance().getCurPlayState() != PlayStateManager.PLAYING) {
            return;
        }
        uiHandler.removeCallbacks(progressTask);
        // stop() rather than pause(): the player cannot resume from here, and the next playVoice
        // starts again at 0 through reset.
        mediaPlayer.stop();
        PlayStateManager.getInstance().setCurPlayState(PlayStateManager.PAUSED);
        playerListener.onPauseListener(curView);
    }
}
