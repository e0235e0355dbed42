package com.velritor.smartframe.mobile.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview on a portrait screen. The camera opens once the surface has its size and is
 * released with the surface; pictures and videos are turned upright for portrait.
 */
public class CameraView extends SurfaceView implements CameraOperation, SurfaceHolder.Callback {

    public enum FlashMode { ON, OFF, AUTO, TORCH }

    private static final String TAG = "CameraView";
    private Camera mCamera;
    private int mCameraId;
    /** Clockwise turn of the sensor image to portrait, for the JPEG and the video. */
    private int mRotation;
    private FlashMode mFlashMode = FlashMode.OFF;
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
        if (mCamera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open(mCameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            mRotation = info.orientation;
            // The front camera's preview is mirrored, so it turns the other way.
            mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters params = mCamera.getParameters();
            params.setRotation(mRotation);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(params);
            setFlashMode(mFlashMode);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera " + mCameraId + " could not start", e);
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

    /** The JPEG goes to the callback; the listener is the container's. */
    @Override
    public void takePicture(Camera.PictureCallback callback, CameraContainer.TakePictureListener listener) {
        if (mCamera != null) {
            mCamera.takePicture(null, null, callback);
        }
    }

    /** Starts recording video and sound into path; false when recording can't start. */
    public boolean startRecord(String path) {
        if (mCamera == null) {
            return false;
        }
        try {
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            mRecorder.setOrientationHint(mRotation);
            mRecorder.setOutputFile(path);
            mRecorder.setPreviewDisplay(getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "recording could not start", e);
            releaseRecorder();
            return false;
        }
    }

    public void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when stopped before any frame was recorded.
            Log.e(TAG, "recording stopped empty", e);
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mCamera.lock();
    }

    @Override
    public FlashMode getFlashMode() {
        return mFlashMode;
    }

    @Override
    public void setFlashMode(FlashMode flashMode) {
        mFlashMode = flashMode;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        String mode = flashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
                : flashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
                : flashMode == FlashMode.TORCH ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = params.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
        }
    }

    /** Moves to the next camera, if there is more than one. */
    @Override
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count > 1) {
            releaseCamera();
            mCameraId = (mCameraId + 1) % count;
            openCamera();
        }
    }

    @Override
    public void setZoom(int zoom) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            params.setZoom(Math.max(0, Math.min(zoom, params.getMaxZoom())));
            mCamera.setParameters(params);
        }
    }

    @Override
    public int getZoom() {
        return mCamera == null ? 0 : mCamera.getParameters().getZoom();
    }

    @Override
    public int getMaxZoom() {
        return mCamera == null ? 0 : mCamera.getParameters().getMaxZoom();
    }
}
