/*
 * Logcat helpers: log, debug, d and logWithTag all log at debug level, info and i at info level,
 * and logError logs the throwable with its stack trace at error level. Null messages print as
 * "null" through String.valueOf, and the default tag is "jalnoren".
 */
package com.jalnoren.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "jalnoren";

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) { logWithTag(TAG, msg); }

    public static void log(String tag, String msg) { logWithTag(tag, msg); }

    public static void debug(String msg) { logWithTag(TAG, msg); }

    public static void d(String msg) { logWithTag(TAG, msg); }

    public static void i(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void info(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void info(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void logError(Throwable e) { Log.e(TAG, String.valueOf(e), e); }

    public static void printException(Throwable e) { logError(e); }
}
