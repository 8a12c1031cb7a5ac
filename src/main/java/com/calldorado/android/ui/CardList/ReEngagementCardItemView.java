/*
 * Builds a re-engagement card in code, as a frame holding a bordered, padded horizontal row and a
 * centred banner image. The row holds an SVG font icon and a vertical column with a bold title. No
 * text, icon or image is set here: callers fill them through the getters after construction.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

public class ReEngagementCardItemView extends FrameLayout {

    private SvgFontView svgFontView;
    private TextView textHeaderView;
    private ImageView bannerImageView;


    public ReEngagementCardItemView(Context context) {
        super(context);

        setUp();
    }

    /**
     * There is no (Context, AttributeSet) constructor, which LayoutInflater calls, so this view
     * can only be built in code.
     */
    public ReEngagementCardItemView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        setUp();
    }

    private void setUp() {

        // These are FrameLayout.LayoutParams, full width and wrapping height. A parent that adds
        // the view with its own params replaces them.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        //row container

        LinearLayout itemRow = new LinearLayout(this.getContext());
        itemRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        itemRow.setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable gradientDrawable = new GradientDrawable();
        // setStroke takes its width in pixels, so the border is 2 px at any density. Together with
        // the transparent fill and zero radius, this draws a square outline in the theme's card
        // border colour.
        gradientDrawable.setStroke(2, XMLAttributes.getInstance(getContext()).getCardBorderColor());
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setCornerRadius(0);

        // 15 dp is converted to pixels once and used on all four sides of the row.
        int padding15 = CalldoradoUtils.dpToPx(15, this.getContext().getApplicationContext());

        itemRow.setPadding(padding15,padding15,padding15,padding15);
        itemRow.setBackgroundDrawable(gradientDrawable);


        //icon layout
        svgFontView = new SvgFontView(this.getContext());
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        svgFontView.setLayoutParams(lpIcon);

        itemRow.addView(svgFontView);


        //text layout

        LinearLayout firstLayout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 30 dp left margin keeps the title column away from the icon.
        layoutParams.setMargins(CalldoradoUtils.dpToPx(30, this.getContext()), 0, 0, 0);
        firstLayout.setLayoutParams(layoutParams);
        firstLayout.setOrientation(LinearLayout.VERTICAL);

        //Title

        textHeaderView = new TextView(this.getContext());

        textHeaderView.setTextColor(XMLAttributes.getInstance(getContext()).getReEngagementTitleColor());
        // SP units let the 18-size title follow the user's font scale.
        textHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textHeaderView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        textHeaderView.setGravity(Gravity.LEFT);

        LinearLayout.LayoutParams headerlp = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textHeaderView.setLayoutParams(headerlp);

        firstLayout.addView(textHeaderView);

        itemRow.addView(firstLayout);

        //banner layout
        bannerImageView = new ImageView(this.getContext());
        // Inside this FrameLayout subclass, LayoutParams resolves to FrameLayout.LayoutParams.
        // CENTER therefore centres the banner in the whole frame, on top of the row.
        LayoutParams bannerLP = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerLP.gravity = Gravity.CENTER;
        bannerImageView.setLayoutParams(bannerLP);

        View underLine = new View(this.getContext());

        LayoutParams uLP =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.
                        dpToPx(XMLAttributes.getInstance(getContext()).getDividerHeight(),getContext()));
        uLP.gravity = Gravity.BOTTOM;
        underLine.setLayoutParams(uLP);

        underLine.setBackgroundColor(XMLAttributes.getInstance(getContext()).getDividerColor());



        //hierarchy

        this.addView(itemRow);
        this.addView(bannerImageView);

    }

    public FrameLayout getItemRow() {
        // Returns this frame, which holds both the row and the banner, rather than the inner
        // horizontal LinearLayout.
        return this;
    }

    public SvgFontView getSvgFontView() {
        return svgFontView;
    }

    public TextView getTextHeaderView() {
        return textHeaderView;
    }

    public ImageView getBannerImageView() {
        return bannerImageView;
    }
}
