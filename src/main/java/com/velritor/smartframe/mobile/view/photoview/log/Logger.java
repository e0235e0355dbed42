package com.velritor.smartframe.mobile.view.photoview.log;

/**
 * This interface models {@link android.util.Log} for debugging messages.
 */
public interface Logger {
	/**
	 * @param tag
	 *            Used to identify the source of a log message. It should
	 *            typically identify the class or activity where the log call
	 *            occurs.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	int v(String tag, String msg);

	/**
	 * @param tag
	 *            Used to identify the source of a log message. It should
	 *            typically identify the class or activity where the log call
	 *            occurs.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	int v(String tag, String msg, Throwable tr);

	/**
	 * See {@link android.util.Log#d(String, String)}.
	 */
	int d(String tag, String msg);

	/**
	 * See {@link android.util.Log#d(String, String, Throwable)}.
	 */
	int d(String tag, String msg, Throwable tr);

	/**
	 * See {@link android.util.Log#i(String, String)}.
	 */
	int i(String tag, String msg);

	/**
	 * See {@link android.util.Log#i(String, String, Throwable)}.
	 */
	int i(String tag, String msg, Throwable tr);

	/**
	 * See {@link android.util.Log#w(String, String)}.
	 */
	int w(String tag, String msg);

	/**
	 * See {@link android.util.Log#w(String, String, Throwable)}.
	 */
	int w(String tag, String msg, Throwable tr);

	/**
	 * See {@link android.util.Log#e(String, String)}.
	 */
	int e(String tag, String msg);

	/**
	 * See {@link android.util.Log#e(String, String, Throwable)}.
	 */
	int e(String tag, String msg, Throwable tr);
}
