/*
 * Local camera side of a video call. setContext must come first: it stores the context that
 * displayOrientation reads and starts the orientation listener. startCapture then opens a camera,
 * asks for 320x240 NV21, reports the final size to the call helper and starts a preview with one
 * reusable buffer. onPreviewFrame forwards frames only while the start flag is set. stopCapture
 * clears the flag and frees the camera, but the orientation listener must be stopped on its own.
 */
package com.velritor.smartframe.mobile.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.easemob.chat.EMVideoCallHelper;

import java.io.IOException;
import java.util.List;

/**
 * 视频通话本地预览: opens the front camera on the local surface and, while the start flag is
 * set, hands each NV21 preview frame, turned upright for the device orientation, to the call
 * helper.
 */
@SuppressWarnings("deprecation")
public class CameraHelper implements Camera.PreviewCallback {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private final EMVideoCallHelper callHelper;
    private final SurfaceHolder localHolder;
    private Context context;
    private OrientationEventListener orientationListener;
    /** device rotation in degrees, 0/90/180/270 */
    private int orientation;

    private Camera mCamera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private int mwidth;
    private int mheight;
    private byte[] rotated;
    private boolean start_flag;

    public CameraHelper(EMVideoCallHelper callHelper, SurfaceHolder localHolder) {
        this.callHelper = callHelper;
        this.localHolder = localHolder;
    }

    /** also starts tracking the device rotation */
    public void setContext(Context context) {
        this.context = context;
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter turn: 44 gives 89/90*90 = 0, 46 gives 90, and
                    // 316 gives 361/90*90 = 360, which % 360 turns into 0.
                    orientation = ((degrees + 45) / 90 * 90) % 360;
                }
            }
        };
        orientationListener.enable();
    }

    /** 打开前置摄像头并开始预览 */
    public void startCapture() {
        releaseCamera();
        // Falls back to camera 0 when no front camera is found; cameraInfo is read again for the
        // chosen id, so facing and orientation match the camera that is opened.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        try {
            Camera.getCameraInfo(id, cameraInfo);
            mCamera = Camera.open(id);
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            // 320x240 is set only if the camera lists it; otherwise the default preview size
            // stays.
            for (Camera.Size s : sizes) {
                if (s.width == WIDTH && s.height == HEIGHT) {
                    params.setPreviewSize(WIDTH, HEIGHT);
                }
            }
            mCamera.setParameters(params);
            // Read back after setParameters because the final size decides the resolution sent to
            // the helper and the buffer sizes below.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mwidth = size.width;
            mheight = size.height;
            callHelper.setResolution(mwidth, mheight);
            mCamera.setDisplayOrientation(displayOrientation());
            mCamera.setPreviewDisplay(localHolder);
            // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes, so 320x240
            // needs 76800 + 38400 = 115200 bytes.
            rotated = new byte[mwidth * mheight * 3 / 2];
            // There is only one callback buffer, so the camera skips frames until onPreviewFrame
            // hands it back.
            mCamera.addCallbackBuffer(new byte[mwidth * mheight * 3 / 2]);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Any failure ends with mCamera set to null, so later releaseCamera calls do nothing.
            e.printStackTrace();
            releaseCamera();
        }
    }

    public void stopCapture() {
        start_flag = false;
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame arrives while the camera is
            // being released.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** the call has been placed or answered */
    public boolean isStarted() {
        return start_flag;
    }

    public void setStartFlag(boolean flag) {
        start_flag = flag;
    }

    /** 停止旋屏监听; safe to call again */
    public void stopOrientationChangeListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (start_flag) {
            // Turn needed to make the frame upright; for example, a front sensor at 270 with the
            // device at 90 gives (270 - 90 + 360) % 360 = 180.
            int deg = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (cameraInfo.orientation - orientation + 360) % 360
                    : (cameraInfo.orientation + orientation) % 360;
            byte[] frame = data;
            if (deg != 0) {
                rotate(data, rotated, 0, mwidth, mheight, 1, deg);
                // The chroma plane starts after the w*h luma bytes and is half the size each way,
                // with two bytes per sample, so each pair moves together.
                rotate(data, rotated, mwidth * mheight, mwidth / 2, mheight / 2, 2, deg);
                frame = rotated;
            }
            if (deg % 180 == 0) {
                callHelper.processPreviewData(mheight, mwidth, frame);
            } else {
                callHelper.processPreviewData(mwidth, mheight, frame);
            }
        }
        // The buffer is always handed back, even when nothing is sent; otherwise no further frames
        // would arrive.
        camera.addCallbackBuffer(data);
    }

    /** turns one plane (px bytes a pixel) of w x h clockwise by deg */
    private static void rotate(byte[] src, byte[] dst, int off, int w, int h, int px, int deg) {
        // ow is the row width of the output: w for 180, and h for 90 or 270, where the plane's
        // width and height swap.
        int ow = deg == 180 ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Trace for 90 on a 4x2 plane: pixel x=0, y=0 goes to dx=1, dy=0, the top-right of
                // the result, which is 2 wide and 4 tall.
                int dx = deg == 90 ? h - 1 - y : deg == 180 ? w - 1 - x : y;
                int dy = deg == 90 ? x : deg == 180 ? h - 1 - y : w - 1 - x;
                for (int k = 0; k < px; k++) {
                    dst[off + (dy * ow + dx) * px + k] = src[off + (y * w + x) * px + k];
                }
            }
        }
    }

    /** preview rotation for the current display rotation */
    private int displayOrientation() {
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: with sensor 270 and display rotation 0, this gives (360 - 270 % 360) %
            // 360 = 90.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        // Back camera: with sensor 90 and display rotation 90, this gives (90 - 90 + 360) % 360 =
        // 0.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }
}
