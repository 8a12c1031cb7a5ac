/*
 * Queues analytics events for StatsCommunicationService and prompts it to dispatch them. Each log
 * method puts an event name (or a list of names) and a timestamp into an Intent addressed to that
 * service, then passes it to enqueueEvent or enqueueEventArray. Some methods first check the
 * stats-logging configuration and skip the event, with a debug log, when its category is off. The
 * broadcast handler, the boot and charge hooks, and the flush and send helpers only forward to the
 * service's dispatchEvents, flush and sendQueue calls.
 */
package com.calldorado.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.LoggingConfig;

import java.util.ArrayList;

public class StatsReceiver extends BroadcastReceiver
{

	private static final String TAG = "com.calldorado.StatsReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A switch on a null String throws NullPointerException, so a null action has to be caught
		// before the switch.
		if (intent.getAction() == null)
		{
			DebugLog.e(TAG, "Stat action is null");
		}
		else
		{
			// Only the daily alarm action does any work; any other action falls through the switch
			// and is silently ignored.
			switch (intent.getAction())
			{
				case "ACTION_DAILY_ALARM":
					DebugLog.d(TAG, "ACTION_DAILY_ALARM. Dispatching stat events");
					StatsCommunicationService.dispatchEvents(context);
					break;
			}
		}
	}

	/**
	 * Builds a fresh LoggingConfig from the application's stats-logging settings on every call, so
	 * a settings change takes effect on the next event. The event is queued only while the
	 * "phonestate" category is enabled.
	 */
	public static void logPhoneStateEndCall(Context applicationContext)
	{
		LoggingConfig loggingConfig = new LoggingConfig(CalldoradoApplication.getInstance(applicationContext).getConfigs().getStatsLogging());
		if(loggingConfig.isEnabled("phonestate"))
		{
			// The Intent is created with the caller's context, but the service receives the
			// application context, so callers may pass an Activity or Service context.
			Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ps_idle_end_call");
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(applicationContext.getApplicationContext(), intent);
		}
		else
		{
			DebugLog.d(TAG, "Logging disabled for - phonestate");
		}
	}

	/**
	 * Gated on the same "phonestate" category as the other phone-state loggers and differs only in
	 * the event name it queues.
	 */
	public static void logPhoneStateRinging(Context applicationContext)
	{
		LoggingConfig loggingConfig = new LoggingConfig(CalldoradoApplication.getInstance(applicationContext).getConfigs().getStatsLogging());
		if(loggingConfig.isEnabled("phonestate"))
		{
			Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ps_ringing_call");
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(applicationContext.getApplicationContext(), intent);
		}
		else
		{
			DebugLog.d(TAG, "Logging disabled for - phonestate");
		}
	}

	/**
	 * Same "phonestate" gate; the event name records that the call activity was started.
	 */
	public static void logPhoneStateStartActivity(Context applicationContext)
	{
		LoggingConfig loggingConfig = new LoggingConfig(CalldoradoApplication.getInstance(applicationContext).getConfigs().getStatsLogging());
		if(loggingConfig.isEnabled("phonestate"))
		{
			Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ps_start_activity_call");
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(applicationContext.getApplicationContext(), intent);
		}
		else
		{
			DebugLog.d(TAG, "Logging disabled for - phonestate");
		}
	}

	/**
	 * Same "phonestate" gate; the event name records that the call activity was not started.
	 */
	public static void logPhoneStateDontStartActivity(Context applicationContext)
	{
		LoggingConfig loggingConfig = new LoggingConfig(CalldoradoApplication.getInstance(applicationContext).getConfigs().getStatsLogging());
		if(loggingConfig.isEnabled("phonestate"))
		{
			Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ps_dont_start_activity_call");
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(applicationContext.getApplicationContext(), intent);
		}
		else
		{
			DebugLog.d(TAG, "Logging disabled for - phonestate");
		}
	}


	public static void flushStats(Context context)
	{
		StatsCommunicationService.flush(context.getApplicationContext());
	}

	public static void sendStatsQueue(Context context)
	{
		StatsCommunicationService.sendQueue(context.getApplicationContext());
	}


	/**
	 * Uses the same dispatch path as the daily alarm in onReceive, but converts the context to the
	 * application context first.
	 */
	public static void onSystemBooted(Context context)
	{
		DebugLog.d(TAG, "ACTION_SYSTEM_BOOTED. Dispatching stat events");
		StatsCommunicationService.dispatchEvents(context.getApplicationContext());
	}

	public static void onSystemCharge(Context context)
	{
		DebugLog.d(TAG, "ACTION_SYSTEM_CHARGE. Dispatching stat events");
		StatsCommunicationService.dispatchEvents(context.getApplicationContext());
	}

	/**
	 * Logs "ActivityShown" with the given value as the event timestamp
	 */
	public static void logActivityShown(Context ctx, long elapsedTime)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ActivityShown");
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",elapsedTime);
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	/**
	 * Logs "AdShown" with the given value as the event timestamp
	 */
	public static void logAdShown(Context ctx, long elapsedTime)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "AdShown");
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",elapsedTime);
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}


	/**
	 * Queues the given name without any configuration check, stamped with the current wall-clock
	 * time.
	 */
	public static void logEvent(Context ctx, String eventString)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",eventString);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	/**
	 * Builds exactly the same intent as logEvent and goes through the same enqueueEvent call.
	 */
	public static void logEventDirect(Context ctx, String eventString)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",eventString);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	/**
	 * Checks the "adservice" category, then queues the caller's name unchanged.
	 */
	public static void logAdServiceEvent(Context ctx, String eventString)
	{
		LoggingConfig loggingConfig = new LoggingConfig(CalldoradoApplication.getInstance(ctx).getConfigs().getStatsLogging());
		if(loggingConfig.isEnabled("adservice"))
		{
			Intent intent = new Intent(ctx, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string",eventString);
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(ctx
					.getApplicationContext(), intent);
		}
		else
		{
			DebugLog.d(TAG, "Logging disabled for - adservice");
		}

	}

	/**
	 * Because of short-circuit evaluation, a null or empty logType skips reading the configuration
	 * and always queues the event. For example, ("x", "") queues "x", while ("x", "ads") queues it
	 * only if "ads" is enabled.
	 */
	public static void logEventIfEnabled(Context ctx, String eventString, String logType)
	{
		if(TextUtils.isEmpty(logType) || (new LoggingConfig((CalldoradoApplication.getInstance(ctx).getConfigs().getStatsLogging()))).isEnabled(logType))
		{
			Intent intent = new Intent(ctx, StatsCommunicationService.class);
			intent.putExtra("com.calldorado.stats.receiver.extra.event_string",eventString);
			intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
			StatsCommunicationService.enqueueEvent(ctx
					.getApplicationContext(), intent);
		}
		else{
			DebugLog.d(TAG, "Logging disabled for - " + logType);
		}
	}


	//click events
	public static void logAdClick(Context ctx, String adNetworkName)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "ad_click_" + adNetworkName);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	/**
	 * Joins both parts with an underscore; ("call", "end") becomes "call_end", and a null part
	 * becomes "null".
	 */
	public static void logCombinedEvent(Context ctx, String event1, String event2)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string", "" + event1 + "_" + event2);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	//array of events

	public static void logEventArray(Context ctx, ArrayList<String> eventStrings)
	{
		// Lists go under the event_array extra and through enqueueEventArray, not the
		// single-string path. All names in the list share one timestamp.
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_array",eventStrings);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEventArray(ctx
				.getApplicationContext(), intent);

	}

	/**
	 * Wraps one name in a single-element list so that it travels the array path instead of the
	 * single-string path.
	 */
	public static void logEventAsList(Context ctx, String eventString)
	{
		ArrayList<String> eventList = new ArrayList<String>();
		eventList.add(eventString);
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_array",eventList);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEventArray(ctx
				.getApplicationContext(), intent);

	}

	public static void dispatchEventArray(Context ctx, ArrayList<String> eventStrings)
	{

		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_array", eventStrings);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEventArray(ctx
				.getApplicationContext(), intent);
	}

	public static void logStringEvent(Context ctx,  String statString)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",statString);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	public static void logTextEvent(Context ctx, String statString)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",statString);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	public static void logMessageEvent(Context ctx, String statString)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",statString);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	/**
	 * Like logEvent, but also attaches the ad unit id as a separate extra.
	 */
	public static void logAdUnitEvent(Context ctx, String statString, String adUnitId)
	{
		Intent intent = new Intent(ctx, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string",statString);
		intent.putExtra("PARAM_EXTRA_AD_UNIT_ID_STRING", adUnitId);
		intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(ctx
				.getApplicationContext(), intent);
	}

	public static void logReengagementClicked(Context applicationContext, String statString)
	{
		Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
		// The caller's string is appended after a fixed prefix, so "x" is queued as
		// "reengagement_clicked_x".
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string","reengagement_clicked_" + statString);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(applicationContext
				.getApplicationContext(), intent);
	}

	public static void logReengagementShown(Context applicationContext, String statString)
	{
		Intent intent = new Intent(applicationContext, StatsCommunicationService.class);
		intent.putExtra("com.calldorado.stats.receiver.extra.event_string","reengagement_shown_" + statString);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP",System.currentTimeMillis());
		StatsCommunicationService.enqueueEvent(applicationContext
				.getApplicationContext(), intent);
	}



}
