/*
 * The pager drives this view through its page-change callbacks, each of which stores the page and
 * the scroll offset and redraws. onDraw strokes an outline for every page, then draws the filled
 * dot over them at the page plus the offset. Sizes come from a 4 dp radius, with centres 3 radii
 * apart.
 */
package com.velritor.smartframe.mobile.view.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A centred row of dots, one per pager page; the filled dot follows the page as it scrolls.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final float radius;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xffdddddd);
        fillPaint.setColor(0xffffffff);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the previous pager so that it no longer moves the dot.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        // The page count sets the width, so the view must be measured again.
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 (radius 8) with 5 pages: 5 × 16 + 4 × 8 + 2 = 114 px plus padding; the
        // height is 16 + 2 = 18 plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + pageCount() * 2 * radius + (pageCount() - 1) * radius + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        // left is the first dot's centre. With a width of 114, 5 dots and a step of 24 it is 9,
        // putting the centres at 9, 33, ..., 105.
        float left = (getWidth() - (count - 1) * step) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, strokePaint);
        }
        canvas.drawCircle(left + (currentPage + pageOffset) * step, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the first page shown and the offset runs from 0 to 1, so position 1 with
        // offset 0.5 puts the fill halfway between the second and third dots.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
