/*
 * Builds a card frame in the configured card background color holding an empty, horizontally
 * centered LinearLayout, which callers fill through getAdviewContainer, with a divider laid over
 * its bottom edge.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calldorado.android.XMLAttributes;
import com.calldorado.util.UiUtils;

public class BannerCardViewSimple extends FrameLayout {

    private LinearLayout container;

    /**
     * Returns the container made by the most recent initLayout call.
     */
    public LinearLayout getAdviewContainer() {
        return container;
    }


    public BannerCardViewSimple(Context context) {
        super(context);
        initLayout(context);
    }

    public BannerCardViewSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    /**
     * Both constructors call this. Each call creates a new container and divider, adds them to
     * this frame and repoints the container field. The container spans the full width and wraps
     * its content, so the card's height follows whatever is placed in it.
     */
    public void initLayout(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(XMLAttributes.getInstance(context).getCardBackgroundColor());
        container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        View divider = new View(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(XMLAttributes.getInstance(getContext()).getDividerHeight(), getContext())
        );
        flp.gravity = Gravity.BOTTOM;
        divider.setLayoutParams(flp);

        divider.setBackgroundColor(
                XMLAttributes.getInstance(getContext()).getDividerColor()
        );
        addView(container, layoutParams1);
        addView(divider, flp);
    }
}
