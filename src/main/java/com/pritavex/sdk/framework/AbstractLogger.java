package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

/**
 * Parent logging class.
 */
abstract class AbstractLogger {
    /**
     * Default constructor.
     */
    AbstractLogger() {

    }

    /**
     * Captures log info without a throwable.
     *
     * @param logLevel The level to filter logging out at.
     * @param tag The log information category tag.
     * @param message The log message.
     */
    protected final void log(int logLevel, String tag, String message) {
        // An empty string, not null, marks "no extra" for write.
        write(logLevel, tag, message, "");
    }

    /**
     * Captures log info with a throwable.
     *
     * @param logLevel The level to filter logging out at.
     * @param tag The log information category tag.
     * @param message The log message.
     * @param tr The exception being logged.
     */
    protected final void logWithThrowable(int logLevel, String tag, String message, Throwable tr) {
        // A null throwable falls back to the plain log, so write gets "" rather than a null trace.
        if (tr == null) {
            log(logLevel, tag, message);
        } else {
            // Android's Log.getStackTraceString returns "" when an UnknownHostException is in the
            // cause chain, so such failures are written without a trace.
            String trace = Log.getStackTraceString(tr);
            write(logLevel, tag, message, trace);
        }
    }

    /**
     * Captures error log level info with a tag.
     *
     * @param tag The log information category tag.
     * @param message The log message.
     * @param exceptionTrace The exception stack trace data.
     */
    protected final void error(String tag, String message, String exceptionTrace) {
        // exceptionTrace reaches write unchanged, including null; the Throwable overload turns a
        // null into "".
        write(LogLevel.ERROR.minCode, tag, message, exceptionTrace);
    }

    /**
     * Gets the log limit.
     *
     * @param context The application or service context.
     * @return The log limit from the settings.
     */
    protected int readLogLimit(Context context) {
        // The limit is read from the settings on every call; nothing is cached here.
        UpdaterConfigImpl pruefer = SettingsProvider.getInstance(context);
        return pruefer.getLogLimit();
    }

    /**
     * Captures error log level info with a throwable.
     *
     * @param tag The log information category tag.
     * @param message The log message.
     * @param tr The exception being logged.
     */
    protected final void error(String tag, String message, Throwable tr) {
        // This uses the same level code as the string-trace overload, LogLevel.ERROR.minCode.
        logWithThrowable(LogLevel.ERROR.minCode, tag, message, tr);
    }

    /**
     * Captures warning log level info with a tag.
     *
     * @param tag The log information category tag.
     * @param message The log message.
     */
    protected final void warning(String tag, String message) {
        // Each helper passes its level's minCode, so write receives that int, not the enum.
        log(LogLevel.WARNING.minCode, tag, message);
    }

    /**
     * Captures info log level info with a tag.
     *
     * @param tag The log information category tag.
     * @param message The log message.
     */
    protected final void info(String tag, String message) {
        log(LogLevel.INFO.minCode, tag, message);
    }

    /**
     * Captures debug log level info with a tag.
     *
     * @param tag The log information category tag.
     * @param message The log message.
     */
    protected final void debug(String tag, String message) {
        log(LogLevel.DEBUG.minCode, tag, message);
    }

    /**
     * Configures logging.
     */
    protected abstract void configure(boolean purged, boolean appending);

    /**
     * Writes a log entry.
     *
     * @param logLevel The log level ranging from debug to error.
     * @param tag The package/name/class tag.
     * @param message The message to be logged.
     * @param extra The extra information to be logged with the message.
     */
    protected abstract void write(int logLevel, String tag, String message, String extra);

    /**
     * Abstract to close the log.
     */
    protected abstract void close();

    /**
     * Abstract to flush the log.
     */
    protected abstract void flush();

    /**
     * Abstract to purge the log.
     */
    protected abstract void purge();
}
