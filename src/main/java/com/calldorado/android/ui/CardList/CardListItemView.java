/*
 * Builds a clickable list row with a selectable background set through UiUtils: a glyph icon on
 * the left and, 30dp to its right, a header stacked above a description, with a divider laid over
 * the bottom edge. The icon and both text views are created empty and exposed through getters, so
 * the caller sets glyph and text after construction. Colors, description size and divider size
 * come from XMLAttributes.
 */
package com.calldorado.android.ui.CardList;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.UiUtils;

public class CardListItemView extends FrameLayout {

    private SvgFontView icon;
    private TextView textHeader;
    private TextView textDescription;

    public CardListItemView(Context context) {
        super(context);
        buildLayout();
    }

    /**
     * TargetApi marks this constructor as needing API 11, the level at which FrameLayout's
     * three-argument constructor exists, so lint accepts the call. The one-argument constructor
     * carries no such mark.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CardListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    private void buildLayout() {
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        UiUtils.setSelectableBackground(getContext(), this);

        // The row is made clickable so it reacts to presses and shows its selectable background
        // state. Attaching a click listener is left to the caller.
        setClickable(true);

        LinearLayout content = new LinearLayout(getContext());
        content.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Sets 15dp side padding and 12dp top and bottom padding, converted using the application
        // context.
        int horizontal = UiUtils.dpToPx(15, getContext()
                .getApplicationContext());
        int vertical = UiUtils.dpToPx(12, getContext()
                .getApplicationContext());
        content.setPadding(horizontal, vertical, horizontal, vertical);

        icon = new SvgFontView(getContext());
        LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        icon.setLayoutParams(iconLP);
        content.addView(icon);

        LinearLayout rightContent = new LinearLayout(getContext());
        LinearLayout.LayoutParams rightContentLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rightContentLP.setMargins(UiUtils.dpToPx(30, getContext()), 0, 0, 0);
        rightContent.setLayoutParams(rightContentLP);
        rightContent.setOrientation(LinearLayout.VERTICAL);

        textHeader = new TextView(getContext());
        textHeader.setTextColor(XMLAttributes.getInstance(getContext()).getCardHeaderTextColor());
        // The header size is in sp, so it follows the user's font scale.
        textHeader.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        textHeader.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams textHeaderLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textHeader.setLayoutParams(textHeaderLP);
        rightContent.addView(textHeader);

        textDescription = new TextView(getContext());
        textDescription.setTextColor(XMLAttributes.getInstance(getContext()).getCardTextColor());
        // The one-argument setTextSize also uses sp, so the configured description size is read as
        // an sp value.
        textDescription.setTextSize(XMLAttributes.getInstance(getContext()).getCardDescriptionTextSize());
        textDescription.setGravity(Gravity.LEFT);
        // The description reuses the header's LayoutParams object, so changing that object alters
        // the layout of both views.
        textDescription.setLayoutParams(textHeaderLP);
        rightContent.addView(textDescription);

        content.addView(rightContent);

        View divider = new View(getContext());
        FrameLayout.LayoutParams dividerLP = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(XMLAttributes.getInstance(getContext()).getDividerHeight(), getContext())
        );
        // BOTTOM gravity, together with adding the divider after the content, places the divider
        // over the bottom of the row instead of below it.
        dividerLP.gravity = Gravity.BOTTOM;
        divider.setLayoutParams(dividerLP);

        divider.setBackgroundColor(
                XMLAttributes.getInstance(getContext()).getDividerColor()
        );

        addView(content);
        addView(divider);
    }


    public SvgFontView getSvgFontView() {
        return icon;
    }

    public TextView getTextHeaderView() {
        return textHeader;
    }

    public TextView getTextDescriptionView() {
        return textDescription;
    }
}
