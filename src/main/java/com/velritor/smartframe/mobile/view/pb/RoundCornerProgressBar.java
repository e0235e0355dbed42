/*
 * Draws a full-width rounded grey track, then a rounded fill from the left whose width is progress
 * out of 100 of the view; every setter redraws.
 */
package com.velritor.smartframe.mobile.view.pb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velritor.smartframe.mobile.R;

/**
 * A horizontal bar with round ends: a grey track and a coloured fill for progress out of 100.
 */
public class RoundCornerProgressBar extends View {

    private static final float MAX = 100f;
    private float progress;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0xffdddddd);
        progressPaint.setColor(getResources().getColor(R.color.global_85be00));
    }

    public void setProgress(float progress) {
        // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0, and the fill never
        // passes the track.
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height makes each end a full semicircle.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        // With zero progress only the track is drawn; rect still holds the full bounds here, and
        // only its right side is cut for the fill.
        if (progress > 0) {
            // The fill is never narrower than its own round ends.
            rect.right = Math.max(getWidth() * progress / MAX, 2 * radius);
            // At a width of 200, a height of 20 and progress 3, the fill would be 6 px, so it is
            // widened to 20 px, one full circle.
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
