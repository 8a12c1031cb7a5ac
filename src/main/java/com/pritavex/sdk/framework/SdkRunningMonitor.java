/*
 * Lets apps that carry the SDK negotiate over two broadcast actions so that only the
 * longest-registered copy stays active. registerReceiver2 records the registration time in
 * lastRequestTime and listens for both actions. sendRequest and sendResponse broadcast that time
 * along with a value obtained reflectively from the context. A receiver that gets an earlier
 * timestamp than its own yields: it unregisters, clears sdkActive, and, if sdkRunningFlag is set,
 * stops collection or cancels or pauses work. For a request that is not earlier, it replies
 * instead. A periodic JobScheduler job with a fixed id is scheduled, queried and cancelled here as
 * well.
 */
package com.pritavex.sdk.framework;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Manages BroadcastReceiver operation to ensure that only one instance of the TUCPP SDK is running.
 * This class is responsible for setting, resetting, and checking the TUCPP SDK running flag.
 */
class SdkRunningMonitor {

    protected static final int RESPONSE_TIMEOUT_MS = 3 * 1000;

    protected static final String REQUEST_ACTION = "REQUEST_SDK_RUNNING_ACTION";
    protected static final String RESPONSE_ACTION = "RESPONSE_SDK_RUNNING_ACTION";
    protected static final String REQUEST_TS_EXTRA = "REQUEST_SDK_RUNNING_TS_EXTRA";
    protected static final String REQUEST_PACKAGE_EXTRA = "REQUEST_SDK_RUNNING_PACKAGE_EXTRA";

    /**
     * Fixed id shared by scheduleJob, isJobPending and cancelJob, so all three act on the same
     * job.
     */
    private static final int JOB_ID = 11195028;

    // Lifetime tracking
    private static boolean receiverRegistered;
    /**
     * Set from outside through setSdkRunningFlag; a yielding receiver stops, cancels or pauses
     * work only when it is true.
     */
    private static boolean sdkRunningFlag;
    /**
     * Registration time of this instance, broadcast as its age in both actions; reset to 0 on
     * unregister.
     */
    private static long lastRequestTime;
    /**
     * True from registration until this instance yields to an older one; read through isSdkActive.
     */
    private static boolean sdkActive;
    private static BroadcastReceiver runningReceiver;


    /**
     * Key table read by decodeString, filled by initEncodedData from the first static initializer.
     */
    private static byte[] encodedBytes = null;
    private static int decodeOffset;

    // Lookup table and seed used by the receiver's string decoder
    private static final byte[] decodeKey = {13, -91, 94, 57, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14,
            -62, 29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
    /**
     * Masked with 5 in the receiver to form the seed for its class-name lookup.
     */
    private static int receiverDecodeSeed = 155;

    static {
        // Static initializers run in textual order, so encodedBytes is filled before the receiver
        // below can be created or fire.
        initEncodedData();
    }

    // Static initial field values
    static {
        receiverRegistered = false;
        sdkRunningFlag = false;
        lastRequestTime = 0;
        sdkActive = true;


        // A single shared receiver instance lets unregisterReceiver2 remove exactly the object
        // that registerReceiver2 registered.
        runningReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                try {
                    // Only continue for a different app
                    if (intent.getStringExtra(REQUEST_PACKAGE_EXTRA) != null) {
                        String intentPkg = intent.getStringExtra(REQUEST_PACKAGE_EXTRA);
                        Object encodedPkg;
                        try {
                            // Builds a class name and a method name with buildDecodedString from
                            // decodeKey, then invokes that no-argument method on the receiving
                            // context; a broadcast whose package extra equals the result is
                            // ignored.
                            byte classSeed = (byte) (receiverDecodeSeed & 5);
                            byte classIndex = (byte) decodeKey[38];
                            Class<?> targetClass = Class.forName(buildDecodedString(classSeed, classSeed, classIndex));
                            byte methodSeed = (byte) decodeKey[38];
                            encodedPkg = targetClass.getMethod(buildDecodedString(methodSeed, methodSeed, (byte) (methodSeed + 1)), new Class[0]).invoke(context, new Object[0]);
                        } catch (Throwable e) {
                            // For a reflective call failure, the target's cause is rethrown
                            // instead of the wrapper; the outer catch passes it on unchecked
                            // through sneakyThrow.
                            Throwable cause = e.getCause();
                            if (cause == null) {
                                throw e;
                            } else {
                                throw cause;
                            }
                        }
                        if (intentPkg.equals(encodedPkg)) { // Don't process the same SDK
                            return;
                        }
                    }

                    if (intent.getAction().equals(REQUEST_ACTION)) {
                        // Respond to the current running SDK only if it is newer.
                        long recTime = intent.getLongExtra(REQUEST_TS_EXTRA, lastRequestTime);
                        if (recTime < lastRequestTime) { // received request is older
                            unregisterReceiver2(context);
                            sdkActive = false;
                            if (sdkRunningFlag) {
                                // With the database ready, collection is stopped; otherwise a
                                // pending job is cancelled, or, when none is pending, the
                                // framework is paused.
                                if (FrameworkState.isDatabaseReady()) {
                                    try {
                                        AutomatedCollectionManager.stopSdk(false, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Cancel the job if one is pending, otherwise pause
                                    if (isJobPending(context)) {
                                        SdkRunningMonitor.cancelJob(context);
                                    } else {
                                      FrameworkState.setPaused(true);
                                    }
                                }
                            }
                        } else {
                            sendResponse(context);
                        }
                    } else if (intent.getAction().equals(RESPONSE_ACTION)) {
                        // Deactivate if received response is older
                        long recTime = intent.getLongExtra(REQUEST_TS_EXTRA, lastRequestTime);
                        if (recTime < lastRequestTime) { // received request is older
                            unregisterReceiver2(context);
                            sdkActive = false;
                            if (sdkRunningFlag) {
                                if (FrameworkState.isDatabaseReady()) {
                                    try {
                                        AutomatedCollectionManager.stopSdk(false, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Cancel the job if one is pending, otherwise pause
                                    if (isJobPending(context)) {
                                        SdkRunningMonitor.cancelJob(context);
                                    } else {
                                       FrameworkState.setPaused(true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }
        };
    }

    // ********************************* [DEFINITIONS SETTERS AND GETTERS] *********************************
    protected static void setSdkRunningFlag(boolean sdkRunningFlag) {
        SdkRunningMonitor.sdkRunningFlag = sdkRunningFlag;
    }

    protected static boolean isSdkActive() {
        return sdkActive;
    }

    @TargetApi(26)
    protected static void scheduleJob(Context context) {
        ComponentName serviceComponent;
        JobScheduler jobScheduler= context.getSystemService(JobScheduler.class);
        if(jobScheduler != null) {
            // only add if absent
            JobInfo jobInfo = jobScheduler.getPendingJob(JOB_ID);
            if (jobInfo == null) {
                serviceComponent = new ComponentName(context, TutelaSDKService.class);
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);

                builder.setPeriodic(15 * 60 * 1000L);

                jobScheduler.schedule( builder.build() );
            }
        }

    }
    @TargetApi(26)
    protected static boolean isJobPending(Context context) {
        // Starts as true, so an unavailable scheduler or an exception reports a pending job; the
        // receiver then takes the cancel branch instead of pausing.
        boolean jobRunning = true;
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                JobInfo jobInfo = jobScheduler.getPendingJob(JOB_ID);
                if (jobInfo == null) {
                    jobRunning = false;
                } else {
                    jobRunning = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return jobRunning;
    }

    @TargetApi(26)
    protected static void cancelJob(Context context) {
        try {
            // Acts only on API level 26 and above; cancelling the job also unregisters the
            // coordination receiver.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                if (jobScheduler != null) {
                    jobScheduler.cancel(JOB_ID);
                    unregisterReceiver2(context);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    // ************************************* [PUBLIC METHODS AND HELPERS] *************************************
    protected static void registerReceiver2(Context context) {
        // Does nothing when already registered. The receiver is attached to the application
        // context with TaskExecutor's handler, so onReceive runs on that handler's thread. The
        // timestamp is taken after registering.
        if (!receiverRegistered) {
            sdkActive = true;
            IntentFilter intentFilter = new IntentFilter(REQUEST_ACTION);
            intentFilter.addAction(RESPONSE_ACTION);
            context.getApplicationContext().registerReceiver(runningReceiver,
                    intentFilter, null, TaskExecutor.getHandler());
            lastRequestTime = System.currentTimeMillis();
            receiverRegistered = true;
        }
    }

    protected static void unregisterReceiver2(Context context) {
        if (receiverRegistered) {
            // After this, broadcasts sent by this instance carry timestamp 0.
            lastRequestTime = 0;
            context.getApplicationContext().unregisterReceiver(runningReceiver);
            receiverRegistered = false;
        }
    }

    protected static void sendRequest(Context context) {
        try {
            Intent intent = new Intent(REQUEST_ACTION);
            String encodedPkg;
            try {
                // Seeds come from entries of encodedBytes; decodeString turns them into a class
                // name and a method name, and the method is invoked on the context with no
                // arguments.
                byte classSeed = (byte) (encodedBytes[5] - 1);
                Class<?> targetClass = Class.forName(decodeString(classSeed, classSeed, classSeed));
                byte methodSeed = (byte) encodedBytes[38];
                encodedPkg = (String) targetClass.getMethod(decodeString(methodSeed, methodSeed, methodSeed), new Class[0]).invoke(context, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause == null) {
                    throw e;
                } else {
                    throw cause;
                }
            }
            // The receiver compares this extra with its own reflective result to ignore broadcasts
            // from its own app.
            intent.putExtra(REQUEST_PACKAGE_EXTRA, encodedPkg);
            intent.putExtra(REQUEST_TS_EXTRA, lastRequestTime);
            context.sendBroadcast(intent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Produces lengthSeed*9+14 bytes; for example, seed 2 gives 32. The first byte is 103 -
     * offsetSeed*6, and each later byte is the previous one minus key[start] minus 8, reading the
     * key from index 26 - indexSeed*22 onward. String(byte[], 0) maps each byte to a char with a
     * zero high byte.
     */
    private static String decodeString(byte indexSeed, byte offsetSeed, short lengthSeed) {
        int offset = 103 - offsetSeed * 6;
        byte[] key = encodedBytes;
        int size = lengthSeed * 9 + 14;
        int start = 26 - indexSeed * 22;
        byte[] out = new byte[size];
        int last = size - 1;
        int pos = 0;
        if(key == null) {
            pos = 0;
            ++start;
            offset = -last + offset - 8;
        }

        while(true) {
            out[pos] = (byte)offset;
            if(pos == last) {
                return new String(out, 0);
            }

            byte value = key[start];
            ++pos;
            ++start;
            offset = -value + offset - 8;
        }
    }

    /**
     * Mirrors sendRequest but uses RESPONSE_ACTION, carrying this instance's registration time so
     * that a later-registered requester yields.
     */
    protected static void sendResponse(Context context) {
        try {
            Intent intent = new Intent(RESPONSE_ACTION);
            String encodedPkg;
            try {
                byte classSeed = (byte)(encodedBytes[5] - 1);
                Class<?> targetClass = Class.forName(decodeString(classSeed, classSeed, classSeed));
                byte methodSeed = (byte)encodedBytes[38];
                encodedPkg = (String) targetClass.getMethod(decodeString(methodSeed, methodSeed, methodSeed), new Class[0]).invoke(context, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause == null) {
                    throw e;
                } else {
                    throw cause;
                }
            }
            intent.putExtra(REQUEST_PACKAGE_EXTRA, encodedPkg);
            intent.putExtra(REQUEST_TS_EXTRA, lastRequestTime);
            context.sendBroadcast(intent);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // ************************************************** [HELPER METHODS] **************************************************
    private static void initEncodedData() {
        // The table is consumed by decodeString in sendRequest and sendResponse.
        byte[] data = new byte[]{(byte)93, (byte)84, (byte)121, (byte)58, (byte)235, (byte)2, (byte)234, (byte)251, (byte)254, (byte)253, (byte)46, (byte)195, (byte)236, (byte)249, (byte)242, (byte)7, (byte)239, (byte)242, (byte)62, (byte)227, (byte)204, (byte)249, (byte)242, (byte)7, (byte)229, (byte)252, (byte)250, (byte)233, (byte)28, (byte)231, (byte)246, (byte)240, (byte)2, (byte)242, (byte)250, (byte)15, (byte)229, (byte)236, (byte)0};
        SdkRunningMonitor.encodedBytes = data;
        decodeOffset = 26;
    }



    /**
     * Produces lengthSeed*9+14 bytes. The first byte is 103 - offsetSeed*6, and each later byte is
     * the previous one plus decodeKey[index] minus 8, reading from index indexSeed*22+4 onward;
     * bytes map to chars with a zero high byte.
     */
    private static String buildDecodedString(short lengthSeed, int offsetSeed, int indexSeed) {
        int index = indexSeed * 22 + 4;
        byte[] key = decodeKey;
        int length = lengthSeed * 9 + 14;
        int offset = 103 - offsetSeed * 6;
        byte[] out = new byte[length];
        int pos = 0;
        if(key == null) {
            pos = 0;
            offset = offset + index - 8;
            ++index;
        }

        while(true) {
            out[pos] = (byte)offset;
            if(++pos == length) {
                return new String(out, 0);
            }

            byte value = key[index];
            offset = offset + value - 8;
            ++index;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables escape without being declared;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
