/*
 * Measures the text as a normal TextView with width and height swapped, then draws its layout
 * turned 90° clockwise.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text reads top-down (rotated 90° like HxChronometer); width and height are swapped
 * when measuring so long text is not clipped.
 */
public class RotateTextView extends TextView {

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with swapped specs lays the text out along the view's height;
        // setMeasuredDimension then swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) return;
        getPaint().setColor(getCurrentTextColor());
        getPaint().drawableState = getDrawableState();
        canvas.save();
        //把画布旋转90°，这样就能做到竖向显示
        canvas.translate(getWidth(), 0);
        canvas.rotate(90f);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }
}
