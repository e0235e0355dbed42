/*
 * Hooks through which an upload task reports its progress.
 */
package com.velritor.smartframe.mobile.utils.uploadmanager;

public interface Callback {
	public void startTask();
	public void finishTask();
	public void failTask(String value);
	public void cancleTask();
	
}
