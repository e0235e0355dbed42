/*
 * Audio player view with restart and pause icons, a progress bar and an elapsed/total label, built
 * around one MediaPlayer made at construction. playVoice stores the completion callback, shows the
 * pause icon and loads the URL on a background thread. Once the clip is prepared, playback starts
 * and a loop refreshes the bar and label every 10 ms through mHandler. The icons swap on each tap,
 * so only one of them is visible while a clip plays or is paused. When the clip ends, both icons
 * are hidden, the bar and label go back to zero, and the stored callback is told.
 */
package com.velritor.smartframe.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

public class VoicePlayerView extends LinearLayout {
    private ImageView ivRestart, ivPause;
    private ProgressBar playerPb;
    private MediaPlayer mediaPlayer;
    private TextView timeTv;
    /**
     * Set on each playVoice call and called by the completion listener after the display is reset.
     */
    private VoiceCompletion vc;

    /**
     * Bound to the constructing thread's looper; it only refreshes while the player is playing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentPositon = mediaPlayer.getCurrentPosition();
                int mMax = mediaPlayer.getDuration();
                int sMax = playerPb.getMax();
                playerPb.setProgress((int) ((long) currentPositon * sMax / mMax));
                timeTv.setText(showTime(mediaPlayer.getCurrentPosition()) + "/" + showTime(mediaPlayer.getDuration()));
            }
        }
    };

    public VoicePlayerView(Context context) {
        super(context);
        initView(context);
    }

    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VoicePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private UpDateProcessBar update;

    @SuppressLint("InflateParams")
    private void initView(Context context) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放结束后,显示起始画面
                ivRestart.setVisibility(INVISIBLE);
                ivPause.setVisibility(INVISIBLE);
                // Example: for a 75,000 ms clip the label becomes 00:00/01:15.
                timeTv.setText(showTime(0) + "/" + showTime(mediaPlayer.getDuration()));
                playerPb.setProgress(0);
                vc.voiceCompletion();
            }
        });
        update = new UpDateProcessBar();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_voice_player, null);
        ivRestart = (ImageView) view.findViewById(R.id.layout_voice_player_restart);
        ivPause = (ImageView) view.findViewById(R.id.layout_voice_player_pause);
        playerPb = (ProgressBar) view.findViewById(R.id.layout_video_player_pb);
        timeTv = (TextView) view.findViewById(R.id.layout_video_player_time_tv);
        // Restart resumes from the paused position rather than from the start, then shows the
        // pause icon.
        ivRestart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reStartVoice();
                ivRestart.setVisibility(INVISIBLE);
                ivPause.setVisibility(VISIBLE);
            }
        });
        ivPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVoice();
                ivRestart.setVisibility(VISIBLE);
                ivPause.setVisibility(INVISIBLE);
            }
        });
        addView(view);
    }

    public void showTotalTime(int recordTime) {
        // recordTime is in seconds and is turned into milliseconds for showTime, so 75 gives
        // 00:00/01:15.
        timeTv.setText("00:00" + "/" + showTime(recordTime * 1000));
    }

    public void setTime(int recordTime) {
        // Same output as showTotalTime.
        timeTv.setText("00:00" + "/" + showTime(recordTime * 1000));
    }

    public void playVoice(String url, VoiceCompletion vc) {
        this.vc = vc;
        ivRestart.setVisibility(INVISIBLE);
        ivPause.setVisibility(VISIBLE);
        new PlayVideoThread(url).start();
    }

    private void pauseVoice() {
        mediaPlayer.pause();
    }

    private void reStartVoice() {
        mediaPlayer.start();
    }

    /**
     * Pauses only while playing and leaves the icons and position as they are, so the pause icon
     * may still show.
     */
    public void resetVoice() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void destoryVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private class PlayVideoThread extends Thread {
        private String dataUrl;

        public PlayVideoThread(String url) {
            dataUrl = url;
        }

        @Override public void run() {
            try {
                Thread.sleep(100);
                // No display is set, since only the audio is played.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(dataUrl);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer mp) {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            playerPb.setMax(mediaPlayer.getDuration());
                            //实例化复制到线程上运行
                            new Thread(update).start();
                            timeTv.setText(showTime(mediaPlayer.getCurrentPosition()) + "/" + showTime(mediaPlayer.getDuration()));
                        }
                    }
                });
                // A failure here is swallowed, so the pause icon shown by playVoice stays up with
                // nothing playing.
                mediaPlayer.prepare();
            } catch (Exception ignored) {
            }
        }
    }

    private class UpDateProcessBar implements Runnable {
        @Override
        public void run() {
            /**
             * 每隔10毫秒就执行发送handler
             */
            mHandler.sendMessage(Message.obtain());
            // One loop at a time: a new play replaces the pending post, and the loop ends once
            // the player is released.
            mHandler.removeCallbacks(update);
            if (mediaPlayer != null) {
                mHandler.postDelayed(update, 10);
            }
        }
    }

    /**
     * Milliseconds to mm:ss, with minutes wrapping at 60, so 3,725,000 ms shows as 02:05.
     */
    public String showTime(int time) {
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        minute %= 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Implemented by the caller of playVoice to learn when a clip has finished.
     */
    public interface VoiceCompletion {
        void voiceCompletion();
    }

}
