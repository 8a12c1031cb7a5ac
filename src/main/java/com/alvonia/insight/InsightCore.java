/*
 * Holds the SDK's shared objects in static fields, which init fills and the getters expose. init
 * builds the settings, result database, radio and WiFi controllers, stats database and time
 * server, then starts the network information collector. Each getter returns null until init has
 * run, so init must come first.
 */
package com.alvonia.insight;

import android.content.Context;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.database.DatabaseHelper;
import com.alvonia.insight.manager.NetworkInformationCollector;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.traffic.StatsDatabase;

/**
 * Entry point of the SDK: init creates its settings, database, controllers and time server and
 * starts the coverage collector. The getters serve the SDK's parts afterwards.
 */
public class InsightCore {

	private static Context context;
	private static InsightConfig insightConfig;
	private static InsightSettings insightSettings;
	private static DatabaseHelper databaseHelper;
	private static RadioController radioController;
	private static WifiController wifiController;
	private static StatsDatabase statsDatabase;
	private static TimeServer timeServer;
	private static NetworkInformationCollector collector;

	/**
	 * Starts the SDK once per application; a second call for the same application does nothing.
	 */
	public static synchronized void init(Context appContext, InsightConfig config) {
		Context application = appContext.getApplicationContext();
		// The identity comparison with the application context makes repeat calls from any
		// Activity of the same app return here; a different application context rebuilds every
		// object.
		if (application == context) {
			return;
		}
		context = application;
		insightConfig = config;
		insightSettings = new InsightSettings(application);
		databaseHelper = new DatabaseHelper(application);
		radioController = new RadioController(application);
		wifiController = new WifiController(application);
		statsDatabase = new StatsDatabase(application);
		timeServer = new TimeServer();
		collector = new NetworkInformationCollector(application);
		// Started last, so the getters already return the new objects by the time the collector
		// runs.
		collector.start();
	}

	public static InsightConfig getInsightConfig() {
		return insightConfig;
	}

	public static InsightSettings getInsightSettings() {
		return insightSettings;
	}

	public static DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public static RadioController getRadioController() {
		return radioController;
	}

	public static WifiController getWifiController() {
		return wifiController;
	}

	public static StatsDatabase getStatsDatabase() {
		return statsDatabase;
	}

	public static TimeServer getTimeServer() {
		return timeServer;
	}
}
