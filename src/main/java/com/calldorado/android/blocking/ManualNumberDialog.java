package com.calldorado.android.blocking;

import android.content.Context;

/**
 * Blocks one number entered by the user, in the chosen country (type 4).
 */
public class ManualNumberDialog extends PrefixDialog
{
	public ManualNumberDialog(Context context)
	{
		super(context, 4);
	}
}
