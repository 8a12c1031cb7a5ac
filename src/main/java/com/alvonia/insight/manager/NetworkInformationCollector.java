/*
 * Stores network information results, each a snapshot of radio, cell, Wi-Fi, time, screen and call
 * state, when location updates arrive and just after cellular service is lost. The constructor
 * binds the telephony manager to the data SIM where possible and registers a location listener
 * that throttles updates and filters them by the settings' provider mode before building results
 * on a cached pool. start and stop are meant to be paired. Both handle passive location listening
 * and, only when an out-of-service duration is configured, a service-state listener and an
 * airplane/shutdown receiver. Each drop from in service to out of service starts a one-second
 * polling task that stores results until that duration has passed.
 */
package com.alvonia.insight.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alvonia.insight.CollectorSettings;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.threads.ThreadPools;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.LocationProviders;
import com.alvonia.insight.enums.TriggerEvents;
import com.alvonia.insight.enums.voice.CallStates;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.timeserver.TimeServer;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NetworkInformationCollector {

	private static final String TAG = NetworkInformationCollector.class.getSimpleName();

	private Context context;
	private CollectorSettings settings;
	private String projectId;
	private TelephonyManager telephonyManager;

	private LocationController.ProviderMode providerMode;
	private LocationController locationController;
	/**
	 * elapsedRealtime of the last accepted location update. It starts at zero, so after 500 ms of
	 * uptime the first update always passes the throttle.
	 */
	private long lastLocationUpdateMillis;
	private long lastAirplaneEventMillis;
	/**
	 * Starts at -1, so the first reported state cannot start polling, which needs a previous
	 * STATE_IN_SERVICE.
	 */
	private int lastServiceState;
	/**
	 * Zero or less turns off all out-of-service tracking in start and stop.
	 */
	private long outOfServiceDurationMillis;
	private long outOfServiceStartMillis;
	private ScheduledFuture<?> pollingFuture;


	public NetworkInformationCollector(final Context context) {
		lastServiceState = -1;
		this.context = context;
		this.settings = new CollectorSettings(this.context);

		projectId = InsightCore.getInsightConfig().PROJECT_ID();
		providerMode = this.settings.getProviderMode();
		outOfServiceDurationMillis = InsightCore.getInsightConfig().COVERAGE_MAPPER_SERVICE_OUT_OF_SERVICE_MEASUREMENT_DUARTION();

		telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if(telephonyManager != null) {
				int subId = DeviceController.getSimInfoForDataSim(this.context).SubscriptionId;
				// An invalid id means there is no data SIM subscription, so the default manager is kept.
				// createForSubscriptionId needs Android N.
				if(subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
					telephonyManager = telephonyManager.createForSubscriptionId(subId);
				}
			}
		}


		locationController = new LocationController(this.context);
		locationController.setOnLocationUpdate(new LocationController.LocationInfoListener() {
			@Override
			public void onLocationUpdate(final LocationInfo location) {

				final long nowMillis = SystemClock.elapsedRealtime();

				// throttle location triggered results to one per 500 ms
				if(nowMillis >= lastLocationUpdateMillis + 500L) {
					// Set on the listener thread before dispatch, so updates arriving within the
					// next 500 ms are dropped even if the build has not run yet.
					lastLocationUpdateMillis = nowMillis;
					ThreadPools.getInstance().getCachedPool().execute(new Runnable() {
						@Override
						public void run() {
							NetworkInformationResult result = null;

							// An update whose provider the settings' mode does not allow leaves
							// result null, and nothing is stored.
							if (
									location.LocationProvider == LocationProviders.Gps
									&& ((providerMode == LocationController.ProviderMode.Gps) | (providerMode == LocationController.ProviderMode.GpsAndNetwork))
									) {
								result = buildResult(location, TriggerEvents.LocationUpdateGps);
							}
							else if (
									location.LocationProvider == LocationProviders.Network
									&& ((providerMode == LocationController.ProviderMode.GpsAndNetwork) | (providerMode == LocationController.ProviderMode.Network))
									) {
								result = buildResult(location, TriggerEvents.LocationUpdateNetwork);
							}

							if (result != null) {
								InsightCore.getDatabaseHelper().insertResult(FileTypes.NIR, result, result.timestampMillis);
							}
						}
					});
				}
			}
		});

	}

	public void start() {
		// Always listens in passive mode whatever providerMode says; the listener does the
		// filtering.
		locationController.startListening(LocationController.ProviderMode.Passive);
		// The same test guards stop, so the receiver is unregistered only if it was registered;
		// unregistering one that never was throws IllegalArgumentException.
		if(outOfServiceDurationMillis > 0) {

			if(telephonyManager != null) {
				telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			}

			IntentFilter airplaneIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Shutdown is recorded too, so a loss of service while powering off is also ignored.
			airplaneIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
			context.registerReceiver(airplaneModeReceiver, airplaneIntentFilter);
		}
	}

	public void stop() {
		locationController.stopListening();
		if(outOfServiceDurationMillis > 0) {

			if(telephonyManager != null) {
				telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
			}

			context.unregisterReceiver(airplaneModeReceiver);
		}
	}

	/**
	 * Always returns a new result. Cell info is added only when the config asks for it, and the
	 * result is also sent to the stats database when the legacy stats manager is enabled.
	 */
	private NetworkInformationResult buildResult(LocationInfo location, TriggerEvents triggerEvent) {
		NetworkInformationResult result = new NetworkInformationResult(projectId, settings.getInstanceId());
		result.timestampMillis = TimeServer.getTimeInMillis();
		result.LocationInfo = location;
		result.RadioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();

		if(InsightCore.getInsightConfig().NIR_COLLECT_CELLINFO()) {
			result.CellInfo = InsightCore.getRadioController().getCellInfoArray();
		}

		result.WifiInfo = InsightCore.getWifiController().getWifiInfo();
		result.TimeInfo = TimeServer.getTimeInfo();
		result.Timestamp = result.TimeInfo.TimestampTableau;
		result.TriggerEvent = triggerEvent;
		result.ScreenState = DeviceController.getScreenState(context);
		result.CallState = getCallState();

		if(InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
			InsightCore.getStatsDatabase().addResult(result);
		}

		return result;
	}

	// helpers and listeners
	private PhoneStateListener serviceStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {

			super.onServiceStateChanged(serviceState);

			int currentState = serviceState.getState();
			// Only an in-to-out transition counts; repeated out-of-service callbacks, or a loss
			// following another non-in-service state, do not schedule polling.
			if(currentState == ServiceState.STATE_OUT_OF_SERVICE
					&& lastServiceState == ServiceState.STATE_IN_SERVICE) {
				scheduleOutOfServicePolling();
			}
			// Updated on every callback, so a later return to service re-arms the trigger.
			lastServiceState = currentState;
		}
	};

	private BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			lastAirplaneEventMillis = SystemClock.elapsedRealtime();
		}
	};

	private Runnable outOfServiceRunnable = new Runnable() {
		@Override
		public void run() {
			// Uses the last known location, which may predate the loss of service.
			NetworkInformationResult result = buildResult(locationController.getLastLocationInfo(), TriggerEvents.OutOfService);
			if(result != null) {
				InsightCore.getDatabaseHelper().insertResult(FileTypes.NIR, result, result.timestampMillis);
			}

			// Example: with a 30000 ms duration and loss at 100000 ms, the run at 130000 ms
			// continues (130000 is not less), and the run at about 131000 ms stores its result and
			// then cancels, so about 32 results in all.
			if(outOfServiceStartMillis + outOfServiceDurationMillis < SystemClock.elapsedRealtime()) {
				pollingFuture.cancel(false);
			}
		}
	};

	private void scheduleOutOfServicePolling() {
		long nowMillis = SystemClock.elapsedRealtime();
		// ignore service loss within 10 s of airplane mode change or shutdown
		if(lastAirplaneEventMillis + 10000L <= nowMillis) {
			// Reset even while a poll is running, so a new loss extends the current window instead
			// of starting a second task.
			outOfServiceStartMillis = nowMillis;
			if(pollingFuture == null || pollingFuture.isDone()) {
				pollingFuture = ThreadPools.getInstance().getScheduler().scheduleWithFixedDelay(outOfServiceRunnable, 0L, 1000L, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Any call state other than the three handled ones, or a missing telephony manager, yields
	 * Unknown.
	 */
	private CallStates getCallState() {
		CallStates state = CallStates.Unknown;
		if (telephonyManager != null) {
			switch (telephonyManager.getCallState()) {
				case TelephonyManager.CALL_STATE_IDLE:
					state = CallStates.Idle;
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					state = CallStates.Offhook;
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					state = CallStates.Ringing;
					break;
			}
		}
		return state;
	}
}
