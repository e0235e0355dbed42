/*
 * Keeps a copy of the current section row drawn over the top of the list and routes taps on that
 * copy. The scroll listener calls updatePinned on every scroll. It finds the nearest pinned-type
 * row at or above the first visible row and rebuilds a private copy through the adapter when the
 * section changes. It also sets translateY so the next section row pushes the copy up.
 * dispatchDraw paints the copy after the children, and dispatchTouchEvent uses the same three
 * fields to decide whether a tap lands on it.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section rows (view types the adapter marks as pinned) stay drawn at the top while
 * their section scrolls, until the next section row pushes them up. Taps on the pinned copy go to
 * its clickable child, or else count as a click on that row.
 */
public class PinnedSectionListView extends ListView {

    public static interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Built with the adapter's getView but never added as a child, so it is measured, laid out and
     * drawn by hand; it is passed back as convertView when the section changes.
     */
    private View pinnedView;
    /**
     * Adapter position the copy shows, or -1 when nothing is drawn; setting it to -1 forces a
     * rebuild on the next update.
     */
    private int pinnedPosition = -1;
    /**
     * Zero or negative: how far the next section row has pushed the copy up.
     */
    private int translateY;
    private float downX, downY;
    private boolean touchOnPinned;
    private final int touchSlop;
    private ListAdapter observedAdapter;

    // the data changed, so the pinned copy is rebuilt on the next scroll/layout pass
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                updatePinned(first, visibleCount);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the data observer to the new adapter, so only the current adapter's changes reset
        // the copy; the old copy is dropped because its view came from the old adapter.
        if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(observer);
        observedAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinned(int first, int visibleCount) {
        ListAdapter a = getAdapter();
        if (!(a instanceof PinnedSectionListAdapter) || visibleCount == 0 || first >= a.getCount()) {
            pinnedPosition = -1;
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) a;
        // the section of the top row: the nearest pinned row at or above it
        int section = first;
        while (section >= 0 && !isPinned(adapter, section)) section--;
        View firstChild = getChildAt(0);
        // Example: with sections at positions 0 and 5 and row 3 on top, section is 0 and the copy
        // is drawn. When row 5 is on top and its top is at or below the top padding, the real row
        // shows and no copy is needed.
        if (section < 0 || (section == first && firstChild.getTop() >= getPaddingTop())) {
            // no section above, or the real section row is fully in place
            if (pinnedPosition != -1) invalidate();
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(section, pinnedView, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
            // A fixed positive layout height is kept exactly; otherwise the row takes its natural
            // height. The width is the list's inner width, so the copy lines up with the real
            // rows.
            int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // the next visible section row pushes the pinned copy up
        translateY = 0;
        for (int i = 1; i < visibleCount && first + i < adapter.getCount(); i++) {
            if (isPinned(adapter, first + i)) {
                // Example: padding 0, a copy 40 px tall and the next section row's top at 25 give
                // -15, so the copy is drawn 15 px higher. Only the first pinned row below the top
                // row counts.
                int overlap = getChildAt(i).getTop() - (getPaddingTop() + pinnedView.getHeight());
                if (overlap < 0) translateY = overlap;
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedPosition != -1 && pinnedView != null) {
            int save = canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + translateY);
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private boolean isOnPinned(float x, float y) {
        int top = getPaddingTop() + translateY;
        return pinnedPosition != -1 && pinnedView != null && y >= top && y < top + pinnedView.getHeight()
                && x >= getPaddingLeft() && x < getPaddingLeft() + pinnedView.getWidth();
    }

    /** The deepest visible clickable view under (x, y), in v's coordinates. */
    private static View findClickable(View v, float x, float y) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched last to first, so the one drawn on top wins, and coordinates
            // are shifted into each child's frame before recursing.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                    View hit = findClickable(c, x - c.getLeft(), y - c.getTop());
                    if (hit != null) return hit;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOnPinned = isOnPinned(x, y);
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving beyond the slop turns the gesture into a scroll, which the list then
                // handles normally.
                if (touchOnPinned && Math.hypot(x - downX, y - downY) > touchSlop) touchOnPinned = false;
                break;
            case MotionEvent.ACTION_UP:
                // a tap on the pinned copy: the list underneath gets a cancel instead of the tap
                if (touchOnPinned && isOnPinned(x, y)) {
                    touchOnPinned = false;
                    // The list has already received the down and moves. A cancel copy ends its
                    // pressed state, so the lift does not click the row beneath the copy.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    // Coordinates are shifted into the copy's frame, as dispatchDraw translated
                    // it. A clickable child other than the root gets the click; otherwise the list
                    // reports an item click for the section's position.
                    View hit = findClickable(pinnedView, x - getPaddingLeft(), y - getPaddingTop() - translateY);
                    if (hit != null && hit != pinnedView) hit.performClick();
                    else performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
