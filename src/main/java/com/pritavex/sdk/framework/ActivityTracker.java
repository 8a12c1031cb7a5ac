package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides whether the app is in the background from the started or stopped state of its
 * activities. All state is static, so it is shared by every instance.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	private static boolean inBackground = false;
	private static boolean configurationChanged = false;

	private static ConfigChangeListener memoryCallbacks = new ConfigChangeListener();
	private static boolean backgroundExportPending = false;

	/**
	 * @return the configurationChanged
	 */
	private static boolean isConfigurationChanged() {
		return configurationChanged;
	}

	/**
	 * @param configurationChanged
	 *            the configurationChanged to set
	 */
	private static void setConfigurationChanged(Boolean configurationChanged) {
		ActivityTracker.configurationChanged = configurationChanged;
	}

	// register, unregister
	/**
	 * Registers the configuration, activity lifecycle and shutdown listeners
	 * 
	 * @throws TUException
	 */
	static void register(Application application, ActivityTracker myActivityTracker) throws TUException {
		// A null application throws. If listeners are already registered, this returns early so
		// they are not added twice.
		if (application == null) {
			throw new TUException("This device is currently not registered. Please register the SDK using the API call provided to continue.");
		} else if (FrameworkState.isMobileAllowed()) {
			return;
		} else {
			// Activity lifecycle and component callback registration on Application need API 14.
			// setMobileAllowed(true) is then used as the registered flag that unregister checks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// update the framework state
				FrameworkState.setApplication(application);

				// register the configuration change listener (figure out what happens during screen rotation
				application.registerComponentCallbacks(memoryCallbacks);
				// register the activity tracker listener (figure out when the user has entered background)
				application.registerActivityLifecycleCallbacks(myActivityTracker);
				// update state with the fact that the activity and config listeners have been registered
				FrameworkState.setMobileAllowed(true);

				//register shutdown broadcast listener
				registerShutdownReceiver(application.getApplicationContext());
			} else {
				throw new TUException("This device is currently not supported.");
			}
		}
	}

	/**
	 * 
	 * Registers a listener for a phone shutdown
	 * 
	 * @param context
	 * 	   Application context
	 */
	private static void registerShutdownReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SHUTDOWN);
			// A second, non-standard power-off action is handled the same way as ACTION_SHUTDOWN.
			filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
			// The receiver runs on TaskExecutor's handler. A registration failure is only logged,
			// so register still completes.
			context.registerReceiver(shutdownReceiver, filter, null, TaskExecutor.getHandler());
		} catch (Exception e) {
			SdkLogController.logException("TNAT_SDK_BackgroundCheck", e.getMessage(), e);
		}
	}

	
	/**
	 * Unregister for shutdown signal
	 * @param context
	 *     Application context
	 */
	private static void unregisterShutdownReceiver(Context context) {
		try {
			context.unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
			SdkLogController.logException("TNAT_SDK_BackgroundCheck", "Unregister shutdown: " + e.getMessage(), e);
		}
	}

	/**
	 * Broadcast to listen to phone shutting down 
	 */
	private static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		private String shutdownAction = Intent.ACTION_SHUTDOWN;
		private String quickBootPowerOffAction = "android.intent.action.QUICKBOOT_POWEROFF";
		
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(shutdownAction) || intent.getAction().equals(quickBootPowerOffAction)) {
				SdkLogController.logDebug("TNAT_SDK_BackgroundCheck", "Phone is shutting down");
				AutomatedCollectionManager.stopSdkInternal(true, false, true, false);
			}
		}
	};
	
	/**
	 * Unregisters the configuration, activity lifecycle and shutdown listeners.
	 * A TUException is rethrown unchecked.
	 */
	static void unregister(final Application application, final ActivityTracker myActivityTracker) {
		// Mirrors register. A TUException is rethrown unchecked, so this method needs no throws
		// clause.
		try {
			if (application == null) {
				throw new TUException("This device is currently not registered. Please register the SDK using the API call provided to continue.");
			} else if (!FrameworkState.isMobileAllowed()) {
				return;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					application.unregisterComponentCallbacks(memoryCallbacks);
					application.unregisterActivityLifecycleCallbacks(myActivityTracker);
					FrameworkState.setMobileAllowed(false);
					unregisterShutdownReceiver(application.getApplicationContext());
				} else {
					throw new TUException("This device is currently not supported.");
				}
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	static void setInBackground(boolean isInBackground, boolean isShutdownSignal) {
		inBackground = isInBackground;
		
		// On API above 22, the location refresh happens only when listening has started, the
		// database is ready, the location service is connected or connecting, and its isActive()
		// differs from the new background flag.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
				LocationListener.isStarted() && FrameworkState.isDatabaseReady() &&
				(GoogleLocationService.isConnected() || GoogleLocationService.isConnecting()) &&
				GoogleLocationService.isActive() != inBackground) {
			AutomatedCollectionManager.refreshLocation();
		}

		// A shutdown while in the background leaves an export pending for the next return to the
		// foreground.
		if (isShutdownSignal && isInBackground) {
			backgroundExportPending = true;
		}
	}

	static boolean isInBackground() {
		return inBackground;
	}

	//activity tracking stuff  to determine whether app is in background
	/*
	 * A HashMap allows us to store the activity name as the key and status as the value to 
	 * keep track of all the activities in our app.
	 */
	static HashMap<String, Integer> activityStates = new HashMap<String, Integer>();

	/*
	 * constructor, reset HashMap activityStates to a fresh HashMap with every 
	 * instance created 
	 */
	protected ActivityTracker() {
		// Each new tracker replaces the shared map, dropping states recorded before it.
		initActivityStates();
	}

	/*
	 * Initiates/resets the activityStates HashMap
	 */
	private void initActivityStates() {
		activityStates = new HashMap<String, Integer>();
	}

	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	public void onActivityDestroyed(Activity activity) {

	}

	public void onActivityResumed(Activity activity) {

	}

	public void onActivityPaused(Activity activity) {

	}

	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	public void onActivityStarted(final Activity activity) {
		// The map is updated on TaskExecutor, not on the calling thread.
		TaskExecutor.execute(new Runnable(){

			@Override
			public void run() {
				try {
					Boolean configChanged = isConfigurationChanged();
					// While the config-change flag is set, stops are ignored, and the next start
					// clears the flag and is still recorded.
					if (configChanged) {
						setConfigurationChanged(false);
					}
					Integer activityState = 1;
					// Keyed by local class name, so two instances of one activity class share
					// an entry. 1 means started and 0 means stopped.
					activityStates.put(activity.getLocalClassName(), activityState);

					checkBackgroundState();
				} catch (Exception e) {
					SdkLogController.logException("onActivityStarted",
							"Error in onActivityStarted: " + e.getMessage(), e);
				}
			}

		});
	}

	public void onActivityStopped(final Activity activity) {
		TaskExecutor.execute(new Runnable(){

			@Override
			public void run() {
				try {
					Boolean configChanged = isConfigurationChanged();
					if (!configChanged) {
						Integer activityState = 0;
						activityStates.put(activity.getLocalClassName(), activityState);

						checkBackgroundState();
					}          
				} catch (Exception e) {
					SdkLogController.logException("onActivityStopped",
							"Error in onActivityStopped: " + e.getMessage(), e);
				}
			}

		});
	}

	/*
	 * Checks the activityStates HashMap to see if all the activities are in the 
	 * stopped state. If they are all stopped, then return true; otherwise return 
	 * false If the HashMap is empty, then return true. This method is called when
	 * either an activity didStart() or didStop()
	 */
	static boolean areAllActivitiesStopped() {
		// An empty map counts as all stopped.
		boolean allStopped = true;

		/* for every activity, if it has a value of 1 (means running), then break out of the loop
		 * and we know that the app is running in the foreground
		 */
		for (Map.Entry<String, Integer> activityEntry : activityStates.entrySet()){
			if (activityStates.get(activityEntry.getKey()) == 1) {
				allStopped = false;
				break;
			}
		}

		return allStopped;
	}

	private static void checkBackgroundState() {
		try {
			// if all the activities are stopped, then the application has probably entered the background. Code to follow
			// may not handle transitions to other activities within the app very well
			if (areAllActivitiesStopped()) {
				SdkLogController.logWithLevel(LogLevel.INFO.minCode,
						"TNAT_SDK_BackgroundCheck",
						"Application has entered background", null);
				setInBackground(true, false);
				// Overwrites any pending flag. It is set only if the database is ready or a device
				// key check is pending.
				backgroundExportPending = FrameworkState.isDatabaseReady() || AutomatedCollectionManager.dkCheckPending;
			} else {
				if (backgroundExportPending) {
					backgroundExportPending = false;
					// With no device key held, it is reloaded from the stored deployment key
					// before resuming.
					if (FrameworkState.getDeviceKey().equals("")) {
						FrameworkState.setDeviceKey(SdkPreferences.getDeploymentKey(FrameworkState.getContext()));
					}
					AutomatedCollectionManager.resumeFromForeground(FrameworkState.getContext(), FrameworkState.getDeviceKey());
				}
			}
		} catch (Exception e) {
			// Failures here are printed, not sent through SdkLogController.
			e.printStackTrace();
		}
	}

	/*
	 * Throws the given throwable without the compiler requiring it to be declared
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so the original throwable is thrown
		// unchanged. It never returns, and the return type only lets callers write "throw".
		throw (T) thrown;
	}

	/**
	 * Listens for configuration changes
	 */
	protected static class ConfigChangeListener implements ComponentCallbacks2 {
		/**
		 * Only raises the flag that makes the next start and stop events be skipped.
		 */
		public void onConfigurationChanged(Configuration c) {
			TaskExecutor.execute(new Runnable(){

				@Override
				public void run() {
					try {
						setConfigurationChanged(true);
						SdkLogController.logDebug("ConfigurationChanged", "The configurationChanged has changed");
					} catch (Exception e) {
						SdkLogController.logException("onConfigurationChanged",
								"Error in onConfigurationChanged: " + e.getMessage(), e);
					}
				}

			});
		}

		public void onLowMemory() {

		}

		public void onTrimMemory(int arg0) {

		}

	}

}
