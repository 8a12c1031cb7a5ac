/*
 * Builds a RadioInfo from the active connection and the telephony state of the default data
 * subscription, and a CellInfo array from the visible cells. A TelephonyManager scoped to that
 * subscription is obtained through DeviceController. Network codes are then mapped to names, and
 * names to generations. Missing services, old API levels and SecurityExceptions end a step early
 * and leave defaults in place.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.CellInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkGenerations;

import java.util.List;

/**
 * Reads the data connection and the mobile radio of the default data SIM. Values that need a
 * permission the app lacks stay at their defaults.
 */
public class RadioController {

	private final ConnectivityManager connectivityManager;
	private final Context context;

	public RadioController(Context context) {
		this.context = context;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public RadioInfo getRadioInfoForDefaultDataSim() {
		RadioInfo info = new RadioInfo();
		NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		// No manager, no active network or a network not yet connected all count as None; types
		// other than WiFi and mobile keep Unknown.
		if (network == null || !network.isConnected()) {
			info.ConnectionType = ConnectionTypes.None;
		} else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
			info.ConnectionType = ConnectionTypes.WiFi;
		} else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
			info.ConnectionType = ConnectionTypes.Mobile;
		}
		TelephonyManager telephony = telephonyManager();
		// Without telephony only ConnectionType is filled.
		if (telephony == null) {
			return info;
		}
		info.OperatorName = telephony.getNetworkOperatorName();
		info.OperatorCountryCode = telephony.getNetworkCountryIso();
		try {
			// API 24 and up asks for the data network type specifically; a SecurityException here
			// leaves NetworkType "" and the generation Unknown.
			info.NetworkType = networkTypeName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephony.getDataNetworkType() : telephony.getNetworkType());
			info.NetworkGeneration = generationOf(info.NetworkType);
			// Signal lists exist from API 29; RXLevel takes the dBm of the first entry and
			// otherwise stays 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				SignalStrength strength = telephony.getSignalStrength();
				if (strength != null) {
					List<CellSignalStrength> cells = strength.getCellSignalStrengths();
					if (!cells.isEmpty()) {
						info.RXLevel = cells.get(0).getDbm();
					}
				}
			}
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted
		}
		return info;
	}

	public CellInfo[] getCellInfoArray() {
		TelephonyManager telephony = telephonyManager();
		List<android.telephony.CellInfo> cells = null;
		// A missing manager, a null list or a SecurityException all yield an empty array.
		try {
			cells = telephony == null ? null : telephony.getAllCellInfo();
		} catch (SecurityException e) {
			// location permission not granted
		}
		if (cells == null) {
			return new CellInfo[0];
		}
		CellInfo[] result = new CellInfo[cells.size()];
		for (int i = 0; i < result.length; i++) {
			android.telephony.CellInfo cell = cells.get(i);
			CellInfo info = new CellInfo();
			// The class name minus "CellInfo" names the technology, so CellInfoLte gives "Lte".
			info.CellType = cell.getClass().getSimpleName().replace("CellInfo", "");
			info.IsRegistered = cell.isRegistered();
			// Below API 30, SignalLevel and Dbm stay 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				info.SignalLevel = cell.getCellSignalStrength().getLevel();
				info.Dbm = cell.getCellSignalStrength().getDbm();
			}
			result[i] = info;
		}
		return result;
	}

	/**
	 * The generation of a network type name as RadioInfo.NetworkType holds it.
	 */
	public static NetworkGenerations generationOf(String networkType) {
		// Matches the exact names networkTypeName returns; null and any other name, including "",
		// fall through to Unknown.
		if ("GPRS".equals(networkType) || "EDGE".equals(networkType) || "CDMA".equals(networkType) || "1xRTT".equals(networkType) || "IDEN".equals(networkType) || "GSM".equals(networkType)) {
			return NetworkGenerations.Gen2;
		}
		if ("UMTS".equals(networkType) || "EVDO".equals(networkType) || "HSDPA".equals(networkType) || "HSUPA".equals(networkType) || "HSPA".equals(networkType) || "EHRPD".equals(networkType) || "HSPAP".equals(networkType) || "TD_SCDMA".equals(networkType)) {
			return NetworkGenerations.Gen3;
		}
		if ("LTE".equals(networkType) || "IWLAN".equals(networkType)) {
			return NetworkGenerations.Gen4;
		}
		return NetworkGenerations.Unknown;
	}

	private static String networkTypeName(int type) {
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
			case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
			case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
			case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
			case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
			case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
			case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
			// All three EVDO revisions collapse to one name, which generationOf maps to Gen3.
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO";
			case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
			case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
			case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
			case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
			case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
			case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
			case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
			case TelephonyManager.NETWORK_TYPE_NR: return "NR";
			// Unlisted codes, including the unknown type, give "", which generationOf maps to
			// Unknown.
			default: return "";
		}
	}

	private TelephonyManager telephonyManager() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// On API 24 and up the manager is narrowed to the default data subscription; on older
		// levels, or with no valid id, the default manager is used.
		if (telephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			int subId = DeviceController.getSimInfoForDataSim(context).SubscriptionId;
			if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
				telephony = telephony.createForSubscriptionId(subId);
			}
		}
		return telephony;
	}
}
