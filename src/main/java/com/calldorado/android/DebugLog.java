package com.calldorado.android;

import android.util.Log;

/**
 * The SDK's log. The files call it under several names for the same levels: log/debug/d/a/c are
 * debug, info/i are info, warn/w are warnings, error/e are errors.
 */
public class DebugLog {

    public static void log(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void debug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void a(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void c(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void v(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

    public static void info(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void i(String tag, String msg, Throwable t) { Log.i(tag, String.valueOf(msg), t); }

    public static void warn(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void error(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }

    /** Logs the calling method of the given tag. */
    public static void trace(String tag) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        Log.d(tag, stack.length > 1 ? stack[1].toString() : tag);
    }
}
