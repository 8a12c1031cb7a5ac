package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars drawn from two bitmaps, one for a lit star and one for an unlit star.
 * rebuild() lays the stars out again after the setters.
 */
public class CustomRatingBar extends LinearLayout {

    private static final int STARS = 5;
    private int starPadding;
    private Bitmap starOn;
    private Bitmap starOff;
    private boolean onlyForDisplay;
    private boolean halfStars;
    /** Nothing sets a rating yet, so every star shows unlit. */
    private int rating;

    public CustomRatingBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setStarPadding(int starPadding) {
        this.starPadding = starPadding;
    }

    public void setStarOnResource(Bitmap starOn) {
        this.starOn = starOn;
    }

    public void setStarOffResource(Bitmap starOff) {
        this.starOff = starOff;
    }

    public void setOnlyForDisplay(boolean onlyForDisplay) {
        this.onlyForDisplay = onlyForDisplay;
    }

    public void setHalfStars(boolean halfStars) {
        this.halfStars = halfStars;
    }

    /** Builds the star views: the first `rating` stars lit, the rest unlit. */
    public void rebuild() {
        removeAllViews();
        setClickable(!onlyForDisplay);
        for (int i = 0; i < STARS; i++) {
            ImageView star = new ImageView(getContext());
            star.setImageBitmap(i < rating ? starOn : starOff);
            star.setPadding(starPadding, 0, starPadding, 0);
            addView(star);
        }
    }
}
