package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;

/**
 * Handler for the intent to update the Purchase (premium) status of the client
 *
 * Protected by the chain of access, processing only requests that comes from :
 * <b>com.calldorado.android.intent.PREMIUMUPDATE</b>
 *
 */
public class PremiumUpdateHandler extends IntentChainHandler
{
	private static final String logTag = PremiumUpdateHandler.class.getSimpleName();

	public PremiumUpdateHandler(Context context)
	{
		super(context);
	}
	
	@Override
	public final void handleIntent(Intent intent)
	{

		// passes the intent if it's not for this handler
		if (!intent.getAction().equals("com.calldorado.android.intent.PREMIUMUPDATE") || !ready)
		{
			if(nextHandler != null)
			{
				nextHandler.handleIntent(intent);
			}
			return;
		}

		DebugLog.debug(logTag, " processing intent ...");

		this.intent = intent;

		intent.getExtras();

		Intent i = new Intent(context, GoogleSyncService.class);

		try {
			context.startService(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
