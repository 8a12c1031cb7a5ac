package com.calldorado.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;

/**
 * View helpers of the card list.
 */
public class UiUtils {

    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The theme's selectable-item background, so a clickable view shows its pressed state. */
    public static void setSelectableBackground(Context context, View view) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        view.setBackground(a.getDrawable(0));
        a.recycle();
    }
}
