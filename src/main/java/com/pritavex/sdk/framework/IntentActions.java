/*
 * Holds the fixed string names used as broadcast intent actions and extra keys between SDK
 * components. Callers outside the class reach them only through the static getters, so a sender
 * and a receiver stay matched when both call the same getter. Most getters return a literal equal
 * to one of the private constants. Most names carry a "TU: " prefix, while the auto-repair names
 * do not. Nothing here changes at runtime.
 */
package com.pritavex.sdk.framework;

class IntentActions {
  /**
   * The names from LINK_SPEED through TA, plus the two public IP names, are returned by public
   * getters. All other names are returned by protected getters, which only same-package classes or
   * subclasses can call.
   */
  private static final String LINK_SPEED = "TU: LINK_SPEED";
  
  private static final String RSSI = "TU: RSSI";
  
  private static final String RSRP = "TU: RSRP";
  
  private static final String RSRQ = "TU: RSRQ";
  
  private static final String RSSNR = "TU: RSSNR";
  
  private static final String CQI = "TU: CQI";
  
  private static final String TA = "TU: TA";
  
  /**
   * The text after the prefix is mixed case. Intent action and extra lookups compare strings
   * exactly, so a receiver must use this getter's value rather than an upper-cased form.
   */
  private static final String DATABASE_LIMIT_REACHED = "TU: Database_Limit_Reached";
  
  private static final String SOFT_OR_HARD = "TU: SOFTorHARD";
  
  /**
   * The four export names share one prefix pattern. Keep them distinct, because receivers tell the
   * export outcomes apart only by these strings.
   */
  private static final String EXPORT_SUCCESS = "TU: EXPORT_SUCCESS";
  
  private static final String EXPORT_FROM_START = "TU: EXPORT_FROM_START";
  
  private static final String EXPORT_DB_EMPTY = "TU: EXPORT_DB_EMPTY";
  
  private static final String EXPORT_COMPLETE = "TU: EXPORT_COMPLETE";
  
  /**
   * CONNECTIVITY_CHANGE has the shape of an action, and TYPE and TIME have the shape of extra
   * keys. Only the getters expose these names to senders and receivers.
   */
  private static final String CONNECTIVITY_CHANGE = "TU: CONNECTIVITY_CHANGE";
  
  private static final String CONNECTIVITY_TYPE = "TU: CONNECTIVITY_TYPE";
  
  private static final String CONNECTIVITY_TIME = "TU: CONNECTIVITY_TIME";
  
  private static final String PUBLIC_IP_ADDRESS = "TU: PUBLIC_IP_ADDRESS";
  
  private static final String PUBLIC_IP_ADDRESS_EXTRA = "TU: PUBLIC_IP_ADDRESS_EXTRA";
  
  private static final String BATTERY_CHANGE = "TU: BATTERY_CHANGE";
  
  private static final String BATTERY_LEVEL = "TU: BATTERY_LEVEL";
  
  /**
   * LOCATION_CHANGE_EXTRA1 is the only numbered extra name. A receiver must request exactly this
   * key to read it.
   */
  private static final String LOCATION_CHANGE = "TU: LOCATION_CHANGE";
  
  private static final String LOCATION_SERVICE_CONNECTED = "TU: LOCATION_SERVICE_CONNECTED";
  
  private static final String LOCATION_CHANGE_EXTRA1 = "TU: LOCATION_CHANGE_EXTRA1";
  
  private static final String DK_VALIDATION_COMPLETE = "TU: DK_VALIDATION_COMPLETE";
  
  private static final String DK_VALIDATION_SUCCESSFUL = "TU: DK_VALIDATION_SUCCESSFUL";
  
  private static final String DEPLOYMENT_KEY_CALLBACK_RECEIVED = "TU: DEPLOYMENT_KEY_CALLBACK_RECEIVED";
  
  private static final String DEPLOYMENT_KEY_SUCCESS = "TU: DEPLOYMENT_KEY_SUCCESS";
  
  private static final String POPULATOR_REQUEST_ID = "TU: POPULATOR_REQUEST_ID";
  
  /**
   * From here through SERVICE_PROVIDER, each value keeps a "get" prefix after "TU: ", so the
   * broadcast text differs from the constant's name. For example, BSIC sends "TU: getBSIC".
   */
  private static final String AUTHENTICATION_TIME = "TU: getAuthenticationTime";
  
  private static final String BSIC = "TU: getBSIC";
  
  private static final String BSSID = "TU: getBSSID";
  
  private static final String DHCP_RESPONSE_TIME = "TU: getDHCPResponseTime";
  
  private static final String LAC = "TU: getLAC";
  
  private static final String CID = "TU: getCID";
  
  private static final String MNC = "TU: getMNC";
  
  private static final String MCC = "TU: getMCC";
  
  private static final String MOBILE_CHANNEL = "TU: getMobileChannel";
  
  private static final String PCI = "TU: getPCI";
  
  private static final String SSID = "TU: getSSID";
  
  private static final String TECH = "TU: getTECH";
  
  private static final String TZONE = "TU: getTZONE";
  
  private static final String WIFI_FREQ = "TU: getWifiFreq";
  
  private static final String SERVICE_PROVIDER = "TU: getServiceProvider";
  
  /**
   * The uninstall group defines two action names, REQUEST and RESPONSE, and four extra keys for
   * the key, referrer, is-DK flag and package. Sender and receiver must use these exact getters.
   */
  private static final String UNINSTALL_ALTERNATE_SDK_REQUEST = "TU: UNINSTALL_ALTERNATE_SDK_REQUEST";
  
  private static final String UNINSTALL_ALTERNATE_SDK_RESPONSE = "TU: UNINSTALL_ALTERNATE_SDK_RESPONSE";
  
  private static final String UNINSTALL_ALTERNATE_SDK_KEY = "TU: UNINSTALL_ALTERNATE_SDK_KEY";
  
  private static final String UNINSTALL_ALTERNATE_SDK_REFERRER = "TU: UNINSTALL_ALTERNATE_SDK_REFERRER";
  
  private static final String UNINSTALL_ALTERNATE_SDK_IS_DK = "TU: UNINSTALL_ALTERNATE_SDK_IS_DK";
  
  private static final String UNINSTALL_ALTERNATE_SDK_PACKAGE = "TU: UNINSTALL_ALTERNATE_SDK_PACKAGE";
  
  /**
   * These three names have no "TU: " prefix. A filter that matches names by that prefix will not
   * catch them.
   */
  private static final String AUTO_REPAIR_DB_ACTION = "AUTO_REPAIR_DB_ACTION";
  
  private static final String AUTO_REPAIR_DB_SUCCESS_EXTRA = "AUTO_REPAIR_DB_SUCCESS_EXTRA";
  
  private static final String AUTO_REPAIR_DB_TS_EXTRA = "AUTO_REPAIR_DB_TS_EXTRA";
  
  /**
   * Each getter repeats its constant's text as a literal instead of reading the field. Editing a
   * constant alone therefore changes nothing that is sent or matched; the getter must be changed
   * too.
   */
  protected static String getAutoRepairDbAction() {
    return "AUTO_REPAIR_DB_ACTION";
  }
  
  protected static String getAutoRepairDbSuccessExtra() {
    return "AUTO_REPAIR_DB_SUCCESS_EXTRA";
  }
  
  protected static String getAutoRepairDbTsExtra() {
    return "AUTO_REPAIR_DB_TS_EXTRA";
  }
  
  /**
   * Sending the request and replying use separate action names, so one receiver never treats its
   * own request as the reply.
   */
  protected static String getUninstallAlternateSdkRequest() {
    return "TU: UNINSTALL_ALTERNATE_SDK_REQUEST";
  }
  
  protected static String getUninstallAlternateSdkKey() {
    return "TU: UNINSTALL_ALTERNATE_SDK_KEY";
  }
  
  protected static String getUninstallAlternateSdkReferrer() {
    return "TU: UNINSTALL_ALTERNATE_SDK_REFERRER";
  }
  
  protected static String getUninstallAlternateSdkIsDk() {
    return "TU: UNINSTALL_ALTERNATE_SDK_IS_DK";
  }
  
  protected static String getUninstallAlternateSdkPackage() {
    return "TU: UNINSTALL_ALTERNATE_SDK_PACKAGE";
  }
  
  protected static String getUninstallAlternateSdkResponse() {
    return "TU: UNINSTALL_ALTERNATE_SDK_RESPONSE";
  }
  
  protected static String getPopulatorRequestId() {
    return "TU: POPULATOR_REQUEST_ID";
  }
  
  protected static String getDkValidationSuccessful() {
    return "TU: DK_VALIDATION_SUCCESSFUL";
  }
  
  protected static String getDkValidationComplete() {
    return "TU: DK_VALIDATION_COMPLETE";
  }
  
  protected static String getDeploymentKeyCallbackReceived() {
    return "TU: DEPLOYMENT_KEY_CALLBACK_RECEIVED";
  }
  
  protected static String getDeploymentKeySuccess() {
    return "TU: DEPLOYMENT_KEY_SUCCESS";
  }
  
  /**
   * The location action and its extra are read through separate getters. A sender must attach the
   * extra under getLocationChangeExtra1 for the receiver to find it.
   */
  protected static String getLocationChange() {
    return "TU: LOCATION_CHANGE";
  }
  
  protected static String getLocationChangeExtra1() {
    return "TU: LOCATION_CHANGE_EXTRA1";
  }
  
  protected static String getLocationServiceConnected() {
    return "TU: LOCATION_SERVICE_CONNECTED";
  }
  
  protected static String getBatteryChange() {
    return "TU: BATTERY_CHANGE";
  }
  
  protected static String getBatteryLevel() {
    return "TU: BATTERY_LEVEL";
  }
  
  /**
   * The value keeps its mixed-case text, so it must be compared exactly and not upper-cased.
   */
  protected static String getDatabaseLimitReached() {
    return "TU: Database_Limit_Reached";
  }
  
  protected static String getSoftOrHard() {
    return "TU: SOFTorHARD";
  }
  
  protected static String getExportSuccess() {
    return "TU: EXPORT_SUCCESS";
  }
  
  protected static String getExportFromStart() {
    return "TU: EXPORT_FROM_START";
  }
  
  protected static String getExportDbEmpty() {
    return "TU: EXPORT_DB_EMPTY";
  }
  
  protected static String getExportComplete() {
    return "TU: EXPORT_COMPLETE";
  }
  
  protected static String getConnectivityChange() {
    return "TU: CONNECTIVITY_CHANGE";
  }
  
  protected static String getConnectivityType() {
    return "TU: CONNECTIVITY_TYPE";
  }
  
  protected static String getConnectivityTime() {
    return "TU: CONNECTIVITY_TIME";
  }
  
  /**
   * The returned value keeps the lower-case "get" inside the broadcast text.
   */
  protected static String getAuthenticationTime() {
    return "TU: getAuthenticationTime";
  }
  
  protected static String getBsic() {
    return "TU: getBSIC";
  }
  
  protected static String getBssid() {
    return "TU: getBSSID";
  }
  
  protected static String getDhcpResponseTime() {
    return "TU: getDHCPResponseTime";
  }
  
  protected static String getLac() {
    return "TU: getLAC";
  }
  
  protected static String getCid() {
    return "TU: getCID";
  }
  
  protected static String getMnc() {
    return "TU: getMNC";
  }
  
  protected static String getMcc() {
    return "TU: getMCC";
  }
  
  protected static String getMobileChannel() {
    return "TU: getMobileChannel";
  }
  
  protected static String getPci() {
    return "TU: getPCI";
  }
  
  protected static String getSsid() {
    return "TU: getSSID";
  }
  
  protected static String getTech() {
    return "TU: getTECH";
  }
  
  protected static String getTzone() {
    return "TU: getTZONE";
  }
  
  protected static String getWifiFreq() {
    return "TU: getWifiFreq";
  }
  
  protected static String getServiceProvider() {
    return "TU: getServiceProvider";
  }
  
  /**
   * Public, unlike most getters, so code outside this package can build or match these names.
   */
  public static String getPublicIpAddress() {
    return "TU: PUBLIC_IP_ADDRESS";
  }
  
  public static String getPublicIpAddressExtra() {
    return "TU: PUBLIC_IP_ADDRESS_EXTRA";
  }
  
  /**
   * The signal-quality getters from here to getTa are public and each returns a short upper-case
   * name after the prefix.
   */
  public static String getLinkSpeed() {
    return "TU: LINK_SPEED";
  }
  
  public static String getRssi() {
    return "TU: RSSI";
  }
  
  public static String getRsrp() {
    return "TU: RSRP";
  }
  
  public static String getRsrq() {
    return "TU: RSRQ";
  }
  
  public static String getRssnr() {
    return "TU: RSSNR";
  }
  
  public static String getCqi() {
    return "TU: CQI";
  }
  
  public static String getTa() {
    return "TU: TA";
  }

  /**
   * This is the only name with no backing constant; its text exists only in this method.
   */
  protected static String getReinsertConnection() {
    return "TU: REINSERT_CONNECTION";
  }
}
