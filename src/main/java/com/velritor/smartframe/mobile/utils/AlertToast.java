/*
 * Shows toast messages through the application context, from literal text or a string resource id.
 * Every alert overload first asks CommonUtils.isAppOnForeground and shows nothing when it returns
 * false. The View overloads also play the shake animation on that view before the toast.
 * alertOnUIThread skips the check and posts the toast to an activity's UI thread.
 */
package com.velritor.smartframe.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.R;

/**
 * 消息提示
 *
 */
public class AlertToast {

	/**
	 * Uses Toast.LENGTH_LONG. The other overloads differ only in taking a duration, taking a
	 * resource id, or shaking a view.
	 */
	public static void alert(final String txt) {
		if (CommonUtils.isAppOnForeground()) {
			Toast.makeText(FrameAplication.getContext(), txt, Toast.LENGTH_LONG).show();
		}
	}

	public static void alert(String txt, int duration) {
		if (CommonUtils.isAppOnForeground()) {
			Toast.makeText(FrameAplication.getContext(), txt, duration).show();
		}
	}

	/**
	 * The boxed txtId is unboxed to the int resource id, so passing null throws
	 * NullPointerException.
	 */
	public static void alert(Integer txtId, int duration) {
		if (CommonUtils.isAppOnForeground()) {
			Toast.makeText(FrameAplication.getContext(), txtId, duration).show();
		}
	}
	
	public static void alert(Integer txtId) {
		if (CommonUtils.isAppOnForeground()) {
			Toast.makeText(FrameAplication.getContext(), txtId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * v must not be null, since startAnimation is called on it before the toast shows.
	 */
	public static void alert(final int txtId, final View v) {
		if (CommonUtils.isAppOnForeground()) {
			v.startAnimation(AnimationUtils.loadAnimation(FrameAplication.getContext(), R.anim.shake));
			Toast.makeText(FrameAplication.getContext(), txtId, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void alert(final int txtId, final View v, final int duration) {
		if (CommonUtils.isAppOnForeground()) {
			v.startAnimation(AnimationUtils.loadAnimation(FrameAplication.getContext(), R.anim.shake));
			Toast.makeText(FrameAplication.getContext(), txtId, duration).show();
		}
	}

	public static void alert(String txt, View v) {
		if (CommonUtils.isAppOnForeground()) {
			v.startAnimation(AnimationUtils.loadAnimation(FrameAplication.getContext(), R.anim.shake));
			Toast.makeText(FrameAplication.getContext(), txt, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException. This lets callers on
	 * background threads show a toast.
	 */
	public static void alertOnUIThread(Context context, final String msg) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FrameAplication.getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
