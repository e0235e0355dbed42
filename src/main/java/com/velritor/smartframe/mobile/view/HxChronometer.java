/*
 * Chronometer whose text is drawn turned 90 degrees about its center, and which passes VISIBLE to
 * the superclass on every window visibility change, so the base class acts as if its window were
 * always shown.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;

public class HxChronometer extends Chronometer {

	public HxChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HxChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HxChronometer(Context context) {
		super(context);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// 传值0，就是view.VISIBLE，正常显示
		super.onWindowVisibilityChanged(View.VISIBLE);
	}

	@Override protected void onDraw(Canvas canvas) {

		//把画布旋转90°，这样就能做到竖向显示
		canvas.rotate(90f,getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		super.onDraw(canvas);
	}
}
