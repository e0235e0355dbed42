package com.velritor.smartframe.mobile.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lidroid.xutils.util.LogUtils;

import java.util.List;

/**
 * Camera preview on a portrait screen. The camera opens once the surface has its size and is
 * released with the surface; pictures and videos are turned upright for portrait.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /** Named by {@link CameraOperation}; the preview itself always runs with the flash off. */
    public enum FlashMode { ON, OFF, AUTO, TORCH }

    private Camera mCamera;
    /**
     * Never assigned in this class, so camera 0 is always the one opened.
     */
    private int mCameraId;
    /** Clockwise turn of the sensor image to portrait, for the JPEG and the video. */
    private int mRotation;
    private MediaRecorder mRecorder;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged can come several times per surface; the camera is opened only on the
        // first.
        if (mCamera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing with the surface also ends a recording, so the camera is free while the screen
        // is away.
        releaseCamera();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open(mCameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            // Clockwise angle, 0, 90, 180 or 270, that makes the sensor image upright. Example: a
            // front sensor at 270 gets a display turn of (360 - 270) % 360 = 90.
            mRotation = info.orientation;
            // The front camera's preview is mirrored, so it turns the other way.
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters params = mCamera.getParameters();
            // Turns the saved JPEG, not the preview.
            params.setRotation(mRotation);
            List<String> focusModes = params.getSupportedFocusModes();
            // Set only when supported, as an unsupported focus or flash mode makes setParameters
            // throw.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtils.e("camera " + mCameraId + " could not start", e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        stopRecord();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The JPEG goes to the callback; the listener is not called here. With no open camera nothing
     * is taken and neither the callback nor the listener is called.
     */
    public void takePicture(Camera.PictureCallback callback, CameraContainer.TakePictureListener listener) {
        if (mCamera != null) {
            // Only the JPEG callback is given; no shutter or raw callback.
            mCamera.takePicture(null, null, callback);
        }
    }

    /** Starts recording video and sound into path; false when recording can't start. */
    public boolean startRecord(String path) {
        if (mCamera == null) {
            return false;
        }
        try {
            // The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks
            // it again.
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The profile sets output format, encoders, size and bit rates, so it must follow both
            // sources and precede setOutputFile.
            mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            // Marks the video to be played turned by the same angle as the JPEG.
            mRecorder.setOrientationHint(mRotation);
            mRecorder.setOutputFile(path);
            mRecorder.setPreviewDisplay(getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            LogUtils.e("recording could not start", e);
            releaseRecorder();
            return false;
        }
    }

    public void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        try {
            // stop finishes the file; it must come before release.
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when stopped before any frame was recorded.
            LogUtils.e("recording stopped empty", e);
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        // Takes the camera back from MediaRecorder so preview and pictures work again.
        mCamera.lock();
    }
}
