/*
 * Draws an analog clock face with hour, minute and optional second hands for the time last passed
 * to onTimeChanged. Each setter stores its value and invalidates, and onDraw turns the stored
 * values into hand angles.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.View;

/**
 * Analog clock face showing a given time (it does not tick by itself).
 */
public class Clock extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int hour, minute, second;
    private boolean secondHandVisible = true;

    public Clock(Context context) {
        super(context);
    }

    public void setSecondHandVisibility(boolean visible) {
        secondHandVisible = visible;
        invalidate();
    }

    /** Shows the hour, minute and second of the given time. */
    public void onTimeChanged(Time time) {
        hour = time.hour;
        minute = time.minute;
        second = time.second;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 24 dp square; resolveSize lets an exact or smaller parent spec override that
        // size.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Radius of the largest circle that fits, less 1 px so the rim is not clipped; a view 2 px
        // or less across draws nothing.
        float r = Math.min(cx, cy) - 1;
        if (r <= 0) return;
        // face and rim
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(r / 10);
        canvas.drawCircle(cx, cy, r - r / 20, paint);
        // hands: angles in degrees clockwise from 12 o'clock
        paint.setColor(Color.DKGRAY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(r / 7);
        // The hour hand moves 30 degrees per hour plus the minute fraction, so 3:30 gives (3 +
        // 0.5) * 30 = 105 degrees; the minute hand moves 6 degrees per minute.
        hand(canvas, cx, cy, r * 0.5f, (hour % 12 + minute / 60f) * 30);
        paint.setStrokeWidth(r / 10);
        hand(canvas, cx, cy, r * 0.75f, (minute + second / 60f) * 6);
        if (secondHandVisible) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(r / 20);
            hand(canvas, cx, cy, r * 0.8f, second * 6);
        }
    }

    private void hand(Canvas canvas, float cx, float cy, float len, float degrees) {
        double a = Math.toRadians(degrees);
        // Sine gives x and minus cosine gives y because screen y grows downward, so 0 degrees
        // points up and 90 points right.
        canvas.drawLine(cx, cy, cx + (float) (len * Math.sin(a)), cy - (float) (len * Math.cos(a)), paint);
    }
}
