/*
 * Builds the content of the badge window: a full-size FrameLayout holding one 75 dp square
 * ImageView that shows the badge drawable, aligned right. The image carries id 1001, which
 * BadgeOverlay uses to find it and attach its touch listener and animations, and the measured size
 * of this view feeds the drag bounds computed there.
 */
package com.calldorado.android.search_dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calldorado.android.R;

/**
 * Overlay view holding the draggable badge icon.
 *
 * The view is created in BadgeOverlay.java
 *
 */
public class BadgeView extends FrameLayout
{

    private static final String TAG = BadgeView.class.getSimpleName();


    public BadgeView(Context context)
    {
        super(context);
        initView(context);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context)
    {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);

        addBadgeIcon(context);

    }

    private void addBadgeIcon(Context context)
    {
        ImageView imageView = new ImageView(context);
        // This id must match the findViewById(1001) lookup in BadgeOverlay.show; if it does not,
        // badgeIcon is left null.
        imageView.setId(1001);

        // Sizes are dp converted to pixels and rounded up; at density 2.625, 75 dp becomes
        // ceil(196.875) = 197 px. A null context gives zero sizes.
        int width = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics())) : 0;
        int height = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics())) : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
        params.gravity = Gravity.RIGHT;

        imageView.setLayoutParams(params);

        float spLeft = context != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()) : 0;

        // Add padding within the imageview to make it look the way we need
        imageView.setPadding(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, context.getResources().getDisplayMetrics())): 0, context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, context.getResources().getDisplayMetrics())): 0, context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, context.getResources().getDisplayMetrics())): 0, context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, context.getResources().getDisplayMetrics())): 0);
        // The padding of 5, 4, 8 and 4 dp (left, top, right, bottom) shrinks the drawn image
        // inside the 75 dp box without changing the box, so the drag bounds still use the full
        // size.
        imageView.setImageResource(R.drawable.badge);

        addView(imageView);
    }

}
