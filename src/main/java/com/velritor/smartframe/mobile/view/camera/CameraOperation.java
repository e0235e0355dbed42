/*
 * Camera controls a preview offers: taking a picture with a callback and a listener, getting and
 * setting flash mode, switching cameras, and zoom up to a maximum.
 */
package com.velritor.smartframe.mobile.view.camera;

import android.hardware.Camera;

public interface CameraOperation {
	void takePicture(Camera.PictureCallback callback, CameraContainer.TakePictureListener listener);

	CameraView.FlashMode getFlashMode();

	void setFlashMode(CameraView.FlashMode flashMode);

	void switchCamera();

	void setZoom(int zoom);

	int getZoom();

	int getMaxZoom();
}
