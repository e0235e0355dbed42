/*
 * Feeds each event to a ScaleGestureDetector first, so isScaling already reflects the current
 * event when onDrag is called. It then tracks the centroid of the pointers that stay down. A drag
 * is reported as a centroid delta once movement since the last reset passes the touch slop, and
 * each finite scale factor is passed on with its focus.
 */
package com.velritor.smartframe.mobile.view.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Pinch scaling through {@link ScaleGestureDetector}, and dragging of the pointers' centre once it
 * has moved past the touch slop. Fling is not reported.
 */
public class DefaultGestureDetector implements GestureDetector {

    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private OnGestureListener listener;
    private float lastX, lastY;
    private boolean dragging;

    public DefaultGestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor is dropped and never reaches the listener.
                if (!Float.isNaN(factor) && !Float.isInfinite(factor)) {
                    DefaultGestureDetector.this.listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // The centre of the pointers that stay down.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int n = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skip) {
                sumX += ev.getX(i);
                sumY += ev.getY(i);
                n++;
            }
        }
        // n is at least 1, because a pointer-up event still carries the pointer that stays down.
        float x = sumX / n, y = sumY / n;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Re-basing when a pointer is added or lifted keeps the centroid's jump from
                // counting as a drag.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                if (!dragging) {
                    // lastX and lastY stay at the down point until the slop is passed. With a slop
                    // of 16, a move to (10, 10) gives 14.1 and no drag, while (12, 12) gives 17
                    // and reports the whole 12 px step.
                    dragging = Math.hypot(dx, dy) >= touchSlop;
                }
                if (dragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A new gesture must pass the slop again.
                dragging = false;
                break;
        }
        return true;
    }
}
