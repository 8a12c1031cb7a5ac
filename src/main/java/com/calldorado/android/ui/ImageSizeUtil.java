package com.calldorado.android.ui;

import android.content.Context;

import com.calldorado.util.CalldoradoUtils;

/**
 * Pixel sizes that contact pictures are loaded at, matching the avatar views that show them.
 */
public class ImageSizeUtil {

    /** The 42dp avatar of the caller-ID overlay. */
    public static int getImageSize(Context context) {
        return CalldoradoUtils.dpToPx(42, context);
    }

    /** The 65dp avatar of the after-call caller card. */
    public static int getContactImageSize(Context context) {
        return CalldoradoUtils.dpToPx(65, context);
    }
}
