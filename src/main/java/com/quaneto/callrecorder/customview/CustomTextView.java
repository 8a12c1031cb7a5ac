package com.quaneto.callrecorder.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Declares the two- and three-argument constructors and adds no behaviour to TextView.
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
