/*
 * Video player view built from an inflated layout holding a surface, a progress bar, a time label
 * and a pause overlay, around one MediaPlayer made at construction. playVideo loads the URL on a
 * background thread. Once the clip is prepared, playback starts, the bar's maximum becomes the
 * duration in milliseconds, and a loop refreshes the bar and the elapsed/total label every 10 ms
 * through mHandler. Tapping the surface pauses and shows the overlay, tapping the overlay hides it
 * and resumes, and the end of playback shows it again. The player is released by stopVideo,
 * destoryVideo or the surface being destroyed.
 */
package com.velritor.smartframe.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

public class VideoPlayerView extends LinearLayout {
    private SurfaceView playerVsv;
    private ProgressBar playerPb;
    private MediaPlayer mediaPlayer;
    private TextView timeTv;
    private FrameLayout flPause;

    /**
     * Created without a Looper, so it is bound to the thread that constructs the view and updates
     * the views there. It changes nothing while paused or stopped, which freezes the bar and
     * label.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentPositon = mediaPlayer.getCurrentPosition();
                int mMax = mediaPlayer.getDuration();
                int sMax = playerPb.getMax();
                // With a max equal to the duration this is the position itself; the product is
                // taken as a long, since position times max passes the int range on long clips.
                playerPb.setProgress((int) ((long) currentPositon * sMax / mMax));
                // Example: at 65,000 ms of 200,000 ms the label reads 01:05/03:20.
                timeTv.setText(ShowTime(mediaPlayer.getCurrentPosition()) + "/" + ShowTime(mediaPlayer.getDuration()));
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        initView(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * A single shared Runnable, so removeCallbacks(update) can cancel the pending post of the
     * loop.
     */
    private UpDateProcessBar update;

    @SuppressLint("InflateParams")
    private void initView(Context context) {
        //初始化播放器
        mediaPlayer = new MediaPlayer();
        // Starting the player after completion plays from the beginning, so tapping this overlay
        // replays the clip.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放结束后,显示起始画面
                flPause.setVisibility(VISIBLE);
            }
        });
        //实例化thread
        update = new UpDateProcessBar();

        View view = LayoutInflater.from(context).inflate(R.layout.layout_video_player, null);
        playerPb = (ProgressBar) view.findViewById(R.id.layout_video_player_pb);
        playerVsv = (SurfaceView) view.findViewById(R.id.layout_video_player_sv);
        timeTv = (TextView) view.findViewById(R.id.layout_video_player_time_tv);
        flPause = (FrameLayout) view.findViewById(R.id.fl_video_pause);
        playerVsv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();
                flPause.setVisibility(VISIBLE);
            }
        });
        flPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flPause.setVisibility(GONE);
                restartVideo();
            }
        });
        playerVsv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the screen on while the surface is shown.
        playerVsv.getHolder().setKeepScreenOn(true);
        playerVsv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // After the surface is destroyed the player is null, so a later pause or restart
                // does nothing and a later play fails.
                destoryVideo();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

        });
        addView(view);
    }

    public void playVideo(String url) {
        // Each call starts a new thread that reuses the same player, so a second call resets
        // whatever is playing.
        new PlayVideoThread(url).start();
    }

    /**
     * This releases and clears the field, like destoryVideo.
     */
    public void stopVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 暂停播放
     */
    private void pauseVideo() {
        if (mediaPlayer != null)
            mediaPlayer.pause();

    }

    /**
     * 重新开始
     */
    private void restartVideo() {
        if (mediaPlayer != null)
            mediaPlayer.start();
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
                // reset returns the player to its idle state, which setDataSource needs when the
                // player was used before.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(dataUrl);
                mediaPlayer.setDisplay(playerVsv.getHolder());//视频
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer mp) {
                        // Guards against the player having been released by the time preparation
                        // finishes.
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            playerPb.setMax(mediaPlayer.getDuration());
                            //实例化复制到线程上运行
                            new Thread(update).start();
                            timeTv.setText(ShowTime(mediaPlayer.getCurrentPosition()) + "/" + ShowTime(mediaPlayer.getDuration()));
                        }
                    }
                });
                // Any exception here, such as from a bad URL, is dropped, so a failed load shows
                // no error and the view stays as it was.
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
            // The loop reposts itself every 10 ms, also when paused, until the player is released;
            // a new play replaces the pending post, so only one loop runs.
            mHandler.removeCallbacks(update);
            if (mediaPlayer != null) {
                mHandler.postDelayed(update, 10);
            }
        }
    }

    /**
     * Turns milliseconds into mm:ss, with minutes taken modulo 60. For example, 3,725,000 ms gives
     * 3725 s, 62 minutes and 5 seconds, shown as 02:05.
     */
    public String ShowTime(int time) {
        time /= 1000;
        int minute = time / 60;
        int second = time % 60;
        minute %= 60;
        return String.format("%02d:%02d", minute, second);
    }

}
