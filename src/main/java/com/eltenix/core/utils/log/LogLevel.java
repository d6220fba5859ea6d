package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The lowest priority that CoreLog prints; Assert prints none of its messages.
 */
public enum LogLevel {
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Error(Log.ERROR),
    Assert(Log.ASSERT);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
