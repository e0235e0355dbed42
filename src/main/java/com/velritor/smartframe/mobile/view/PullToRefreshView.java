/*
 * Wraps an adapter view between a header bar hidden above the visible area and a footer bar below
 * it, and scrolls the whole layout to reveal them. A vertical drag past the slop is taken over
 * when the list is at its top (header) or at its bottom (footer). onTouchEvent then scrolls by
 * half the finger travel. On release past one bar height it enters a refreshing state, parks the
 * bar in view and calls the listener. The owner must call the matching complete method, which
 * scrolls back and returns the state to NONE.
 */
package com.velritor.smartframe.mobile.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical wrapper around one list: pulling down at the top shows a header and refreshes, pulling up
 * at the bottom (when load-more is enabled) shows a footer and loads more.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * NONE is idle, PULL_* lasts while the finger drags a bar into view, and REFRESH_* lasts until
     * the matching complete call; a new pull starts only from NONE.
     */
    private static final int NONE = 0, PULL_HEADER = 1, PULL_FOOTER = 2, REFRESH_HEADER = 3, REFRESH_FOOTER = 4;

    /**
     * barHeight is 60 dp in pixels, used both as each bar's height and as the scroll distance that
     * arms a refresh.
     */
    private final int barHeight, touchSlop;
    private final LinearLayout header, footer;
    private AdapterView<?> adapterView;
    private int state = NONE;
    private float downY;
    private boolean loadMoreEnabled = true;
    private String lastUpdated;
    private ValueAnimator animator;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        barHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = buildBar(context);
        footer = buildBar(context);
    }

    /** A bar: progress spinner (shown while refreshing) and a label. */
    private LinearLayout buildBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        bar.addView(progress);
        TextView label = new TextView(context);
        label.setTextColor(Color.GRAY);
        label.setGravity(Gravity.CENTER);
        label.setPadding(barHeight / 6, 0, 0, 0);
        bar.addView(label);
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The last AdapterView child found is the one watched. With none, isAtTop and isAtBottom
        // return false, so no pull starts.
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof AdapterView) adapterView = (AdapterView<?>) getChildAt(i);
        // the header sits above the visible area, the footer below it; pulling scrolls them in
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        // The negative top margin puts the header just above the top edge, so a negative scrollY
        // reveals it; the footer follows the list and a positive scrollY reveals it.
        lp.topMargin = -barHeight;
        addView(header, 0, lp);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        setBar(header, false, "下拉刷新");
        setBar(footer, false, "上拉加载更多");
        footer.setVisibility(loadMoreEnabled ? VISIBLE : GONE);
    }

    private void setBar(LinearLayout bar, boolean refreshing, String text) {
        bar.getChildAt(0).setVisibility(refreshing ? VISIBLE : GONE);
        if (bar == header && lastUpdated != null) text += "\n最近更新：" + lastUpdated;
        ((TextView) bar.getChildAt(1)).setText(text);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    /** Turns pulling up for more on or off (on by default); off hides the footer. */
    public void setEnablePullLoadMoreDataStatus(boolean enable) {
        loadMoreEnabled = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void onHeaderRefreshComplete() {
        // Ignored unless a header refresh is running, so stray or repeated calls do nothing; this
        // is also where the last-updated time is stamped.
        if (state != REFRESH_HEADER) return;
        lastUpdated = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
        setBar(header, false, "下拉刷新");
        state = NONE;
        scrollToAnimated(0);
    }

    public void onFooterRefreshComplete() {
        if (state != REFRESH_FOOTER) return;
        setBar(footer, false, "上拉加载更多");
        state = NONE;
        scrollToAnimated(0);
    }

    private boolean isAtTop() {
        if (adapterView == null) return false;
        View first = adapterView.getChildAt(0);
        // An empty list counts as at the top; otherwise the first row must be position 0 and not
        // scrolled above the top padding.
        return first == null || (adapterView.getFirstVisiblePosition() == 0 && first.getTop() >= adapterView.getPaddingTop());
    }

    private boolean isAtBottom() {
        if (adapterView == null || adapterView.getChildCount() == 0) return false;
        View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
        // Unlike the top check, an empty list is never at the bottom, so pulling up on it does
        // nothing.
        return adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
                && last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
    }

    /** Starts a pull when a vertical drag begins at the list's top or bottom. */
    private boolean startPull(float y) {
        float dy = y - downY;
        // Down needs a header listener and the list at its top; up needs load-more enabled, a
        // footer listener and the list at its bottom. downY restarts here, so pull distance counts
        // from this point.
        if (state != NONE || Math.abs(dy) < touchSlop) return false;
        if (dy > 0 && headerListener != null && isAtTop()) state = PULL_HEADER;
        else if (dy < 0 && loadMoreEnabled && footerListener != null && isAtBottom()) state = PULL_FOOTER;
        else return false;
        downY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) return startPull(ev.getY());
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // When this view received the down itself, the pull is started here rather than
                // through interception.
                if (state == NONE) startPull(event.getY());
                float dy = (event.getY() - downY) / 2; // half the finger distance, feels like resistance
                if (state == PULL_HEADER) {
                    // Example: with the finger 150 px below downY, dy is 75 and scrollY is -75. At
                    // density 2 (barHeight 120 px), the label switches once the finger has
                    // travelled 240 px.
                    scrollTo(0, -(int) Math.max(0, dy));
                    setBar(header, false, dy >= barHeight ? "松开刷新" : "下拉刷新");
                } else if (state == PULL_FOOTER) {
                    scrollTo(0, (int) Math.max(0, -dy));
                    setBar(footer, false, -dy >= barHeight ? "松开加载更多" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = Math.abs(getScrollY()) >= barHeight;
                if (state == PULL_HEADER && release) {
                    state = REFRESH_HEADER;
                    setBar(header, true, "正在刷新...");
                    // The bar is parked fully in view before the listener is called, and the state
                    // is already set, so a complete call made from inside the listener still
                    // works.
                    scrollToAnimated(-barHeight);
                    headerListener.onHeaderRefresh(this);
                } else if (state == PULL_FOOTER && release) {
                    state = REFRESH_FOOTER;
                    setBar(footer, true, "正在加载...");
                    scrollToAnimated(barHeight);
                    footerListener.onFooterRefresh(this);
                } else if (state == PULL_HEADER || state == PULL_FOOTER) {
                    state = NONE;
                    scrollToAnimated(0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollToAnimated(int y) {
        // Cancelling the running animation first keeps two animators from fighting over scrollY.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(getScrollY(), y);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
