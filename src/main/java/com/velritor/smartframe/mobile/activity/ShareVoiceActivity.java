/*
 * Voice sharing screen. One button toggles recording into a new random .amr file under
 * FileUtils.SHARE_VOICE, while a handler updates the elapsed time on screen once a second.
 * Stopping stores the length in seconds and shows the player, and the play button previews the
 * last take unless a recording is running. send saves an upload record of type 1 plus one file
 * record sharing a timestamp id, notifies the upload list and queues the task. Before saving it
 * stops a running recording, so the file and its length are final. onDestroy stops the ticker, any
 * running recording and the player.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.recordvoice.MediaRecordFunc;
import com.velritor.smartframe.mobile.utils.recordvoice.ParseTimeUtil;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.velritor.smartframe.mobile.view.VoicePlayerView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @ClassName: ShareVoiceActivity
 * @Description: 录制语音并加入上传队列
 */
@ContentView(R.layout.activity_share_voice)
public class ShareVoiceActivity extends BaseActivity {
    /**
     * The only request code this screen starts an activity with; onActivityResult ignores any
     * other.
     */
    private static final int REQUESTCODE_SELECT_FRAME = 1;
    @ViewInject(R.id.tv_select_frame)
    private TextView tvSelectFrame;
    @ViewInject(R.id.add_voice_remark)
    private EditText addVoiceRemark;
    @ViewInject(R.id.tv_remark_num)
    private TextView tvRemarkNum;
    @ViewInject(R.id.tv_record_time)
    private TextView tvRecordTime;
    @ViewInject(R.id.btn_record_voice)
    private Button btnRecord;
    @ViewInject(R.id.voice_player)
    private VoicePlayerView voicePlayer;

    /**
     * Frame ids from the picker; they are passed back to it as selectIds.
     */
    private String idList;
    /**
     * Set only after the recorder starts successfully, so a failed start keeps the previous take.
     */
    private String voicePath;
    /**
     * Flips on each record tap; play, send and onDestroy all check it.
     */
    private boolean isRecording;
    /**
     * Taken from elapsedRealtime, which is unaffected by wall-clock changes; both the ticker and
     * the final length are measured from it.
     */
    private long recordStart;
    private int longTime;
    private Handler handler = new Handler();
    /**
     * Posted once at start, it then re-posts itself every 1000 ms until record or onDestroy
     * removes it; its first run shows zero elapsed time.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            tvRecordTime.setText(ParseTimeUtil.format(SystemClock.elapsedRealtime() - recordStart));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.share_voice_title);
        topbarLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setRightBtnContent(R.string.share_picture_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        addVoiceRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over 50; for example, 7 characters display
                // as 7/50.
                tvRemarkNum.setText(s.length() + "/50");
            }
        });
    }

    @OnClick(R.id.ll_select_frame)
    public void selectFrame(View view) {
        Intent intent = new Intent(this, SelectFrameActivity.class);
        intent.putExtra("comefrom", "fromVoice");
        intent.putExtra("selectIds", idList);
        startActivityForResult(intent, REQUESTCODE_SELECT_FRAME);
    }

    /** 开始/停止录音 */
    @OnClick(R.id.btn_record_voice)
    public void record(View view) {
        if (!isRecording) {
            // The player is cleared before a new take replaces the previous file path.
            voicePlayer.resetVoice();
            // mkdirs does nothing when the folder already exists.
            new File(FileUtils.SHARE_VOICE).mkdirs();
            String path = FileUtils.SHARE_VOICE + UUID.randomUUID().toString() + ".amr";
            // On a failed start only the toast happens: the screen stays not recording and the old
            // path is kept.
            if (MediaRecordFunc.getInstance().startRecordAndFile(path) != MediaRecordFunc.SUCCESS) {
                AlertToast.alert(R.string.toast_record_failed);
                return;
            }
            voicePath = path;
            isRecording = true;
            recordStart = SystemClock.elapsedRealtime();
            btnRecord.setText(R.string.stop_record);
            handler.post(tick);
        } else {
            // The recorder is stopped and the ticker removed before the length is computed, so the
            // label stops at its last value.
            MediaRecordFunc.getInstance().stopRecordAndFile();
            handler.removeCallbacks(tick);
            isRecording = false;
            // Whole seconds, truncated: 65800 ms gives 65.
            longTime = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
            btnRecord.setText(R.string.start_record);
            voicePlayer.setVisibility(View.VISIBLE);
            voicePlayer.showTotalTime(longTime);
        }
    }

    /** 试听 */
    @OnClick(R.id.btn_play_voice)
    public void play(View view) {
        // Ignored before the first take and while recording.
        if (voicePath != null && !isRecording) {
            voicePlayer.playVoice(voicePath, new VoicePlayerView.VoiceCompletion() {
                @Override
                public void voiceCompletion() {
                    // When playback ends, the player goes back to showing the total length.
                    voicePlayer.showTotalTime(longTime);
                }
            });
        }
    }

    private void send() {
        if (TextUtils.isEmpty(idList)) {
            AlertToast.alert(R.string.share_voice_select_frame);
            return;
        }
        // Calling record while recording takes its stop branch, which finishes the file and sets
        // longTime before the upload is built.
        if (isRecording)
            record(btnRecord);
        if (voicePath == null) {
            AlertToast.alert(R.string.toast_record_voice_first);
            return;
        }
        String shareId = System.currentTimeMillis() + "";
        UploadListModel uploadListModel = new UploadListModel();
        uploadListModel.setFrameId(idList);
        uploadListModel.setUserId(GlobalConfig.getInstance().getUserModel().getId() + "");
        uploadListModel.setRemark(addVoiceRemark.getText().toString().trim());
        // Type 1 marks voice; the video screen uses 2.
        uploadListModel.setType(1);
        uploadListModel.setLongTime(longTime);
        uploadListModel.setShareId(shareId);
        uploadListModel.setStatus(0);
        UploadFile uploadFile = new UploadFile();
        uploadFile.setFilePath(voicePath);
        uploadFile.setFileSize(new File(voicePath).length());
        // The upload name is a new UUID, separate from the UUID used for the local file name.
        uploadFile.setFileName(UUID.randomUUID().toString() + ".amr");
        uploadFile.setShareId(shareId);
        try {
            // If either save fails the screen stays open and nothing is queued.
            DbUtils dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            dbUtils.save(uploadListModel);
            dbUtils.save(uploadFile);
        } catch (DbException e) {
            AlertToast.alert("创建上传记录失败");
            return;
        }
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        uploadFiles.add(uploadFile);
        uploadListModel.setUploadFile(uploadFiles);
        // Observers of the upload-list URI are told about the new record before the manager is
        // given the task.
        getContentResolver().notifyChange(Uri.parse(UploadFileObserver.URI_UPLOAD_LIST), null);
        UploadFileManager uploadFileManager = UploadFileManager.getInstance();
        // The application context is given so the singleton manager does not hold on to this
        // activity.
        uploadFileManager.setContext(getApplicationContext());
        uploadFileManager.addTask(uploadListModel);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && requestCode == REQUESTCODE_SELECT_FRAME) {
            // A missing extra leaves idList null, which send treats as no frame chosen.
            idList = data.getStringExtra("selectedFrameId");
            String selectFrame = data.getStringExtra("selectedFrame");
            if (!TextUtils.isEmpty(selectFrame)) {
                tvSelectFrame.setText(selectFrame);
            } else {
                tvSelectFrame.setText(R.string.share_voice_select_frame);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the result is set; the default handling still closes the screen.
            this.setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removing the ticker stops it from updating a destroyed view.
        handler.removeCallbacks(tick);
        // A recording still running when the screen goes away is stopped, because the recorder is
        // a shared instance not tied to this screen.
        if (isRecording)
            MediaRecordFunc.getInstance().stopRecordAndFile();
        voicePlayer.destoryVideo();
        super.onDestroy();
    }
}
