/*
 * Builds a ScrollView holding a column: a frame for the header (zoom view behind, header view in
 * front), then the content view. While the scroll view is at its top, a downward drag past the
 * slop is intercepted. Each move then sets the frame to its rest height plus half the drag, and
 * lift or cancel animates it back to rest. Scrolling shifts the zoom view down by half the scroll
 * offset. The rest height comes from setHeaderLayoutParams or, if that is not positive, from the
 * frame's height when the first zoom starts.
 */
package com.velritor.smartframe.mobile.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Scroll view with a header (zoom view behind, header view in front) above the content. Pulling
 * down at the top makes the header taller, which zooms the zoom view; on release it springs back.
 * Scrolling up moves the zoom view at half speed (parallax).
 */
public class PullToZoomScrollViewEx extends LinearLayout {

    private final ScrollView scrollView;
    private final LinearLayout column;
    private final FrameLayout headerContainer;
    private final int touchSlop;
    private View headerView, zoomView, contentView;
    private int headerHeight;
    private float downY;
    private boolean zooming;
    private ValueAnimator animator;

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Shifting down by half the scroll while the column moves up by the full amount
                // makes the zoom view move at half speed; negative offsets are clamped to zero.
                if (zoomView != null) zoomView.setTranslationY(Math.max(0, t) / 2f);
            }
        };
        scrollView.setVerticalScrollBarEnabled(false);
        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        headerContainer = new FrameLayout(context);
        column.addView(headerContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView.addView(column, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Size of the header at rest. */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        // A non-positive height, such as WRAP_CONTENT or MATCH_PARENT, is replaced by the measured
        // frame height when the first zoom starts.
        headerHeight = params.height;
        headerContainer.setLayoutParams(new LinearLayout.LayoutParams(params));
    }

    // each setter replaces the view set before
    public void setHeaderView(View view) {
        if (headerView != null) headerContainer.removeView(headerView);
        headerView = view;
        if (view != null) headerContainer.addView(view);
    }

    public void setZoomView(View view) {
        if (zoomView != null) headerContainer.removeView(zoomView);
        zoomView = view;
        // Index 0 keeps the zoom view behind the header view whichever setter runs first.
        if (view != null) headerContainer.addView(view, 0);
    }

    public void setScrollContentView(View view) {
        if (contentView != null) column.removeView(contentView);
        contentView = view;
        if (view != null) column.addView(view);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = height;
        headerContainer.setLayoutParams(lp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !zooming && scrollView.getScrollY() == 0
                && ev.getY() - downY > touchSlop && zoomView != null) {
            // Stops a running spring-back so it cannot overwrite the height set by this pull;
            // downY restarts here, so growth counts from this point.
            if (animator != null) animator.cancel();
            if (headerHeight <= 0) headerHeight = headerContainer.getHeight();
            downY = ev.getY();
            zooming = true;
        }
        // Once zooming is true, each later event goes to onTouchEvent until lift or cancel clears
        // it.
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zooming) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: rest height 300 px with the finger 100 px below the start gives 350 px;
                // dragging above the start keeps the rest height.
                setHeaderHeight(headerHeight + (int) Math.max(0, (event.getY() - downY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                // Springs back from the current height to the rest height over 200 ms.
                animator = ValueAnimator.ofInt(headerContainer.getHeight(), headerHeight);
                animator.setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setHeaderHeight((Integer) animation.getAnimatedValue());
                    }
                });
                animator.start();
                break;
        }
        return true;
    }
}
