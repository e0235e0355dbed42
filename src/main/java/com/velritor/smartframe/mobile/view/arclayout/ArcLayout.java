package com.velritor.smartframe.mobile.view.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out evenly on a half circle above its bottom centre (the menu button), first
 * child on the left. The circle is as large as the view allows with every child inside it.
 */
public class ArcLayout extends ViewGroup {

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // maxChild is the larger side of the largest child, so the radius leaves room for any
        // child whatever its shape.
        int count = getChildCount();
        int maxChild = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // The origin is the bottom centre in the view's own coordinates; l, t, r and b are in the
        // parent's, so only their differences are used.
        float originX = (r - l) / 2f;
        float originY = b - t;
        // Axis radius: the child centres' circle, kept a child's size inside the edges.
        float radius = Math.min(originX, originY) - maxChild / 2f;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Angles run from 180° (left) to 360° (right), each child in the middle of its slice.
            double angle = Math.toRadians(180 + 180f * (i + 0.5f) / count);
            // Sine is negative between 180° and 360°, so every child sits above the origin.
            // Example: with three children the angles are 210°, 270° and 330°.
            int cx = Math.round(originX + (float) (radius * Math.cos(angle)));
            int cy = Math.round(originY + (float) (radius * Math.sin(angle)));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
    }
}
