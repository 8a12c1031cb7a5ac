/*
 * Holds the data for one card list entry (title, body text, subtitle, numeric type, banner flag
 * and bitmap, click listener with its position, and the view shown for it) and builds small icon
 * views for it on request. Each builder method creates a new FrameLayout and stores it in one of
 * four fields, replacing the previous value. The matching getters return null until the builder
 * has run with a Context. applyIconForType and setReengagementIcon both fill iconLayout,
 * applyTypeColor fills coloredIconLayout, and setPrimaryIcon and setSecondaryIcon fill their own
 * fields.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.UiUtils;

/**
 * An item shown in the card list.
 */
public final class CardItem {

    private Bitmap icon;
    private CardListItemListener listener;
    private String title;
    private String bodyText;
    /**
     * Each built icon layout stays null until its builder method is called.
     */
    private FrameLayout iconLayout = null;
    private FrameLayout coloredIconLayout = null;
    /**
     * The type selects the icon in applyIconForType and the colored glyph in applyTypeColor.
     * Values with no case there get no icon.
     */
    private int type;
    private boolean hasBanner;
    private int position;
    private Bitmap bannerImage;
    private View view;
    private LinearLayout contentLayout = null;
    private String subtitle;
    private int rating = -1;
    private FrameLayout primaryIcon = null;
    private FrameLayout secondaryIcon = null;
    /**
     * This glyph is chosen by setReengagementIcon alongside the drawable it picks, and is null
     * until that method runs.
     */
    private String svgFontIcon;

    public CardItem() {
    }

    public CardItem(String title, String bodyText, int type) {
        this.title = title;
        this.bodyText = bodyText;
        this.type = type;
    }

    public final CardListItemListener getListener() {
        return this.listener;
    }

    public final int getPosition() {
        return this.position;
    }

    /**
     * The listener and position are set together so that a callback receiving this item can read
     * its position through getPosition.
     */
    public final void setListenerAndPosition(CardListItemListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    public final View getView() {
        return view;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final String getTitle() {
        return title;
    }

    public final String getBodyText() {
        return bodyText;
    }

    public final int getType() {
        return type;
    }

    public final void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setHasBanner(boolean hasBanner) {
        this.hasBanner = hasBanner;
    }

    public final void setBannerImage(Bitmap bannerImage) {
        this.bannerImage = bannerImage;
    }

    public final boolean isBannerItem() {
        return hasBanner;
    }

    public final Bitmap getBannerBitmap() {
        return bannerImage;
    }

    public final String getSvgFontIcon() {
        return svgFontIcon;
    }

    public final FrameLayout getIconLayout() {
        return iconLayout;
    }

    public final FrameLayout getColoredIconLayout() {
        return coloredIconLayout;
    }

    public final LinearLayout getContentLayout() {
        return contentLayout;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final FrameLayout getPrimaryIcon() {
        return primaryIcon;
    }

    public final FrameLayout getSecondaryIcon() {
        return secondaryIcon;
    }

    @Override
    public final String toString() {
        // The label reads CardListItem. Only the data fields appear; the listener, views, icon
        // layouts, subtitle and glyph are left out.
        return "CardListItem{" +
                "icon=" + icon +
                ", title='" + title + '\'' +
                ", bodyText='" + bodyText + '\'' +
                ", type=" + type +
                ", hasBanner=" + hasBanner +
                ", bannerImage=" + bannerImage +
                ", rating=" + rating +
                '}';
    }

    /**
     * Holds three int constants, 1 to 3. The constructor is protected, so outside the package the
     * class can only be instantiated by a subclass.
     */
    public static final class ItemKind {

        public final static int FIRST = 1;
        public final static int SECOND = 2;
        public final static int THIRD = 3;
        private final static int[] VALUES = {FIRST, SECOND, THIRD};

        protected ItemKind() {

        }
    }

    /**
     * A host implements these callbacks for a click on the whole item and a click on the item's
     * action. Both receive the item itself.
     */
    public interface CardListItemListener {
        void onItemClicked(CardItem item);

        void onItemActionClicked(CardItem item);
    }

    /**
     * Maps the type code to a drawable and passes it to setIconDrawable. Type 440 instead builds a
     * glyph on a gradient background inline. Unmatched types leave iconLayout as it was, which may
     * be null.
     */
    public final void applyIconForType(Context ctx) {
        switch (type) {
            case 300:
                setIconDrawable(ctx, R.drawable.call_stats);
                break;

            case 310:
                setIconDrawable(ctx, R.drawable.weather);
                break;

            case 320:
                setIconDrawable(ctx, R.drawable.map);
                break;

            case 340:
                setIconDrawable(ctx, R.drawable.email);
                break;

            case 350:
                setIconDrawable(ctx, R.drawable.alternative_bizz);
                break;

            case 370:
                setIconDrawable(ctx, R.drawable.warning);
                break;

            case 390:
                setIconDrawable(ctx, R.drawable.like);
                break;

            case 400:
                setIconDrawable(ctx, R.drawable.arrow);
                break;

            case 430:
                setIconDrawable(ctx, R.drawable.goodmorning);
                break;

            case 440:
                final String iconResource = "\ue904";

                DebugLog.log("CardListItem", "setIconLargeCenterSmall()     iconResource = " + iconResource);

                FrameLayout mainLayout = new FrameLayout(ctx);
                // The container is a 40dp square, with each side rounded up to whole pixels.
                FrameLayout.LayoutParams imgContainerLP = new FrameLayout.LayoutParams(
                        (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, ctx.getResources().getDisplayMetrics())),
                        (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, ctx.getResources().getDisplayMetrics())));

                int mediumPadding = UiUtils.dpToPx(5, ctx);

                LinearLayout.LayoutParams mainLayoutLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                mainLayoutLP.gravity = Gravity.CENTER;

                SvgFontView logo = new SvgFontView(ctx);
                logo.setTextColor(Color.WHITE);
                logo.setSize(40);
                logo.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
                logo.setGravity(Gravity.CENTER);
                logo.setIcon(iconResource);

                float[] mArrayRadius = new float[8];

                // All eight entries, an x and y radius for each of the four corners, are set to
                // 50dp. That is more than the 40dp side, so every corner is rounded as far as the
                // box allows.
                int backgroundCircleSize = UiUtils.dpToPx(50, ctx);

                for (int i = 0; i < mArrayRadius.length; i++)
                    mArrayRadius[i] = backgroundCircleSize;

                // The gradient runs from top left to bottom right between two fixed colors.
                GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                        Color.parseColor("#C5F2B5"),
                        Color.parseColor("#5CEC27")
                });
                backgroundDrawable.setCornerRadii(mArrayRadius);

                RelativeLayout imgContainer = new RelativeLayout(ctx);
                imgContainerLP.gravity = Gravity.CENTER;
                imgContainer.setLayoutParams(imgContainerLP);
                imgContainer.setBackgroundDrawable(backgroundDrawable);
                imgContainer.addView(logo);
                mainLayout.addView(imgContainer, imgContainerLP);

                // This is the only case that sets iconLayout directly; every other matched type
                // goes through setIconDrawable.
                iconLayout = mainLayout;
                break;

            case 450:
                setIconDrawable(ctx, R.drawable.thumps_up);
                break;

            case 460:
                setIconDrawable(ctx, R.drawable.search);
                break;

            case 490:
                setIconDrawable(ctx, R.drawable.news);
                break;

            case 510:
                setIconDrawable(ctx, R.drawable.facts);
                break;

            case 670:
                setIconDrawable(ctx, R.drawable.favourite);
                break;

            default:

                break;
        }
    }

    /**
     * Types 350 and 670 share one glyph and color, and type 510 has its own. Other types leave
     * coloredIconLayout unchanged.
     */
    public final void applyTypeColor(Context ctx) {
        switch (type) {
            case 350:
            case 670:
                setColoredIcon(ctx, "\ue91e", "#3cb878");
                break;
            case 510:
                setColoredIcon(ctx, "\ue92b", "#3b5f99");
                break;
            default:
                //for all types which have no color icon
        }
    }

    /**
     * Wraps a drawable resource in an ImageView inside a new FrameLayout, which is stored as
     * iconLayout. Icons are 50dp square, except the small arrow drawable, which is 30dp, tinted
     * gray and padded 7dp on its left, top and bottom. Sizes round up: at density 1.5, 50dp gives
     * 75px, 30dp gives 45px, and 7dp gives 10.5, which becomes 11px.
     */
    private void setIconDrawable(Context ctx, int i) {
        final int iconResource = i;

        DebugLog.log("CardListItem", "setIconLargeCenterSmall()     iconResource = " + iconResource);

        FrameLayout mainLayout = new FrameLayout(ctx);
        int mSize = 50;
        // The check compares resource ids, so any caller passing this drawable gets the reduced
        // size and tint.
        if (iconResource == R.drawable.baseline_arrow_forward_black_18) {
            mSize = 30;
        }
        FrameLayout.LayoutParams logoLP = new FrameLayout.LayoutParams(
                ctx != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSize, ctx.getResources().getDisplayMetrics())) : 0,
                ctx != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSize, ctx.getResources().getDisplayMetrics())) : 0);

        ImageView logo = new ImageView(ctx);

        if (iconResource == R.drawable.baseline_arrow_forward_black_18) {
            // SRC_IN keeps the drawable's shape and replaces its color with gray.
            logo.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            int mPadding = ctx != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, ctx.getResources().getDisplayMetrics())) : 0;
            mainLayout.setPadding(mPadding, mPadding,
                    0, mPadding);
        }

        logo.setImageResource(iconResource);
        logo.setLayoutParams(logoLP);

        mainLayout.addView(logo);
        iconLayout = mainLayout;
    }

    /**
     * Picks a drawable for the reengagement type. The glyph string is kept for the follow-up list's
     * icon.
     * Type 3 and every unmatched value use the arrow drawable, so they get its smaller, tinted
     * form.
     */
    public final void setReengagementIcon(Context ctx, int type) {
        int drawable;
        String iconResource;

        switch (type) {
            case 1:
                drawable = R.drawable.pensel;
                iconResource = "\ue914";
                break;
            case 2:
                drawable = R.drawable.crown;
                iconResource = "\ue901";
                break;
            case 3:
                drawable = R.drawable.baseline_arrow_forward_black_18;
                iconResource = "\ue911";
                break;
            case 4:
                drawable = R.drawable.music;
                iconResource = "\ue912";
                break;
            case 5:
                drawable = R.drawable.food_print;
                iconResource = "\ue915";
                break;
            case 6:
                drawable = R.drawable.pen;
                iconResource = "\ue913";
                break;
            case 7:
                drawable = R.drawable.price;
                iconResource = "\ue916";
                break;
            case 8:
                drawable = R.drawable.star;
                iconResource = "\ue907";
                break;
            case 9:
                drawable = R.drawable.weather2;
                iconResource = "\ue911";
                break;
            case 10:
                drawable = R.drawable.arrow;
                iconResource = "\ue917";
                break;
            default:
                drawable = R.drawable.baseline_arrow_forward_black_18;
                iconResource = "\ue911";
                break;
        }


        DebugLog.log("CardListItem", "Set reengagement icon:     iconResource = " + iconResource);
        // The glyph is only stored here, not drawn. Types 3 and 9 and all unmatched values share
        // the same glyph, while type 9 gets a different drawable.
        svgFontIcon = iconResource;

        // This replaces iconLayout, so this method and applyIconForType overwrite each other's
        // icon and the last call wins.
        setIconDrawable(ctx, drawable);
    }


    /**
     * Builds a 30dp square holding a glyph in the given color and stores it as coloredIconLayout.
     * The color string must parse with Color.parseColor, which otherwise throws
     * IllegalArgumentException.
     */
    private void setColoredIcon(Context ctx, String iconResource, String color) {
        FrameLayout mainLayout = new FrameLayout(ctx);
        FrameLayout.LayoutParams logoLP = new FrameLayout.LayoutParams(
                ctx != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())) : 0,
                ctx != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())) : 0);

        SvgFontView logo = new SvgFontView(ctx);
        logo.setSize(30);
        logo.setGravity(Gravity.CENTER);
        logo.setIcon(iconResource);
        logo.setColor(Color.parseColor(color));

        mainLayout.addView(logo, logoLP);

        coloredIconLayout = mainLayout;
    }

    /**
     * Builds a 30dp black glyph and stores it as primaryIcon. ctx must not be null, since its
     * resources are read directly to size the frame.
     */
    public final void setPrimaryIcon(Context ctx, String iconResource) {
        FrameLayout mainLayout = new FrameLayout(ctx);
        FrameLayout.LayoutParams logoLP = new FrameLayout.LayoutParams(
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())));

        SvgFontView logo = new SvgFontView(ctx);
        logo.setSize(30);
        logo.setGravity(Gravity.CENTER);
        logo.setIcon(iconResource);
        logo.setColor(Color.BLACK);


        mainLayout.addView(logo, logoLP);

        primaryIcon = mainLayout;
    }

    /**
     * Builds the same way as setPrimaryIcon but stores the result in secondaryIcon, so the two can
     * hold different glyphs at once.
     */
    public final void setSecondaryIcon(Context ctx, String iconResource) {
        FrameLayout mainLayout = new FrameLayout(ctx);
        FrameLayout.LayoutParams logoLP = new FrameLayout.LayoutParams(
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())),
                (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics())));

        SvgFontView logo = new SvgFontView(ctx);
        logo.setSize(30);
        logo.setGravity(Gravity.CENTER);
        logo.setIcon(iconResource);
        logo.setColor(Color.BLACK);


        mainLayout.addView(logo, logoLP);

        secondaryIcon = mainLayout;
    }
}
