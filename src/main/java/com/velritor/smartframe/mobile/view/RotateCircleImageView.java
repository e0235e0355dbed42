package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Circle image drawn rotated 90°, for the sideways portrait call screen.
 */
public class RotateCircleImageView extends CircleImageView {

    public RotateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //把画布旋转90°，这样就能做到竖向显示
        canvas.rotate(90f, getWidth() / 2f, getHeight() / 2f);
        // The rotation is set before super draws, so the whole image turns about the view's
        // centre.
        super.onDraw(canvas);
    }
}
