package com.velritor.smartframe.mobile.utils.uploadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velritor.smartframe.mobile.model.UploadListModel;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTaskManager {
	protected Context mContext;
	protected Handler uiHandler;
	private ServiceCallback serviceCallback;
	private List<UploadFileTask> taskLists;
	private List<UploadFileTask> currentTasks;
	/**
	 * At most one upload runs at a time; schedule() fills currentTasks up to this limit.
	 */
	protected static final int MAX_RUN_TASK_COUNT = 1;// 最大可同时运行线程
	private int finishTask;
	private int totalTask;
	private boolean isCheck = false;
	
	protected BaseTaskManager() {
		taskLists = new ArrayList<UploadFileTask>();
		currentTasks = new ArrayList<UploadFileTask>(MAX_RUN_TASK_COUNT);
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setServiceCallback(ServiceCallback callback) {
		this.serviceCallback = callback;
	}

	/**
	 * set the handler and when the task change its state ,it will send the message to the ui
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.uiHandler = handler;
	}

	/**
	 * create a task for the record and add it to the waiting list
	 * 
	 * @param base
	 */
	public void addTask(UploadListModel base) {
		// The total grows even when addTask below rejects a duplicate or null task.
		totalTask++;
		addTask(createTask(base));
	}

	/**
	 * create UploadFileTask so as to upload the file when the baseTask is reached
	 * 
	 * @param base
	 */
	protected abstract UploadFileTask createTask(UploadListModel base);

	/**
	 * add the task to the waiting list if it is not queued or running yet
	 * 
	 * @param task
	 */
	protected synchronized void addTask(UploadFileTask task) {
		// Duplicates are detected with equals(), whether the task is waiting or running.
		if (task != null && !taskLists.contains(task)
				&& !currentTasks.contains(task)) {
			taskLists.add(task);
			schedule();
		}
	}

	/**
	 * create a task for every record in the list and queue it for upload
	 * 
	 * @param fileRecordList
	 */
	public void addTaskLists(List<UploadListModel> fileRecordList) {
		for (UploadListModel base : fileRecordList) {
			addTask(base);
		}
	}

	/**
	 * start waiting tasks until the maximum number of running tasks is reached
	 */
	protected synchronized void schedule() {
		LogUtils.i("schedule() is start");
		while (taskLists.size() > 0
				&& currentTasks.size() < MAX_RUN_TASK_COUNT) {
			// The task is started before it moves into the running list.
			taskLists.get(0).uploadFile();
			currentTasks.add(taskLists.remove(0));
		}
		// The service callback is told on every pass, even when nothing new started.
		showNotification();
		LogUtils.i("schedule() is down");
	}

	private void showNotification() {
		if (serviceCallback != null) {
			serviceCallback.schedule(this);
		}
	}

	public void clear() {
		if (!taskLists.isEmpty())
			taskLists.clear();
		clearCurrentTask();
	}

	private void clearCurrentTask() {
		if (!currentTasks.isEmpty())
			currentTasks.clear();
	}

	public List<UploadFileTask> getTaskLists() {
		return taskLists;
	}

	public List<UploadFileTask> getCurrentLists() {
		return currentTasks;
	}

	/**
	 *  interface callback so that the task can send the message to the uiHandler
	 * @param data
	 * @param what
	 */
	protected void sendMessage(UploadListModel data, int what) {
		// Without a handler no message is sent and no error is raised.
		if (uiHandler != null) {
			final Message msg = uiHandler.obtainMessage();
			msg.what = what;
			msg.obj = data.getShareId();
			msg.arg1 = getTaskLists().size();
			msg.sendToTarget();
		}
	}

	/**
	 * The oldest running task is taken as the finished one, which matches the task that ended only
	 * while one task runs at a time.
	 */
	protected synchronized void popOneTask() {
		if (!currentTasks.isEmpty()) {
			finishTask++;
			currentTasks.remove(0);
		}
	}

	/**
	 * remove the finished task and start the next one
	 */
	protected void nextTask() {
		// Posting to the handler makes the bookkeeping and next start run on the handler's thread,
		// not on the thread that finished the upload.
		if (uiHandler == null) {
			popOneTask();
			schedule();
		} else {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					popOneTask();
					schedule();
				}
			});
		}
	}

	/**
	 * get the total of the task
	 */
	public int getTotalTask() {
		// The value is read before checkCount() may reset both counters.
		int tempCount = totalTask;
		checkCount();
		return tempCount;
	}

	/**
	 * get the finished count of the task 
	 */
	public int getFinishTask() {
		int tempCount = finishTask;
		checkCount();
		return tempCount;
	}

	/**
	 * Counters reset only on the second check in a row where total equals finished, so
	 * getTotalTask then getFinishTask both see the final numbers before the reset.
	 */
	public void checkCount() {
		if (!isCheck) {
			isCheck = true;
		} else if (totalTask == finishTask) {
			clearCount();
			isCheck = false;
		} else {
			isCheck = false;
		}
	}

	public void clearCount() {
		finishTask = 0;
		totalTask = 0;
	}

	public static interface ServiceCallback {
		public void schedule(BaseTaskManager cur);
	}
}
