/*
 * Schedules delayed reruns of the deployment-key check and keeps the attempt count as a decimal
 * string in SDK preferences under "DKRetryAttempts". scheduleRetry reads the count to pick a
 * delay. The delayed task raises the count and then calls
 * DeploymentKeyRegistration.checkDeploymentKeyInBackground. resetRetryAttempts sets the count back
 * to zero and clears the registration error code.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class DkRetryHelper {

    static final String TAG = "TNAT_SDK_Token_Check";

    /**
     * Delays are indexed by attempt count: attempt 0 waits 2000 ms, attempt 1 waits 4000 ms, and
     * attempt 2 or later runs with no delay.
     */
    private static final int[] RETRY_DELAYS_MS = {2 * 1000, 4 * 1000};

    /**
     * Returns the array itself, so a caller that changes it changes the schedule.
     */
    static int[] getRetryDelays() {
        return RETRY_DELAYS_MS;
    }

    /**
     * Get current number of retry attempts
     *
     * @param pContext - Application context
     */
    static int getRetryAttempts(final Context pContext) {
        int current = 0;

        final String currentRetry = SdkPreferences.getPref(pContext, "DKRetryAttempts");
        if (currentRetry == null) {
            // The first read stores "0" so later reads find a value; a stored non-numeric value
            // makes parseInt throw NumberFormatException.
            SdkPreferences.putPref(pContext, "DKRetryAttempts", "0");
        } else {
            current = Integer.parseInt(currentRetry);
        }

        return current;
    }

    /**
     * Reset number of retry attempts
     *
     * @param pContext - Application context
     */
    static void resetRetryAttempts(final Context pContext) {
        SdkPreferences.putPref(pContext, "DKRetryAttempts", "0");
        DeploymentKeyRegistration.clearErrorCode();
    }

    /**
     * Increment current number of retry attempts by one
     *
     * @param pContext - Application context
     */
    private static void incrementRetryAttempts(final Context pContext) {
        final String currentRetry = SdkPreferences.getPref(pContext, "DKRetryAttempts");
        int current = 0;
        if (currentRetry != null) {
            current = Integer.parseInt(currentRetry);
        }
        // Runs inside the delayed task, so an attempt counts only once the retry actually runs.
        current++;
        SdkPreferences.putPref(pContext, "DKRetryAttempts", String.valueOf(current));
    }

    static void scheduleRetry(final AppInfo appInfo) {

        try {
            final Context context = appInfo.getApp().getApplicationContext();

            // Number of attempts made so far
            int attempt = getRetryAttempts(context);

            // Compute required delay
            long delay = 0;
            // With attempt 1 the delay is 4000 ms; with attempt 5 it stays 0.
            if (attempt < RETRY_DELAYS_MS.length) {
                delay = RETRY_DELAYS_MS[attempt];
            }

            TaskExecutor.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The count is raised before the check, so an attempt is counted even when
                        // the check throws.
                        incrementRetryAttempts(appInfo.getApp().getApplicationContext());
                        DeploymentKeyRegistration.checkDeploymentKeyInBackground(appInfo.getApp(), appInfo.getServerIpAddress(),
                                        appInfo.isVerbose(), appInfo.isSecure());
                    } catch (final Exception innerException) {
                        SdkLogController.logException(TAG, innerException.getMessage(), innerException);
                    }
                }
            }, delay);

        } catch (final Exception e) {
            // Failures while scheduling, such as an app without a context, are logged and not
            // rethrown.
            SdkLogController.logException(TAG, "Error in DK check retry.", e);
        }
    }
}
