package com.calldorado.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

/**
 * Full-screen opt-in dialog that shows the given message text over the activity.
 */
public class OptInMessageDialog extends Dialog {

    public OptInMessageDialog(Activity activity, String message) {
        super(activity);
        TextView text = new TextView(activity);
        text.setText(message);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        setContentView(text);
    }
}
