package com.pritavex.sdk.framework;

/**
 * This class processes and routes all logging requests from the SDK.
 */
class SdkLogController {

    /**
     * The default error log threshold, used when no limit has been saved.
     */
    private static final int DEFAULT_THRESHOLD = 3;

    /**
     * Property for how long to hold the count of errors.
     */
    private static final int DEFAULT_RETENTION_DAYS = 1;

    /**
     * The number of milliseconds in one day.
     */
    private static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;

    /**
     * The Error logger instance.
     */
    private static AbstractLogger logSink;

    /**
     * Whether logging is suspended after the error threshold was reached.
     */
    private static boolean suspended = false;


    /**
     * Set the log sink.
     *
     * @param sink Logger for the SDK
     */
    static void setLogSink(AbstractLogger sink) {
        // Setting a sink also routes LoggerRegistry.logToSink calls through logWithLevel, so
        // registry logging passes the same threshold checks.
        logSink = sink;
        registerLogListener();
    }

    /**
     * Get the Log sink.
     * If it is null then get it from the initialization controller.
     *
     * @return abstract logger
     */
    private static AbstractLogger getLogSink() {
        // Keeps the calling thread here, calling initLogging repeatedly, until a sink has been
        // set. It does not return otherwise.
        while (logSink == null) {
            AutomatedCollectionManager.initLogging();
        }
        return logSink;
    }

    private static void registerLogListener() {
        LoggerRegistry.setSink(new LoggerRegistry.LogSink() {
            @Override
            public void onLog(int level, String methodName, String errorMsg, Exception ex) {
                logWithLevel(level, methodName, errorMsg, ex);
            }
        });
    }

    /**
     * The log retention days, at the moment is limited to one day.
     *
     * @return days after start of period.
     */
    static int getRetentionDays() {
        return DEFAULT_RETENTION_DAYS;
    }

    /**
     * The specified threshold before the SDK stops.
     */
    static int getLogThreshold() {
        final int savedThreshold = getLogSink().readLogLimit(FrameworkState.getContext());
        // Integer.MIN_VALUE and the error code both mean no usable saved limit, and 3 is used
        // then.
        if (savedThreshold == Integer.MIN_VALUE ||
                savedThreshold == TUException.getDefaultErrorCode()) {
            return DEFAULT_THRESHOLD;
        }
        return savedThreshold;
    }

    /**
     * Counts one error and returns whether logging is now suspended. With threshold 3, the first
     * two errors in a period are logged with ": 1" and ": 2". The third reaches the limit,
     * suspends logging, sets the kill switch and stops the SDK, and is not logged itself.
     */
    private static boolean evaluateSuspension() {
        final long currentTime = System.currentTimeMillis();

        // Once suspended, no refresh happens here. The flag stays set in memory until
        // setSuspended(false) is called.
        if (!isSuspended()) {
            // The refresh runs before counting, so the first error after a period ends starts the
            // new count at 1.
            refreshIfExpired(currentTime);

            final int errorCount = incrementFailureCount();

            if (errorCount >= getLogThreshold()) {
                try {
                    setSuspended(true);
                    // Persisted so the stop outlasts this process. refreshIfExpired clears it when
                    // a new period begins.
                    PreferenceStore.setKillSwitchActivated(FrameworkState.getContext(), true);
                    AutomatedCollectionManager.stopSdk(false, true);
                } catch (Exception ex) {
                    // A failure while stopping is swallowed, and the suspension flag stays set.
                    ex.printStackTrace();
                }
            }
        }

        return isSuspended();
    }

    /**
     * This flags if the new period started and performs the required actions.
     *
     * @param currentTime test time
     * @return true if reset has occurred
     */
    static boolean refreshIfExpired(long currentTime) {
        final boolean expired = isExpired(currentTime);

        // Check and reset if expired (clear the flag and timestamp)
        if (expired) {
            // These four reset together. Leaving the kill switch set would keep the SDK stopped
            // into the new period.
            setSuspended(false);
            saveTimestamp(currentTime);
            resetFailureCount();
            PreferenceStore.setKillSwitchActivated(FrameworkState.getContext(), false);
        }
        return expired;
    }

    /**
     * This enables a suspension periodicity within the SDK.
     *
     * @param suspend status of if the SDK should or should not be suspended.
     */
    protected static void setSuspended(boolean suspend) {
        suspended = suspend;
    }

    /**
     * Checks if logging is suspended.
     *
     * @return true if suspended.
     */
    private static boolean isSuspended() {
        return suspended;
    }

    /**
     * This continues iterating the failure count to help determine
     * if the SDK failure threshold has been met.
     *
     * @return count
     */
    static int incrementFailureCount() {
        final int count = PreferenceStore.getErrorCountInPeriod(FrameworkState.getContext()) + 1;
        return PreferenceStore.setErrorCountInPeriod(FrameworkState.getContext(), count);
    }

    /**
     * This resets the failure count. As it initializes the failure count to 0.
     *
     * @return count
     */
    static int resetFailureCount() {
        return PreferenceStore.setErrorCountInPeriod(FrameworkState.getContext(), 0);
    }

    /**
     * Save time. Begin the retention count period.
     *
     * @param currentTime in millis
     */
    static void saveTimestamp(long currentTime) {
        PreferenceStore.setErrorPeriodStartTime(FrameworkState.getContext(), currentTime);
    }

    /**
     * Gets the expire period status.
     *
     * @param currentTime long of current time.
     * @return true or false to if the period expired.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isExpired(long currentTime) {
        // A period lasts one day from the saved start. Example: a start of 1,000,000 expires at
        // 87,400,000 ms.
        return currentTime >= (PreferenceStore.getErrorPeriodStartTime(FrameworkState.getContext()) +
                (long) (getRetentionDays() * MILLIS_PER_DAY));
    }

    /**
     * Generic logger for internal SDK to log error messages and exceptions.
     *
     * @param logLevel      General log level for the log entry
     * @param logMessageKey log key used to transmit.
     * @param logMessage    Error or debug message.
     * @param logException  Any thrown exception.
     * @return true if logging is suspended, else false.
     */
    protected static boolean logWithLevel(int logLevel,
                                          String logMessageKey,
                                          String logMessage,
                                          Throwable logException) {

        boolean suspended = false;

        // Nothing is logged unless FrameworkState.isLoggingReady() returns true.
        if (FrameworkState.isLoggingReady()) {
            // Only error levels count toward the threshold. Other levels are logged without
            // changing the count.
            if (LogLevel.isError(logLevel)) {
                suspended = evaluateSuspension();
            }

            if (!suspended) {
                int errorCount = 0;

                // Attach error number to key value and log error
                if (LogLevel.isError(logLevel)) {
                    errorCount = PreferenceStore.getErrorCountInPeriod(FrameworkState.getContext());
                    // The key carries this period's count, so key "K" with count 2 becomes "K: 2".
                    logMessageKey = logMessageKey + ": " + errorCount;
                }

                getLogSink().logWithThrowable(logLevel, logMessageKey, logMessage, logException);

                // Check to see if this was a Database error
                if (logException != null) {
                    final DbErrorType dbErrorForCollection =
                            UtilityFunctions.mapDatabaseError(logException);
                    if (dbErrorForCollection != DbErrorType.NOT_DB_ERROR) {
                        AutomatedCollectionManager.startDbAutoRepair(dbErrorForCollection);
                    }
                }

            }
        }
        return suspended;
    }

    /**
     * Log an error message.
     *
     * @param errorMessageKey log key used to transmit.
     * @param errorMessage    Error or debug message.
     * @param ex              Exception details.
     * @return true if logging is suspended, else false.
     */
    protected static boolean logMessage(String errorMessageKey,
                                        String errorMessage,
                                        String ex) {
        boolean suspended = false;

        // Perform SDK threshold checks against errors ONLY.
        if (FrameworkState.isLoggingReady()) {
            // Every call counts toward the threshold as an error, whatever the message.
            suspended = evaluateSuspension();

            if (!suspended) {
                final int errorCount =
                        PreferenceStore.getErrorCountInPeriod(FrameworkState.getContext());
                getLogSink().error(
                        errorMessageKey + ": " + errorCount, errorMessage, ex);
            }
        }
        return suspended;
    }

    /**
     * Log an exception.
     *
     * @param exceptionMessageKey log key used to transmit.
     * @param logMessage          Error or debug message.
     * @param ex                  Any thrown exception.
     * @return true if logging is suspended, else false.
     */
    protected static boolean logException(String exceptionMessageKey,
                                          String logMessage,
                                          Throwable ex) {
        boolean suspended = false;

        // Perform SDK threshold checks against errors ONLY.
        if (FrameworkState.isLoggingReady()) {
            suspended = evaluateSuspension();

            if (!suspended) {
                final int errorCount =
                        PreferenceStore.getErrorCountInPeriod(FrameworkState.getContext());
                getLogSink().error(exceptionMessageKey + ": " + errorCount, logMessage, ex);

                // Check to see if this was a Database error
                if (ex != null) {
                    final DbErrorType dbErrorForCollection = UtilityFunctions.mapDatabaseError(ex);
                    if (dbErrorForCollection != DbErrorType.NOT_DB_ERROR) {
                        AutomatedCollectionManager.startDbAutoRepair(dbErrorForCollection);
                    }
                }
            }
        }
        return suspended;
    }

    /**
     * Logs an information detail message.
     *
     * @param infoMessageKey key of message
     * @param message        test message
     */

    static void logInfo(String infoMessageKey, String message) {
        if (FrameworkState.isLoggingReady()) {
            getLogSink().warning(infoMessageKey, message);
        }
    }

    /**
     * Logs a debug message.
     *
     * @param debugMessageKey key of message
     * @param message         test message
     */

    protected static void logDebug(String debugMessageKey, String message) {
        if (FrameworkState.isLoggingReady()) {
            getLogSink().info(debugMessageKey, message);
        }
    }

    /**
     * Logs an error message.
     *
     * @param errorMessageKey key of message
     * @param message         test message
     */

    protected static void logError(String errorMessageKey, String message) {
        if (FrameworkState.isLoggingReady()) {
            getLogSink().debug(errorMessageKey, message);
        }
    }
}
