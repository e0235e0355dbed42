/*
 * Full-screen camera screen that passes shooting to a CameraContainer in the mode the caller
 * chooses, then returns what was captured as the activity result. The shutter button calls
 * takePicture with this activity as the listener. The container calls back onTakePictureEnd or
 * onAnimtionEnd, and each sets RESULT_OK with an intent holding a picture path list or, for video,
 * the video path and a thumbnail, then finishes.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.utils.ScreenUtils;
import com.velritor.smartframe.mobile.view.camera.CameraContainer;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@ContentView(R.layout.camera)
public class MyCameraActivity extends BaseActivity implements View.OnClickListener, CameraContainer.TakePictureListener{

	@ViewInject(R.id.btn_shutter_camera)
	private ImageButton mCameraShutterButton;
	@ViewInject(R.id.container)
	private CameraContainer mContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off the status bar tint, since the next line makes the window full screen.
		mTintManager.setStatusBarTintEnabled(false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mCameraShutterButton.setOnClickListener(this);
		mCameraShutterButton.setVisibility(View.VISIBLE);
		// The caller chooses the mode: 0 pictures (the default), 1 video (ShareVideoActivity).
		mContainer.switchMode(getIntent().getIntExtra("mode", 0));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shutter_camera:
			// For a picture, stops repeated presses until onTakePictureEnd turns clicking back on;
			// a video's next press stops the recording.
			mCameraShutterButton.setClickable(getIntent().getIntExtra("mode", 0) == 1);
            mContainer.takePicture(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTakePictureEnd(Bitmap thumBitmap) {
		// Turns clicking back on after onClick turned it off in picture mode.
		mCameraShutterButton.setClickable(true);
        Intent data = new Intent();
        data.setClass(this, SharePictureActivity.class);
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(mContainer.getPicturePath());
        data.putExtra("paths", arr);
        setResult(RESULT_OK, data);
        finish();
	}
	

	@Override
	public void onAnimtionEnd(Bitmap bm, boolean isVideo) {
		// A null bitmap leaves the activity open and sets no result.
		if(bm != null){
			ScreenUtils.initScreen(this);
			// The thumbnail is scaled and cropped to the screen width from ScreenUtils by 213
			// pixels. initScreen runs with this activity before that width is read.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bm, ScreenUtils.getScreenW(), 213);
			Intent intent = new Intent();
			if(isVideo){
				intent.setClass(this, ShareVideoActivity.class);
				// The video result carries the recorded file's path and the Bitmap thumbnail as
				// extras.
				intent.putExtra("path", mContainer.getRecordVideoPath());
				intent.putExtra("thumbnail", thumbnail);
			}else{
				intent.setClass(this, SharePictureActivity.class);
				// The picture result carries the picture's path, in the "paths" list format the
				// caller reads.
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(mContainer.getPicturePath());
				intent.putExtra("paths", arr);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
    
    protected void onResume() {
    	super.onResume();
	}
}
