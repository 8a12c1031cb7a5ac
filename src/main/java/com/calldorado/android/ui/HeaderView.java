/*
 * Builds a horizontal header row in code: an optional back glyph, a title that takes the remaining
 * width, and an optional caller-supplied secondary icon. Both clicks are forwarded to one
 * IconBackListener, and the darkText flag picks both the background and the text colour.
 */
package com.calldorado.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.ui.views.SvgFontView;

/**
 * Screen header: a back icon, the title and an optional secondary icon view.
 */
public class HeaderView extends LinearLayout {

    /**
     * Receives the header's two clicks; the listener may be null, in which case clicks do nothing.
     */
    public interface IconBackListener {
        void onBackClicked();

        void onSecondaryClicked();
    }

    public HeaderView(Context context, AttributeSet attrs, boolean showBack, boolean showLogo, boolean showSearch,
                      boolean showMenu, ImageView secondaryIcon, boolean showSecondary, boolean darkText,
                      String style, String title, final IconBackListener listener) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // darkText gives black text on white; otherwise white text on dark grey, and the same
        // colour is reused for the back glyph.
        setBackgroundColor(darkText ? Color.WHITE : Color.DKGRAY);
        int textColor = darkText ? Color.BLACK : Color.WHITE;
        if (showBack) {
            SvgFontView back = new SvgFontView(context, "\u2190");
            back.setSize(24);
            back.setColor(textColor);
            // Padding values are raw pixels, so the visible gap varies with screen density.
            back.setPadding(24, 0, 24, 0);
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onBackClicked();
                }
            });
            // MATCH_PARENT height makes the whole header height clickable for the back glyph.
            addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Zero width with weight 1 lets the title absorb all space left between the back glyph and
        // the secondary icon.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The secondary icon is added only when it is both requested and supplied.
        if (showSecondary && secondaryIcon != null) {
            secondaryIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onSecondaryClicked();
                }
            });
            addView(secondaryIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
