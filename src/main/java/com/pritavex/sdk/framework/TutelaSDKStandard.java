/*
 * Validates initialization requests, decides which of several co-installed copies of the SDK may
 * run, obtains a deployment key and starts collection. Each initialize overload checks its
 * arguments and queues a DeploymentTask, which runs canInitialize against shared preferences that
 * hold priority ids, the last fail time and the initializing id. The task then registers for a key
 * or starts with a stored one; on API 26 and above it first goes through a three-second running
 * check. Registration callbacks arrive on registrationReceiver, which retries on a fixed delay
 * table or calls startWithKey, and service status arrives on serviceStateReceiver and is
 * rebroadcast locally. The receiver flags, initInProgress and application are instance state
 * shared by all of these paths, so setConfig only succeeds before initialization has registered a
 * receiver.
 */
package com.pritavex.sdk.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to initialize the SDK.
 */
public class TutelaSDKStandard implements TutelaSDK {
    /**
     * 72*60*60*1000 = 259,200,000 ms (72 hours), which fits in an int. canInitialize makes an id
     * that is not top priority wait this long after the last recorded running time before it
     * clears the priority list and rejoins arbitration.
     */
    private final static int RETRY_WINDOW_MS = 72*60*60*1000;
    // Encoded data for the names resolved by reflection
    private static final byte[] ENCODED_STRINGS = {53, 2, -119, -61, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4, -6, -23, 28, -25, -10, -16, 2, -14, -6, 15, -27, -20, 0};
    /**
     * Only the low two bits are used, through stringKey & 3, as a seed passed to decodeString.
     */
    private static int stringKey = 165;
    /**
     * True while registrationReceiver is registered with LocalBroadcaster. It prevents a second
     * registration, and setConfig refuses changes while it is set.
     */
    private boolean messageReceiverRegistered=false;
    /**
     * True while serviceStateReceiver is registered. It is checked by registerStatusReceiver,
     * unregisterStatusReceiver and setConfig.
     */
    private boolean statusReceiverRegistered=false;
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String logTag=this.getClass().getName();
    /**
     * Retry delays indexed by the persisted attempt count. The array length (two) is also the
     * number of retries registrationReceiver schedules before it gives up.
     */
    private final int[] retryDelaysMs = {2000,4000};
    /**
     * Assigned by every initialize method. Most private methods dereference it without a check, so
     * they assume an initialize call has already run; broadcastStatus is the only place that tests
     * it for null.
     */
    private Application application=null;
    /**
     * Starts as an empty built config and is replaced only by setConfig. Its referrer is read when
     * a DeploymentTask is created and again in scheduleStart.
     */
    private TutelaSDKConfig config=TutelaSDKConfig.builder().build();
    /**
     * Volatile because caller threads and TaskExecutor tasks both read and write it.
     * registerDeploymentKey sets it when key registration begins. startWithKey, stopTutelaTasks
     * and retry exhaustion clear it. While it is true, the API-key initialize methods return
     * without queuing a task.
     */
    private volatile boolean initInProgress =false;

    // Handles event messages from service
    private final BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        // Handles a status broadcast only once, because it unregisters itself before anything
        // else. A true result starts the service directly below API 26, or schedules the monitor
        // job on 26 and above, the same split isServiceActive uses. A false result releases the
        // initializing-id slot (-1) so another copy can claim it. Both outcomes are forwarded
        // through broadcastStatus.
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterStatusReceiver();
            boolean status = false;

            try {
                // A missing extra reads as false, so it takes the failure branch.
                status = intent.getBooleanExtra(QosKeys.getResultExtraKey(), false);
                if (status) {
                    if (Build.VERSION.SDK_INT < 26) {
                        startTutelaService(context);
                    } else {
                        SdkRunningMonitor.scheduleJob(context);
                    }
                } else {
                    // Clear on failure.
                    SdkPreferences.setInitializingSdk(application.getApplicationContext(), -1);
                    SdkRunningMonitor.unregisterReceiver2(application.getApplicationContext());
                }
                broadcastStatus(status);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Any exception from startService is caught and only logged; no status is broadcast for it.
     */
    private void startTutelaService(Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), TutelaSDKService.class);
            context.startService(intent);
        } catch (Exception ex) {
            Log.e(logTag, "Error Starting TutelaSDK service: " + ex.getMessage());
        }
    }

    /**
     * Stops the SDK service.
     *
     * @param context
     *            application context
     */
    @Override
    @Deprecated
    public void stopTutelaService(Context context) {
        // The context argument is ignored; this behaves exactly like the no-argument overload.
        stopTutelaTasks();
    }

    /**
     * Stops all SDK tasks.
     */
    @Override
    public void stopTutelaService() {
        stopTutelaTasks();
    }

    /**
     * Stops all SDK tasks.
     */
    private void stopTutelaTasks() {
        // Call stopSdk through the task executor
        TaskExecutor.execute(new Runnable() {
            // The stop runs later on the executor, and any exception it throws is only printed.
            @Override
            public void run() {
                try {
                    AutomatedCollectionManager.stopSdk(true,true);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        // Cleared immediately rather than after the queued stop finishes, so an initialize call
        // made right after stopping can queue a new DeploymentTask at once.
        initInProgress=false;
    }

    @Override
    public boolean isTutelaServiceActive(Context context) {
        // Below API 26 this searches running services for a class name containing the SDK
        // service's simple name, in any package. On 26 and above it reports whether the monitor
        // job is pending.
        return isServiceActive(context);
    }

    /**
     * Performs a recursive attempt to register a deployment key
     */
    private void retryRegistration(final AppInfo appInfo) {
        // Attempt to get the DK from the server few times
        // This is done on a fixed schedule and a finite number of times
        int attempts=getRetryAttempts(appInfo.getApp().getApplicationContext());

        // The delay is picked from the count read before this retry increments it. The first retry
        // (count 0) waits 2000 ms and the second (count 1) waits 4000 ms. The count is raised when
        // the task runs, not when it is scheduled.
        TaskExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The increment happens before the registration call, so an attempt that
                    // throws still counts toward the limit.
                    incrementRetryAttempts(appInfo.getApp().getApplicationContext());
                    // Get deployment key from the server
                    if (appInfo.getReferrer() != null) {
                        // A retry reuses the referrer carried in AppInfo; a null referrer selects
                        // the plain register call.
                        DeploymentKeyRegistration.registerWithReferrer(appInfo.getApp(), appInfo.getClientIpAddress(), appInfo.getReferrer());
                    } else {
                        DeploymentKeyRegistration.register(appInfo.getApp(),appInfo.getClientIpAddress());
                    }
                } catch (Exception ex) {
                    Log.w(logTag, "Tutela registration exception #E6:" + ex.getMessage());
                }
            }

        }, retryDelaysMs[attempts]);
    }

    /**
     * Can be called by application to start automated collection.
     *
     * @param apiKey a valid API key
     * @param context the application
     * @param consented whether user consented or not
     * @throws TUException
     */
    @Override
    public void initializeWithApiKey(String apiKey, Application context,boolean consented) throws TUException {
        // The null check must come before userConsent, which calls getApplicationContext. Consent
        // is queued before initialization, so it is recorded even if a later check throws.
        if (context==null)throw new TUException("Missing application reference. Please initialize with application reference.");
        userConsent(context.getApplicationContext(),consented);
        initializeWithApiKey(apiKey, context);
    }

    /**
     * Checks run in this order: application, null key, placeholder key, manifest service
     * declaration. Every failure after the first broadcasts a false status before throwing. The
     * first cannot, because broadcastStatus does nothing without an application.
     */
    @Override
    /**
     * Can be called by application to start automated collection.
     *
     * @param apiKey valid API key
     * @param context the application
     * @throws TUException
     */
    public void initializeWithApiKey(String apiKey, Application context) throws TUException {

        // Assigned before the null check, so a null argument also overwrites any earlier
        // application reference.
        application = context;

        if (application == null) throw new TUException("Missing application reference. Please initialize with application reference.");

        if (apiKey == null) {
            broadcastStatus(false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        }

        // A case-insensitive match against the placeholder text rejects a key that was never
        // replaced.
        if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
            broadcastStatus(false);
            throw new TUException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
        }

        if (!UtilityFunctions.isServiceRegistered(application.getApplicationContext(), TutelaSDKService.class)) {
            broadcastStatus(false);
            throw new TUException("Missing TutelaSDKService declaration. Please add the 'com.pritavex.c1o.sdk.framework.TutelaSDKService' to your app manifest");
        }
        // While a key registration is in flight the call returns quietly, with no broadcast and no
        // new task.
        if (!initInProgress) {
            // Check necessary permissions required for SDK
            UtilityFunctions.checkPermissions(context.getApplicationContext(), SdkSettings.getRequiredPermissions());

            if (SdkPreferences.isSupportedAndroidVersion()) {
                // Delegate to deployment key initialization when ready
                TaskExecutor.executeNow(new DeploymentTask(context.getApplicationContext(), config.getReferrer(), apiKey, false));
            }
        }
    }

    @Override
    public void initializeWithApiKey(String apiKey, Context context, boolean consented) throws TUException{
        // Only an Application instance is accepted; an Activity or any other context throws.
        if(context==null||!(context instanceof Application )) throw new TUException("Context passed into SDK is missing or not an application context");
        userConsent(context,consented);
        // Goes to the Context overload, so the same Application check runs a second time.
        initializeWithApiKey(apiKey, context);
    }

    @Override
    public void initializeWithApiKey(String apiKey, Context context) throws TUException{
        // Same sequence as the Application overload. The context, which is already the
        // Application, goes to the permission check and the task directly.
        if(context==null||!(context instanceof Application )) throw new TUException("Context passed into SDK is missing or not an application context");
        this.application=(Application) context;

        if (apiKey == null) {
            broadcastStatus(false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        }

        if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
            broadcastStatus(false);
            throw new TUException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
        }

        if (!UtilityFunctions.isServiceRegistered(application.getApplicationContext(), TutelaSDKService.class)) {
            broadcastStatus(false);
            throw new TUException("Missing TutelaSDKService declaration. Please add the 'com.pritavex.c1o.sdk.framework.TutelaSDKService' to your app manifest");
        }
        if (!initInProgress) {
            // Check necessary permissions required for SDK
            UtilityFunctions.checkPermissions(context, SdkSettings.getRequiredPermissions());

            if (SdkPreferences.isSupportedAndroidVersion()) {
                // Delegate to deployment key initialization when ready
                TaskExecutor.executeNow(new DeploymentTask(context, config.getReferrer(), apiKey, false));
            }
        }
    }

    /**
     * Initializes sdk using deployment key
     * @param deploymentKey
     * @param context
     * @throws TUException
     */
    protected void initializeWithDeploymentKey(String deploymentKey,Application context) throws TUException {

        // Follows the same checks as initializeWithApiKey but has no initInProgress guard, so each
        // call queues a task. That task is flagged as a deployment key and carries no referrer, so
        // it never registers with the server.
        application=context;
        if (application == null) throw new TUException("Missing application reference. Please initialize with application reference.");

        if (deploymentKey == null) {
            broadcastStatus(false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        }

        // A different placeholder text from the API-key path is rejected here.
        if (deploymentKey.equalsIgnoreCase("Your Tutela Deployment Key")) {
            broadcastStatus(false);
            throw new TUException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
        }

        if (!UtilityFunctions.isServiceRegistered(application.getApplicationContext(), TutelaSDKService.class)) {
            broadcastStatus(false);
            throw new TUException("Missing TutelaSDKService declaration. Please add the 'com.pritavex.c1o.sdk.framework.TutelaSDKService' to your app manifest");
        }
        //Automatically start service fromDeployment=true
        UtilityFunctions.checkPermissions(context.getApplicationContext(), SdkSettings.getRequiredPermissions());
        if(SdkPreferences.isSupportedAndroidVersion()) {
            TaskExecutor.executeNow(new DeploymentTask(context.getApplicationContext(),null,deploymentKey, true));
        }
    }

    /**
     * Starts only when isServiceActive is false. If a service is running or a job is pending, the
     * key is neither saved nor used.
     */
    private void startIfNotRunning(Context context,final String deploymentKey){
        if(!isServiceActive(context)) {
            startWithKey(deploymentKey);
        }
    }
    @Override
    public void setConfig(TutelaSDKConfig config) throws TUException {
        // A null config is rejected before anything else.
        if(config==null)throw new TUException("TutelaSDKConfig is null. Please add valid TutelaSDKConfig");

        // Once either receiver is registered the config is locked, because DeploymentTask and
        // scheduleStart have already read the referrer from it.
        if(statusReceiverRegistered||messageReceiverRegistered)throw new TUException("SDK has already been initialized. Please set the configuration before calling initialize methods");

        this.config = config;
    }


    /**
     * Obtains a deployment key
     *
     * @param referrerString an optinal referrer
     * @param context                  application context
     * @param apiKey                    valid API key
     */
    private void registerDeploymentKey(final String apiKey,final String referrerString,final Application context){

        // Does nothing at all when the service is already active. If a non-empty key is stored, it
        // starts with that key and skips the server. Otherwise only one registration is started
        // while initInProgress is true.
        if(!isServiceActive(context.getApplicationContext())) {

            String deploymentKey=getStoredKey();

            //Previous deployment registration has occurred simply run with stored key
            if(deploymentKey!=null&&!deploymentKey.equals("")){

                startWithKey(deploymentKey);

            }else{
                // Register SDK Deploy event
                if(!initInProgress){
                    // Set before the date check. It stays true until startWithKey, stopTutelaTasks
                    // or the retry limit clears it.
                    initInProgress =true;

                    // get dates within valid range
                    if (!UtilityFunctions.isWithinValidDateRange()) {
                        broadcastStatus(false);
                    } else {
                        // The callback receiver is registered before the request is sent, so the
                        // reply cannot arrive unheard.
                        registerMessageReceiver(context.getApplicationContext());

                        if (referrerString != null) {
                            DeploymentKeyRegistration.registerWithReferrer(context, apiKey, referrerString);
                        } else {
                            DeploymentKeyRegistration.register(context, apiKey);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns true if the native sdk class is present without a getSdkId method
     */
    @Deprecated
    private static boolean isNativeSdkPresent(){
        // Any failure of the class lookup, including a missing class, leaves classFound false.
        boolean classFound = false;
        boolean methodFound = false;
        try{
            Class<?> sdkClass= Class.forName("com.pritavex.nat.sdk.TNAT_SDK");
            classFound = true;
            // getMethods includes inherited public methods, and the match is a substring test, so
            // any name containing the text counts.
            Method[] methods = sdkClass.getMethods();
            for(Method method :methods){
                String methodName =method.getName();
                if(methodName.contains("getSdkId")){
                    methodFound=true;
                    break;
                }
            }
        }catch (Exception ex){

        }
        // Returns TRUE if the class was found but no method was found
        return (classFound==true)&&(methodFound==false);
    }

    /**
     * Returns true if the sdk can be a part of arbitration
     */
    private boolean canInitialize(String apiKey,String referrer,boolean fromDeployment){
        // Returns true only on the single path where this id holds the initializing slot and no
        // SDK service is active. Every other path returns false, sometimes after starting the
        // handshake with another copy.
        if(isNativeSdkPresent()) return false;

        SdkPreferences.clearStaleSdkName(application.getApplicationContext());

        // Let sdk determine initialization based on set criteria
        int sdkId=SdkSettings.getTargetApiLevel();

        // See if sdk is allowed to run based on fail time
        String lastFailTimeStr = SdkPreferences.getLastSdkFailTime(application.getApplicationContext());

        if(lastFailTimeStr!=null&&!lastFailTimeStr.equals("")){//Check time for fail exit
            // A stored value that is not numeric throws NumberFormatException, which reaches the
            // catch in DeploymentTask.run.
            long lastFailTime = Long.parseLong(lastFailTimeStr);
            // 48*60*60*1000 = 172,800,000 ms is computed in int and then widened. For example, a
            // failure recorded at 1,000,000 blocks every attempt until 173,800,000; after that the
            // stored time is cleared.
            long CRITICAL_FAIL_WINDOW = 48 * 60 * 60 * 1000;
            long nextAvailableInit = lastFailTime + CRITICAL_FAIL_WINDOW;
            long current = System.currentTimeMillis();
            if (current < nextAvailableInit) {
                System.out.println("API key failure, next available init: " + nextAvailableInit);
                return false;
            } else {
                SdkPreferences.setLastSdkFailTime(application.getApplicationContext(), "");
            }
        }

        // Ensure sdk is in the priority list
        recordSdkId(application.getApplicationContext(),sdkId);

        // See if sdk is resolved based on requirements, if not attempt to wait out fail window
        if(!SdkPreferences.isSdkTopPriority(application.getApplicationContext(),sdkId)){
            // A value of -1 means no running time was ever recorded, so the id is refused.
            // Otherwise it is refused until 72 hours after that time. For example, if the last
            // time is T, the list resets only once the clock passes T + 259,200,000.
            long lastSdkTime=SdkPreferences.getLastRunningSdkBehaviorTime(application.getApplicationContext());

            // See if the fail window has passed and let sdk qualify for arbitration
            if((lastSdkTime==-1)||(System.currentTimeMillis()<lastSdkTime+RETRY_WINDOW_MS)){
                return false;
            }else {
                // Empties the list and re-adds only this id, so this id is the only entry and can
                // continue in the same call.
                SdkPreferences.setInitializationSdkIds(application.getApplicationContext(),new ArrayList<String>());
                //Ensure the sdk is always part of arbitration before start
                recordSdkId(application.getApplicationContext(),sdkId);
            }
        }
        // Set the initializing sdk and start broadcast
        int currentSdkId=SdkPreferences.getInitializingSdk( application.getApplicationContext());
        // Proceeds only when the slot is free (-1) or already held by this id. Otherwise it
        // returns false and changes nothing.
        if(sdkId==currentSdkId||currentSdkId==-1) {

            // Set the time when the highest priority sdk runs, and ensure that the current sdkId is the one running
            SdkPreferences.setLastRunningSdkBehaviorTime(application.getApplicationContext(), System.currentTimeMillis());

            // Set the initializing sdk
            SdkPreferences.setInitializingSdk(application.getApplicationContext(), sdkId);

            //See if any other service is running, if not initialize now
            if(!isServiceActiveStrict(application.getApplicationContext())){
                // Clear preferences if another sdk had last run
                int lastSdkId=SdkPreferences.getLastRunningSdkId(application.getApplicationContext());
                // Preferences are cleared only when a different id ran last; -1 means no id was
                // recorded.
                if(sdkId!=lastSdkId&&(lastSdkId!=-1)){
                    UtilityFunctions.clearPreferences(application.getApplicationContext());
                }

                return true;
            }else if(SdkPreferences.getLastRunningSdkId(application.getApplicationContext())==sdkId){

                // The active service belongs to this same id, so it is already running. The slot
                // is released and false is returned.
                SdkPreferences.setInitializingSdk(application.getApplicationContext(), -1);
            }else {

                // If there are any initialized sdk's start(init) handshake
                if(!SdkPreferences.getInitializedPrioritySdkIds(application.getApplicationContext()).isEmpty()){
                    // Another copy is active. The response receiver is registered before the
                    // request is sent, so the reply is not missed. Initialization then continues
                    // later inside attemptReceiver, not here.
                    registerAttemptReceiver(application.getApplicationContext());

                    // Signal to lower priority sdk to uninstall itself
                    sendInitBroadcast(apiKey,referrer,fromDeployment);

                }else{
                    //else clear stale sdk entry from sdk pref
                    SdkPreferences.setInitializingSdk(application.getApplicationContext(),-1);
                }
            }
        }


        return false;
    }

    /**
     * Records the sdkId to the sdk priority list
     * @param sdkId
     */
    private void recordSdkId(Context context,int sdkId){

        // Reads the list through the application field but writes through the context argument;
        // callers pass the application context for both. An id already in the list is left
        // untouched and the list is not re-sorted.
        ArrayList<String> prioritizedSdks=SdkPreferences.getPrioritySdkIds(application.getApplicationContext());

        if(!prioritizedSdks.contains(String.valueOf(sdkId))){
            prioritizedSdks.add(String.valueOf(sdkId));

            SdkPreferences.setInitializationSdkIds(context, prioritizedSdks);
            //Sort the saved set of priority sdk ids
            SdkPreferences.sortPrioritySdkIds(context);
        }
    }

    /**
     * Tracks attemptReceiver's global registration so that an unregister call on an unregistered
     * receiver is skipped.
     */
    private boolean attemptReceiverRegistered=false;
    private void unregisterAttemptReceiver(Context context){
        if(attemptReceiverRegistered){
            if(attemptReceiver!=null){
                // The flag is cleared afterwards, so later calls do nothing.
                context.unregisterReceiver(attemptReceiver);
            }
            attemptReceiverRegistered=false;
        }
    }
    private void registerAttemptReceiver(Context context){
        try {
            IntentFilter intentFilter = new IntentFilter(IntentActions.getUninstallAlternateSdkResponse());
            // With the executor's handler, callbacks run on that thread instead of the main
            // thread. A failed registration is only printed, and the flag stays false.
            context.registerReceiver(attemptReceiver, intentFilter, null, TaskExecutor.getHandler());
            attemptReceiverRegistered=true;
        }catch (Exception ex){
            System.out.println("Unexpected exception during BroadcastReceiver registration.");
        }
    }
    // Receives broadcast from other overlapping sdks telling this sdk to start its tasks.
    private final BroadcastReceiver attemptReceiver = new BroadcastReceiver() {
        // Encoded data for the names resolved by reflection
        private final byte[] RECEIVER_ENCODED_STRINGS = {41, -76, 72, 94, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62,
                29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
        // Only its low bit is used, through receiverStringKey & 1, as a decode seed.
        private int receiverStringKey = 23;

        // Acts only on a response whose package extra equals the value obtained by reflection on
        // the receiving context. Any other response is ignored, and the receiver stays registered
        // for the next one.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Received a response from other sdk instance
                try {
                    String packageToUninstallResenponse = intent.getStringExtra(IntentActions.getUninstallAlternateSdkPackage());
                    Object currentPackage;
                    try {
                        // A class name and a method name are rebuilt by decodeReceiverString from
                        // table entries and the key. The method is looked up with no parameter
                        // types and invoked on the receiving context.
                        byte lengthSeed = (byte) RECEIVER_ENCODED_STRINGS[38];
                        byte indexSeed = (byte) (lengthSeed - 1);
                        currentPackage = Class.forName(decodeReceiverString(lengthSeed, indexSeed, (byte) -indexSeed))
                                .getMethod(decodeReceiverString((byte) (receiverStringKey & 1), (byte) RECEIVER_ENCODED_STRINGS[4], (byte) RECEIVER_ENCODED_STRINGS[38]), null)
                                .invoke(context, null);
                    } catch (Throwable e) {
                        // Method.invoke wraps the target's exception in InvocationTargetException.
                        // Unwrapping lets the real cause reach the catch below: an Exception is
                        // printed, while an Error goes to the outer handler and is rethrown.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    // A response without the package extra makes this call throw
                    // NullPointerException, which is printed and otherwise ignored.
                    boolean isSamePackage = packageToUninstallResenponse.equals(currentPackage);
                    if (isSamePackage) {
                        // received a confirmation from another sdk (that has been waiting)
                        unregisterAttemptReceiver(context);
                        String deploymentKey = intent.getStringExtra(QosKeys.getDeploymentKeyExtra());
                        String referrerString = intent.getStringExtra(QosKeys.getReferrerExtra());
                        // A missing flag reads as false, which selects the registration path.
                        Boolean isFromDeployment=intent.getBooleanExtra(QosKeys.getFromDeploymentExtra(),false);

                        // Clear previous preferences if another sdk had last run
                        if(SdkSettings.getTargetApiLevel()!=SdkPreferences.getLastRunningSdkId(application.getApplicationContext())){
                            // The target API level serves as this copy's id here, the same value
                            // canInitialize records.
                            UtilityFunctions.clearPreferences(application.getApplicationContext());
                        }
                        // Now actually initialize
                        if(!isFromDeployment)
                            registerDeploymentKey(deploymentKey, referrerString, application);
                        else
                            startIfNotRunning(context,deploymentKey);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Throwable thrown) {
                throw rethrowUnchecked(thrown);
            }
        }

        // Decodes a name from the encoded data
        private String decodeReceiverString(byte lengthSeed, int indexSeed, short valueSeed) {
            int value = 103 - valueSeed * 6;
            byte[] data = RECEIVER_ENCODED_STRINGS;
            int length = 23 - lengthSeed * 9;
            int index = indexSeed + 4;
            byte[] out = new byte[length];
            int pos;
            if (data == null) {
                value = value + index - 8;
                pos = 0;
            } else {
                pos = 0;
            }
            while (true) {
                index++;
                int next = pos + 1;
                out[pos] = (byte) value;
                if (next == length) {
                    return new String(out, 0);
                }
                value = data[index] + value - 8;
                pos = next;
            }
        }

        // Rethrows any throwable without declaring it
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The unchecked cast is erased at runtime, so the original throwable, checked or not,
            // propagates unchanged. The RuntimeException return type only lets callers write throw
            // in front of the call.
            throw (T) thrown;
        }
    };

    // Broadcasts the init request together with this package name
    private void sendInitBroadcast(String deploymentKey,String referrer,boolean fromDeployment) {
        // The first parameter receives the API key from canInitialize. This is a global broadcast
        // through the Context, not LocalBroadcaster, so copies in other packages can receive it.
        // Any failure, including a reflection failure, is rethrown unchecked to the caller.
        try {
            Intent intent = new Intent(IntentActions.getUninstallAlternateSdkRequest());

            intent.putExtra(IntentActions.getUninstallAlternateSdkKey(),deploymentKey);
            intent.putExtra(IntentActions.getUninstallAlternateSdkReferrer(),referrer);
            intent.putExtra(IntentActions.getUninstallAlternateSdkIsDk(),fromDeployment);
            String packageExtraKey = IntentActions.getUninstallAlternateSdkPackage();
            Context applicationContext = application.getApplicationContext();
            String currentPackage;
            try {
                byte seed = (byte) ENCODED_STRINGS[38];
                byte lengthSeed = (byte) seed;
                // Uses the same reflective lookup as isServiceRunning's strict branch, invoked on
                // the application context. The String result becomes the package extra.
                Class<?> contextClass = Class.forName(decodeString(seed, lengthSeed, (byte) (lengthSeed - 1)));
                byte methodSeed = (byte) (stringKey & 3);
                currentPackage = (String) contextClass.getMethod(decodeString(methodSeed, (byte) methodSeed, (byte) -ENCODED_STRINGS[4]), null)
                        .invoke(applicationContext, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            intent.putExtra(packageExtraKey, currentPackage);

            application.getApplicationContext().sendBroadcast(intent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts the sdk with a known key
     * @param deploymentKey
     */
    private void startWithKey(String deploymentKey){
        // Clears initInProgress first, so a failed date check also unblocks later initialize
        // calls.
        this.initInProgress=false;

        // Check for valid date range at every login attempt
        if (!UtilityFunctions.isWithinValidDateRange()) {
            broadcastStatus(false);
        } else {
                // Prefer key over last put on record
            if(!(deploymentKey==null||deploymentKey.equals(""))){
                // A non-empty argument replaces the saved key. A null or empty argument falls back
                // to the key saved earlier.
                saveLastKnownKey(deploymentKey);
            }

            // Always starts with the value read back from preferences, which may be null if no key
            // was ever saved.
            startDeployment(getLastKnownKey());
        }
    }

    private String getLastKnownKey(){
        // Reads DEPLOYMENT_KEY_PREF directly, whereas getStoredKey goes through the
        // getDeploymentKey accessor. registerDeploymentKey decides using getStoredKey, and
        // startWithKey uses this preference.
        return SdkPreferences.getPref(application.getApplicationContext(), SdkPreferences.DEPLOYMENT_KEY_PREF);
    }
    private void saveLastKnownKey(String deploymentKey){
        SdkPreferences.putPref(application.getApplicationContext(), SdkPreferences.DEPLOYMENT_KEY_PREF, deploymentKey);
    }
    private String getStoredKey(){
        return SdkPreferences.getDeploymentKey(application.getApplicationContext());
    }

    private void startDeployment(final String deploymentKey){
        // Register broadcasts to listen for status messages
        registerStatusReceiver();
        AutomatedCollectionManager.resumeSdk( deploymentKey, application);
    }

    private void registerStatusReceiver(){
        // Makes repeated starts register the receiver only once.
        if(!statusReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(QosKeys.getDeploymentKeyAction());
            LocalBroadcaster.getInstance(application.getApplicationContext()).registerReceiver(serviceStateReceiver, intentFilter);
            statusReceiverRegistered = true;
        }
    }
    private void unregisterStatusReceiver(){
        try {
            if(statusReceiverRegistered) {
                // Unregister status broadcaster
                LocalBroadcaster.getInstance(application.getApplicationContext()).unregisterReceiver(serviceStateReceiver);
                statusReceiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastStatus(boolean status){
        // Silently skipped when no application is set, which is why the null-application checks
        // throw without broadcasting.
        if(application!=null) {
            Intent statusIntent = new Intent("tutelaSdkDeploymentKeyBroadcast");
            statusIntent.putExtra("tutelaSdkDeploymentKeyStatusExtra",status);
            //Send broadcast on calling handler
            LocalBroadcaster.getInstance(application.getApplicationContext(), application.getApplicationContext().getMainLooper()).sendBroadcast(statusIntent);
        }
    }

    // Handle registration callback from the server
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Three outcomes. An unfinished AppInfo retries, or gives up after two retries. A
            // finished AppInfo resets the count and starts. Any other payload tears down the
            // receivers and frees the initializing slot.
            Bundle bundle = intent.getExtras();
            Serializable appInfoObj = bundle.getSerializable(IntentActions.getDeploymentKeySuccess());
            boolean status=false;

            try {
                if(appInfoObj instanceof AppInfo) {
                    AppInfo appInfo=(AppInfo)appInfoObj;

                    if (!appInfo.getFinished()) {
                        status=appInfo.getFinished();
                        int retryLen = retryDelaysMs.length;
                        int i = getRetryAttempts(appInfo.getApp().getApplicationContext());
                        // Example: the first failure reads count 0 and retries after 2000 ms; the
                        // second reads 1 and retries after 4000 ms; the third reads 2, resets the
                        // count, clears initInProgress, broadcasts false and frees the slot.
                        if (i < retryLen) { //retry
                            try {
                                //Recursive call back to registration
                                retryRegistration(new AppInfo(appInfo.getApp(), appInfo.getServerIpAddress(), appInfo.getClientIpAddress(), appInfo.isVerbose(), appInfo.isSecure(), appInfo.getReferrer()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns without unregistering, so the next registration callback
                            // reaches this receiver again.
                            return;
                        } else { //exceeded retry.
                            resetRetryAttempts(appInfo.getApp().getApplicationContext());
                            initInProgress = false;
                            broadcastStatus(status);
                            // Clear on failure.
                            SdkPreferences.setInitializingSdk(application.getApplicationContext(), -1);
                        }
                    } else {
                        // The server-address field of AppInfo is what gets passed on as the
                        // deployment key here.
                        resetRetryAttempts(appInfo.getApp().getApplicationContext());
                        // Start the SDK with this DK.
                        startWithKey(appInfo.getServerIpAddress());
                    }

                }else{//Deregister if initialization fails

                    unregisterMessageReceiver(context);

                    SdkPreferences.setInitializingSdk(application.getApplicationContext(), -1);

                    // If there was no tasks that wre started there is no need to listen for status broadcasts
                    if(statusReceiverRegistered){
                        unregisterStatusReceiver();
                    }
                    return;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached after success, after the retry limit, or after a caught exception; in each
            // case the receiver is removed.
            unregisterMessageReceiver(context);
        }
    };

    private void registerMessageReceiver(Context context){
        if(!messageReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(IntentActions.getDeploymentKeyCallbackReceived());
            LocalBroadcaster.getInstance(context).registerReceiver(registrationReceiver, intentFilter);
            messageReceiverRegistered = true;
        }
    }

    private void unregisterMessageReceiver(Context context) {
        try {
            if(messageReceiverRegistered) {
                LocalBroadcaster.getInstance(context).unregisterReceiver(registrationReceiver);
                messageReceiverRegistered = false;
            }

        } catch (Exception ex) {
        }
    }

    /**
     * A missing preference is seeded with "0" and read as 0. A stored value that is not numeric
     * throws NumberFormatException.
     */
    private int getRetryAttempts(Context context){
        String pref = SdkPreferences.getPref(context, "GetDKFromKeyRetryAttempts");;
        int retryAttempts = 0;
        if(pref==null) {
            SdkPreferences.putPref(context, "GetDKFromKeyRetryAttempts", "0");
        } else {
            retryAttempts = Integer.parseInt(pref);
        }
        return retryAttempts;
    }
    /**
     * A missing preference counts from 0, so the first increment stores "1".
     */
    private void incrementRetryAttempts(Context context){
        String pref = SdkPreferences.getPref(context, "GetDKFromKeyRetryAttempts");
        int retryAttempts = 0;
        if(pref!=null) {
            retryAttempts = Integer.parseInt(pref);
        }
        retryAttempts++;
        SdkPreferences.putPref(context, "GetDKFromKeyRetryAttempts", String.valueOf(retryAttempts));
    }
    private void resetRetryAttempts(Context context){
        // The reset also clears the error code held by DeploymentKeyRegistration.
        SdkPreferences.putPref(context, "GetDKFromKeyRetryAttempts", "0");
        DeploymentKeyRegistration.clearErrorCode();
    }


    /**
     * Registers the given AAID with the SDK.
     * @param newAaid the AAID to register
     * @param context Application Context
     */
    @Override
    public void setAaid(String newAaid, Context context) {
        // Passed straight to DeviceIds; nothing here checks the value.
        DeviceIds.setAaid(newAaid, context);
    }


    /**
     * Sets whether the user authorizes data collection.
     * @param context Application Context
     * @param isConsentGranted Boolean value, pass true to authorize collection, false to revoke
     */
    @Override
    public void userConsent(final Context context, final boolean isConsentGranted){
        // The consent value is stored right away inside the task, while the network-stats update
        // only happens once the database is ready. Device ids are cleared on revocation whether or
        // not the database is ready.
        TaskExecutor.executeNow(new Runnable() {
            @Override
            public void run() {
                try {
                    AutomationSettings.ConsentState consentState=
                            AutomationSettings.setCollectionConsent(context, isConsentGranted);

                    if(FrameworkState.isDatabaseReady()) {
                        FrameworkState.getNetworkStats().enabledState= consentState;

                        // Row data is reset when collection is not allowed. When collection is
                        // allowed, it is also reset if the current location is outside the filter
                        // and the built location is valid.
                        if(!FrameworkState.getNetworkStats().isDataCollectionAllowed()){
                            AppDataUsageRowBuilder.reset();
                        }else{
                            if(!UtilityFunctions.isCurrentLocationInFilter(context)&&
                                    GoogleLocationService.isValidLocation(GoogleLocationService.buildLocation())){
                                AppDataUsageRowBuilder.reset();
                            }
                        }
                    }
                    if(!isConsentGranted){
                        // Clear the current deviceID's on revocation of consent
                        DeviceIds.clearDeviceIds(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Called to determine whether or not the user has granted
     * location permissions to the application.
     *
     * @param activity Current Activity
     * @return returns true if the user has granted location permissions
     */
    @Override
    public boolean checkLocationPermissions(final Activity activity) {
        // A null activity throws NullPointerException here.
        return UtilityFunctions.isLocationPermissionGranted(activity.getApplicationContext());
    }

    /**
     * Register a BroadcastReceiver to receive the different intents the SDK
     * may produce.
     *
     * @param context
     *            All arguments are required
     * @param receiver
     *            All arguments are required
     * @param filter
     *            All arguments are required
     * @return true if the receiver was registered
     */
    @Override  
    public boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){

        // Throws naming every argument that is null.
        if (context == null || receiver == null || filter == null)
            throw new RuntimeException(
                    "All arguments must be initialized: Context is null:="
                            + (context == null ? "true" : "false")
                            + " BroadcastReceiver is null:="
                            + (receiver == null ? "true" : "false")
                            + " IntentFilter is null:="
                            + (filter == null ? "true" : "false"));

        boolean result = false;
        LocalBroadcaster localBroadcaster = LocalBroadcaster
                .getInstance(
                        context,
                        context.getApplicationContext().getMainLooper());
        if (localBroadcaster != null) {

            localBroadcaster.registerReceiver(receiver, filter);
            // Returns false only when getInstance returns null.
            result = true;
        }

        return result;
    }

    /**
     * Allows a BroadcastReceiver to be removed.
     *
     * @param context
     *            All arguments are required
     * @param receiver
     *            All arguments are required
     * @return true if the receiver was unregistered
     */
    @Override
    public boolean unRegisterReceiver(Context context, BroadcastReceiver receiver) {

        // Throws naming every argument that is null.
        if (context == null || receiver == null)
            throw new RuntimeException(
                    "All arguments must be initialized: Context is null:="
                            + (context == null ? "true" : "false")
                            + " BroadcastReceiver is null:="
                            + (receiver == null ? "true" : "false"));

        boolean result = false;
        LocalBroadcaster localBroadcaster = LocalBroadcaster
                .getInstance(
                        context,
                        context.getApplicationContext().getMainLooper());
        if (localBroadcaster != null) {

            localBroadcaster.unregisterReceiver(receiver);
            result = true;
        }
        return result;

    }

    /**
     * Running services are treated as present when the manager is null, when the query throws, or
     * when it returns null. An empty list counts as running at API 25 and below and as not running
     * above it.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context context, boolean strict) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> services = null;
                try {
                    services = manager.getRunningServices(Integer.MAX_VALUE);
                } catch (Exception e) {
                    return true;
                }
                if (services == null) return true;
                // An empty list is treated differently above API 25
                if (Build.VERSION.SDK_INT > 25) {
                    if (services.isEmpty()) return false;
                } else {
                    if (services.isEmpty()) return true;
                }

                for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                    // Substring match on the simple class name, so a service in any package whose
                    // class name contains it matches.
                    if (serviceInfo.service.getClassName().contains(serviceClass.getSimpleName())) {
                        // Strict mode additionally requires the service's package to contain the
                        // value obtained by reflection on the given context; non-matching services
                        // are skipped.
                        if(strict){
                            String pkg = serviceInfo.service.getPackageName();
                            CharSequence currentPackage;
                            try {
                                byte seed = (byte) ENCODED_STRINGS[38];
                                byte lengthSeed = (byte) seed;
                                Class<?> contextClass = Class.forName(decodeString(seed, lengthSeed, (byte) (lengthSeed - 1)));
                                byte methodSeed = (byte) (stringKey & 3);
                                currentPackage = (CharSequence) contextClass.getMethod(decodeString(methodSeed, (byte) methodSeed, (byte) -ENCODED_STRINGS[4]), null)
                                        .invoke(context, null);
                            } catch (Throwable e) {
                                Throwable cause = e.getCause();
                                if (cause != null) {
                                    throw cause;
                                }
                                // Reflection failures are rethrown here and then rethrown
                                // unchecked by the outer handler.
                                throw e;
                            }
                            if(!pkg.contains(currentPackage)) {
                                continue;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Below API 26 this uses the non-strict check, which matches the service in any package.
     */
    private static boolean isServiceActive(Context context) {
        // Need to verify the service has stopped
        if (Build.VERSION.SDK_INT < 26) {
            return isServiceRunning(TutelaSDKService.class, context,false);
        } else {
            return SdkRunningMonitor.isJobPending(context);
        }
    }

    /**
     * Differs from isServiceActive only below API 26, where the service must belong to this
     * package. On 26 and above the two are identical.
     */
    private static boolean isServiceActiveStrict(Context context) {
        // Need to verify the service has stopped
        if (Build.VERSION.SDK_INT < 26) {
            return isServiceRunning(TutelaSDKService.class, context,true);
        } else {
            return SdkRunningMonitor.isJobPending(context);
        }
    }


    /**
     * Holds its arguments from construction and runs on the executor. Nothing happens unless
     * canInitialize returns true. Exceptions are only printed.
     */
    private class DeploymentTask implements Runnable {

        Context appContext;
        String deploymentKey,referrer;
        boolean fromDeployment=false;
        DeploymentTask(Context context, String referrer, String apiKey,boolean isDeployment){
            appContext=context;
            this.referrer=referrer;
            deploymentKey=apiKey;
            fromDeployment=isDeployment;

        }
        @Override
        public void run() {
            try{
                if(canInitialize(this.deploymentKey,this.referrer, fromDeployment)) {

                    // On API 26 and above the start goes through scheduleStart's delayed running
                    // check. Below that it happens directly, and fromDeployment chooses between
                    // starting with the key and registering it first.
                    if (Build.VERSION.SDK_INT > 25) {
                        SdkRunningMonitor.registerReceiver2(this.appContext);
                        scheduleStart(this.appContext,deploymentKey, fromDeployment);
                    } else {
                        if(fromDeployment)
                            startIfNotRunning(this.appContext,deploymentKey);
                        else
                            registerDeploymentKey(deploymentKey, referrer,(Application)appContext);
                    }
                }
            }catch (Exception e){ e.printStackTrace();}
        }
    }

    /**
     * Schedules a delayed start once the running state has been checked.
     */
    private void scheduleStart(final Context context,final String deploymentKey, final boolean fromDeployment){
        // The flag is cleared and a request is sent, then the decision is made after 3000 ms. For
        // example, a call at time t is decided at t + 3000. The flag is set back to true
        // afterwards unless an exception is thrown first.
        SdkRunningMonitor.setSdkRunningFlag(false);
        SdkRunningMonitor.sendRequest(context);

        TaskExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if(SdkRunningMonitor.isSdkActive()){
                        if(!fromDeployment) {
                            try {
                                registerDeploymentKey(deploymentKey, config.getReferrer(), (Application) context);
                            } catch (Exception e) {
                                Log.e(logTag, "Tutela Intialization failed: #E1: " + e.getMessage());

                                // A failed registration also removes the monitor receiver, as does
                                // the aborted branch below.
                                SdkRunningMonitor.unregisterReceiver2(context);
                            }
                        }else{
                            startIfNotRunning(context,deploymentKey);
                        }
                    }else {
                        Log.w(logTag, "Tutela start aborted #E2");
                        SdkRunningMonitor.unregisterReceiver2(context);
                    }
                    SdkRunningMonitor.setSdkRunningFlag(true);

                }catch (Exception e){
                    Log.w(logTag, "Tutela start aborted #E3");
                }
            }
        }, 3*1000);
    }

    // Decodes a name from the encoded data
    private static String decodeString(int valueSeed, int lengthSeed, int indexSeed) {
        // Output length is 23 - 9*lengthSeed and must be positive. The first byte is 97 +
        // 6*valueSeed. Each following byte is the previous one minus the next table entry minus 8,
        // with reading starting at index indexSeed + 5. This is the reverse sign of
        // decodeReceiverString.
        int length = 23 - lengthSeed * 9;
        int value = valueSeed * 6 + 97;
        byte[] data = ENCODED_STRINGS;
        int index = indexSeed + 4;
        byte[] out = new byte[length];
        int pos;
        if (data == null) {
            value = -value + index - 8;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            index++;
            if (next == length) {
                return new String(out, 0);
            }
            value = -data[index] + value - 8;
            pos = next;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erased generics let any throwable, checked or not, leave the method undeclared. Callers
        // write throw before the call only to satisfy the compiler.
        throw (T) thrown;
    }
}
