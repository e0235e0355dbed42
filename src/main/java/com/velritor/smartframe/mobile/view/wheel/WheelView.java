/*
 * Draws a vertical wheel of adapter items, with the current item between two lines in the centre
 * row, and moves it by drag, fling and a short settling animation. Every movement goes through
 * scrollBy, which turns a pixel distance into a new current item plus a leftover offset, and
 * changeItem, which clamps the index and notifies listeners on a change. A fling or a settle runs
 * the Scroller; computeScroll feeds its progress to scrollBy as deltas and, when the Scroller
 * ends, calls justify, which starts the settling scroll or zeroes a sub-pixel offset.
 */
package com.velritor.smartframe.mobile.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.velritor.smartframe.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: the centre row is the current item; drag and fling scroll it
 * and it settles on the nearest item.
 */
public class WheelView extends View {

    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    /**
     * Number of rows the view height is divided into; onMeasure also asks for this many 40 dp
     * rows.
     */
    private int visibleItems = 5;
    /** How far the rows are drawn below their resting place while scrolling, in pixels. */
    private float offset;
    /**
     * Scroller y already applied, so computeScroll passes only the new delta; reset to 0 whenever
     * a scroll starts from 0.
     */
    private int lastScrollY;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        linePaint.setColor(getResources().getColor(R.color.global_85be00));
        linePaint.setStrokeWidth(2);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or settle so the finger takes over from where the rows
                // are.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A finger moving down gives a negative distanceY, so the rows move down and
                // earlier items come up.
                scrollBy(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // The ±100000 range leaves the stop to the clamp in scrollBy, which holds the rows
                // within the first and last item.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -100000, 100000);
                // The redraw makes the framework call computeScroll, which drives the fling.
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        // Resets without notifying listeners, since changeItem is not called.
        currentItem = 0;
        offset = 0;
        scroller.forceFinished(true);
        invalidate();
    }

    public void setCurrentItem(int index) {
        // Drops any scroll offset so the new item rests exactly in the centre.
        offset = 0;
        changeItem(index);
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    /** Kept for the callers; the wheel draws the same either way. */
    public void setDate(boolean isDate) {
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** Moves to the clamped index and tells the listeners when it differs. */
    private void changeItem(int index) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        // E.g. index 9 with 5 items becomes 4; listeners hear only real changes.
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private float itemHeight() {
        // Before the first layout the height is 0, so rows fall back to 40 dp, the size onMeasure
        // asks for.
        return getHeight() > 0 ? getHeight() / (float) visibleItems
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    }

    /** Scrolls the rows down by dy pixels (up when negative), within the first and last item. */
    private void scrollBy(float dy) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        float h = itemHeight();
        // pos is the scroll position in pixels from item 0. With h 40, currentItem 2, offset 0 and
        // dy 25: pos is 55, item rounds to 1 and offset becomes -15, so item 1 is current and
        // drawn 15 px above the centre.
        float pos = currentItem * h - offset - dy;
        pos = Math.max(0, Math.min(pos, (count - 1) * h));
        int item = Math.round(pos / h);
        offset = item * h - pos;
        changeItem(item);
        invalidate();
    }

    /** Settles the rows on the current item. */
    private void justify() {
        // Under a pixel is snapped without animation; this also ends the cycle, since a finished
        // settle calls justify again with a rounding leftover below 1.
        if (Math.abs(offset) >= 1) {
            lastScrollY = 0;
            // Scrolling by -offset over 200 ms brings the position back to currentItem times h.
            scroller.startScroll(0, 0, 0, Math.round(-offset), 200);
        } else {
            offset = 0;
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is still true on the call in which the Scroller finishes, so the
        // last step and the justify below both run.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollY);
            lastScrollY = y;
            if (scroller.isFinished()) {
                justify();
            } else {
                // Keeps asking for frames while the Scroller runs.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Stops a scrolling parent from taking the drag as its own.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The detector runs first so a fling has already started the Scroller before the check
        // below; only a release with no fling settles straight away.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int wanted = Math.round(visibleItems * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    getResources().getDisplayMetrics()));
            // AT_MOST takes the smaller height; UNSPECIFIED takes the wanted one, e.g. 5 rows of
            // 40 dp at density 2 give 400 px.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        // The two lines bound the centre row.
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, linePaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, linePaint);
        int count = itemCount();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // One row past each visible edge, e.g. 3 for 5 rows, so rows sliding in during a scroll
        // are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            float y = centerY + (i - currentItem) * h + offset;
            // Black only for the row within half a row of the centre.
            textPaint.setColor(Math.abs(y - centerY) < h / 2 ? Color.BLACK : Color.GRAY);
            // Subtracting half of ascent plus descent (ascent is negative) centres the glyphs on
            // y.
            canvas.drawText(adapter.getItem(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }
}
