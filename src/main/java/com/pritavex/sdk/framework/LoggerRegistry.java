package com.pritavex.sdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for sdk loggers.
 */
final class LoggerRegistry {
    /**
     * Stores all of the loggers.
     */
    private static final Map<String, AbstractLogger> loggers = new HashMap<>();

    /**
     * The current session.
     */
    private static LogSessionInfo currentInfo = null;

    /**
     * The logging sink.
     */
    private static LogSink sink = null;


    /**
     * Default constructor.
     */
    private LoggerRegistry() {

    }

    /**
     * Registers a logger for the session if none exists yet and returns it.
     *
     * @param sessionInfo log session info for this logger
     * @return a newly created (or existing) logger under state specified by the information sessionInfo
     */
    protected static AbstractLogger activate(LogSessionInfo sessionInfo) {
        // Stored before the name check, so a null or unnamed session still becomes current, and
        // flush and close then find no logger.
        currentInfo = sessionInfo;

        AbstractLogger logger = null;
        // A null session, or a null or empty reporting name, registers nothing and returns null.
        if (sessionInfo != null && sessionInfo.getSdkReportingName() != null && !sessionInfo.getSdkReportingName().isEmpty()) {
            String key = sessionInfo.getSdkReportingName();

            // create a logger for this session if none exists
            if (!loggers.containsKey(key)) {
                // Loggers are keyed by reporting name alone, so a later session with the same name
                // reuses the logger built from the first session's info.
                FileLogger loggerObj = new FileLogger(sessionInfo);
                loggers.put(key, loggerObj);
            }

            // get active logger.
            logger = getLogger(key);
        }

        return logger;
    }

    /**
     * Clears all loggers.
     */
    protected static void clearLoggers() {
        // Only the map is emptied; currentInfo and the sink stay, so the next activate for a name
        // builds a new FileLogger.
        loggers.clear();
    }

    /**
     * Gets a logger by key name.
     *
     * @param key The name of the logger.
     * @return The logging instance.
     */
    protected static AbstractLogger getLogger(String key) {
        if (key != null && !key.isEmpty()) {
            return loggers.get(key);
        } else {
            return null;
        }
    }

    /**
     * Sets the logging sink.
     *
     * @param sink The logging sink.
     */
    protected static void setSink(LogSink sink) {
        LoggerRegistry.sink = sink;
    }

    /**
     * Send log to a sink.
     *
     * @param level The log level ranging from debug to error.
     * @param tag The package/name/class tag.
     * @param msg The message to be logged.
     * @param e The exception being handled.
     */
    protected static void logToSink(int level, String tag, String msg, Exception e) {
        // With no sink set, the entry is dropped.
        if (sink != null) {
            sink.onLog(level, tag, msg, e);
        }
    }

    /**
     * Checks if there are pending logs.
     *
     * @param context The application context.
     * @return If there are pending logs.
     */
    protected static boolean isPendingExportLogs(Context context) {
        boolean pending = false;
        if (context != null) {
            try {
                // Boolean.valueOf gives true only for "true" in any letter case; null, other text
                // or a failed read all leave false.
                pending = Boolean.valueOf(SdkPreferences.getPref(context,
                        "sharedPreferencePendingExportLogs"));
            } catch (Exception ignored) {

            }
        }

        return pending;
    }

    /**
     * Flushes to active logger.
     */
    protected static void flushActiveLogger() {
        // Targets the last activated name; if no logger is registered under it, for example after
        // clearLoggers, nothing happens.
        if (currentInfo != null) {
            AbstractLogger logger = getLogger(currentInfo.getSdkReportingName());
            if (logger != null) {
                logger.flush();
            }
        }
    }

    /**
     * Closes to active logger.
     */
    protected static void closeActiveLogger() {
        if (currentInfo != null) {
            AbstractLogger logger = getLogger(currentInfo.getSdkReportingName());
            if (logger != null) {
                logger.close();
            }
        }
    }

    /**
     * Logging sink interface.
     */
    protected interface LogSink {
        /**
         * Sends log data to custom sink.
         *
         * @param level The log level ranging from debug to error.
         * @param tag The package/name/class tag.
         * @param msg The message to be logged.
         * @param e The exception being handled.
         */
        void onLog(int level, String tag, String msg, Exception e);
    }
}
