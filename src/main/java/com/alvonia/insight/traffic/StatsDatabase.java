package com.alvonia.insight.traffic;

import android.content.Context;
import android.util.Log;

import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TrafficInfo;
import com.alvonia.insight.results.NetworkInformationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Legacy traffic statistics: each coverage record adds the mobile bytes moved since the record
 * before to its operator, country and network generation. The totals are kept in a file.
 */
public class StatsDatabase {

	private static final String TAG = StatsDatabase.class.getSimpleName();
	private static final String FILE = "insight_traffic_stats";

	private final File file;
	private GroupStatsList stats = new GroupStatsList();
	private TrafficInfo lastTraffic;

	public StatsDatabase(Context context) {
		file = new File(context.getFilesDir(), FILE);
		if (file.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream(file);
				try {
					ObjectInputStream in = new ObjectInputStream(fileIn);
					stats = (GroupStatsList) in.readObject();
				} finally {
					fileIn.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Stored traffic statistics unreadable: " + e);
			}
		}
	}

	public synchronized void addResult(NetworkInformationResult result) {
		TrafficInfo traffic = DeviceController.getTrafficInfo();
		if (lastTraffic != null) {
			// counters restart at boot, so a drop counts as nothing moved
			long downlink = Math.max(0, traffic.MobileRxBytes - lastTraffic.MobileRxBytes);
			long uplink = Math.max(0, traffic.MobileTxBytes - lastTraffic.MobileTxBytes);
			RadioInfo radio = result.RadioInfo == null ? new RadioInfo() : result.RadioInfo;
			stats.addSample(radio.OperatorName, radio.OperatorCountryCode, downlink, uplink, radio.NetworkGeneration,
					downlink, uplink, radio, result.WifiInfo, result.LocationInfo, result.TimeInfo);
			save();
		}
		lastTraffic = traffic;
	}

	/**
	 * A copy of the statistics, which later samples leave unchanged.
	 */
	synchronized GroupStatsList getStats() throws CloneNotSupportedException {
		return (GroupStatsList) stats.clone();
	}

	private void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(stats);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Traffic statistics not stored: " + e);
		}
	}
}
