/*
 * Paints a text centred on a filled rounded rectangle that covers the drawable's bounds. A Builder
 * gathers size, text colour, font, font size and bold, then build or buildRoundRect fixes the
 * text, shape colour and corner radius. The font size and text position are derived from the
 * current bounds at draw time.
 */
package com.calldorado.android.ui.wic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Drawable that shows a short text (a caller's initials) centred on a plain or round-rect shape.
 */
public class InitialsDrawable extends Drawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Intrinsic size; the builder default of -1 means the drawable has no intrinsic size and takes
     * whatever bounds it is given.
     */
    private final int width, height;
    private final float radius;
    private final int fontSize;

    private InitialsDrawable(Builder b, String text, int color, float radius) {
        this.text = text;
        this.width = b.width;
        this.height = b.height;
        this.radius = radius;
        this.fontSize = b.fontSize;
        shapePaint.setColor(color);
        textPaint.setColor(b.textColor);
        textPaint.setTypeface(b.font);
        textPaint.setFakeBoldText(b.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * -1 for width and height leaves no intrinsic size, and -1 for fontSize makes draw derive
         * the size from the bounds; text defaults to opaque white.
         */
        private int width = -1, height = -1, textColor = 0xFFFFFFFF, fontSize = -1;
        private Typeface font = Typeface.DEFAULT;
        private boolean bold;

        /**
         * beginConfig and endConfig return the builder unchanged and only bracket a chain of
         * calls.
         */
        public Builder beginConfig() { return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder height(int height) { this.height = height; return this; }
        public Builder textColor(int color) { this.textColor = color; return this; }
        public Builder useFont(Typeface font) { this.font = font; return this; }
        public Builder fontSize(int size) { this.fontSize = size; return this; }
        public Builder bold() { this.bold = true; return this; }
        public Builder endConfig() { return this; }

        /** Text on a transparent shape. */
        public InitialsDrawable build(String text) {
            // Shape colour 0 is transparent and radius 0 gives square corners, so only the text is
            // visible.
            return new InitialsDrawable(this, text, 0, 0);
        }

        public InitialsDrawable buildRoundRect(String text, int color, int radius) {
            return new InitialsDrawable(this, text, color, radius);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // With radius 0 this draws a plain rectangle.
        canvas.drawRoundRect(r, radius, radius, shapePaint);
        // Without a set font size, the text is half the smaller side; bounds of 100×80 give 40px.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2);
        // Ascent is negative, so this centres the glyph box vertically: ascent -30 with descent 8
        // puts the baseline 11px below the centre.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // The CENTER alignment set in the constructor makes x the horizontal middle of the text.
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override public int getIntrinsicWidth() { return width; }
    @Override public int getIntrinsicHeight() { return height; }
    @Override public void setAlpha(int alpha) { textPaint.setAlpha(alpha); shapePaint.setAlpha(alpha); }
    /**
     * The colour filter affects only the text, not the shape behind it.
     */
    @Override public void setColorFilter(ColorFilter cf) { textPaint.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
