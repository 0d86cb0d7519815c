/*
 * Sends log output to android.util.Log under one fixed tag. Each message is prefixed with the
 * file, method and line of the code that called the logger. A message is dropped while logging is
 * disabled, which is the default, or when it is null or empty.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Log;

class CrashLogger {

    /**
     * Static and shared by all callers. ConsoleWatchDog turns it on when console tracking is
     * active.
     */
    private static boolean enabled = false;
    private static String TAG = "CrashReporter";

    static void setEnabled(boolean enabled) {
        CrashLogger.enabled = enabled;
    }

    static void debug(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.d(TAG, withCallerLocation(message));
    }

    static void info(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.i(TAG, withCallerLocation(message));
    }

    static void warn(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.w(TAG, withCallerLocation(message));
    }

    static void error(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }
        Log.e(TAG, withCallerLocation(message));
    }

    private static String withCallerLocation(String message) {
        // Index 4 steps past the stack-walking frames, this method and the calling debug, info,
        // warn or error method, so the prefix names their caller. Calling this from any other
        // depth would name the wrong frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return "[" + caller.getFileName() + " > " + caller.getMethodName() + " > #" + caller.getLineNumber() + "] " + message;
    }
}
