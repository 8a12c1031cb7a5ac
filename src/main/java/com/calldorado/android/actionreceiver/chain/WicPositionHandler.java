/*
 * Stores the "wicPosition" int extra of its action in the client config, using 0 when the extra is
 * absent. Intents with other actions go on to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;

/**
 * Handler for the intent that sets the wic position.
 */
public class WicPositionHandler extends IntentChainHandler
{
	private static final String logTag = WicPositionHandler.class.getSimpleName();

	public WicPositionHandler(Context context)
	{
		super(context);
	}
	@Override
	public final void handleIntent(Intent intent)
	{
        // passes the intent if it's not for this handler
        if (!intent.getAction().equals("com.calldorado.android.intent.WIC_POSITION"))
        {
            if(nextHandler != null)
            {
                nextHandler.handleIntent(intent);
            }
            return;
        }

		DebugLog.debug(logTag, " processing intent ...");

		this.intent = intent;

		int externalPosition = this.intent.getIntExtra("wicPosition", 0);
        app.getClientConfig().setWicPosition(externalPosition);

	}
}
