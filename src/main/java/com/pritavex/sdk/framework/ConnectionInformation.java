package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Collects connection, cell and signal information from Android classes that
 * require permissions.
 */

class ConnectionInformation {

	/**
	 * Marker value treated as unavailable in reflected signal readings.
	 */
	private static final int INVALID_VALUE = 268435455;

	/**
	 * Network type code mapped to LTE carrier aggregation.
	 */
	private static final int LTE_CA_CODE = 19;

	private static final String TAG = "TUConnectionInformation";
	private static String DEFAULT_ADDRESS = "0.0.0.0";

	/**
	 * Technology generation code. Category - Unknown.
	 */
	protected static final int TYPE_NONE = 0;

	/**
	 * Technology generation code. Category - GSM.
	 */
	protected static final int TYPE_GSM = 1;

	/**
	 * Technology generation code. Category - UMTS.
	 */
	protected static final int TYPE_UMTS = 2;

	/**
	 * Technology generation code. Category - LTE.
	 */
	protected static final int TYPE_LTE = 3;

	/**
	 * Technology generation code. Category - CDMA.
	 */
	protected static final int TYPE_CDMA = 4;

	/**
	 * Maps Android API SDK codes for network type to NetworkType2 enum.
	 *
	 * @param code the Android API SDK code for network type
	 * @return the NetworkType2 enum representation
	 */
	protected static NetworkType2 toNetworkType(final int code) {
		NetworkType2 networkType;

		switch (code) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkType = NetworkType2.CDMA;
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = NetworkType2.EDGE;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkType = NetworkType2.EHRPD;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkType = NetworkType2.EVDO0;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = NetworkType2.EVDOA;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkType = NetworkType2.EVDOB;
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = NetworkType2.GPRS;
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkType = NetworkType2.HSDPA;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkType = NetworkType2.HSPA;
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkType = NetworkType2.HSPAP;
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkType = NetworkType2.HSUPA;
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = NetworkType2.IDEN;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = NetworkType2.LTE;
				break;
			// Code 19 has no named constant here and is mapped to LTE_CA through LTE_CA_CODE.
			case LTE_CA_CODE:
				networkType = NetworkType2.LTE_CA;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkType = NetworkType2.UMTS;
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				networkType = NetworkType2.UNKNOWN;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = NetworkType2.XRTT;
				break;
			default:
				// GSM, TD_SCDMA and IWLAN codes are recognised only on API 25+. On older versions
				// they map to UNKNOWN.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					switch (code) {
						case TelephonyManager.NETWORK_TYPE_GSM:
							networkType = NetworkType2.GSM;
							break;
						case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
							networkType = NetworkType2.TD_SCDMA;
							break;
						case TelephonyManager.NETWORK_TYPE_IWLAN:
							networkType = NetworkType2.IWLAN;
							break;
						default:
							networkType = NetworkType2.UNKNOWN;
							break;
					}
				} else {
					networkType = NetworkType2.UNKNOWN;
				}
				break;
		}

		return networkType;
	}

	/**
	 * Get Network Operator Name.
	 *
	 * @param systemService the TelephonyManager used to get the name from
	 * @return A String of the Network Operator Name or TUErrorCodes
	 */
	protected static String getNetworkOperatorName(final TelephonyManager systemService) {
		if (systemService != null) {
			return systemService.getNetworkOperatorName();
		} else {
			// A null manager yields the default error code as a string rather than null.
			return String.valueOf(TUException.getDefaultErrorCode());
		}
	}

	/**
	 * Get Sim Operator Name.
	 *
	 * @param telephonyManager the TelephonyManager used to get the name from
	 * @return A String of the Sim Operator Name or TUErrorCodes
	 */
	protected static String getSimOperatorName(final TelephonyManager telephonyManager) {
		String result;
		// A SIM that is not ready, or an empty or null name, yields the default code as a string.
		if ((telephonyManager != null) && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
			result = telephonyManager.getSimOperatorName();
			if ((result == null) || result.equals("")) {
				result = String.valueOf(TUException.getDefaultErrorCode());
			}
		} else {
			result = String.valueOf(TUException.getDefaultErrorCode());
		}

		return result;
	}

	/**
	 * Check Network Type and classify it as CDMA based or not based.
	 *
	 * @param networkType the network type
	 * @return true if network type provided is CDMA based technology, false
	 * otherwise
	 */
	private static boolean isCdmaBased(final NetworkType2 networkType) {
		boolean isCdmabased;

		// TD_SCDMA is counted as CDMA-based. This sends it to the CDMA system-id path in getMccMnc
		// when the phone type is CDMA.
		switch (networkType) {
			case CDMA:
			case EVDO0:
			case EVDOA:
			case EVDOB:
			case EHRPD:
			case XRTT:
			case TD_SCDMA:
				isCdmabased = true;
				break;
			default:
				isCdmabased = false;
				break;
		}

		return isCdmabased;
	}

	/**
	 * Gets the MobileConnectivity MCC and MNC using deprecated methods.
	 *
	 * @param telephonyManager The TelephonyManager object.
	 * @param altSystemIdFlag  The boolean alternative FLag. True = enabled and
	 *                         False = disabled.
	 * @param networkType      The current network type.
	 * @return Returns the MobileConnectivity MCC and MNC.
	 */
	protected static int[] getMccMnc(final TelephonyManager telephonyManager, final boolean altSystemIdFlag,
									 final NetworkType2 networkType) {
		int[] mccmnc = new int[2];
		mccmnc[0] = TUException.getDefaultErrorCode();
		mccmnc[1] = TUException.getDefaultErrorCode();

		try {
			final String networkOperator = telephonyManager.getNetworkOperator();
			// The operator string is parsed unless both the network type and the phone type are
			// CDMA. Only then is the CDMA system id used.
			if (!isCdmaBased(networkType) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)) {
				// A missing operator, one of fewer than four characters, or the literal text
				// "null" keeps both default codes. The length check guarantees at least one MNC
				// digit.
				if ((networkOperator == null) || (networkOperator.length() < 4) || networkOperator.equals("null")) {
					return mccmnc;
				}

				// The first three digits are the MCC and the rest is the MNC. For example,
				// "310260" gives 310 and 260, and "31001" gives 310 and 1, because parseInt drops
				// leading zeros.
				mccmnc[0] = Integer.parseInt(networkOperator.substring(0, 3));
				mccmnc[1] = Integer.parseInt(networkOperator.substring(3));
			} else {
				if (altSystemIdFlag) {
					CdmaCellLocation cdmaCellLocation;
					cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();

					// The alternate error code in the MCC slot marks the CDMA case, and the system
					// id goes in the MNC slot. getCellLocationInfo looks for exactly this pair
					// when it matches a CDMA cell.
					mccmnc[0] = TUException.getAltErrorCode();
					if (cdmaCellLocation != null) {
						mccmnc[1] = cdmaCellLocation.getSystemId();
					}
				}
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Get network MCCMNC exception: " + e.getMessage(), e);
			mccmnc = new int[]{TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode()};
		}

		mccmnc[0] = UtilityFunctions.sanitizeInt(mccmnc[0]);
		mccmnc[1] = UtilityFunctions.sanitizeInt(mccmnc[1]);

		return mccmnc;
	}

	/**
	 * Gets the SIM MCC and MNC using deprecated methods.
	 *
	 * @param context          The context in which the method is being called.
	 * @param telephonyManager The TelephonyManager object.
	 * @return Returns the SIM MCC and MNC.
	 */
	protected static int[] getSimMccMnc(final Context context, final TelephonyManager telephonyManager) {
		int[] mccmnc = new int[2];
		mccmnc[0] = TUException.getDefaultErrorCode();
		mccmnc[1] = TUException.getDefaultErrorCode();

		try {
			if (context != null) {
				final int mcc = context.getResources().getConfiguration().mcc;
				final int mnc = context.getResources().getConfiguration().mnc;

				// Configuration values are used only when both are non-zero. An MNC of 65535 is
				// stored as 0.
				if ((mcc != 0) && (mnc != 0)) {
					mccmnc[0] = mcc;
					mccmnc[1] = (mnc == 65535) ? 0 : mnc;
				}
			}

			// When the SIM is ready, the SIM operator overrides the configuration values read
			// above. When it is not ready, both slots become the alternate error code and the
			// configuration values are discarded.
			if ((telephonyManager != null) && (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
				final String networkOperator = telephonyManager.getSimOperator();

				// A three-character operator leaves an empty MNC, so parseInt throws and the catch
				// returns both default codes.
				if ((networkOperator != null) && (networkOperator.length() >= 3)) {
					final int mccTemp = Integer.parseInt(networkOperator.substring(0, 3));
					final int mncTemp = Integer.parseInt(networkOperator.substring(3));
					// an MCC of 0 is ignored
					if (mccTemp != 0) {
						mccmnc[0] = mccTemp;
						mccmnc[1] = mncTemp;
					}
				}
			} else {
				mccmnc[0] = TUException.getAltErrorCode();
				mccmnc[1] = TUException.getAltErrorCode();
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG, "Get SIM MCC MNC exception: " + e.getMessage(), e);
			mccmnc = new int[]{TUException.getDefaultErrorCode(), TUException.getDefaultErrorCode()};
		}

		return mccmnc;
	}

	/**
	 * Gets the MAC address of the current access point if the device is connected
	 * to an access point.
	 *
	 * @param context The context in which the method is being called.
	 * @return The address of the connected wifi access point
	 */
	protected static String getBssid(final Context context) {
		// The alternate code means the device is not on Wi-Fi, and the default code means it is on
		// Wi-Fi but no BSSID was read. An exception keeps whichever value was set last.
		String bssid = String.valueOf(TUException.getAltErrorCode());
		try {
			if (isOnWifi(context)) {
				final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				if (manager != null) {

					if (UtilityFunctions.getWifiPermissionCached()) {
						final WifiInfo wifiInfo = manager.getConnectionInfo();
						bssid = (wifiInfo != null) ? wifiInfo.getBSSID() : null;
					} else {
						// without the cached Wi-Fi permission, use the receiver's value
						bssid = ConnectivityReceiver.getBssid();
					}

					if (bssid == null) {
						bssid = String.valueOf(TUException.getDefaultErrorCode());
					}
				} else {
					bssid = String.valueOf(TUException.getDefaultErrorCode());
				}
			}

			if (bssid == null) {
				bssid = String.valueOf(TUException.getDefaultErrorCode());
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG, "Exception during obtaining BSSID: " + e.getMessage(), e);
		}

		return bssid;
	}

	/**
	 * Gets the SSID of the current access point if the device is connected to an
	 * access point.
	 *
	 * @param context The context in which the method is being called.
	 * @return The SSID.
	 */
	protected static String getSsid(final Context context) {
		String ssidString = String.valueOf(TUException.getAltErrorCode());

		if (isOnWifi(context)) {
			final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (UtilityFunctions.getWifiPermissionCached()) {
				if (manager != null) {
					final WifiInfo info = manager.getConnectionInfo();
					if (info != null) {
						ssidString = info.getSSID();
						// Surrounding quotes are removed, e.g. "\"HomeNet\"" becomes "HomeNet".
						if (ssidString.startsWith("\"")) {
							ssidString = ssidString.substring(1, ssidString.length() - 1);
						}
					}
				}
			} else {
				// without the cached Wi-Fi permission, use the receiver's value
				final String receiverSsid = ConnectivityReceiver.getSsid();
				if (receiverSsid != null) {
					ssidString = receiverSsid.startsWith("\"") ? receiverSsid.substring(1, receiverSsid.length() - 1) : receiverSsid;
				}
			}
		}

		return ssidString;
	}


	/**
	 * Gets the signal values of the registered cell matching the given MCC and
	 * MNC.
	 *
	 * @param context          The context in which the method is being called.
	 * @param telephonyManager The TelephonyManager object.
	 * @param networkType      The expected network type code.
	 * @param mcc              The MCC of the current network.
	 * @param mnc              The MNC (or CDMA system id) of the current network.
	 * @return The RSSI Bundle. Returns null if the current network type does not
	 * match the expected one.
	 */
	@SuppressLint("MissingPermission")
	protected static Bundle getGsmSignalBundle(final Context context, final TelephonyManager telephonyManager, final int networkType, final int mcc, final int mnc) {
		int rssi = TUException.getAltErrorCode();
		int rsrp = TUException.getAltErrorCode();
		int rsrq = TUException.getAltErrorCode();
		int rssnr = TUException.getAltErrorCode();
		int cqi = TUException.getAltErrorCode();
		int ta = TUException.getAltErrorCode();

		final Bundle valuesBundle = new Bundle();

		try {
			int networkT;
			// On API 28+ the type comes from TelephonyManager. Below that it comes from the active
			// network's subtype, or 0 (unknown) when there is no active network.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
				networkT = telephonyManager.getNetworkType();
			} else {
				final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = null;

				if (cm != null) {
					activeNetwork = cm.getActiveNetworkInfo();
				}

				if (activeNetwork != null) {
					networkT = activeNetwork.getSubtype();
				} else {
					networkT = 0;
				}
			}

			final NetworkType2 currentNetworkType = toNetworkType(networkT);

			// check if network type isn't matching networkType
			if (currentNetworkType != NetworkType2.fromCode(networkType)) {
				return null;
			}

			List<CellInfo> cellList = null;

			if (UtilityFunctions.isLocationPermissionGranted(context)) {
				cellList = telephonyManager.getAllCellInfo();
			}

			if (cellList != null) {
				if (cellList.size() > 0) {

					// Only the first registered cell whose MCC/MNC (or, for CDMA, system id)
					// matches is read. The loop then breaks or returns.
					for (int i = 0; i < cellList.size(); i++) {
						if (cellList.get(i).isRegistered()) {

							if (cellList.get(i) instanceof CellInfoGsm && cellList.get(i).isRegistered()) {

								// check for mcc and mnc and get RSSI
								if ((((CellInfoGsm) cellList.get(i)).getCellIdentity().getMcc() == mcc)
										&& (((CellInfoGsm) cellList.get(i)).getCellIdentity().getMnc() == mnc)) {
									rssi = ((CellInfoGsm) cellList.get(i)).getCellSignalStrength().getDbm();
									break;
								}
							} else if (cellList.get(i) instanceof CellInfoCdma && cellList.get(i).isRegistered()) {
								// check for SID and Get RSSI
								if (((CellInfoCdma) cellList.get(i)).getCellIdentity().getSystemId() == mnc) {
									final CellInfoCdma cellInfoCdma = (CellInfoCdma) cellList.get(i);
									rssi = getCdmaSignal(cellInfoCdma.getCellSignalStrength(), currentNetworkType);
									break;
								}
							} else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) && (cellList.get(i) instanceof CellInfoWcdma)
									&& cellList.get(i).isRegistered()) {
								if ((((CellInfoWcdma) cellList.get(i)).getCellIdentity().getMcc() == mcc)
										&& (((CellInfoWcdma) cellList.get(i)).getCellIdentity().getMnc() == mnc)) {
									final CellInfoWcdma logCellInfo = (CellInfoWcdma) cellList.get(i);
									rssi = logCellInfo.getCellSignalStrength().getDbm();
									// A WCDMA reading of -113 or lower is the asu-0 floor. On API
									// 28+ it is replaced with the GSM value from SignalStrength.
									if ((rssi <= -113) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)) {
										rssi = getGsmRssi(telephonyManager.getSignalStrength());
									}
									break;
								}
							} else if (cellList.get(i) instanceof CellInfoLte && cellList.get(i).isRegistered()) {
								if ((((CellInfoLte) cellList.get(i)).getCellIdentity().getMcc() == mcc)
										&& (((CellInfoLte) cellList.get(i)).getCellIdentity().getMnc() == mnc)) {
									// An LTE match returns its own bundle at once and skips the
									// fallback below. In that bundle the rssi key carries RSRP.
									return getLteSignalBundle(((CellInfoLte) cellList.get(i)).getCellSignalStrength(), true, -1);
								}
							} else {
								// A registered cell of another technology sets the default code.
								// resolveRssi treats this as "not found", and the loop continues.
								rssi = TUException.getDefaultErrorCode();
							}
						}
					}
				}
			}

			// The SignalStrength fallback runs only on API 28+, where getSignalStrength exists.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
				rssi = resolveRssi(rssi, telephonyManager.getSignalStrength(), currentNetworkType);
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG, "Error to retrieve RSSI: " + e.getMessage(), e);
			// After a failure rssi reports the default code, while the LTE fields keep the
			// alternate code.
			rssi = TUException.getDefaultErrorCode();
			rsrp = TUException.getAltErrorCode();
			rsrq = TUException.getAltErrorCode();
			rssnr = TUException.getAltErrorCode();
			cqi = TUException.getAltErrorCode();
			ta = TUException.getAltErrorCode();
		}

		valuesBundle.putInt(IntentActions.getRssi(), rssi);
		valuesBundle.putInt(IntentActions.getRsrp(), rsrp);
		valuesBundle.putInt(IntentActions.getRsrq(), rsrq);
		valuesBundle.putInt(IntentActions.getRssnr(), rssnr);
		valuesBundle.putInt(IntentActions.getCqi(), cqi);
		valuesBundle.putInt(IntentActions.getTa(), ta);
		return valuesBundle;
	}

	/**
	 * Reads the signal of the first registered cell, with no MCC/MNC matching. Below API 28 it
	 * falls back to the listener's snapshot for the given time. A network type that differs from
	 * the expected one yields the default rssi code and no other readings.
	 */
	@SuppressLint("MissingPermission")
	protected static Bundle getSignalBundleAtTime(final Context context, final TelephonyManager telephonyManager, final int networkType, final long time) {
		int rssi = TUException.getAltErrorCode();
		int rsrp = TUException.getAltErrorCode();
		int rsrq = TUException.getAltErrorCode();
		int rssnr = TUException.getAltErrorCode();
		int cqi = TUException.getAltErrorCode();
		int ta = TUException.getAltErrorCode();

		final Bundle valuesBundle = new Bundle();

		// Every key except rssi is stored up front, so each early return below only has to add
		// rssi.
		valuesBundle.putInt(IntentActions.getRsrp(), rsrp);
		valuesBundle.putInt(IntentActions.getRssnr(), rssnr);
		valuesBundle.putInt(IntentActions.getRsrq(), rsrq);
		valuesBundle.putInt(IntentActions.getCqi(), cqi);
		valuesBundle.putInt(IntentActions.getTa(), ta);

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				final NetworkType2 currentNetworkType = toNetworkType(telephonyManager.getNetworkType());

				// check if network type isn't matching networkType
				if (currentNetworkType != NetworkType2.fromCode(networkType)) {
					valuesBundle.putInt(IntentActions.getRssi(), TUException.getDefaultErrorCode());
					return valuesBundle;
				}

				SignalStrength signalStrength = null;

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
					signalStrength = telephonyManager.getSignalStrength();
				} else {
					// Below API 28 the signal comes from the listener's snapshot for the requested
					// time, not a live query.
					signalStrength = SignalStrengthListener.getFreshSignal(time);
				}

				// Get all cell info, select the registered one and take its dbm
				List<CellInfo> cellList = null;
				if (UtilityFunctions.isLocationPermissionGranted(context)) {
					cellList = telephonyManager.getAllCellInfo();
				}
				if (cellList != null) {
					for (int i = 0; i < cellList.size(); i++) {
						if (cellList.get(i).isRegistered()) {
							if (cellList.get(i) instanceof CellInfoGsm) {
								rssi = ((CellInfoGsm) cellList.get(i)).getCellSignalStrength().getDbm();
							} else if (cellList.get(i) instanceof CellInfoCdma) {
								final CellSignalStrengthCdma CdmaLevel = ((CellInfoCdma) cellList.get(i)).getCellSignalStrength();
								rssi = getCdmaSignal(CdmaLevel, currentNetworkType);
							} else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) && (cellList.get(i) instanceof CellInfoWcdma)) {
								final CellInfoWcdma logCellInfo = (CellInfoWcdma) cellList.get(i);
								rssi = logCellInfo.getCellSignalStrength().getDbm();

								if (rssi <= -113) {
									rssi = getGsmRssi(signalStrength);
								}
							} else if (cellList.get(i) instanceof CellInfoLte) {
								return getLteSignalBundle(((CellInfoLte) cellList.get(i)).getCellSignalStrength(), false, time);
							}
							// found network rssi, no need to check other networks
							if (cellList.get(i).isRegistered()) {
								break;
							}
						}
					}
				}
				rssi = resolveRssi(rssi, signalStrength, currentNetworkType);
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, TAG, "Error to retrieve RSSI: " + e.getMessage(), e);
			valuesBundle.putInt(IntentActions.getRssi(), TUException.getDefaultErrorCode());
			return valuesBundle;
		}

		// Signal values in dBm are negative, so zero or a positive reading is replaced with the
		// default code.
		if (rssi >= 0) {
			rssi = TUException.getDefaultErrorCode();
		}
		valuesBundle.putInt(IntentActions.getRssi(), rssi);
		return valuesBundle;
	}

	/**
	 * Fills in rssi from SignalStrength only when no cell value was found, that is when it is
	 * still the default or alternate code. CDMA uses the CDMA dBm and EVDO uses the EVDO dBm.
	 * Other GSM networks use the asu formula. Otherwise the weaker of CDMA and EVDO is taken, e.g.
	 * -90 and -95 give -95.
	 */
	private static int resolveRssi(int rssi, final SignalStrength signalStrength, final NetworkType2 currentNetworkType) {
		// no cell value found, fall back to SignalStrength
		if ((rssi == TUException.getDefaultErrorCode()) || (rssi == TUException.getAltErrorCode())) {

			if (signalStrength != null) {
				if (currentNetworkType == NetworkType2.CDMA) {
					rssi = signalStrength.getCdmaDbm();
				} else if ((currentNetworkType == NetworkType2.EVDO0) || (currentNetworkType == NetworkType2.EVDOA)
						|| (currentNetworkType == NetworkType2.EVDOB)) {
					rssi = signalStrength.getEvdoDbm();
				} else {
					if (signalStrength.isGsm()) {
						rssi = getGsmRssi(signalStrength);
					} else {
						rssi = signalStrength.getCdmaDbm();
						final int evdoDbm = signalStrength.getEvdoDbm();
						if (rssi >= evdoDbm) {
							rssi = evdoDbm;
						}
					}
				}
			}
		}
		return rssi;
	}

	/**
	 * Picks the CDMA or EVDO dbm for the network type, falling back to the
	 * general dbm when it is 0.
	 */
	private static int getCdmaSignal(final CellSignalStrengthCdma cdmaLevel, final NetworkType2 networkType) {

		int rssi;

		rssi = TUException.getDefaultErrorCode();

		if (networkType == NetworkType2.CDMA) {
			rssi = cdmaLevel.getCdmaDbm();
		} else if ((networkType == NetworkType2.EVDO0) || (networkType == NetworkType2.EVDOA) || (networkType == NetworkType2.EVDOB)) {
			rssi = cdmaLevel.getEvdoDbm();
		} else {
			rssi = cdmaLevel.getDbm();
		}

		// A zero from the technology-specific getter falls back to the generic dBm.
		if (rssi == 0) {
			rssi = cdmaLevel.getDbm();
		}

		return rssi;
	}

	/**
	 * Builds the LTE signal bundle (rsrp, rsrq, rssnr, cqi, timing advance).
	 */
	private static Bundle getLteSignalBundle(final CellSignalStrengthLte signalStrengthLte, final boolean signalCapture, final long time) {
		int rsrp = TUException.getDefaultErrorCode();
		int rsrq = TUException.getDefaultErrorCode();
		int rssnr = TUException.getDefaultErrorCode();
		int cqi = TUException.getDefaultErrorCode();
		int ta = TUException.getDefaultErrorCode();

		final Bundle valuesBundle = new Bundle();


		// Below API 26, CellSignalStrengthLte has no public RSRP/RSRQ/RSSNR/CQI getters, so the
		// values are read by reflection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			// signalCapture is true for live lookups. Those skip the listener snapshot and use
			// only the cell object.
			if (!signalCapture) {
				final SignalStrength signalStrength = SignalStrengthListener.getFreshSignal(time);
				rsrp = getReflectedSignal(signalStrength, null, "getLteRsrp");
				rsrq = getReflectedSignal(signalStrength, null, "getLteRsrq");
				rssnr = getReflectedSignal(signalStrength, null, "getLteRssnr");
				cqi = getReflectedSignal(signalStrength, null, "getLteCqi");
			}

			if ((rsrp == TUException.getDefaultErrorCode()) && (signalStrengthLte != null)) {
				rsrp = signalStrengthLte.getDbm();

			}
			if (rsrq == TUException.getDefaultErrorCode()) {
				rsrq = getReflectedSignal(null, signalStrengthLte, "getRsrq");
			}

			// An RSSNR of -200 is retried from the cell object, the same as a missing value.
			if ((rssnr == TUException.getDefaultErrorCode()) || (rssnr == -200)) {
				rssnr = getReflectedSignal(null, signalStrengthLte, "getRssnr");
			}

		} else { // Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			if (signalStrengthLte != null) {
				rsrp = signalStrengthLte.getRsrp();
				rsrq = signalStrengthLte.getRsrq();
				rssnr = signalStrengthLte.getRssnr();
				cqi = signalStrengthLte.getCqi();
			}
		}

		if (signalStrengthLte != null) {
			ta = signalStrengthLte.getTimingAdvance();
		}

		// For LTE the rssi key carries RSRP, so callers reading rssi get the RSRP value.
		valuesBundle.putInt(IntentActions.getRssi(), rsrp);
		valuesBundle.putInt(IntentActions.getRsrp(), rsrp);
		valuesBundle.putInt(IntentActions.getRsrq(), rsrq);
		valuesBundle.putInt(IntentActions.getRssnr(), rssnr);
		valuesBundle.putInt(IntentActions.getCqi(), cqi);
		valuesBundle.putInt(IntentActions.getTa(), ta);

		return valuesBundle;
	}

	/**
	 * Invokes a public no-argument int getter by name. The LTE cell object takes precedence when
	 * both arguments are given. Integer.MAX_VALUE and INVALID_VALUE become the default code. A
	 * missing method, null inputs or any exception also give the default code.
	 */
	private static int getReflectedSignal(final SignalStrength signalStrength, final CellSignalStrengthLte signalStrengthLte,
										  final String method) {
		int rssi;
		try {
			Method[] customMethods;
			if ((signalStrengthLte == null) && (signalStrength != null)) {
				customMethods = SignalStrength.class.getMethods();
			} else if (signalStrengthLte != null) {
				customMethods = CellSignalStrengthLte.class.getMethods();
			} else {
				return TUException.getDefaultErrorCode();
			}

			for (final Method customMethod : customMethods) {
				if (customMethod.getName().equals(method)) {
					if (signalStrengthLte == null) {
						rssi = (Integer) customMethod.invoke(signalStrength);
					} else {
						rssi = (Integer) customMethod.invoke(signalStrengthLte);
					}
					if ((rssi == Integer.MAX_VALUE) || (rssi == INVALID_VALUE)) {
						rssi = TUException.getDefaultErrorCode();
					}
					return rssi;
				}
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.ERROR.maxCode, TAG, "Get Cell Signal failed: " + e.getMessage(), e);
		}
		rssi = TUException.getDefaultErrorCode();
		return rssi;
	}

	private static int getGsmRssi(final SignalStrength signalStrength) {
		// formula to get RSSI from SignalStrength
		// RSSI = -113 + (2 * asu)
		// asu value 99 means unknown
		// asu value 0 will return -113
		int rssi = TUException.getDefaultErrorCode();

		if ((signalStrength != null) && (signalStrength.getGsmSignalStrength() != 99) && signalStrength.isGsm()) {
			// For example, asu 31 gives -113 + 62 = -51 dBm. An asu of 99, a null signal, or a
			// non-GSM signal leaves the default code.
			rssi = -113 + (2 * signalStrength.getGsmSignalStrength());
		}
		return rssi;
	}

	/**
	 * Gets the frequency of the connected Wi-Fi access point.
	 *
	 * @param context     The context in which the method is being called.
	 * @param wifiManager The WifiManager to read from.
	 * @return The frequency, or an error code if unavailable.
	 */
	protected static int getWifiFrequency(final Context context, final WifiManager wifiManager) {
		int wifiFrequency = TUException.getDefaultErrorCode();
		if (wifiManager != null) {
			// Without the cached Wi-Fi permission, the receiver's stored frequency is returned as
			// is.
			if (!UtilityFunctions.getWifiPermissionCached()) {
				wifiFrequency = ConnectivityReceiver.getFrequency();
			} else {
				final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					// API 21+ reads the frequency directly. Older versions look up the connected
					// BSSID in the scan results and return its first positive frequency.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (wifiInfo.getFrequency() > 0) {
							wifiFrequency = wifiInfo.getFrequency();
						}
					} else {
						if (UtilityFunctions.isLocationPermissionGranted(context)) {
							try {
								final List<ScanResult> results = wifiManager.getScanResults();
								final String currentBssid = wifiInfo.getBSSID();
								if (results != null) {
									if ((results.size() != 0) && (currentBssid != null)) {
										for (int i = 0; i < results.size(); i++) {
											if (currentBssid.equals(results.get(i).BSSID)) {
												if (results.get(i).frequency > 0) {
													return results.get(i).frequency;
												}
											}
										}
									}
								}
							} catch (Exception e) { // NOPMD
								LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Cannot retrieve WIFI frequency.", e);
							}
						}
					}
				}
			}
		}
		return wifiFrequency;
	}

	/**
	 * Handle all cases of check and build connection details object to report.
	 *
	 * @param context         Context we are running in.
	 * @param current         Connection snapshot.
	 * @param wifi            flag.
	 * @param phoneIsRoaming  Flag.
	 * @param reportIDCounter Report id counter.
	 * @return The built report, or null if nothing was built.
	 */
	static ConnDetailsReporter buildConnectionReport(final Context context, final ConnectionSnapshot current, final boolean wifi,
													 final boolean phoneIsRoaming, final long reportIDCounter) {

		final boolean freshLocation = GoogleLocationService.isLocationFresh();

		ConnDetailsReporter connDetails = null;

		// A report needs a fresh location and ConnDetailsReporter's own check. It is then built
		// for Wi-Fi or mobile depending on the flag and settings. The returned reporter can be
		// non-null even when it was not queued. It is null only when neither branch ran.
		final boolean shouldReport = freshLocation && ConnDetailsReporter.shouldReport(context, wifi, reportIDCounter);

		if (shouldReport && SettingsProvider.getInstance(context).isWifiReportingEnabled() && wifi) {
			connDetails = new ConnDetailsReporter(phoneIsRoaming, current.getSsid(), current.getBssid(), context, reportIDCounter);

			if (connDetails.getShouldReport()) {
				NetworkQueueController.addToQueue(connDetails, "CONNECTION_REPORTING_WIFI");
			}
		} else if (shouldReport && SettingsProvider.getInstance(context).isMobileReportingEnabled() && !wifi) {
			connDetails = new ConnDetailsReporter(phoneIsRoaming, current.getCellId(), current.getLac(), current.getSignalLevel(),
					current.getSignalQuality(), current.getRadioType(), current.getNetworkId(), context, reportIDCounter);

			if (connDetails.getShouldReport()) {
				NetworkQueueController.addToQueue(connDetails, "CONNECTION_REPORTING_MOBILE");
			}
		}
		return connDetails;
	}

	/**
	 * Get connection status type.
	 *
	 * @return mobile or not
	 */
	@SuppressLint("MissingPermission")
	protected static boolean isOnMobile(final Context context) {
		boolean isMob = false;

		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				final NetworkInfo netInfo = cm.getActiveNetworkInfo();

				// The network must be both active and connected to count as mobile.
				isMob = (netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (netInfo.isConnected());
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Error verify if on Mobile: " + e.getMessage(), e);
		}

		return isMob;
	}

	/**
	 * Checks if the phone is connected to WiFi.
	 *
	 * @return True if the handset is connected to Wifi. False if not.
	 */
	@SuppressLint("MissingPermission")
	protected static boolean isOnWifi(final Context context) {
		boolean isWifi = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				final NetworkInfo active = cm.getActiveNetworkInfo();

				isWifi = (active != null) && (active.getType() == ConnectivityManager.TYPE_WIFI) && (active.isConnected());
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Error recognize if on WIFI connection: " + e.getMessage(), e);
		}
		return isWifi;
	}

	/**
	 * Gets the type of the active connection, distinguishing roaming.
	 *
	 * @param context The context in which the method is being called.
	 * @return The connection type.
	 */
	@SuppressLint("MissingPermission")
	protected static NetworkType3 getConnectionType(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return NetworkType3.None;
		}

		NetworkInfo active;

		try {
			active = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			return NetworkType3.None;
		}

		// An active network that is not connected counts as no connection.
		if ((active == null) || !active.isConnected()) {
			return NetworkType3.None;
		}

		final boolean isRoaming = active.isRoaming();

		switch (active.getType()) {
			// Ethernet reports Unknown, not None.
			case ConnectivityManager.TYPE_ETHERNET:
				return NetworkType3.Unknown;
			case ConnectivityManager.TYPE_MOBILE:
				return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return isRoaming ? NetworkType3.MobileRoaming : NetworkType3.Mobile;
			case ConnectivityManager.TYPE_WIFI:
				return !isRoaming ? NetworkType3.Wifi : NetworkType3.WifiRoaming;
			// WiMAX is grouped with Wi-Fi.
			case ConnectivityManager.TYPE_WIMAX:
				return !isRoaming ? NetworkType3.Wifi : NetworkType3.WifiRoaming;
			default:
				return NetworkType3.None;
		}
	}

	/**
	 * Gets the MobileConnectivity's RSSI.
	 *
	 * @param context            The context in which the method is being called.
	 * @param connectivitySource The type of the current connection.
	 * @param networkType        The NetworkType2 code of the current network.
	 * @param millis             The System Time as a long in milleseconds.
	 * @param mcc                The MCC of the current network.
	 * @param mnc                The MNC of the current network.
	 * @return The signal RSSI Bundle.
	 */
	protected static Bundle getRssiBundle(final Context context, final NetworkType3 connectivitySource, final int networkType, final long millis,
										  final int mcc, final int mnc) {

		int rssi = TUException.getAltErrorCode();
		int linkspeed = TUException.getAltErrorCode();
		int rsrp = TUException.getAltErrorCode();
		int rsrq = TUException.getAltErrorCode();
		int rssnr = TUException.getAltErrorCode();
		int cqi = TUException.getAltErrorCode();
		int ta = TUException.getAltErrorCode();

		try {
			if ((connectivitySource == NetworkType3.Wifi) || (connectivitySource == NetworkType3.WifiRoaming)) { // wifi case

				// Without the cached Wi-Fi permission, every field stays at the alternate code and
				// the range checks below are skipped.
				if (!UtilityFunctions.getWifiPermissionCached()) {

					final Bundle valuesBundle = new Bundle();
					valuesBundle.putInt(IntentActions.getLinkSpeed(), linkspeed);
					valuesBundle.putInt(IntentActions.getRssi(), rssi);
					valuesBundle.putInt(IntentActions.getRsrp(), rsrp);
					valuesBundle.putInt(IntentActions.getRsrq(), rsrq);
					valuesBundle.putInt(IntentActions.getRssnr(), rssnr);
					valuesBundle.putInt(IntentActions.getCqi(), cqi);
					valuesBundle.putInt(IntentActions.getTa(), ta);

					return valuesBundle;
				}

				// Once the Wi-Fi values can be read, unread values report the default code rather
				// than the alternate one.
				rssi = TUException.getDefaultErrorCode();
				linkspeed = TUException.getDefaultErrorCode();

				final WifiManager systemService = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				if ((systemService != null) && isOnWifi(context)) {

					final WifiInfo connectionInfo = systemService.getConnectionInfo();

					if (connectionInfo != null) {
						linkspeed = connectionInfo.getLinkSpeed();
						rssi = connectionInfo.getRssi();
					}
					if (linkspeed < 0) {
						linkspeed = TUException.getDefaultErrorCode();
					}

					// An RSSI of -127 or lower is treated as no reading.
					if (rssi <= -127) {
						rssi = TUException.getDefaultErrorCode();
					}
				}
			} else {

				final TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				// With multiple SDKs present, the subscription's own TelephonyManager is used on
				// API 28+ and cells are matched by MCC/MNC. Otherwise the signal is taken at the
				// given time. A null bundle (type mismatch) leaves every value at the alternate
				// code.
				if ((systemService != null) && SdkPreferences.hasMultipleSdks(context)) {
					TelephonyManager tManager;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
						tManager = systemService.createForSubscriptionId(SdkPreferences.getSdkStateManager(context).getDataSubscriptionId());
					} else {
						tManager = systemService;
					}
					if (tManager != null) {
						ConnectionInformation.getGsmSignalBundle(context, tManager, networkType, mcc, mnc);
					}

					final Bundle gsmSignalBundle = ConnectionInformation.getGsmSignalBundle(context, tManager, networkType, mcc,
							mnc);
					if (gsmSignalBundle != null) {
						rssi = gsmSignalBundle.getInt(IntentActions.getRssi());
						rsrp = gsmSignalBundle.getInt(IntentActions.getRsrp());
						rsrq = gsmSignalBundle.getInt(IntentActions.getRsrq());
						rssnr = gsmSignalBundle.getInt(IntentActions.getRssnr());
						cqi = gsmSignalBundle.getInt(IntentActions.getCqi());
						ta = gsmSignalBundle.getInt(IntentActions.getTa());
					}
				} else {
					if (systemService != null) {
						final Bundle signalBundle = ConnectionInformation.getSignalBundleAtTime(context, systemService, networkType,
								millis);

						rssi = signalBundle.getInt(IntentActions.getRssi());
						rsrp = signalBundle.getInt(IntentActions.getRsrp());
						rsrq = signalBundle.getInt(IntentActions.getRsrq());
						rssnr = signalBundle.getInt(IntentActions.getRssnr());
						cqi = signalBundle.getInt(IntentActions.getCqi());
						ta = signalBundle.getInt(IntentActions.getTa());
					}
				}
			}

			// Only rssi values from -160 to -1 are kept.
			if ((rssi >= 0) || (rssi < -160)) {
				rssi = TUException.getDefaultErrorCode();
			}

			// range checks only apply when LTE values were read
			if (rsrp != TUException.getAltErrorCode()) {
				// Accepted ranges are RSRP -141..-44, RSRQ -20..-3, RSSNR -200..300, TA 0..63 and
				// CQI 0..15. Anything outside becomes the default code.
				if ((rsrp > -44) || (rsrp < -141)) {
					rsrp = TUException.getDefaultErrorCode();
				}
				if ((rsrq > -3) || (rsrq < -20)) {
					rsrq = TUException.getDefaultErrorCode();
				}
				if ((rssnr > 300) || (rssnr < -200)) {
					rssnr = TUException.getDefaultErrorCode();
				}
				if ((ta > 63) || (ta < 0)) {
					ta = TUException.getDefaultErrorCode();
				}
				if ((cqi > 15) || (cqi < 0)) {
					cqi = TUException.getDefaultErrorCode();
				}
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.ERROR.minCode, TAG, "Exception while getting RSSI.", e);
		}

		final Bundle valuesBundle = new Bundle();
		valuesBundle.putInt(IntentActions.getLinkSpeed(), linkspeed);
		valuesBundle.putInt(IntentActions.getRssi(), rssi);
		valuesBundle.putInt(IntentActions.getRsrp(), rsrp);
		valuesBundle.putInt(IntentActions.getRsrq(), rsrq);
		valuesBundle.putInt(IntentActions.getRssnr(), rssnr);
		valuesBundle.putInt(IntentActions.getCqi(), cqi);
		valuesBundle.putInt(IntentActions.getTa(), ta);

		return valuesBundle;
	}

	/**
	 * Retrieves MCC and MNC from the network operator of a SIM slot.
	 *
	 * @param telephonyManager TelephonyManager object.
	 * @param altSystemIdFlag  Alternate system Id.
	 * @param simConfig        SimConfig object.
	 * @param networkType      The current network type.
	 * @return MccMnc obtained by reflection.
	 */
	@SuppressLint("MissingPermission")
	protected static int[] getMccMncReflected(final TelephonyManager telephonyManager, final boolean altSystemIdFlag, final SimConfig simConfig,
											  final NetworkType2 networkType) {

		final int[] mccmnc = new int[2];
		mccmnc[0] = TUException.getDefaultErrorCode();
		mccmnc[1] = TUException.getDefaultErrorCode();

		String networkOperator = null;
		// API 21 exposes the per-slot operator as getNetworkOperator. Later versions name it
		// getNetworkOperatorForPhone. Both are passed the slot id, not the subscription id.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			networkOperator = SimConfig.findOperatorByReflection(telephonyManager, "getNetworkOperator", simConfig.getSlotId());
		} else {
			networkOperator = SimConfig.findOperatorByReflection(telephonyManager, "getNetworkOperatorForPhone", simConfig.getSlotId());
		}

		try {
			if (!isCdmaBased(networkType) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)) {
				if ((networkOperator == null) || (networkOperator.length() < 4)) {
					return mccmnc;
				}
				mccmnc[0] = Integer.parseInt(networkOperator.substring(0, 3));
				mccmnc[1] = Integer.parseInt(networkOperator.substring(3));
			} else {
				if (altSystemIdFlag) {
					CdmaCellLocation cdmaCellLocation;
					cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();

					mccmnc[0] = TUException.getAltErrorCode();
					if (cdmaCellLocation != null) {
						mccmnc[1] = cdmaCellLocation.getSystemId();
					}
				}
			}
		} catch (Exception e) {
			LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG, "Get network MCCMNC exception: " + e.getMessage(), e);
			mccmnc[0] = TUException.getDefaultErrorCode();
			mccmnc[1] = TUException.getDefaultErrorCode();
		}

		mccmnc[0] = UtilityFunctions.sanitizeInt(mccmnc[0]);
		mccmnc[1] = UtilityFunctions.sanitizeInt(mccmnc[1]);

		return mccmnc;
	}

	/**
	 * Convenience method to return the network generation of the provided network
	 * type.
	 *
	 * @param networkType the network type
	 * @return network generation of the provided network type
	 */
	protected static int getTechnologyGeneration(final NetworkType2 networkType) {
		// Results match the TYPE_ constants: 1 GSM, 2 UMTS, 3 LTE, 4 CDMA and 0 none. TD_SCDMA
		// counts as CDMA here, and IWLAN counts as LTE.
		int result;

		switch (networkType) {
			case GPRS:
			case EDGE:
			case GSM:
			case IDEN:
				result = 1;
				break;
			case UMTS:
			case HSPA:
			case HSDPA:
			case HSUPA:
			case HSPAP:
				result = 2;
				break;
			case CDMA:
			case EVDO0:
			case EVDOA:
			case EVDOB:
			case EHRPD:
			case XRTT:
			case TD_SCDMA:
				result = 4;
				break;
			case LTE:
			case LTE_CA:
			case IWLAN:
				result = 3;
				break;
			default:
				result = 0;
		}

		return result;
	}

	/**
	 * Validate that the network type provided is valid and belongs to the
	 * generation of technology values provided.
	 *
	 * @param technologyGeneration the network generation.
	 * @param networkTypeCode      the network type code from
	 *                             {@link NetworkType} values.
	 * @return the validated network type code from {@link NetworkType} values.
	 */
	public static int validateNetworkType(final int technologyGeneration, final int networkTypeCode) {
		int result = networkTypeCode;

		// An unknown code, or generation 0, passes through unchanged. Otherwise a code from
		// another generation becomes UNKNOWN. For example, generation 3 with an HSPA code
		// (generation 2) gives UNKNOWN.
		if ((result != NetworkType2.UNKNOWN.getCode()) && (technologyGeneration != 0)) {
			if (getTechnologyGeneration(NetworkType2.fromCode(networkTypeCode)) != technologyGeneration) {
				result = NetworkType2.UNKNOWN.getCode();
			}
		}

		return result;
	}

	/**
	 * Obtains the network home operator name from the SIM card using the best
	 * method available.
	 *
	 * @param context          The context in which the method is called from.
	 * @param telephonyManager The TelephonyManager of a particular subscription
	 *                         linked to the SIM card.
	 * @param simConfig        The simConfig for the subscription linked to the SIM
	 *                         card.
	 * @return A String representation of the network home operator name.
	 */
	public static String getNetworkOperatorNameReflected(final Context context, final TelephonyManager telephonyManager, final SimConfig simConfig) {
		String networkOperatorName;
		int subscriptionId = -1;

		// Lookup order is the SimConfig subscription id, then the plain operator name when the SIM
		// is ready and the subscription valid, then the stored subscription id on API 24+. An id
		// still at -1 yields the default code.
		if (simConfig.hasSubscriptionInfo()) {
			subscriptionId = simConfig.getSubscriptionId2();
		} else {
			if (SdkPreferences.getSdkStateManager(context).getActiveSimCount() > 0 && SdkPreferences.getSdkStateManager(context).getDataSubscriptionId() != -1) {

				networkOperatorName = getNetworkOperatorName(telephonyManager);
				if (networkOperatorName == null) {
					networkOperatorName = String.valueOf(TUException.getDefaultErrorCode());
				}
				return networkOperatorName;
			} else {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					subscriptionId = SdkPreferences.getSdkStateManager(context).getDataSubscriptionId();
				}
			}
		}

		if (subscriptionId == -1) {
			networkOperatorName = String.valueOf(TUException.getDefaultErrorCode());
		} else {
			networkOperatorName = SimConfig.findOperatorByReflection(telephonyManager, "getNetworkOperatorName", subscriptionId);
			if (networkOperatorName == null) {
				networkOperatorName = String.valueOf(TUException.getDefaultErrorCode());
			}
		}
		return networkOperatorName;
	}

	/**
	 * Obtains the network type code of the subscription linked to the SIM card.
	 *
	 * @param telephonyManager The TelephonyManager service currently active.
	 * @param simConfig        The simConfig for the subscription linked to the SIM
	 *                         card.
	 * @return The network type code, or 0 if unavailable.
	 */
	public static int getNetworkTypeReflected(final TelephonyManager telephonyManager, final SimConfig simConfig) {
		int networkType = 0;

		if (simConfig.hasSubscriptionInfo()) {
			// The reflected result is a string. A non-numeric value makes parseInt throw to the
			// caller.
			final String networkTypeString = SimConfig.findOperatorByReflection(telephonyManager, "getNetworkType", simConfig.getSubscriptionId2());
			if (networkTypeString != null) {
				networkType = Integer.parseInt(networkTypeString);
			}
		}
		return networkType;
	}

	/**
	 * Method leveraging analysis of available CellInfo data to determine
	 * information related to the user's location via network operator mccmnc and
	 * lac,cid values.
	 *
	 * @param cellList         The list of available CellInfo objects from the
	 *                         TelephonyManager service.
	 * @param telephonyManager The TelephonyManager service currently active.
	 * @param altSystemIdFlag  Flag that enables the lookup.
	 * @param mcc              the MCC identifier of the mobile network
	 * @param mnc              the MNC identifier of the mobile network
	 * @return An IntervalSettings pojo containing the main values of LAC, CID,
	 * NetworkHome MN, and NetworkHome MCC.
	 */
	@SuppressLint("MissingPermission")
	public static IntervalSettings getCellLocationInfo(final List<CellInfo> cellList, final TelephonyManager telephonyManager, final boolean altSystemIdFlag,
													   final int mcc, final int mnc) {

		// The lookup runs only when the flag is set and neither mcc nor mnc is the default code.
		// Otherwise the result holds just mcc and mnc.
		final IntervalSettings locationUpdate = new IntervalSettings(mcc, mnc);
		if (altSystemIdFlag && ((mcc != TUException.getDefaultErrorCode()) && (mnc != TUException.getDefaultErrorCode()))) {
			if (cellList != null) {
				if (cellList.size() > 0) {
					CellInfo cellInformation;

					for (int i = 0; i < cellList.size(); i++) {
						cellInformation = cellList.get(i);
						if (cellInformation instanceof CellInfoGsm && cellInformation.isRegistered()) {
							if ((((CellInfoGsm) cellInformation).getCellIdentity().getMcc() == mcc)
									&& (((CellInfoGsm) cellInformation).getCellIdentity().getMnc() == mnc)) {
								// Third holds the cell id and fourth the area code. Fifth is the
								// PCI for LTE and the alternate code otherwise. Sixth is the
								// channel number on API 24+, and seventh the BSIC for GSM only.
								locationUpdate.setFourth(((CellInfoGsm) cellInformation).getCellIdentity().getLac());
								locationUpdate.setThird(((CellInfoGsm) cellInformation).getCellIdentity().getCid());
								locationUpdate.setFifth(TUException.getAltErrorCode());
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
									locationUpdate.setSixth(((CellInfoGsm) cellInformation).getCellIdentity().getArfcn());
									locationUpdate.setSeventh(((CellInfoGsm) cellInformation).getCellIdentity().getBsic());
								}
								// The counter records the source: 0 legacy GSM location, 1 GSM, 2
								// WCDMA, 3 LTE, 4 CDMA.
								locationUpdate.setCounter(1);
								break;
							}
						} else if ((cellInformation instanceof CellInfoCdma) && cellInformation.isRegistered()) {
							// A CDMA cell matches only when mcc is the alternate error code, which
							// is the marker getMccMnc sets on its CDMA path. In that case mnc
							// holds the CDMA system id, not an MNC.
							if ((mcc == TUException.getAltErrorCode())
									&& (((CellInfoCdma) cellInformation).getCellIdentity().getSystemId() == mnc)) {
								locationUpdate.setFourth(((CellInfoCdma) cellInformation).getCellIdentity().getNetworkId());
								locationUpdate.setThird(((CellInfoCdma) cellInformation).getCellIdentity().getBasestationId());
								locationUpdate.setFifth(TUException.getAltErrorCode());
								locationUpdate.setCounter(4);
								break;
							}
						} else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) && (cellInformation instanceof CellInfoWcdma)
								&& cellInformation.isRegistered()) {
							if ((((CellInfoWcdma) cellInformation).getCellIdentity().getMcc() == mcc)
									&& (((CellInfoWcdma) cellInformation).getCellIdentity().getMnc() == mnc)) {
								locationUpdate.setFourth(((CellInfoWcdma) cellInformation).getCellIdentity().getLac());
								locationUpdate.setThird(((CellInfoWcdma) cellInformation).getCellIdentity().getCid());
								locationUpdate.setFifth(TUException.getAltErrorCode());
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
									locationUpdate.setSixth(((CellInfoWcdma) cellInformation).getCellIdentity().getUarfcn());
								}
								locationUpdate.setCounter(2);
								break;
							}
						} else if ((cellInformation instanceof CellInfoLte) && cellInformation.isRegistered()) {
							if ((((CellInfoLte) cellInformation).getCellIdentity().getMcc() == mcc)
									&& (((CellInfoLte) cellInformation).getCellIdentity().getMnc() == mnc)) {
								locationUpdate.setFourth(((CellInfoLte) cellInformation).getCellIdentity().getTac());
								locationUpdate.setThird(((CellInfoLte) cellInformation).getCellIdentity().getCi());
								locationUpdate.setFifth(((CellInfoLte) cellInformation).getCellIdentity().getPci());
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
									locationUpdate.setSixth(((CellInfoLte) cellInformation).getCellIdentity().getEarfcn());
								}
								locationUpdate.setCounter(3);
								break;
							}
						}
					}
				}
			}

			// Below API 21 the legacy CellLocation is consulted when there is no cell list or the
			// area or cell id is still the default code.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if ((cellList == null) || (locationUpdate.getFourth() == TUException.getDefaultErrorCode())
						|| (locationUpdate.getThird() == TUException.getDefaultErrorCode())) {

					CellLocation cellLocation = null;

					try {
						cellLocation = telephonyManager.getCellLocation();

						if (cellLocation instanceof GsmCellLocation) {
							locationUpdate.setFourth(((GsmCellLocation) cellLocation).getLac());
							locationUpdate.setThird(((GsmCellLocation) cellLocation).getCid());
							locationUpdate.setCounter(0);
						} else if (cellLocation instanceof CdmaCellLocation) {
							locationUpdate.setFourth(((CdmaCellLocation) cellLocation).getNetworkId());
							locationUpdate.setThird(((CdmaCellLocation) cellLocation).getBaseStationId());
							locationUpdate.setCounter(4);
						}
					} catch (Exception e) {
						LoggerRegistry.logToSink(LogLevel.INFO.maxCode, TAG, "TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
					}

					// An alternate-code MCC with a non-negative system id forces the CDMA counter,
					// even when the legacy location was GSM.
					if (mcc == TUException.getAltErrorCode()) {
						if (mnc >= 0) {

							if (locationUpdate.getCounter() != 4) {
								locationUpdate.setCounter(4);
							}
						}
					}
				}
			}
		}

		return locationUpdate;
	}

}
