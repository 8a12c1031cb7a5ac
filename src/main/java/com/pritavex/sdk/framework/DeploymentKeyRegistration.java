package com.pritavex.sdk.framework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains all the functionality needed to facilitate the receiving and checking of Deployment Keys.
 * 
 */
class DeploymentKeyRegistration {
    /**
     * Both reflection lookups derive their arguments from entries 4 and 38 of this table and pass
     * them to decodeString, so changing, reordering or shortening any entry changes the resolved
     * names.
     */
    private static byte[] encodedTable = initEncodedTable();
    private static int decodeSeed = 253;
    /*
     * Maximum allowed difference in seconds between the device time and uTimeSeconds
     * */
    private final static int secondsPerDay = 60 * 60 * 24;
    private final static String logTag = "TURegistration";
    private final static String securityTag = "SECURITY_TOKEN_PLACEHOLDER";
    private static String cachedDeploymentKey = ""; // The value that has last been network checked
    private static long serverTimeSeconds = 0; // The most recent network checked value of uTimeSeconds
    private static String lastErrorCode = ""; // holds the last error code
    private static int maxErrorCodeLength = 41; // prevents excessively long error codes
    private static boolean networkError = false; // Set to true if there is no internet/SDK can't connect

    /**
     * This method kicks off the registration request and broadcasts the result.
     *
     * @param app the application that is requesting registration.
     * @param referrer the key sent as registration key.
     */
    protected static void register(final Application app, final String referrer) {
        performRegistration(app, referrer, null);
    }

    /**
     * This method kicks off the registration request and broadcasts the result.
     * The referrer field is added to the post.
     * 
     * @param app the application that is requesting registration.
     * @param referrer the key sent as API key.
     * @param deviceNumber the referrer string to associate with the registration
     */
    protected static void registerWithReferrer(final Application app,
                                               final String referrer,
                                               final String deviceNumber) {
        performRegistration(app, referrer, deviceNumber);
    }

    
    /**
     * Returns a boolean indicating if there is a stored deployment key
     * that is valid.
     *
     *
     * @param context the context of the originating class.
     * @return a boolean indicating if there is a valid Deployment Key Registration.
     */
    static boolean hasValidDeploymentKey(final Context context) {
        final String deploymentKey = SdkPreferences.getPref(context, "DeploymentKey");
        // This may perform a network request through checkDeploymentKeyOnline, and it deletes the
        // stored key when the offline check fails.
        boolean result = null != deploymentKey && validateDeploymentKey(context, deploymentKey);

        return result;
    }

    /**
     * Stores a new deployment key in the preferences.
     * 
     * @param deploymentKey the key to store
     */
    static void saveDeploymentKey(final Context context, final String deploymentKey) {
        SdkPreferences.putPref(context, "DeploymentKey", deploymentKey);
    }
    
    /**
     * Stores the expiration time of the Deployment Key. Until this time
     * the key is not checked online again.
     * 
     * @param context the context of the originating class.
     * @param expTime the expiration time of the Deployment Key
     */
    static void saveDKExpirationTime(final Context context, final long expTime) {
        try{
            SdkPreferences.putPref(context, "GetDKExpirationTime", String.valueOf(expTime));
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag, e.getMessage(), e);
        }
    }
    
    /**
     * Stores a boolean which is set to true when the last
     * checkDeploymentKey request failed.
     * 
     * @param context the context of the originating class.
     * @param isExpired true if the last checkDeploymentKey request failed.
     */
    static void saveDKExpired(final Context context, final boolean isExpired) {
        try{
            SdkPreferences.putPref(context, "GetDKExpired", String.valueOf(isExpired));
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag, e.getMessage(), e);
        }
    }
    
    /**
     * Returns true if the last checkDeploymentKey request has failed.
     * 
     * @param context the context of the originating class.
     * @return true if the DK has expired
     */
    protected static boolean isDKExpired(final Context context) {
        boolean isExpired = false;
        
        try{
            // Boolean.valueOf treats anything other than "true", ignoring case, as false. A read
            // failure counts as expired.
            final String expTimeString = SdkPreferences.getPref(context, "GetDKExpired");
            if (null != expTimeString) {
                isExpired = Boolean.valueOf(expTimeString);
            }
        } catch(Exception e) {
            isExpired = true;
        }
        
        return isExpired;
    }
    
    /**
     * Reads the stored expiration time of the last successful Deployment Key check.
     * 
     * @param context the context of the originating class.
     * @return the stored expiration time, or 0 if there is none
     */
    protected static long getDKExpirationTime(final Context context) {
        long result = 0;
        
        try{
            final String expTimeString = SdkPreferences.getPref(context, "GetDKExpirationTime");
            // An empty or unparsable value yields 0, which is always in the past and so forces an
            // online check.
            if ((null != expTimeString) && (!expTimeString.equals(""))) {
                result = Long.parseLong(expTimeString);
            }
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag, e.getMessage(), e);
        }
        
        return result;
    }

    private static void broadcastCheckResult(final AppInfo info) {
        final Intent explicitFeedbackIntent = new Intent(
                IntentActions.getDkValidationComplete());
        explicitFeedbackIntent.putExtra(IntentActions.getDkValidationSuccessful(), info);
        LocalBroadcaster.getInstance(info.getApp().getApplicationContext()).sendBroadcast(explicitFeedbackIntent);
    }

    /**
     * Validates a deployment key offline and then online. Removes the stored key
     * if the offline check fails, and stores it if both checks pass.
     *
     * @param deploymentKey the deployment key
     * @return true if the deployment key is valid
     */
    protected static boolean validateDeploymentKey(final Context context, final String deploymentKey) {
        boolean result = false;
        // Only an offline failure removes the stored key; an online failure leaves it in place.
        if (!checkOfflineDeploymentKey(context, deploymentKey)) {
            SdkPreferences.removePref(context, "DeploymentKey");
        } else if (checkDeploymentKeyOnline(context, deploymentKey, null)) {
            saveDeploymentKey(context,deploymentKey);
            result = true;
        }
        
        return result;
    }
    
    /*
     * Validates a given DeploymentKey in the background and broadcasts the result
     * */
    static class RegistrationTask implements Runnable {
        private AppInfo request;
        
        protected RegistrationTask (AppInfo request) {
            this.request = request;
        }
        
        @Override
        public void run() {
            // Runs on the shared executor; the result is broadcast only for secure requests, and
            // broadcast failures are printed and swallowed.
            final boolean validationComplete = validateDeploymentKey(request.getApp().getApplicationContext(),
                    request.getServerIpAddress());
            request.setFinished(validationComplete);
            try {
                if (request.isSecure()) {
                    broadcastCheckResult(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Validates the deployment key in the background.
     * */
    protected static void checkDeploymentKeyInBackground(
                final Application app, 
                final String referrer, 
                final boolean secure, 
                final boolean finished) {
        final AppInfo request = new AppInfo(app, referrer, null, secure, finished, null);
        try{
            // If the executor rejects the task, the exception is printed and nothing is ever
            // broadcast for this request.
            FrameworkState.getGenExecutor().execute(new RegistrationTask(request));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks offline whether the deploymentKey has three parts and whether its
     * hash part matches the hash of its other parts and the package name of the
     * currently running application.
     * 
     * @return true, if the deploymentKey matches the current environment
     */
    private static boolean checkOfflineDeploymentKey(final Context context, final String deploymentKey) {
        Exception caughtException = null;
        boolean acceptedCredential = false;
        try {

            // Initial input validity check to avoid unnecessary processing
            if (deploymentKey == null) {
                // This early return skips the final check, so a null key records only "6951 DK is
                // null" appended to the previous code, and no " 6757".
                recordError(getErrorCode() + "6951 DK is null");
                return false;
            }
            
            // split takes a regex and drops trailing empty strings, so "a-b-" yields 2 tokens and
            // is rejected. "a--b" yields 3 tokens with an empty middle part, and any extra hyphen
            // gives more than 3.
            final String[] tokens = deploymentKey.split("-");
            if (tokens.length == 3) {
                final String printedFormat = tokens[0]; // TODO some sort of
                                                        // check on this
                final String hash = tokens[1];
                final String signature = tokens[2];
                
                String packageName;
                // Resolved through reflection with encoded class and method names
                try {
                    final byte classOffset = (byte) (encodedTable[38] - 1);
                    final Class<?> targetClass = Class.forName(
                            decodeString(classOffset, (byte) -classOffset, encodedTable[38]));
                    final byte methodOffset = (byte) -encodedTable[4];
                    final byte methodSeed = encodedTable[38];
                    packageName = (String) targetClass.getMethod(
                            decodeString(methodOffset, methodSeed, (byte) (methodSeed + 1)), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable t) {
                    // Unwraps the exception thrown inside the invoked method, so the warning
                    // logged below shows the underlying failure rather than the reflection
                    // wrapper.
                    final Throwable cause = t.getCause();
                    if (cause != null) {
                        // rethrow never returns. The throw keyword only tells the compiler this
                        // path ends, which keeps packageName definitely assigned below.
                        throw rethrow(cause);
                    }
                    throw rethrow(t);
                }
                final String matchedHash = DeviceIdHasher.hashDeviceId(printedFormat, signature, packageName);
                
                // The hash comparison ignores case, and a null result from the hasher always
                // rejects the key.
                if ((matchedHash != null) && hash.toLowerCase().equals(matchedHash.toLowerCase())) {
                    acceptedCredential = true;
                }
            } else {
                recordError(getErrorCode() + "6851");
            }
        } catch (Exception e) {
            caughtException = e;
        }

        if (caughtException != null) {
            LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                    "Offline_DK_Check failed: "
                            + caughtException.getMessage(), caughtException);
        }

        if (acceptedCredential != true) {
            // Appended to whatever is already recorded. A wrong token count therefore ends as
            // "6851 6757"; note the leading space.
            recordError(getErrorCode() + " 6757");
        }

        return acceptedCredential;
    }

    /**
     * Returns true if there has been a network error during the last online check.
     */
    protected static boolean hasNetworkError() {
        return networkError;
    }
    
    /**
     * Sets the network error boolean.
     */
    private static void setNetworkError(final boolean bool) {
        networkError = bool;
    }

    /**
     * Sends a request to the Tutela Deployment Key check utility
     * and returns a boolean indicating whether or not the key is valid.
     * 
     * The online check is skipped if the key was already checked online
     * and its stored expiration time has not passed yet.
     * 
     * Also stores whether the last check failed, and on a verified
     * response stores the expiration time sent by the server.
     * 
     * @param context the context of the originating class.
     * @param deploymentKey the key to be checked.
     * @param urlString the URL of the website to query, or null for the default one.
     * @return a boolean indicating if the key is valid.
     */
    static boolean checkDeploymentKeyOnline(final Context context, final String deploymentKey, String urlString) {
        BufferedReader bufferedReader = null;
        boolean expired = false;  
        
        long expTime = getDKExpirationTime(context);
        final long sysTime = System.currentTimeMillis() / 1000L;
        // Reset on every call, so hasNetworkError reflects only the latest call; a cached pass
        // leaves it false.
        setNetworkError(false);

        // If the key was already checked and has not expired, skip the online check
        if (!cachedDeploymentKey.equals(deploymentKey) || (expTime < sysTime)) {
            try {
                // The last recorded code is concatenated directly onto "3", so "5668" is sent as
                // "tutDebug=35668".
                final String errorCodeParameter = "&tutDebug=3" + getErrorCode();
                final String queryString = "deploymentKey=" + deploymentKey +
                        "&credentialVersion=1" +
                        "&algorithmVersion=1" +
                        errorCodeParameter;
                final String appString = queryString + "&appVersion=" + UtilityFunctions.getAppVersionCode(context); 
                final String sdkString = appString + "&sdkVersion=" + SdkSettings.getSdkVersion();
                
                // A caller-supplied URL is used exactly as given; none of the query parameters
                // above are appended to it.
                if (urlString == null) {
                    final String serverURL = SettingsProvider.getInstance(context).getDeploymentKeyCheckUrl();
                    urlString = serverURL + "?" + sdkString;
                }
                final URLConnection conn = (new URL(urlString)).openConnection();
                conn.setDoInput(true);
                conn.setUseCaches(true);
                InputStream is = null; 
                int responseCode = 0;

                if (conn instanceof HttpsURLConnection) {
                    final HttpsURLConnection https = (HttpsURLConnection) conn;
                    https.setRequestMethod("GET");
                    responseCode = https.getResponseCode();
                    // Only 4xx bodies are read from the error stream. For 5xx,
                    // HttpURLConnection.getInputStream throws IOException, which ends in code
                    // "5668" and sets networkError.
                    if (responseCode >= 400 && responseCode <= 499) {
                        is = https.getErrorStream();
                    }
                    else {
                        is = https.getInputStream();
                    }
                } else {
                    // HttpsURLConnection extends HttpURLConnection, so both branches behave the
                    // same. Any other URL scheme fails this cast and lands in the generic catch,
                    // which logs but records no error code.
                    final HttpURLConnection http = (HttpURLConnection) conn;
                    http.setRequestMethod("GET");
                    responseCode = http.getResponseCode();
                    if (responseCode >= 400 && responseCode <= 499) {
                        is = http.getErrorStream();
                    }
                    else {
                        is = http.getInputStream();
                    }
                }
                final InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                bufferedReader = new BufferedReader(isr);
                StringBuilder responseString = new StringBuilder();
                String line = null;
                // readLine strips line terminators, so a multi-line body is joined without
                // separators. Both the "pass" test and the signature check see that joined text.
                while ((line = bufferedReader.readLine()) != null) {
                    responseString.append(line);
                }
                final String responseLine = responseString.toString();

                /* Uses the server list if present, otherwise uses the local initializationSdkIds */
                String idsString = "";
                try {
                    final JSONObject jsonObject = new JSONObject(responseLine);
                    // If the field is missing or is not an array, the exception falls back to the
                    // local initialization list. Example: ["a","b"] becomes "\"a\",\"b\"" once the
                    // brackets are stripped, and [] becomes "".
                    final JSONArray jsonArray = (JSONArray) jsonObject.get("prioritizedSdkIds");
                    // Strip the surrounding brackets
                    idsString = jsonArray.toString();
                    idsString = idsString.substring(1, idsString.length() -1);
                } catch (Exception e) {
                    String prefName = SdkPreferences.getMultiSdkPrefsName(context);
                    idsString = SdkPreferences.getStringPref(context, prefName, "InitializationSDKIdList");
                }
                
                // Saves the priority list for every response
                SdkPreferences.putStringPref
                    (context, SdkPreferences.getMultiSdkPrefsName(context), "PrioritySDKIdList", idsString);
                SdkPreferences.sortPrioritySdkIds(context);

                // This is a substring test anywhere in the body, and it runs before the "fail"
                // test, so a body containing both words takes the pass path.
                if (responseLine.contains("pass")) {
                    SdkPreferences.setLastSdkFailTime(context, "");
                    saveDKExpired(context, false);
                    // Start Save uTimeSeconds from header
                    final String uTimeSeconds = conn.getHeaderField("uTimeSeconds");
                    if (uTimeSeconds != null) {
                        // A non-numeric header throws NumberFormatException into the generic
                        // catch, after saveDKExpired(false) has already run.
                        serverTimeSeconds = Long.parseLong(uTimeSeconds);
                    } else {
                        serverTimeSeconds = 0;
                    }
                    final String secret = conn.getHeaderField("uTimeSecondsSalt");
                    boolean expTimeExpired = false;
                    // Without the salt header this stays false, so the response is rejected with
                    // "5197" even though the body said pass.
                    boolean expTimeBeyondOneDay = false; // return false if it is NULL
                    if (secret != null) {
                        final byte[] decodeSecretBytes = Base64Codec.decode(secret);
                        final String decoded_secret = new String (decodeSecretBytes,"UTF-8");
                        // expTime now holds the server value, and that is what gets saved on
                        // success.
                        expTime = Long.parseLong(decoded_secret);
                        final long currentSysSeconds = System.currentTimeMillis() / 1000L;
                        expTimeExpired = (expTime < currentSysSeconds);
                        // True when the device clock is within one day of the server time, despite
                        // the name. A missing uTimeSeconds header leaves serverTimeSeconds at 0,
                        // which makes the difference roughly the current epoch seconds, so the
                        // check fails.
                        expTimeBeyondOneDay = (Math.abs(currentSysSeconds - serverTimeSeconds) < secondsPerDay);
                    }
                    // Finish Save uTimeSeconds
                    if (responseCode == HttpURLConnection.HTTP_OK && 
                            !expTimeExpired && expTimeBeyondOneDay) {

                        // The signature covers the joined body, the key and the raw, still-encoded
                        // salt header. The key is cached and the expiry saved only when this
                        // verification succeeds.
                        if (CertificateValidator.verifyConcatenatedData(responseLine, deploymentKey, secret, 
                                conn.getHeaderField("Signature"))) {
                            cachedDeploymentKey = deploymentKey;  // so we know we already did the online check
                            lastErrorCode = ""; // to clear any prior error codes
                            // expired is this method's return value; true here means the key
                            // passed.
                            expired = true;
                            saveDKExpirationTime(context, expTime);
                        } else {
                            recordError(getErrorCode() + "9518");
                        }
                    } else { // handles every scenario but a valid deployment key that can be checked and validated
                        // Checked in this order, so a 403 is reported even when the timestamps are
                        // also bad.
                        if (responseCode == 403) {
                            LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                                    "Deployment Key Check Server Error 403",
                                    null);
                            recordError(getErrorCode() + "5112");
                        } else if (expTimeExpired) {
                            LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                                    "Deployment Key Check Timestamp Expired",
                                    null);
                            recordError(getErrorCode() + "4896");
                        } else if (!expTimeBeyondOneDay) {
                            LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                                    "Deployment Key Check Delta Timestamp Error",
                                    null);
                            recordError(getErrorCode() + "5197");
                        } else {
                            LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                                    "Deployment Key Check Unknown Server Error with response " + responseCode,
                                    null);
                            recordError(getErrorCode() + "4898");
                        }
                    }
                    
                    is.close();
                } else {
                    // On "fail", reset the SDK ids and mark the key as expired
                    if (responseLine.contains("fail")
                            && SdkPreferences.getInitializationSdkIds(context).size() > 1) { // Ignore if they only have one sdk
                        saveDKExpired(context, true);
                        SdkPreferences.setLastSdkFailTime(context, String.valueOf(System.currentTimeMillis()));
                        // Set it blank for the next time the prioritize order is used
                        SdkPreferences.setInitializationSdkIds(context, new ArrayList<String>());
                        SdkPreferences.sortPrioritySdkIds(context);
                    }
                    recordError(getErrorCode() + "9508");
                }
            } catch (MalformedURLException me) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                        "Deployment Key Check Error: "
                                + me.getMessage(), me);
                recordError(getErrorCode() + "5636");
            } catch (UnknownHostException uhe) {
                LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                        "Deployment Key Check Error: "
                                + uhe.getMessage(), uhe);
                recordError(getErrorCode() + "5651");
                setNetworkError(true);
            } catch (IOException e) {
                LoggerRegistry.logToSink(LogLevel.INFO.maxCode, logTag,
                        "Deployment Key Check Unknown Server Error: "
                                + e.getMessage(), e);
                recordError(getErrorCode() + "5668");
                setNetworkError(true);
            } catch (TUException e) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                        "Deployment Key Check Error: "
                                + e.getMessage(), e);
                recordError(getErrorCode() + "5686");
            } catch (Exception e) {
                // Unexpected exceptions are logged but add no error code, and the method returns
                // false.
                LoggerRegistry.logToSink(LogLevel.ERROR.minCode, logTag,
                        "Exception in DK Check: "
                                + e.getMessage(), e);
            } finally {
                try {
                    if ( null != bufferedReader ) {
                        bufferedReader.close();
                    }
                } catch (final Exception e) {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                            "DK Check Error while closing BR: "
                                    + e.getMessage(), e);
                }
            }
        }
        else {
            // A cached, unexpired key counts as valid without any network traffic.
            expired = true;
        }
        return expired;
    }

    private static void performRegistration(final Application app, final String referrer,
                                            final String deviceNumber) {
        final AppInfo appInfo = new AppInfo(app, null, referrer, false, false, deviceNumber);

        try {

            // The registration request runs on the calling thread and blocks it for up to the 10 s
            // connect and 10 s read timeouts.
            final String responseText = requestDeploymentKey(appInfo.getApp()
                    .getApplicationContext(), appInfo.getClientIpAddress(),
                    appInfo.getReferrer());

            if (responseText.equals(String.valueOf(TUException.getDefaultErrorCode()))) {
                appInfo.setFinished(false);
            }
            else {
                appInfo.setFinished(true);
                appInfo.setServerIpAddress(responseText);
            }

            broadcastRegistrationResult(appInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a request to the TUTELA server to return the hash-based deploymentKey
     * for this device.
     * 
     * @param context
     * @return deploymentKey value, or the default error code if the request failed
     */
    static String requestDeploymentKey(final Context context, final String referrer, final String deviceNumber) {
        HttpURLConnection connection = null;
        BufferedWriter writer = null;
        OutputStream os = null;
        boolean success = false;
        String deploymentKey = "";

        try {
            final String registrationVerificationUrl = SettingsProvider.getInstance(context).getRegistrationUrl();

            final URL url = new URL(registrationVerificationUrl);

            // create the connection
            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpURLConnection) (HttpsURLConnection) url.openConnection();
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");

            String paramBuilder;
            
            if (deviceNumber == null) {
                paramBuilder = "deviceid=" + DeviceIds.getDeviceId(context);
                paramBuilder += "&registrationKey=" + referrer;
            }
            else {
                paramBuilder = "deviceid=" + DeviceIds.getDeviceId(context);
                String packageName;
                // Resolved through reflection with encoded class and method names
                try {
                    final byte classOffset = (byte) (encodedTable[38] - 1);
                    final Class<?> targetClass = Class.forName(
                            decodeString(classOffset, (byte) -classOffset, encodedTable[38]));
                    final byte methodOffset = (byte) -encodedTable[4];
                    final byte methodSeed = encodedTable[38];
                    packageName = (String) targetClass.getMethod(
                            decodeString(methodOffset, methodSeed, (byte) (methodSeed + 1)), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable t) {
                    final Throwable cause = t.getCause();
                    if (cause != null) {
                        throw rethrow(cause);
                    }
                    throw rethrow(t);
                }
                paramBuilder += "&apiKey=" + referrer + "&packageName=" + packageName + "&referrer=" + deviceNumber
                        + "&os=android";
            }

            paramBuilder += "&security=" + securityTag;
            final String appVersion = String.valueOf(UtilityFunctions.getAppVersionCode(context));
            paramBuilder += "&appVersion=" + appVersion;
            paramBuilder += "&sdkVersion=" + SdkSettings.getSdkVersion();

            os = connection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(paramBuilder);
            // Closing the writer also closes os; the later closes here and in finally are repeats
            // that are harmless.
            writer.close();
            os.close();

            // The connection is already open once getOutputStream has been called, so this connect
            // call has no further effect.
            connection.connect();
            final int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A missing header gives null, and matches then throws; that lands in the generic
                // catch and records "1869". The pattern also accepts empty parts, such as "--".
                deploymentKey = connection.getHeaderField("TUTELA-DEPLOYMENTKEY");
                if (deploymentKey.matches("[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*")) {
                    lastErrorCode = ""; // to clear any prior error codes
                    success = true;
                } else {
                    recordError(getErrorCode() + "1808");
                }
                connection.getInputStream().close();
            } else {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    recordError(getErrorCode() + "5103");
                }
                else {
                    LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                            "Registration Error Unknown server error:"
                                    + responseCode, null);
                    recordError(getErrorCode() + "5177");
                }
                // getErrorStream returns null when the server sent no error body, so this close
                // throws and "1869" is appended after "5103" or "5177".
                connection.getErrorStream().close();
            }
        } catch (MalformedURLException e) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "Registration Error: "
                            + e.getMessage(), e);
            recordError(getErrorCode() + "1836");
        } catch (UnknownHostException uhe) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "Registration Error: "
                            + uhe.getMessage(), uhe);
            recordError(getErrorCode() + "1851");
        } catch (IOException e) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "Registration Error: "
                            + e.getMessage(), e);
            recordError(getErrorCode() + "1868");
        } catch (Exception e) {
            LoggerRegistry.logToSink(LogLevel.DEBUG.minCode, logTag,
                    "Registration Error: "
                            + e.getMessage(), e);
            recordError(getErrorCode() + "1869");
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception disconnectException) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag, disconnectException.getMessage(),
                        disconnectException);
            }

            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception streamException) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag, streamException.getMessage(), streamException);
            }

            try {
                if ( writer != null ) {
                    writer.close();
                }
            } catch (final Exception writerException) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, logTag,
                        "Error while retrieving DK: " + writerException.getMessage(), writerException);
            }
        }
        // TODO: if the response code was not HTTP_OK it would be good to put a useful message here and not
        // the internals of whatever happened inside the code.
        if(!success){
            // Every failure path returns the same default error code string, which
            // performRegistration compares against.
            deploymentKey = String.valueOf(TUException.getDefaultErrorCode());
        }
        return deploymentKey;
    }

    private static void broadcastRegistrationResult(final AppInfo info) {
        final Intent explicitFeedbackIntent = new Intent(
                IntentActions.getDeploymentKeyCallbackReceived());
        explicitFeedbackIntent.putExtra(IntentActions.getDeploymentKeySuccess(), info);
        LocalBroadcaster.getInstance(info.getApp().getApplicationContext()).sendBroadcast(explicitFeedbackIntent);
    }
    
    /**
     * Codes accumulate because every caller prepends this value: "" becomes "6851", then "6851
     * 6757". Only a verified online check, a well-formed registration response or clearErrorCode
     * resets it.
     */
    private static String getErrorCode(){
        return lastErrorCode;
    }
    
    private static void recordError(final String errorCode) {
        LoggerRegistry.logToSink(
                LogLevel.WARNING.minCode, logTag, "Token check failed with errorCode " + errorCode, null);
        // The length check looks at the stored value, not the new one, so one more append can
        // still pass the limit. Example: a 40-char code plus "5668" stores 44 chars, and from then
        // on every later code is logged but not kept.
        if (DeploymentKeyRegistration.lastErrorCode.length() <= maxErrorCodeLength) {
            DeploymentKeyRegistration.lastErrorCode = errorCode;
        }
    }
    
    protected static void clearErrorCode(){
        lastErrorCode = "";
    }

    /**
     * The table holds 39 entries; index 38 is the last one and is read directly by both reflection
     * lookups, so the table must keep at least that length.
     */
    private static byte[] initEncodedTable() {
        return new byte[]{9, -16, -107, 67, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29,
                -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
    }

    /*
     * Decodes a string from the encoded table.
     * */
    private static String decodeString(int offset, short lengthSeed, short valueSeed) {
        // Each output byte after the first is the previous value minus table[index] minus 8, cut
        // to a byte. The length must be positive: lengthSeed -1 gives 5 bytes, but -2 gives -4 and
        // the array allocation throws NegativeArraySizeException.
        final int length = lengthSeed * 9 + 14;
        int value = valueSeed * 6 + 97;
        final byte[] table = encodedTable;
        // index is incremented before its first read, so the first table entry used is offset + 5.
        // A length that runs past the end of encodedTable throws ArrayIndexOutOfBoundsException.
        int index = offset + 4;
        int position = -1;
        final byte[] decoded = new byte[length];
        final int last = length - 1;
        if (table == null) {
            value = -index + value - 8;
        }
        while (true) {
            position++;
            decoded[position] = (byte) value;
            if (position == last) {
                // The hibyte String constructor maps each byte to the char (byte & 0xff) with no
                // charset decoding, so every char lies in 0 to 255.
                return new String(decoded, 0);
            }
            index++;
            value = -table[index] + value - 8;
        }
    }


    /*
     * This method throws the throwable argument regardless of the specified exception type.
     * */
    @SuppressWarnings("unchecked")
	 private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		    // The cast to T is erased at runtime and T is inferred as an unchecked type at each
		    // call site, so checked exceptions pass through without being declared. An Error still
		    // escapes every catch (Exception) in its callers.
		    throw (T) t;
    }

}
