/*
 * Creates an OptInMessageDialog carrying the given replacement text for the DynamicOptIn activity,
 * shows it, then stretches its window to the full width and height of the device's default
 * display.
 */
package com.calldorado.permissions;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.calldorado.android.ui.OptInMessageDialog;

final class DialogRunnable implements Runnable
{
    final DynamicOptIn activity;
    final String replacementDialogText;

    DialogRunnable(DynamicOptIn activity, String replacementDialogText)
    {
        this.activity = activity;
        this.replacementDialogText = replacementDialogText;
    }

    @Override
    public final void run()
    {
        Dialog optInDialog = new OptInMessageDialog(activity, replacementDialogText);

        optInDialog.show();

        Display display = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Applied after show(), once the dialog has a window whose layout can be resized.
        optInDialog.getWindow().setLayout(width, height);
    }
}
