/*
 * Handles the contact-manual action. When the intent carries a "contact-manual-data" string, that
 * string is added to the bundle from loadBundle("contact-manual"), and the bundle is sent to the
 * communication service as intent extras. Other actions, or any intent that arrives before the
 * handler is ready, go on to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.DebugLog;
import com.calldorado.android.service.CalldoradoCommunicationService;

/**
 * Handler for the contact manual intent.
 */
public class ContactManualHandler extends IntentChainHandler
{
	private static final String logTag = ContactManualHandler.class.getSimpleName();


	public ContactManualHandler(Context context)
	{
		super(context);
	}

	@Override
	public final void handleIntent(Intent intent)
	{
		// passes the intent if it's not for this handler
		if (!intent.getAction().equals("com.calldorado.android.intent.CONTACT_MANUAL")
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

		String contactManualData = this.intent.getStringExtra("contact-manual-data");

		DebugLog.debug(logTag, "Contact manual json: " + contactManualData);

		// A missing extra ends handling with nothing sent, and the intent is not passed on.
		if (contactManualData != null) {

			Bundle bDo = loadBundle("contact-manual");
			bDo.putString("contact-manual-data", contactManualData);

			Intent doWorkIntent = new Intent(context, CalldoradoCommunicationService.class);
			doWorkIntent.putExtras(bDo);

			// If the platform refuses to start the service, for example from the background, the
			// exception is only printed and the data is lost.
			try {
				context.startService(doWorkIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
