/*
 * Opens the phone dialer for the number in the "phone" extra of the make-call action. Other
 * actions, or any intent that arrives before the handler is ready, go on to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calldorado.android.DebugLog;

/**
 * Handler for the intent for making calls externally
 */
public class MakeCallHandler extends IntentChainHandler
{
	private static final String logTag = MakeCallHandler.class.getSimpleName();

	public MakeCallHandler(Context context)
	{
		super(context);
	}

	@Override
	public final void handleIntent(Intent intent)
	{
		// passes the intent if it's not for this handler
		if (!intent.getAction().equals("com.calldorado.android.intent.MAKE_CALL")
                || !ready)
		{
			if(nextHandler != null)
			{
				nextHandler.handleIntent(intent);
			}
			return;
		}

		DebugLog.debug(logTag, " processing intent ...");

		this.intent = intent;

		String phoneNumber = this.intent.getStringExtra("phone");

		// A missing number does nothing. ACTION_DIAL only fills in the dialer, so the user still
		// has to confirm the call and no call permission is needed.
		if (phoneNumber != null) {
			DebugLog.debug(logTag, "tel:" + phoneNumber);
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
			// without it, startActivity throws.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		}
	}
}
