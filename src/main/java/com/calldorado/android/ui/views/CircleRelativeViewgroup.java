/*
 * A RelativeLayout that paints one filled circle, centred in its bounds, before drawing its
 * children on top of it.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a filled circle behind its children.
 */
public class CircleRelativeViewgroup extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Radius in px; 0 means half the smaller side. */
    private int radius;

    public CircleRelativeViewgroup(Context context) {
        super(context);
        // Layouts skip onDraw by default; without this call the circle would never be painted.
        setWillNotDraw(false);
        paint.setColor(0);
    }

    public void setmDrawableRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** Radius in dp. */
    public void setCircleRadius(int radiusDp) {
        // Converts dp to pixels by screen density; 20dp at density 2 gives 40px.
        setmDrawableRadius((int) (radiusDp * getResources().getDisplayMetrics().density));
    }

    public void setFillColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of zero or less falls back to half the smaller side.
        float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        super.onDraw(canvas);
    }
}
