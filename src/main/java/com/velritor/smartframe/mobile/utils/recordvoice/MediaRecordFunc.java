package com.velritor.smartframe.mobile.utils.recordvoice;

import android.media.MediaRecorder;

import com.velritor.smartframe.mobile.utils.FileUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;

public class MediaRecordFunc {
	
	public static final int SUCCESS = 1000;
    public static final int E_NOSDCARD = 1001;
    public static final int E_STATE_RECODING = 1002;
    public static final int E_STARTERROR = 1003;
    
	private static MediaRecordFunc mInstance;
	private MediaRecorder mMediaRecorder;
	private boolean isRecord = false;
	private String filePath;

	private MediaRecordFunc() {
	}

	public static synchronized MediaRecordFunc getInstance() {
		if (mInstance == null)
			mInstance = new MediaRecordFunc();
		return mInstance;
	}

	/**
	 * start recording the sound from the phone mic and save the data in the file
	 */
	public int startRecordAndFile(String filePath) {
		this.filePath = filePath;
		int result = SUCCESS;
		//judge the sd card state
		if (FileUtils.checkSDcard()) {
			if (isRecord) {
				result = E_STATE_RECODING;
			} else {
				// A new recorder is created here so it picks up the file path just stored; one kept
				// from an earlier failed start is released first.
				if (mMediaRecorder != null)
					mMediaRecorder.release();
				createMediaRecord();
				try {
					mMediaRecorder.prepare();
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
					result = E_STARTERROR;
					return result;
					
				} catch (IOException e) {
					e.printStackTrace();
					result = E_STARTERROR;
					return result;
				}
				try {
					mMediaRecorder.start();
				} catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
					result = E_STARTERROR;
					return result;
				} catch (RuntimeException e) {
					e.printStackTrace();
					result = E_STARTERROR;
					return result;
				}
				isRecord = true;
			}
		} else {
			result = E_NOSDCARD;
		}
		return result;
	}

	/**
	 * stop record and clear record resource
	 */
	public void stopRecordAndFile() {
		close();
	}

	/**
	 * create MediaRecord and set the controller parameter
	 */
	private void createMediaRecord() {
		// Setter order matters to MediaRecorder: audio source, then output format, then encoder,
		// then output file.
		mMediaRecorder = new MediaRecorder();
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		} catch (IllegalStateException e) {
			LogUtils.e("setAudioSource: " + e);
		}
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setOutputFile(filePath);
	}

	/**
	 * close the media record, and the file
	 */
	private void close() {
		// Stopping only happens while recording; stop() is never called on a recorder that was not
		// started.
		if (mMediaRecorder != null && isRecord) {
			isRecord = false;
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when no audio was written yet
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * get the current recording amplitude scaled to the given level
	 * 
	 * @return computed amplitude
	 */
	public int getAmplitude(int inputLevel) {
		if (mMediaRecorder != null) {
			int powerValue = mMediaRecorder.getMaxAmplitude();
			// getMaxAmplitude reports up to 32767, so with inputLevel 7 a peak of 32767 gives
			// 7*32767/32768+1 = 7 and silence gives 1.
			powerValue = inputLevel * powerValue / 0x8000 + 1;
			return powerValue;
		}
		// Zero means no recorder exists, which the scaled result above never returns since it is
		// at least 1.
		return 0;
	}
}
