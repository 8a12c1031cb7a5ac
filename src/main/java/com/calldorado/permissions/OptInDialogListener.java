/*
 * Reacts to any button on the opt-in dialog, since which is ignored, by running
 * DynamicOptIn.finishOptIn on the activity's UI thread.
 */
package com.calldorado.permissions;

import android.content.DialogInterface;

final class OptInDialogListener implements DialogInterface.OnClickListener
{

    final DynamicOptIn activity;

    OptInDialogListener(DynamicOptIn activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                activity.finishOptIn();
            }
        });
    }
}
