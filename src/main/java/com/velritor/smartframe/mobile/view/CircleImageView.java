/*
 * Draws the image as a circle filling the smaller side of the padded area. The drawable is turned
 * into a bitmap once and wrapped in a BitmapShader on the paint; on each draw a matrix scales and
 * centres it so the circle is covered. Setting a new image clears the bitmap and the shader, so
 * the next draw rebuilds them.
 */
package com.velritor.smartframe.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its drawable centre-cropped into a circle.
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap bitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Every setImage* drops the cached bitmap, so the next draw converts the new drawable
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        reset();
    }

    private void reset() {
        bitmap = null;
        if (paint != null) paint.setShader(null); // null while ImageView's constructor sets the src
        invalidate();
    }

    /** Any drawable (colour, placeholder, bitmap) as a bitmap. */
    private Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
            return ((BitmapDrawable) d).getBitmap();
        // A drawable with no intrinsic size, such as a colour, is drawn at the view's size, at
        // least 2 px per side, so createBitmap never gets 0.
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.max(getWidth(), 2);
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : Math.max(getHeight(), 2);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable or no room inside the padding nothing is drawn, and the bitmap is not
        // built yet.
        if (d == null || w <= 0 || h <= 0) return;
        if (bitmap == null) {
            bitmap = toBitmap(d);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        float r = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        // centre crop: scale so the bitmap covers the circle, then centre it
        float scale = Math.max(2 * r / bitmap.getWidth(), 2 * r / bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        paint.getShader().setLocalMatrix(shaderMatrix);
        canvas.drawCircle(cx, cy, r, paint);
    }
}
