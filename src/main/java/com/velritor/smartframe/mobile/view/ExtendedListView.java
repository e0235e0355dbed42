/*
 * Shows a floating panel beside the scrollbar thumb while the list scrolls. Scroll state changes
 * drive fadeTo: any non-idle state fades the panel in, and idle schedules hidePanel one second
 * later. While the panel is at all visible, onScroll calls updatePanel, which finds the row under
 * the thumb centre, tells the listener and lays the panel out. dispatchDraw then paints the
 * unparented panel by hand at panelAlpha.
 */
package com.velritor.smartframe.mobile.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

/**
 * ListView that, while scrolling, shows a panel (a clock and a time text) beside the scrollbar
 * thumb and tells the listener which row is under the thumb.
 */
public class ExtendedListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnPositionChangedListener {
        void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel);
    }

    /**
     * Never added as a child view; it is measured, laid out and drawn only by this list.
     */
    private final View scrollBarPanel;
    private int panelTop;
    /**
     * -1 means no row has been reported since the panel last appeared; dispatchDraw skips the
     * panel until a position is set.
     */
    private int lastPosition = -1;
    private float panelAlpha;
    private ValueAnimator fade;
    private OnPositionChangedListener positionChangedListener;

    private final Runnable hidePanel = new Runnable() {
        @Override
        public void run() {
            fadeTo(0);
        }
    };

    public ExtendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollBarPanel = buildPanel(context);
        setOnScrollListener(this);
    }

    /** The panel: Clock (analogClockScroller) and TextView (timeTextView) on a dark rounded card. */
    private View buildPanel(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (6 * d);
        panel.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc333333);
        bg.setCornerRadius(4 * d);
        panel.setBackground(bg);
        Clock clock = new Clock(context);
        clock.setId(R.id.analogClockScroller);
        panel.addView(clock, new LinearLayout.LayoutParams((int) (24 * d), (int) (24 * d)));
        TextView time = new TextView(context);
        time.setId(R.id.timeTextView);
        time.setTextColor(Color.WHITE);
        time.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pad;
        panel.addView(time, lp);
        return panel;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        positionChangedListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // A hide that is only scheduled; a new scroll before it runs removes it, so the panel
            // stays up while scrolling goes on.
            postDelayed(hidePanel, 1000);
        } else {
            removeCallbacks(hidePanel);
            fadeTo(1);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (panelAlpha > 0) updatePanel();
    }

    /** Places the panel beside the thumb and reports the row under the thumb centre when it changes. */
    private void updatePanel() {
        int range = computeVerticalScrollRange(), extent = computeVerticalScrollExtent();
        ListAdapter adapter = getAdapter();
        if (adapter == null || range <= 0 || getHeight() == 0) return;
        // Maps the thumb centre from scroll units to view pixels: offset 300, extent 200, range
        // 1000 and height 500 give (300 + 100) * 500 / 1000 = 200.
        int thumbCentre = (int) ((computeVerticalScrollOffset() + extent / 2f) * getHeight() / range);
        int position = pointToPosition(getWidth() / 2, thumbCentre);
        // Only a new, valid row is reported, so the listener runs once per change rather than once
        // per scroll event.
        if (position != INVALID_POSITION && position < adapter.getCount() && position != lastPosition) {
            lastPosition = position;
            if (positionChangedListener != null)
                positionChangedListener.onPositionChanged(this, position, scrollBarPanel);
        }
        // the panel has no parent, so it is measured and laid out here after every change
        scrollBarPanel.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int w = scrollBarPanel.getMeasuredWidth(), h = scrollBarPanel.getMeasuredHeight();
        // Centres the panel on the thumb, clamped so it stays inside the list vertically.
        panelTop = Math.max(0, Math.min(getHeight() - h, thumbCentre - h / 2));
        int left = getWidth() - w - getVerticalScrollbarWidth();
        // Laid out at top 0; the vertical offset is applied in dispatchDraw as a translate by
        // panelTop.
        scrollBarPanel.layout(left, 0, left + w, h);
        invalidate();
    }

    private void fadeTo(float target) {
        // Cancelling first lets a fade-in interrupt a fade-out and start from the current alpha.
        if (fade != null) fade.cancel();
        // When showing from hidden, the reported row is cleared so the listener fires again, and
        // alpha is set just above 0 so onScroll keeps updating the panel before the first
        // animation frame.
        if (target > 0 && panelAlpha == 0) {
            lastPosition = -1;
            panelAlpha = 0.01f;
            updatePanel();
        }
        fade = ValueAnimator.ofFloat(panelAlpha, target);
        fade.setDuration(target > 0 ? 150 : 300);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                panelAlpha = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        fade.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (panelAlpha > 0 && lastPosition != -1) {
            // Draws into an offscreen layer at the current alpha so the whole panel fades as one.
            int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (panelAlpha * 255));
            canvas.translate(scrollBarPanel.getLeft(), panelTop);
            scrollBarPanel.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so it does not run after the view has left the window.
        removeCallbacks(hidePanel);
        super.onDetachedFromWindow();
    }
}
