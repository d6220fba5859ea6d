/*
 * Wraps android.util.Log so a call prints only when the set level's priority is at or below the
 * message's own. The level starts at Info. For example, with Error set, d and i print nothing
 * while both e methods print.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The SDK's log, filtered by the level that ElteNix.setLogLevel sets.
 */
public class CoreLog {

    private static LogLevel logLevel = LogLevel.Info;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into "null", since Log will not print a null
        // message.
        if (logLevel.priority <= Log.DEBUG) Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (logLevel.priority <= Log.INFO) Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (logLevel.priority <= Log.ERROR) Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (logLevel.priority <= Log.ERROR) Log.e(tag, String.valueOf(message), throwable);
    }

    public static void notInitializedMessage() {
        e("ElteNix", "ElteNix SDK is not initialized");
    }
}
