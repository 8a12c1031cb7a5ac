/*
 * Handles the rating-request action by starting the communication service with the bundle from
 * loadBundle("review"). No extras from the incoming intent are forwarded. Other actions, or any
 * intent that arrives before the handler is ready, go on to nextHandler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calldorado.android.DebugLog;
import com.calldorado.android.service.CalldoradoCommunicationService;

/**
 * Handler for the intent that sends a rating request.
 */
public class SendRatingHandler extends IntentChainHandler
{
	private static final String logTag = SendRatingHandler.class.getSimpleName();

	public SendRatingHandler(Context context)
	{
		super(context);
	}

	@Override
	public final void handleIntent(Intent intent)
	{
		// passes the intent if it's not for this handler
		if (!intent.getAction().equals("com.calldorado.android.intent.SEND_RATING_REQ") || !ready)
		{
			if(nextHandler != null)
			{
				nextHandler.handleIntent(intent);
			}
			return;
		}

		DebugLog.debug(logTag, " processing intent ...");

		this.intent = intent;
		
		Intent doWorkIntent = new Intent(context, CalldoradoCommunicationService.class);

		Bundle bDo = loadBundle("review");

		doWorkIntent.putExtras(bDo);

		// If the service cannot be started, the exception is only printed and the request is
		// dropped without a retry.
		try
		{
			context.startService(doWorkIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
