/*
 * Takes touch events through onTouchEvent, reports gestures to the set listener, and tells whether
 * scaling or dragging is under way.
 */
package com.velritor.smartframe.mobile.view.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	boolean isScaling();

	boolean isDragging();

	void setOnGestureListener(OnGestureListener listener);

	boolean onTouchEvent(MotionEvent event);
}
