/*
 * Video sharing screen. The user picks target frames in SelectFrameActivity, records a clip in
 * MyCameraActivity with mode 1, and can preview it in ShowVideoActivity. onActivityResult stores
 * the chosen frame ids and the recorded path, saves the returned thumbnail next to the video as a
 * png, and reads the clip length in seconds. send builds an upload record of type 2 and one file
 * record tied to it by a timestamp id, saves both to the user database, notifies the upload-list
 * observers and hands the record to the upload manager. Leaving through the back key, the top-left
 * button or a successful send sets RESULT_OK.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @ClassName: ShareVideoActivity
 * @Description: 录制视频并加入上传队列
 */
@ContentView(R.layout.activity_share_video)
public class ShareVideoActivity extends BaseActivity {
    /**
     * These request codes let onActivityResult tell the frame picker's result from the recorder's.
     */
    private static final int REQUESTCODE_SELECT_FRAME = 1;
    private static final int REQUESTCODE_RECORD_VIDEO = 2;
    @ViewInject(R.id.tv_select_frame)
    private TextView tvSelectFrame;
    @ViewInject(R.id.add_video_remark)
    private EditText addVideoRemark;
    @ViewInject(R.id.tv_remark_num)
    private TextView tvRemarkNum;
    @ViewInject(R.id.iv_video_thumbnail)
    private ImageView ivThumbnail;

    /**
     * Frame ids as returned by the frame picker; they are passed back to it as selectIds on the
     * next visit.
     */
    private String idList;
    /**
     * Null until a recording returns; send and preview both stop while it is null.
     */
    private String videoPath;
    /**
     * Clip length in whole seconds; it is reset to 0 for each new recording and stays 0 if the
     * metadata cannot be read.
     */
    private int longTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.share_video_title);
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
        addVideoRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over 50; for example, 12 characters display
                // as 12/50.
                tvRemarkNum.setText(s.length() + "/50");
            }
        });
    }

    @OnClick(R.id.ll_select_frame)
    public void selectFrame(View view) {
        Intent intent = new Intent(this, SelectFrameActivity.class);
        intent.putExtra("comefrom", "fromVideo");
        intent.putExtra("selectIds", idList);
        startActivityForResult(intent, REQUESTCODE_SELECT_FRAME);
    }

    /** 录像（MyCameraActivity 录像模式） */
    @OnClick(R.id.btn_record_video)
    public void recordVideo(View view) {
        Intent intent = new Intent(this, MyCameraActivity.class);
        intent.putExtra("mode", 1);
        startActivityForResult(intent, REQUESTCODE_RECORD_VIDEO);
    }

    /** 预览：ShowVideoActivity 的直接分享分支 */
    @OnClick(R.id.iv_video_thumbnail)
    public void preview(View view) {
        if (videoPath == null)
            return;
        // The record carries only the local path and the length, and isFromShareVideo marks the
        // preview as coming from this screen.
        ShareRecordsModel.Records record = new ShareRecordsModel.Records();
        record.setFileName(videoPath);
        record.setLongTime(longTime);
        Intent intent = new Intent(this, ShowVideoActivity.class);
        intent.putExtra("PLAYVIDEO", record);
        intent.putExtra("isFromShareVideo", true);
        startActivity(intent);
    }

    private void send() {
        // Frames are checked before the recording, so when neither has been chosen the frame toast
        // is the one shown.
        if (TextUtils.isEmpty(idList)) {
            AlertToast.alert(R.string.share_voice_select_frame);
            return;
        }
        if (videoPath == null) {
            AlertToast.alert(R.string.toast_record_video_first);
            return;
        }
        // The millisecond timestamp is the key that ties the list record to its file record.
        String shareId = System.currentTimeMillis() + "";
        UploadListModel uploadListModel = new UploadListModel();
        uploadListModel.setFrameId(idList);
        uploadListModel.setUserId(GlobalConfig.getInstance().getUserModel().getId() + "");
        uploadListModel.setRemark(addVideoRemark.getText().toString().trim());
        // Type 2 marks a video; the voice screen uses 1.
        uploadListModel.setType(2);
        uploadListModel.setLongTime(longTime);
        uploadListModel.setShareId(shareId);
        // Status 0 is the initial state given to a new record.
        uploadListModel.setStatus(0);
        UploadFile uploadFile = new UploadFile();
        uploadFile.setFilePath(videoPath);
        uploadFile.setFileSize(new File(videoPath).length());
        // The upload name is a fresh random UUID plus .mp4, independent of the local file name.
        uploadFile.setFileName(UUID.randomUUID().toString() + ".mp4");
        uploadFile.setShareId(shareId);
        try {
            // Both records are saved before any notification, so observers that reload the list
            // find them; if saving fails the screen stays open and nothing is queued.
            DbUtils dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            dbUtils.save(uploadListModel);
            dbUtils.save(uploadFile);
        } catch (DbException e) {
            AlertToast.alert("创建上传记录失败");
            return;
        }
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        uploadFiles.add(uploadFile);
        // The file list is attached in memory after saving, so the task handed to the manager
        // carries its file.
        uploadListModel.setUploadFile(uploadFiles);
        getContentResolver().notifyChange(Uri.parse(UploadFileObserver.URI_UPLOAD_LIST), null);
        UploadFileManager uploadFileManager = UploadFileManager.getInstance();
        // The application context is given so the singleton manager does not hold on to this
        // activity after it finishes.
        uploadFileManager.setContext(getApplicationContext());
        uploadFileManager.addTask(uploadListModel);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results leave the current state unchanged.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUESTCODE_SELECT_FRAME) {
            // A missing extra sets idList to null, which send treats as no frame chosen.
            idList = data.getStringExtra("selectedFrameId");
            String selectFrame = data.getStringExtra("selectedFrame");
            if (!TextUtils.isEmpty(selectFrame)) {
                tvSelectFrame.setText(selectFrame);
            } else {
                tvSelectFrame.setText(R.string.share_voice_select_frame);
            }
        } else if (requestCode == REQUESTCODE_RECORD_VIDEO) {
            videoPath = data.getStringExtra("path");
            Bitmap thumbnail = data.getParcelableExtra("thumbnail");
            // 缩略图与视频同名保存为png，上传列表从那里显示
            try {
                // Replacing "mp4" with "png" turns /x/clip.mp4 into /x/clip.png; any error while
                // writing is ignored, and the on-screen thumbnail is still set.
                FileOutputStream out = new FileOutputStream(videoPath.replace("mp4", "png"));
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
            }
            ivThumbnail.setImageBitmap(thumbnail);
            longTime = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // METADATA_KEY_DURATION is in milliseconds, so "15400" becomes 15 seconds,
                // truncated.
                longTime = duration == null ? 0 : Integer.parseInt(duration) / 1000;
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the result is set here; the default back handling still closes the screen.
            this.setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }
}
