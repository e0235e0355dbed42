/*
 * A single shared upload queue built on the base task manager, in which each record becomes an
 * UploadFileTask whose callback moves the queue forward.
 */
package com.velritor.smartframe.mobile.utils.uploadmanager;

import android.content.Context;

import com.velritor.smartframe.mobile.model.UploadListModel;
import com.lidroid.xutils.util.LogUtils;

public class UploadFileManager extends BaseTaskManager {

	/**
	 * Created eagerly during class initialization, so getInstance needs no locking.
	 */
	private static final UploadFileManager instance = new UploadFileManager();

	private UploadFileManager() {
	}

	public static UploadFileManager getInstance() {
		return instance;
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
	}

	@Override
	protected UploadFileTask createTask(UploadListModel base) {
		// Finishing and failing both call nextTask, which pops the running task and schedules the
		// next one, so a failed upload still lets the queue move on; start and cancel leave the
		// queue untouched.
		UploadFileTask baseTask = new UploadFileTask(
				mContext, base, new Callback() {

					@Override
					public void startTask() {
					}

					@Override
					public void finishTask() {
						LogUtils.d("finish task id=" + Thread.currentThread().getId());
						nextTask();
					}

					@Override
					public void failTask(String value) {
						LogUtils.d("finish task id=" + Thread.currentThread().getId());
						nextTask();
					}

					@Override
					public void cancleTask() {
					}
				});
		return baseTask;
	}

}
