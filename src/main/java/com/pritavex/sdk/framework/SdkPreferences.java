/*
 * Stores SDK settings in two SharedPreferences files whose names come from a String read
 * reflectively from the Context. The configuration file, with the ":Configuration" suffix, is used
 * whenever no file name is passed. The multi-SDK file holds comma-joined SDK id lists and
 * last-running SDK details. Id lists round-trip through joinIds and splitIds, and the priority
 * helpers filter the stored priority list by the initialization list. A lazily created static
 * SimManager decides whether a session comes from it or from a new SimConfig.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;

class SdkPreferences {
  /**
   * Table read by decodeString. The static initializer fills it before any prefs file name can be
   * built.
   */
  private static byte[] encodedBytes = null;
  
  private static final String CONFIGURATION_SUFFIX = ":Configuration";
  
  protected static final String DEPLOYMENT_KEY_PREF = "DeploymentKey";
  
  protected static final String LAST_RUNNING_SDK_ID_PREF = "LastRunningSDKIdPref";
  
  protected static final String LAST_RUNNING_SDK_NAME_PREF = "LastRunningSDKNamePref";
  
  protected static final String SDK_VERSIONS_PREF = "sdk_vrs";
  
  protected static final String LAST_SDK_FAIL_TIME_PREF = "com.pritavex.c1o.Last_SDK_Fail_Time";
  
  protected static final String LAST_RUNNING_SDK_BEHAVIOR_TIME_PREF = "LAST_RUNNING_SDK_BEHAVIOR_TIME";
  
  /**
   * 2 days × 24 h × 3600 s × 1000 ms = 172800000 ms.
   */
  protected static final int TWO_DAYS_MS = 172800000;
  
  static final String CURRENT_MONTHLY_CELL_USAGE = "CurrentMonthlyCellUsage";
  
  static final String MONTHLY_CELL_QUOTA_START_TIME = "MonthlyCellQuotaStartTime";
  
  protected static final String DK_RETRY_ATTEMPTS = "DKRetryAttempts";
  
  protected static final String GET_DK_FROM_KEY_RETRY_ATTEMPTS = "GetDKFromKeyRetryAttempts";
  
  protected static final String GET_DK_EXPIRATION_TIME = "GetDKExpirationTime";
  
  protected static final String GET_DK_EXPIRED = "GetDKExpired";
  
  protected static final String GET_HAS_ERROR_IN_LOGS = "GetHasErrorInLogs";
  
  protected static final String PENDING_EXPORT_LOGS_PREF = "sharedPreferencePendingExportLogs";
  
  protected static final String LAST_SUCCESSFUL_DSC_SIGNATURE = "LastSuccessfulDSCSignature";
  
  protected static final String LAST_DSC_EXPIRY_TIME = "LastDSCExpiryTime";
  
  protected static final String APP_SDK_TARGET_VERSION = "AppSDKTargetVersion";
  
  protected static final String VERSION_NAME_AND_CODE = "VersionNameAndVersionCode";
  
  protected static final String DEVICE_CREATION_DATE = "DeviceCreationDate";
  
  protected static final String DEVICE_ID = "DeviceID";
  
  protected static final String DEVICE_ID_REFRESH_FREQ = "DeviceIDRefreshFreq";
  
  protected static final String LAST_WIFI_REPORT_TIME_PREF = "sharedPreferencesLastWiFiReportTime";
  
  protected static final String LAST_CELL_REPORT_TIME_PREF = "sharedPreferencesLastCellReportTime";
  
  /**
   * 24 h × 60 min = 1440.
   */
  private static final long ONE_DAY_MINUTES = 1440L;
  
  protected static final String APP_AAID = "AppAAID";
  
  protected static final String ANDROID_ID_IMEI = "ANDROID_ID_IMEI";
  
  protected static final String ANDROID_ID_IMSI = "ANDROID_ID_IMSI";
  
  private static final String MULTI_SDK_PREFS_FILE_NAME = "MultiSDKPrefsFileName";
  
  protected static final String INITIALIZATION_SDK_ID_LIST = "InitializationSDKIdList";
  
  protected static final String PRIORITY_SDK_ID_LIST = "PrioritySDKIdList";
  
  protected static final String SORTED_PRIORITY_ID_LIST = "SortedPriorityIdList";
  
  protected static final String INITIALIZING_SDK_PREF = "InitializingSDKPref";
  
  private static int encodedSeed;
  
  private static SimManager sdkStateManager;
  
  static {
    
    // This must run before getConfigPrefsName or getMultiSdkPrefsName, which read this table to
    // rebuild the reflective names.
    initEncodedBytes();
    sdkStateManager = null;
  }
  
  protected static long getOneDayMinutes() {
    return 1440L;
  }
  
  // Builds the configuration prefs file name from a value resolved reflectively on the context.
  protected static String getConfigPrefsName(Context context) {
    try {
      String str1;
      // A null context gives an empty name without any reflection. The getters below also skip
      // file access when the context is null.
      if (context == null) {
        str1="";
      } else {
        // decodeString rebuilds a class name and a method name at call time. That method is
        // invoked with no arguments on the context, and its String result becomes the base of the
        // file name.
        str1 = (String)Class.forName(
            decodeString((byte)encodedBytes[38],(byte)(encodedBytes[38] + 1), (byte)(encodedBytes[38] + 1))).getMethod(
                decodeString((byte)(encodedBytes[5] - 1),(byte)encodedBytes[38], (byte)encodedBytes[38]), new Class[0]).invoke(context, new Object[0]);
        // The suffix keeps the configuration file apart from the multi-SDK file built from the
        // same base.
        str1 = str1 + ":Configuration";
      }
      return str1;
    } catch (Throwable throwable) {
      // Reflective invoke wraps a failure thrown by the target method. Rethrowing the cause
      // surfaces the original exception, unchecked, to callers.
      Throwable cause = throwable.getCause();
      if (cause != null)
        throw rethrow(cause); 
      throw rethrow(throwable);
    } 
  }
  
  // Builds the multi-SDK prefs file name from a value resolved reflectively on the context.
  protected static String getMultiSdkPrefsName(Context context) {
    try {
      String prefsName;
      if (context == null) {
        prefsName="";
      } else {
    	 prefsName = (String)Class.forName(
            decodeString((byte)encodedBytes[38],(byte)(encodedBytes[38] + 1), (byte)(encodedBytes[38] + 1))).getMethod(
                decodeString((byte)(encodedBytes[5] - 1),(byte)encodedBytes[38], (byte)encodedBytes[38]), new Class[0]).invoke(context, new Object[0]);
        // The suffix is appended with no separator, unlike the ":Configuration" suffix.
        prefsName = prefsName + "MultiSDKPrefsFileName";
        
      } 
      return prefsName;
    } catch (Throwable throwable) {
      Throwable cause = throwable.getCause();
      if (cause != null)
        throw rethrow(cause); 
      throw rethrow(throwable);
    } 
  }
  
  protected static String getPref(Context context, String pref) {
    return getStringPref(context, null, pref);
  }
  
  protected static String getStringPref(Context context, String prefsName, String pref) {
    String value=null;
    if (context != null) {
      // A null prefsName selects the configuration file. Mode 0 is private to the app.
      SharedPreferences prefs = context.getSharedPreferences((prefsName == null) ? 
          getConfigPrefsName(context) : prefsName, 0);
      // Returns null when the key is absent, which callers below map to -1 or an empty list.
      value = prefs.getString(pref, null);
    } 
    return value;
  }
  
  protected static void putPref(Context context, String pref, String value) {
    putStringPref(context, null, pref, value);
  }
  
  protected static void putStringPref(Context context, String prefsName, String pref, String value) {
    if (context != null) {
      SharedPreferences prefs = context.getSharedPreferences((prefsName == null) ? 
          getConfigPrefsName(context) : prefsName, 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(pref, value);
      // apply commits in the background, so a read right after sees the in-memory value even
      // before the disk write ends.
      editor.apply();
    } 
  }
  
  protected static void putLongPref(Context context, String pref, long value) {
    if (context != null) {
      // Long values always live in the configuration file, and an unset key reads back as 0.
      SharedPreferences prefs = context.getSharedPreferences(getConfigPrefsName(context), 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(pref, value);
      editor.apply();
    } 
  }
  
  protected static long getLongPref(Context context, String pref) {
    long longPref=0L;
    if (context != null) {
      SharedPreferences prefs = context.getSharedPreferences(getConfigPrefsName(context), 0);
      longPref = prefs.getLong(pref, 0L);
    } 
    return longPref;
  }
  
  protected static String getDeploymentKey(Context context) {
    return getPref(context, "DeploymentKey");
  }
  
  protected static void removePref(Context context, String pref) {
    removePrefIfPresent(context, null, pref);
  }
  
  protected static void removePrefIfPresent(Context context, String prefsName, String pref) {
    // Unlike the getters, this method does not check for a null context, so callers must pass a
    // real one.
    SharedPreferences prefs = context.getSharedPreferences((prefsName == null) ? 
        getConfigPrefsName(context) : prefsName, 0);
    if (prefs.contains(pref)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(pref);
      editor.apply();
    } 
  }
  
  protected static boolean isSupportedAndroidVersion() {
    // Both bounds are inclusive, so API levels 17 through 28 qualify and 29 does not.
    return (Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT <= 28);
  }
  
  protected static ArrayList<String> getInitializationSdkIds(Context context) {
    String initSdkIdList = getStringPref(context, getMultiSdkPrefsName(context), "InitializationSDKIdList");
    return splitIds(initSdkIdList);
  }
  
  protected static void setInitializationSdkIds(Context context, ArrayList<String> initSdkIds) {
    String idList = joinIds(initSdkIds);
    putStringPref(context, getMultiSdkPrefsName(context), "InitializationSDKIdList", idList);
  }
  
  protected static void sortPrioritySdkIds(Context context) {
    String idList = joinIds(getInitializedPrioritySdkIds(context));
    setSortedPriorityIds(context, idList);
  }
  
  protected static ArrayList<String> getInitializedPrioritySdkIds(Context context) {
    ArrayList<String> initializationSdkIds = getInitializationSdkIds(context);
    Collection<String> initPrioritySdkIds = getPrioritySdkIds(context);
    // getPrioritySdkIds builds a fresh list, so retainAll leaves the stored pref untouched. The
    // result keeps the priority list's order: priority "5,2,8" and initialization "8,5" give [5,
    // 8].
    initPrioritySdkIds.retainAll(initializationSdkIds);
    return new ArrayList<String>(initPrioritySdkIds);
  }
  
  protected static ArrayList<String> getPrioritySdkIds(Context context) {
    String prioritySdkList = getStringPref(context, getMultiSdkPrefsName(context), "PrioritySDKIdList");
    return splitIds(prioritySdkList);
  }
  
  protected static void setSortedPriorityIds(Context context, String sortedIds) {
    putStringPref(context, getMultiSdkPrefsName(context), "SortedPriorityIdList", sortedIds);
  }
  
  protected static ArrayList<String> getSortedPriorityIds(Context context) {
    String sortedList = getStringPref(context, getMultiSdkPrefsName(context), "SortedPriorityIdList");
    return splitIds(sortedList);
  }
  
  /**
   * Joins ids with commas and no trailing comma: [3, 7, 9] gives "3,7,9", and an empty list gives
   * "".
   */
  protected static String joinIds(ArrayList<String> list) {
    String ids = "";
    boolean first = true;
    for (String id : list) {
      if (!first)
        id = ids + "," + id; 
      ids = id;
      first = false;
    } 
    return ids;
  }
  
  protected static ArrayList<String> splitIds(String prefValue) {
    ArrayList<String> ids = new ArrayList<String>();
    if (prefValue != null) {
      String[] sdkIds = prefValue.split(",");
      // Splitting "" yields one empty element, and this check turns that case into an empty list.
      // Note that "3,,7" keeps an empty middle entry.
      if (sdkIds.length != 1 || !sdkIds[0].equals(""))
        for (String id : sdkIds)
          ids.add(id);  
    } 
    return ids;
  }
  
  protected static void setInitializingSdk(Context context, int sdkId) {
    putStringPref(context, getMultiSdkPrefsName(context), "InitializingSDKPref", String.valueOf(sdkId));
  }
  
  protected static int getInitializingSdk(Context context) {
    int sdkId;
    String sdkIdStr = getStringPref(context, getMultiSdkPrefsName(context), "InitializingSDKPref");
    if (sdkIdStr == null) {
      sdkId = -1;
    } else {
      // Integer.parseInt throws NumberFormatException if the stored text is not a number. An unset
      // key returns -1.
      sdkId = Integer.parseInt(sdkIdStr);
    } 
    return sdkId;
  }
  
  protected static int getLastRunningSdkId(Context context) {
    int sdkId;
    String sdkIdStr = getStringPref(context, getMultiSdkPrefsName(context), "LastRunningSDKIdPref");
    if (sdkIdStr == null) {
      sdkId = -1;
    } else {
      sdkId = Integer.parseInt(sdkIdStr);
    } 
    return sdkId;
  }
  
  protected static void setLastRunningSdkId(Context context, int sdkId) {
    putStringPref(context, getMultiSdkPrefsName(context), "LastRunningSDKIdPref", String.valueOf(sdkId));
  }
  
  protected static boolean isSdkTopPriority(Context context, int sdkId) {
    ArrayList<String> sortedPriorities = getSortedPriorityIds(context);
    // An empty list makes every id count as top priority. With the sorted list "5,8", id 5 returns
    // true and id 8 returns false.
    return (sortedPriorities.isEmpty() || ((String)sortedPriorities.get(0)).equals(String.valueOf(sdkId)));
  }
  
  protected static String getLastRunningSdkName(Context context) {
    return getStringPref(context, getMultiSdkPrefsName(context), "LastRunningSDKNamePref");
  }
  
  public static void setLastRunningSdkName(Context context, String name) {
    putStringPref(context, getMultiSdkPrefsName(context), "LastRunningSDKNamePref", name);
  }
  
  protected static String getLastSdkFailTime(Context context) {
    return getStringPref(context, getMultiSdkPrefsName(context), "com.pritavex.c1o.Last_SDK_Fail_Time");
  }
  
  protected static void setLastSdkFailTime(Context context, String time) {
    putStringPref(context, getMultiSdkPrefsName(context), "com.pritavex.c1o.Last_SDK_Fail_Time", time);
  }
  
  protected static void setLastRunningSdkBehaviorTime(Context context, long time) {
    putStringPref(context, getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(time));
  }
  
  protected static long getLastRunningSdkBehaviorTime(Context context) {
    String sdkBehaviorTime = getStringPref(context, getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME");
    long time;
    if (sdkBehaviorTime == null) {
      time = -1L;
    } else {
      // An unset time returns -1, so callers can tell "never recorded" apart from a real
      // timestamp.
      time = Long.parseLong(sdkBehaviorTime);
    } 
    return time;
  }
  
  protected static void clearStaleSdkName(Context context) {
    String sdkName = getLastRunningSdkName(context);
    if (sdkName != null && !sdkName.equals("")) {
      try {
        // Checks that the stored class name still loads. If it does not, the initialization list
        // and the name are both reset to empty.
        Class.forName(sdkName);
      } catch (Exception e) {
        ArrayList<String> clearedList = new ArrayList<String>();
        setInitializationSdkIds(context, clearedList);
        setLastRunningSdkName(context, "");
      } 
    } 
  }
  
  public static SimConfig getSdkSession(Context context) {
    SimConfig session;
    // A dual-SIM device, or more than one active SIM, takes the session from the shared manager.
    // Otherwise each call builds a new SimConfig.
    if (getSdkStateManager(context).isDualSim() || hasMultipleSdks(context)) {
      session = getSdkStateManager(context).getCurrentSim();
    } else {
      session = new SimConfig(context);
    } 
    return session;
  }
  
  protected static SimManager getSdkStateManager(Context context) {
    // The loop ends once createSdkStateManager has assigned the field, which is on the first pass
    // unless the constructor throws.
    while (sdkStateManager == null)
      createSdkStateManager(context); 
    return sdkStateManager;
  }
  
  protected static void createSdkStateManager(Context context) {
    sdkStateManager = new SimManager(context);
  }
  
  protected static boolean hasMultipleSdks(Context context) {
    return (getSdkStateManager(context).getActiveSimCount() > 1);
  }
  
  protected static boolean hasMultiplePrioritySdks(Context context) {
    // Unlike hasMultipleSdks, this compares the manager's phone count, not its active SIM count.
    return (getSdkStateManager(context).getPhoneCount() > 1);
  }
  
  private static void initEncodedBytes() {
    encodedSeed = 82;
    encodedBytes = new byte[] { 69, 30, -16, -109, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 
        7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 
        2, -14, -6, 15, -27, -20, 0 };
  }
  
  // Rebuilds an encoded string from encodedBytes.
  private static String decodeString(short lengthKey, int indexKey, short valueKey) {
    // The output length and the starting value come from the keys. Each later character is derived
    // from the previous one and the next table entry.
    int length = 23 - lengthKey * 9;
    int value = 103 - valueKey * 6;
    int index = 26 - indexKey * 22;
    byte[] out = new byte[length];
    int pos = 0;
    int last = length - 1;
    if (encodedBytes == null) {
      value = -value + index - 8;
      index++;
    } 
    while (true) {
      out[pos] = (byte)value;
      if (pos == last)
        return new String(out, 0); 
      int delta = encodedBytes[index];
      pos++;
      value = value + -delta - 8;
      index++;
    } 
  }
  
  // Throws a checked throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable escape without a throws clause. The
    // RuntimeException return type lets callers write "throw rethrow(...)", so the compiler sees
    // that the branch ends.
    throw (T) thrown;
  }
}
