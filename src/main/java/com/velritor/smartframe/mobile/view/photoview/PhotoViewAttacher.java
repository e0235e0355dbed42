/*
 * Shows the drawable through a base fit computed by update, combined with a supplementary matrix
 * that pinch and drag change. Touches go to a platform tap detector and to DefaultGestureDetector,
 * which calls onScale and onDrag here. Every change passes through applyMatrix, which clamps the
 * image to the view, records whether it touches the left and right edges, and sets the matrix on
 * the view. onDrag reads those edge flags to hand the gesture to the parent.
 */
package com.velritor.smartframe.mobile.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.velritor.smartframe.mobile.view.photoview.gestures.DefaultGestureDetector;
import com.velritor.smartframe.mobile.view.photoview.gestures.GestureDetector;
import com.velritor.smartframe.mobile.view.photoview.gestures.OnGestureListener;

/**
 * Gives an ImageView fit-centre display with pinch zoom (1x to 3x), drag and a tap callback. The
 * image is kept against the view's edges; a drag at an edge is left to a parent such as a ViewPager.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener, View.OnLayoutChangeListener {

    /**
     * The limits apply to the supplementary scale, so 1 is the fitted size.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final GestureDetector scaleDragDetector;
    private final android.view.GestureDetector tapDetector;
    /** Fits the drawable into the view; the supplementary matrix holds the user's zoom and drag. */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    /**
     * Both start true because an unzoomed image fits the width, so a horizontal drag goes to the
     * parent.
     */
    private boolean atLeftEdge = true, atRightEdge = true;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDragDetector = new DefaultGestureDetector(imageView.getContext(), this);
        tapDetector = new android.view.GestureDetector(imageView.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (viewTapListener != null) {
                            viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                        }
                        return true;
                    }
                });
        update();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Only uniform scales and translations are applied to the supplementary matrix, so its x
        // scale is the zoom over the fit.
        return values[Matrix.MSCALE_X];
    }

    /** Fits a new drawable or view size, and drops any zoom. */
    public void update() {
        Drawable d = imageView.getDrawable();
        int viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        suppMatrix.reset();
        // Without a drawable, or before layout when the sizes are 0, the base stays identity;
        // onLayoutChange calls update again once the view has a size.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewW > 0 && viewH > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change refits, because update also drops the zoom; a plain move keeps it.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // Keeps the parent off until a drag shows the image can't move that way.
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        tapDetector.onTouchEvent(ev);
        scaleDragDetector.onTouchEvent(ev);
        // Returning true keeps the later moves and the up coming to this view.
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // During a pinch the pointers' centre also moves; those shifts are skipped so that zooming
        // doesn't also pan.
        if (scaleDragDetector.isScaling()) {
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        ViewParent parent = imageView.getParent();
        // The flags come from the applyMatrix call just above. A drag of at least 1 px toward an
        // edge the image already touches, such as dx = 5 with the left edge at 0, lets the parent
        // intercept.
        if (parent != null && (atLeftEdge && dx >= 1f || atRightEdge && dx <= -1f)) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // At 2.5x a factor of 1.5 would give 3.75, so the target is 3 and the matrix is scaled by
        // 3 / 2.5 = 1.2 about the pinch focus.
        float target = Math.max(MIN_SCALE, Math.min(scale * scaleFactor, MAX_SCALE));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image over the view (centred where smaller) and shows it. */
    private void applyMatrix() {
        Drawable d = imageView.getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            int viewW = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            int viewH = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            float dx = shift(displayRect.left, displayRect.right, viewW);
            float dy = shift(displayRect.top, displayRect.bottom, viewH);
            atLeftEdge = displayRect.left + dx >= -0.5f;
            atRightEdge = displayRect.right + dx <= viewW + 0.5f;
            // The shift is added to suppMatrix as well, so the clamp carries into the next gesture
            // step.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        } else {
            drawMatrix.reset();
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // With a size of 1000, content from 50 to 850 is 800 wide, so it moves by 100 - 50 =
            // 50 and sits at 100..900.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // Wider content that leaves a gap at the start, such as 20 to 2020, moves by -20 so it
            // starts at 0.
            return -start;
        } else if (end < size) {
            // Content that ends short, such as -1500 to 500, moves by 500 so its end meets the
            // view's edge.
            return size - end;
        }
        return 0;
    }
}
