package com.calldorado.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.calldorado.android.XMLAttributes;
import com.calldorado.util.CalldoradoUtils;

/**
 * Backgrounds of the SDK's plain dialogs: a white rounded window and a button in the dialog button
 * colour.
 */
class DialogDrawables {

    static Drawable getDialogBackground(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(CalldoradoUtils.dpToPx(4, context));
        return background;
    }

    static Drawable getButtonBackground(Context context) {
        return new ColorDrawable(XMLAttributes.getInstance(context).getDialogButtonBackgroundColor());
    }
}
