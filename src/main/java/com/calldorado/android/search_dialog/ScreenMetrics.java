/*
 * Holds a context's display metrics so that BadgeOverlay can read the screen width and height in
 * pixels. initialize must run first, because until then getWidth and getHeight throw
 * NullPointerException on the unset metrics.
 */
package com.calldorado.android.search_dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenMetrics {

	private static WindowManager windowManager;
	private static DisplayMetrics displayMetrics;
	private static Display defaultDisplay;

	public static void initialize(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		displayMetrics = context.getResources().getDisplayMetrics();
		defaultDisplay = windowManager.getDefaultDisplay();
	}
	
	public static int getWidth() {
		return displayMetrics.widthPixels;
	}
	
	public static int getHeight() {
		return displayMetrics.heightPixels;
	}

}
