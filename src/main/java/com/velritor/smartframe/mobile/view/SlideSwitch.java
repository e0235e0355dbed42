/*
 * Draws a switch whose state is isOpen and whose thumb position is offset. A touch is either a tap
 * or a drag; a drag past the slop moves the thumb with the finger. On lift, slideTo animates
 * offset to the chosen end, stores the state and calls the listener only if the state changed.
 * setState sets both fields at once, with no animation and no listener call.
 */
package com.velritor.smartframe.mobile.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velritor.smartframe.mobile.R;

/**
 * On/off switch: a rounded track with a round thumb. A tap or a drag changes it and tells the
 * listener; setState only changes what is shown.
 */
public class SlideSwitch extends View {

    public interface SlideListener {
        void open();

        void close();
    }

    private static final int COLOR_OFF = 0xffcccccc;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int touchSlop;
    private final int colorOn;
    private boolean isOpen;
    private float offset; // thumb position, 0 = off .. 1 = on
    private float downX, downOffset;
    private boolean dragging;
    private ValueAnimator animator;
    private SlideListener listener;

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        colorOn = getResources().getColor(R.color.global_85be00);
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    public void setState(boolean open) {
        if (animator != null) animator.cancel();
        isOpen = open;
        offset = open ? 1 : 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Default size is 50 by 28 dp, adjusted by resolveSize to the parent's limits.
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = h / 2;
        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        // The track takes the on colour as soon as the thumb passes the middle, including during a
        // drag or animation.
        paint.setColor(offset > 0.5f ? colorOn : COLOR_OFF);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float pad = h / 12;
        // The thumb's centre runs from r to w - r, a travel of w - h; its radius is r less a
        // twelfth of h, which leaves a border.
        canvas.drawCircle(rect.left + r + offset * (w - h), rect.top + r, r - pad, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // Floored at 1, so a view no wider than it is tall cannot divide by zero.
        float travel = Math.max(1, getWidth() - getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                downX = event.getX();
                downOffset = offset;
                dragging = false;
                // Keeps parents such as scroll views from taking the gesture, so the drag stays
                // with the switch.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) dragging = true;
                if (dragging) {
                    // Example: travel 44 px, starting off, dragged 33 px right gives offset 0.75;
                    // the result is clamped to 0..1.
                    offset = Math.max(0, Math.min(1, downOffset + (event.getX() - downX) / travel));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // a tap toggles; a drag settles on the nearer side
                slideTo(dragging ? offset > 0.5f : !isOpen);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns to the stored state without notifying.
                slideTo(isOpen);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void slideTo(final boolean open) {
        // changed is worked out before isOpen is overwritten; the listener runs only after the
        // animation has started.
        final boolean changed = open != isOpen;
        isOpen = open;
        animator = ValueAnimator.ofFloat(offset, open ? 1 : 0);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        if (changed && listener != null) {
            if (open) listener.open();
            else listener.close();
        }
    }
}
