/*
 * Builds, entirely in code, a fixed-height banner row: an image on the left, an install button on
 * the right with a small sponsored label above it, and a column of title, description and rating
 * bar filling the space between, with a divider over the bottom edge. Sizes and colors come from
 * the XMLAttributes singleton. The six child views are exposed through getters so a caller can
 * fill in text, image, rating and click handling after construction. createStrokeBackground gives
 * the install button its outlined look and is static, so it can be built without a view.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.UiUtils;

public class BannerCardView extends FrameLayout {

    private ImageView bannerImage;
    private TextView titleView;
    private TextView descriptionView;
    private CustomRatingBar ratingBar;
    private Button installButton;
    private TextView sponsoredView;

    /**
     * The whole layout is built in the constructor, so every getter returns a non-null view once
     * construction finishes.
     */
    public BannerCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout(context);
    }

    private void buildLayout(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        RelativeLayout mainContent = new RelativeLayout(context);
        // The height is the configured banner card height in dp, converted to pixels. With 15dp
        // side padding and no vertical padding, the children are centered inside this fixed height
        // by their own CENTER_VERTICAL rules.
        mainContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(XMLAttributes.getInstance(context).getBannerCardHeight(), context)));
        int padding = UiUtils.dpToPx(15, context.getApplicationContext());
        mainContent.setPadding(padding, 0, padding, 0);

        // Setup views
        bannerImage = new ImageView(context);
        // The image and the install button need ids because the relative rules below refer to them
        // through getId(). The ids must be assigned before those rules are created, since addRule
        // stores the id value at that moment.
        UiUtils.setGeneratedId(bannerImage);
        RelativeLayout.LayoutParams bannerImageLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerImageLP.addRule(RelativeLayout.CENTER_VERTICAL);
        bannerImage.setLayoutParams(bannerImageLP);
        mainContent.addView(bannerImage);

        installButton = new Button(context);
        UiUtils.setGeneratedId(installButton);
        // Zero minimums, set in both forms, let the button shrink to its text plus 12dp by 3dp
        // padding instead of keeping the platform's default button size.
        installButton.setMinimumWidth(0);
        installButton.setMinimumHeight(0);
        installButton.setMinWidth(0);
        installButton.setMinHeight(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            installButton.setAllCaps(false);
        }
        installButton.setGravity(Gravity.CENTER);
        installButton.setTextColor(XMLAttributes.getInstance(context.getApplicationContext()).getInstallButtonTextColor());
        installButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        int p = UiUtils.dpToPx(12, getContext());
        int pv = UiUtils.dpToPx(3, getContext());
        installButton.setPadding(p, pv, p, pv);
        // setBackground exists only from API 16, so earlier versions take the same kind of
        // drawable through setBackgroundDrawable. Each branch builds its own new drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            installButton.setBackground(createStrokeBackground(context));
        } else {
            //noinspection deprecation
            installButton.setBackgroundDrawable(createStrokeBackground(context));
        }
        RelativeLayout.LayoutParams installButtonLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button is pinned to the right edge and centered vertically. The sponsored label and
        // the text column both position themselves against it.
        installButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        installButtonLP.addRule(RelativeLayout.CENTER_VERTICAL);
        installButton.setLayoutParams(installButtonLP);
        mainContent.addView(installButton);

        sponsoredView = new TextView(context);
        sponsoredView.setTextColor(XMLAttributes.getInstance(context).getSponsoredTextColor());
        sponsoredView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        RelativeLayout.LayoutParams sponsoredViewLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sponsoredViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The label sits right-aligned directly above the button, 5dp clear of it. It has no id
        // because no other view refers to it.
        sponsoredViewLP.addRule(RelativeLayout.ABOVE, installButton.getId());
        sponsoredViewLP.setMargins(0, 0, 0, UiUtils.dpToPx(5, context));
        sponsoredView.setLayoutParams(sponsoredViewLP);
        mainContent.addView(sponsoredView);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams textLayoutLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT width combined with RIGHT_OF the image and LEFT_OF the button makes the
        // column fill exactly the gap between them, minus 10dp on each side.
        textLayoutLP.addRule(RelativeLayout.RIGHT_OF, bannerImage.getId());
        textLayoutLP.addRule(RelativeLayout.LEFT_OF, installButton.getId());
        textLayoutLP.setMargins(UiUtils.dpToPx(10, context), 0, UiUtils.dpToPx(10, context), 0);
        textLayout.setLayoutParams(textLayoutLP);

        titleView = new TextView(context);
        titleView.setTextColor(XMLAttributes.getInstance(context).getCardTextColor());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLP.setMargins(0, 0, 0, UiUtils.dpToPx(2, context));
        titleView.setLayoutParams(titleLP);
        textLayout.addView(titleView);

        descriptionView = new TextView(context);
        descriptionView.setTextColor(XMLAttributes.getInstance(context).getCardDescriptionTextColor());
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descriptionLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descriptionView.setLayoutParams(descriptionLP);
        textLayout.addView(descriptionView);

        ratingBar = new CustomRatingBar(context);
        ViewGroup.MarginLayoutParams ratingBarLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ratingBarLP.setMargins(0, UiUtils.dpToPx(3, context), 0, 0);
        ratingBar.setLayoutParams(ratingBarLP);
        ratingBar.setPadding(UiUtils.dpToPx(-1, context), 0, 0, 0);
        ratingBar.setStarPadding(UiUtils.dpToPx(1, context));

        // One glyph view is captured twice: once after setting the "on" color and again after
        // recoloring it with the "off" color. Both star bitmaps therefore share the glyph and size
        // 12 and differ only in color.
        SvgFontView starIcon = new SvgFontView(context, "\ue907");
        starIcon.setColor(XMLAttributes.getInstance(context).getRatingStarOnColor());
        starIcon.setSize(12);
        ratingBar.setStarOnResource(UiUtils.viewToBitmap(starIcon));
        starIcon.setColor(XMLAttributes.getInstance(context).getRatingStarOffColor());
        ratingBar.setStarOffResource(UiUtils.viewToBitmap(starIcon));

        // The bar is display-only with whole stars. rebuild runs after the star bitmaps, padding
        // and modes are all set, and before the bar is added to the column.
        ratingBar.setOnlyForDisplay(true);
        ratingBar.setHalfStars(false);
        ratingBar.rebuild();
        textLayout.addView(ratingBar);

        mainContent.addView(textLayout);

        View divider = new View(getContext());
        FrameLayout.LayoutParams dividerLP = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(XMLAttributes.getInstance(context).getDividerHeight(), getContext())
        );
        dividerLP.gravity = Gravity.BOTTOM;
        divider.setLayoutParams(dividerLP);

        divider.setBackgroundColor(
                XMLAttributes.getInstance(context).getDividerColor()
        );

        // mainContent is added before the divider so that, with BOTTOM gravity in the frame, the
        // divider is drawn over the bottom edge of the content rather than below it.
        addView(mainContent);
        addView(divider);
    }

    public ImageView getBannerImageView() {
        return bannerImage;
    }

    public TextView getBannerTitleTextView() {
        return titleView;
    }

    public TextView getBannerDescriptionTextView() {
        return descriptionView;
    }

    public CustomRatingBar getBannerRatingBar() {
        return ratingBar;
    }

    public Button getBannerInstallButton() {
        return installButton;
    }

    public TextView getBannerSponsoredTextView() {
        return sponsoredView;
    }

    /**
     * Each call returns a new drawable: a transparent fill with a 1dp outline in the configured
     * install-button stroke color and 4dp rounded corners. Whatever lies behind the button shows
     * through under its text.
     */
    public static Drawable createStrokeBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(UiUtils.dpToPx(1, context),
                XMLAttributes.getInstance(context.getApplicationContext()).getInstallButtonStrokeColor());
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setCornerRadius(UiUtils.dpToPx(4, context));
        return gradientDrawable;
    }
}
