package com.calldorado.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

import com.calldorado.android.XMLAttributes;
import com.calldorado.data.Search;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * View helpers of the card list.
 */
public class UiUtils {

    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A fresh id, so RelativeLayout rules can refer to the view. */
    public static void setGeneratedId(View view) {
        view.setId(View.generateViewId());
    }

    /** The theme's ripple (borderless when asked) as the view's background, so a tap shows. */
    public static void applyTouchFeedback(Context context, View view, boolean borderless) {
        TypedArray a = context.obtainStyledAttributes(new int[]{borderless
                ? android.R.attr.selectableItemBackgroundBorderless : android.R.attr.selectableItemBackground});
        view.setBackground(a.getDrawable(0));
        a.recycle();
    }

    /** A background of the given colour with corners of the given radius (px). */
    public static void applyCircleBackground(View view, int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        view.setBackground(background);
    }

    /** Draws a view that is in no window (such as an icon glyph) at its own measured size. */
    public static Bitmap viewToBitmap(View view) {
        return CalldoradoUtils.getBitmapFromView(view);
    }

    /** The host's logo (XMLAttributes) as a square bitmap of the given size (px). */
    public static Bitmap getLogoBitmap(Context context, int size) {
        byte[] logo = XMLAttributes.getInstance(context).getLogo();
        return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length), size, size, true);
    }

    /** The number under the caller's name: in international form when it is a valid number for the device's country, else as given. */
    public static String formatSubtitle(Context context, String subtitle, Search search) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = util.parse(subtitle, CalldoradoUtils.getDeviceRegion(context));
            if (util.isValidNumber(number)) return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            // not a number: shown as given
        }
        return subtitle;
    }

    /** The theme's selectable-item background, so a clickable view shows its pressed state. */
    public static void setSelectableBackground(Context context, View view) {
        applyTouchFeedback(context, view, false);
    }
}
