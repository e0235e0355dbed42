package com.velritor.smartframe.mobile.view.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lidroid.xutils.util.LogUtils;
import com.velritor.smartframe.mobile.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The camera screen's preview: a {@link CameraView} filling this layout. Mode 0 takes pictures into
 * FileUtils.CAMERA_PIC; mode 1 records videos into FileUtils.SHARE_VIDEO.
 */
public class CameraContainer extends FrameLayout {

    /**
     * Outcome of CameraContainer.takePicture; only one of the two methods is called per picture or
     * video.
     */
    public interface TakePictureListener {
        /** The picture is saved (see getPicturePath); called on the UI thread. */
        void onTakePictureEnd(Bitmap thumBitmap);

        /** A video is saved (see getRecordVideoPath), with a frame of it. */
        void onAnimtionEnd(Bitmap bm, boolean isVideo);
    }

    private final CameraView mCameraView;
    private int mMode;
    private boolean mRecording;
    private String mPicturePath;
    private String mRecordVideoPath;

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraView = new CameraView(context);
        addView(mCameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 0: pictures; 1: video. */
    public void switchMode(int mode) {
        mMode = mode;
    }

    public String getPicturePath() {
        return mPicturePath;
    }

    public String getRecordVideoPath() {
        return mRecordVideoPath;
    }

    /**
     * Picture mode: takes and saves a picture, then calls onTakePictureEnd. Video mode: the first
     * call starts recording and the next one stops it, then calls onAnimtionEnd.
     */
    public void takePicture(final TakePictureListener listener) {
        // Only mode 0 takes pictures; any other value records video.
        if (mMode == 0) {
            takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePicture(data, camera, listener);
                }
            }, listener);
        } else if (!mRecording) {
            new File(FileUtils.SHARE_VIDEO).mkdirs();
            // A random name per recording keeps earlier videos from being overwritten.
            mRecordVideoPath = FileUtils.SHARE_VIDEO + UUID.randomUUID() + ".mp4";
            // mRecording stays false when recording could not start, so the next call tries to
            // start again instead of stopping.
            mRecording = mCameraView.startRecord(mRecordVideoPath);
        } else {
            mCameraView.stopRecord();
            mRecording = false;
            // The thumbnail is read back from the file, which stopRecord has finished by now.
            listener.onAnimtionEnd(ThumbnailUtils.createVideoThumbnail(mRecordVideoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND), true);
        }
    }

    /**
     * Runs as the camera's picture callback. When the file can't be written, the preview is
     * restarted because taking a picture stops it, and the listener is not called.
     */
    private void savePicture(byte[] data, Camera camera, TakePictureListener listener) {
        new File(FileUtils.CAMERA_PIC).mkdirs();
        String path = FileUtils.CAMERA_PIC + UUID.randomUUID() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            LogUtils.e("picture not saved: " + path, e);
            camera.startPreview();
            return;
        }
        mPicturePath = path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at 1/8 of each side for a small thumbnail. Example: a 4000x3000 JPEG becomes
        // 500x375.
        options.inSampleSize = 8;
        listener.onTakePictureEnd(BitmapFactory.decodeByteArray(data, 0, data.length, options));
    }

    /**
     * The listener is passed on but CameraView does not call it; the callback gets the JPEG.
     */
    public void takePicture(Camera.PictureCallback callback, TakePictureListener listener) {
        mCameraView.takePicture(callback, listener);
    }
}
