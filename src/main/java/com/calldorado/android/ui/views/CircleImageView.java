/*
 * Draws an ImageView inside a circle of the view's smaller half-side. A fill colour is painted
 * first, the image is clipped to that circle, and an optional stroked border is drawn last. A
 * non-zero cXY becomes equal padding on every side once the view has a size.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * ImageView clipped to a circle, with a fill colour behind the image and an optional border.
 */
public class CircleImageView extends ImageView {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private int borderWidth;
    /** The image is inset by its size divided by this factor (0 = no inset). */
    private float cXY;

    public CircleImageView(Context context) {
        super(context);
        // Colour 0 is fully transparent, so no fill or border shows until a colour is set.
        fillPaint.setColor(0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setcXY(float cXY) {
        this.cXY = cXY;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Inset is the smaller side divided by 4×cXY; for example a 120px square with cXY 1.5 gets
        // 20px padding on each side.
        int inset = cXY > 0 ? (int) (Math.min(w, h) / (cXY * 4)) : 0;
        setPadding(inset, inset, inset, inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, fillPaint);
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        // Saving and restoring limits the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            // The stroke is centred on the path, so shrinking the radius by half the width keeps
            // it inside; r=60 with width 4 strokes at 58, covering 56 to 60.
            canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
        }
    }
}
