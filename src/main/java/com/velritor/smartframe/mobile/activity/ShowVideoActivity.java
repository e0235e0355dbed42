/*
 * Plays one video record handed over in the intent, full screen on a SurfaceView. onResume
 * installs a surface callback once. Creating the surface starts playback while the screen is still
 * in front, and destroying it releases the player. playVideo() picks a local path and downloads
 * the file first when it is absent, then hands the path to a worker thread that resets, loads and
 * synchronously prepares the shared MediaPlayer. Once prepared, the player starts, seeks to the
 * saved currentPosition and launches a loop that posts to a handler every 100 ms; the handler
 * moves the progress bar and time label until playback stops.
 */
package com.velritor.smartframe.mobile.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.download.DownloadManager;
import com.velritor.smartframe.mobile.utils.download.DownloadService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

/**
 * 云端视频播放类
 */
@ContentView(R.layout.activity_play_video)
public class ShowVideoActivity extends BaseActivity {

    // 播放surfaceview
    @ViewInject(R.id.layout_video_player_sv)
    private SurfaceView playerVsv;
    // 视频开始暂停
    @ViewInject(R.id.fl_video_pause)
    private FrameLayout flPause;
    // 视频播放进度条
    @ViewInject(R.id.layout_video_player_pb)
    private ProgressBar playerPb;
    /**
     * Shows "mm:ss/mm:ss", the current position over the record's length.
     */
    @ViewInject(R.id.layout_video_player_time_tv)
    private TextView timeTv;

    // 媒体播放器
    private MediaPlayer mediaPlayer;
    // 判断视频是否在播放
    private boolean isPlaying;
    // 视频停止播放时候的时间点
    private int currentPosition = 0;
    // 判断界面是否在前台
    private boolean isPlayingFront = true;
    // 传递过来的数据
    private ShareRecordsModel.Records record;
    /**
     * Non-null once initView has run, so later onResume calls do not register a second surface
     * callback.
     */
    private SurfaceHolder surfaceHolder;

    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTintManager.setStatusBarTintEnabled(false);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Every later step reads the file name, web path and length from this record.
        record = (ShareRecordsModel.Records) getIntent().getSerializableExtra("PLAYVIDEO");
        downloadManager = DownloadService.getDownloadManager(this);
        // destoryVideo can set this to null; playVideo(String) then creates a new one.
        mediaPlayer = new MediaPlayer();
    }

    @OnClick(R.id.fl_video_pause)
    public void clickPauseVideo(View v) {
        pauseVideo();
    }

    @OnClick(R.id.fl_video_start)
    public void clickStartVideo(View v) {
        // onPrepared sets this again when the player really starts; the progress loop runs only
        // while it stays true.
        isPlaying = true;
        playVideo();
    }


    @Override
    protected void onResume() {
        // Runs before super.onResume; only the first call does any work.
        initView();
        super.onResume();
    }

    private void initView() {
        if (surfaceHolder == null) {
            surfaceHolder = playerVsv.getHolder();
            // Old platform versions need this type for MediaPlayer to draw into the surface; newer
            // ones set it themselves.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.setKeepScreenOn(true);
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Saves the position if playing and releases the player, so a later start
                    // resumes from there.
                    destoryVideo();
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // isPlayingFront starts true and onPause clears it, so only the first surface
                    // creation starts playback by itself; after that the start button has to be
                    // pressed.
                    if (isPlayingFront) {
                        playVideo();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }
            });
        }
    }

    private void playVideo() {
        // Hides the overlay while loading and playing.
        flPause.setVisibility(View.GONE);
        String fileName = record.getFileName();
        String target = FileUtils.SHARE_VIDEO + fileName;
        // 直接分享的情况
        if (getIntent().getBooleanExtra("isFromShareVideo", false)) {
            // For a direct share the file name already holds the whole path.
            target = record.getFileName();
        }
        File file = new File(target);
        if (!file.exists()) {
            // The waiting dialog stays up until the download succeeds or fails.
            showWaitingDialog();
            try {
                // The download name is the file name up to its first dot, e.g. "clip.mp4" gives
                // "clip".
                downloadManager.addNewDownload(record.getFileWebPath(),
                        record.getFileName().substring(0, fileName.indexOf(".")), target, true, false,
                        new RequestCallBack<File>() {
                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                hideWaitingDialog();
                                // Plays the path the download manager reports for the saved file.
                                playVideo(responseInfo.result.getPath());
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                hideWaitingDialog();
                            }
                        });
            } catch (DbException e) {
                // A database error from the download manager is only logged.
                LogUtils.e(e.getMessage(), e);
            }
        } else {
            playVideo(target);
        }
    }

    private void playVideo(String url) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // prepare() blocks until the file is loaded, so the whole setup runs on its own thread.
        new PlayVideoThread(url).start();
    }

    @Override
    protected void onPause() {
        // 从桌面回来不必执行该方法
        isPlayingFront = false;
        pauseVideo();
        super.onPause();
    }

    // 暂停视频
    private void pauseVideo() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Saved so that onPrepared can seek back here on the next start.
            currentPosition = mediaPlayer.getCurrentPosition();
            // Ends the progress-bar loop.
            isPlaying = false;
            flPause.setVisibility(View.VISIBLE);
            mediaPlayer.pause();
        }
    }

    /**
     * 销毁视频
     */
    public void destoryVideo() {
        // Releases the player whether it is playing, paused or completed; playing again makes a
        // new one and goes on from the saved position.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                currentPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.stop();// 停止视频
            }
            mediaPlayer.release();// 释放资源
            mediaPlayer = null;
        }
    }

    // 播放视频线程
    private class PlayVideoThread extends Thread {
        private String dataUrl;

        public PlayVideoThread(String dataUrl) {
            this.dataUrl = dataUrl;
        }

        @Override
        public void run() {
            try {
                sleep(100);
                // reset() returns a used player to the idle state, where setDataSource is allowed
                // again.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(dataUrl);
                mediaPlayer.setDisplay(playerVsv.getHolder());
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The player may have been released while it was preparing.
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            isPlaying = true;
                            // The record length is in seconds and the bar works in ms, e.g. 90 s
                            // gives a max of 90000.
                            playerPb.setMax(record.getLongTime() * 1000);
                            new Thread(new UpDateProcessBar()).start();
                            timeTv.setText(showTime(mediaPlayer.getCurrentPosition()) + "/"
                                    + showTime(record.getLongTime() * 1000));
                        }
                        // Resumes from the saved position, which is 0 on the first play and after
                        // completion.
                        mediaPlayer.seekTo(currentPosition);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The next start begins from the beginning.
                        currentPosition = 0;
                        flPause.setVisibility(View.VISIBLE);
                        timeTv.setText(showTime(0) + "/" + showTime(record.getLongTime() * 1000));
                        playerPb.setProgress(0);
                    }
                });
                // Triggers onPrepared; any exception here, such as a bad path, is swallowed and
                // nothing plays.
                mediaPlayer.prepare();
            } catch (Exception e) {
            }
        }
    }

    @OnClick(R.id.iv_topbar_left)
    public void back(View v) {
        finish();
    }

    /**
     * 用于更新视频播放进度条
     */
    private class UpDateProcessBar implements Runnable {
        @Override
        public void run() {
            while (isPlaying) {
                // Each empty message makes the handler refresh the bar and label on the main
                // thread.
                mHandler.sendMessage(Message.obtain());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so its messages are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                isPlaying = true;
                int position = mediaPlayer.getCurrentPosition();
                int mMax = mediaPlayer.getDuration();
                int sMax = playerPb.getMax();
                // Scales the player's position to the bar's range, in long so that the product
                // does not overflow. Example: position 30000 ms, duration 60000 ms, bar max 60000
                // gives progress 30000; a duration of 0 would throw on the division.
                playerPb.setProgress((int) ((long) position * sMax / mMax));
                timeTv.setText(showTime(mediaPlayer.getCurrentPosition()) + "/"
                        + showTime(record.getLongTime() * 1000));
            } else {
                // Clearing the flag when the player is not playing, e.g. after completion, ends
                // the polling loop.
                isPlaying = false;
            }
        };
    };

    /**
     * 转换时间显示格式
     */
    private String showTime(int time) {
        // Example: 125000 ms gives t = 125, s = 5, m = 2, so "02:05"; hours are dropped, so
        // 3725000 ms also shows "02:05".
        int t = time / 1000; // 总秒数
        int s = t % 60; // 秒数
        int m = (t / 60) % 60; // 分钟
        return String.format("%02d:%02d", m, s);
    }
}
