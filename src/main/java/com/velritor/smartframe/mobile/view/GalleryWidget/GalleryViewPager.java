/*
 * Pages zoomable pictures and turns a tap on the pager into an item click for the page being
 * shown. Each touch event first goes through the normal dispatch. Then dispatchTouchEvent records
 * where the first finger went down and whether a second finger joined. On lift, a single-finger
 * gesture that moved less than the touch slop on each axis calls the listener with the current
 * page index. The intercept and touch handlers swallow an IllegalArgumentException from the base
 * pager and report the event as not handled.
 */
package com.velritor.smartframe.mobile.view.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * ViewPager of zoomable pictures that reports a single tap on the current page.
 */
public class GalleryViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;
    /**
     * System touch slop in pixels, scaled for screen density; a lift that stays closer than this
     * to the down point on both axes counts as a tap.
     */
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mMultiTouch;

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // Seen here, because the pages take the events before the pager does.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Each gesture starts as single-finger. A second pointer marks it multi-touch, so
                // a pinch that ends near its start is not taken as a tap.
                mMultiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!mMultiTouch && mOnItemClickListener != null && Math.abs(ev.getX() - mDownX) < mTouchSlop
                        && Math.abs(ev.getY() - mDownY) < mTouchSlop) {
                    mOnItemClickListener.onItemClicked(this, getCurrentItem());
                }
                break;
        }
        return handled;
    }

    // A zoomable page can hand the pager a pointer it no longer tracks; such events are dropped.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
