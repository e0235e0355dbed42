package com.velritor.smartframe.mobile.view;

import android.content.res.TypedArray;
import android.view.View;

/**
 * Pull to zoom view handle.
 */
public interface IPullToZoom<T extends View> {

    /**
     * Get pull root scroll View.
     *
     * @return Pull Root View.
     */
    T getPullRootView();

    /**
     * The header view.
     *
     * @return View.
     */
    View getHeaderView();

    /**
     * The view which you need to zoom.
     *
     * @return View.
     */
    View getZoomView();

    /**
     * Handle xml attr sets.
     *
     * @param typedArray Attrs set.
     */
    void handleStyledAttributes(TypedArray typedArray);

    /**
     * The header view is hidden.
     *
     * @return True if hidden.
     */
    boolean isHideHeader();

    /**
     * Is parallax mode or not.
     *
     * @return true if enabled.
     */
    boolean isParallax();

    /**
     * Is pull to zoom enabled
     *
     * @return true if can zoom.
     */
    boolean isPullToZoomEnabled();

    /**
     * The view is zooming.
     *
     * @return True if zoom.
     */
    boolean isZooming();
}
