/*
 * Renders icon glyphs as centred text in a font loaded once from assets and shared by every
 * instance. Size and colour map onto the text size in dp and the text colour, and an optional
 * translucent circle can be painted behind the glyph.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Icon view: draws one glyph of the icon font asset (fonts/cdo_icons.ttf) as text.
 */
public class SvgFontView extends TextView {

    /**
     * Static cache: the first instance loads the font, and all later instances reuse it.
     */
    private static Typeface iconFont;
    private boolean drawAsCircle;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SvgFontView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTypeface(getIconFont(context));
    }

    public SvgFontView(Context context, String glyph) {
        this(context);
        setIcon(glyph);
    }

    private static Typeface getIconFont(Context context) {
        if (iconFont == null) {
            try {
                // If the asset cannot be loaded, the default typeface is cached instead, so glyphs
                // render as ordinary characters.
                iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/cdo_icons.ttf");
            } catch (RuntimeException e) {
                iconFont = Typeface.DEFAULT;
            }
        }
        return iconFont;
    }

    public void setIcon(String glyph) {
        setText(glyph);
    }

    /** Glyph size in dp. */
    public void setSize(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setColor(int color) {
        setTextColor(color);
    }

    /** Draws a circle in the current background-less text colour's contrast behind the glyph. */
    public void setDrawAsCircle(boolean drawAsCircle) {
        this.drawAsCircle = drawAsCircle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawAsCircle) {
            // The colour is fixed at translucent black, whatever the text colour; it is drawn
            // before super.onDraw so it sits behind the glyph.
            circlePaint.setColor(0x33000000);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
        }
        super.onDraw(canvas);
    }
}
