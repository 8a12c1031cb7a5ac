/*
 * Builds the content of the close target: a 50 dp square ImageView, id 1004, whose bitmap is
 * rendered from an SvgFontView glyph drawn over a cross-shaped background. BadgeOverlay finds the
 * image by that id and animates it when a drag starts.
 */
package com.calldorado.android.search_dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calldorado.android.R;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

public class CloseView extends FrameLayout {

	public CloseView(Context context) {
		super(context);
		initView(context);
	}

	public CloseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Both constructors call this; calling it again adds a second image to the layout.
	 */
	public void initView(Context context) {
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ImageView imageView = new ImageView(context);

		int width = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics())) : 0;
		int height = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics())) : 0;

		imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

		imageView.setId(1004);
		int margin = context != null ? (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
						context.getResources().getDisplayMetrics())) :0;
		// A 5 dp padding on every side insets the bitmap within the 50 dp box.
		imageView.setPadding(margin, margin, margin, margin);
		SvgFontView sfv = new SvgFontView(context, "\ue927");
		int spLeft = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics())) : 0;
		sfv.setBackgroundResource(R.drawable.badge_cross_shape);
		sfv.setPadding(spLeft, spLeft, spLeft, spLeft);

		// CalldoradoUtils turns the glyph view into a bitmap, so the ImageView shows a static
		// picture of it, including its 2 dp padding and background.
		imageView.setImageBitmap(CalldoradoUtils.getBitmapFromView(sfv));
		addView(imageView);
	}
}
