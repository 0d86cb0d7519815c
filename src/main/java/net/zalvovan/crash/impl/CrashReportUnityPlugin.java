/*
 * Static entry points for a Unity game that set up the crash reporter and pass user data,
 * breadcrumbs and exceptions on to CrashReporter or CrashReportManager. initialize() turns NDK
 * support off for the "mono" scripting backend and on for any other value before delegating. The
 * _log methods rebuild managed exceptions as ThrowableUnity, either from parallel frame arrays or
 * from one stack-trace string, and report them as UNITY_UNCHECKED for crashes or UNITY_CHECKED for
 * handled ones. Every _log method catches Throwable so a reporting failure stays inside the call,
 * and most of them rethrow ThreadDeath first.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

public class CrashReportUnityPlugin {
    public static void initialize(Context context, String gameCode, CrashReportConfig config) {
        CrashLogger.info("CrashReportUnityPlugin.initialize(context, gameCode) called: " + gameCode);

        // Overrides any NDK setting already in config; equals() is called on the backend value, so
        // a null backend throws a NullPointerException here.
        if (config.getUnityScriptingBackend().equals("mono")) {
            config.setNdkSupport(false);
        } else {
            config.setNdkSupport(true);
        }

        CrashReporter.initialize(context, gameCode, config);
    }

    public static void initialize(Context context, String gameCode) {
        // Delegates with a freshly created CrashReportConfig, so NDK support follows that config's
        // backend value.
        initialize(context, gameCode, new CrashReportConfig());
    }

    public static void setUserKey(String userKey) {
        CrashReportManager.getInstance().setUserKey(userKey);
    }

    public static void reportCustomLog(String key, String value) {
        CrashReportManager.getInstance().reportCustomLog(key, value);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        CrashLogger.info("CrashReportUnityPlugin.leaveBreadcrumb called: " + breadcrumb);
        CrashReporter.leaveBreadcrumb(breadcrumb);
    }

    public static void setAgreementFlag(boolean agreed) {
        CrashLogger.info("CrashReportUnityPlugin.setAgreementFlag called: " + agreed);
        CrashReporter.setAgreementFlag(agreed);
    }

    public static void logHandledException(Throwable throwable) {
        CrashLogger.info("CrashReportUnityPlugin.logHandledException(throwable) called: ");
        CrashReporter.logHandledException(throwable);
    }

    /**
     * Nothing is reported until CrashReportManager is initialized; a null throwable makes
     * getMessage() throw, and the Throwable catch swallows it.
     */
    public static void _logCrashException(Throwable throwable) {
        try {
            CrashLogger.info("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + throwable.getMessage());

            if (CrashReportManager.getInstance().isInitialized()) {
                CrashReportManager.getInstance().reportException(throwable, CrashConstants.CrashKind.UNITY_UNCHECKED);
            }

        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable ignored) {
            return;
        }
    }

    public static void _logCrashException(String name, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        try {
            CrashLogger.info(
                    "CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: " +
                            name + " " + message);

            // All six arguments must be non-null and the four frame arrays equal in length;
            // otherwise only a log line is written.
            if (name != null && message != null && classes != null && methods != null && files != null && lines != null) {
                if (!areArrayLengthsEqual(new Object[]{classes, methods, files, lines})) {
                    CrashLogger.info("Unable to handle application crash. Missing stack elements");
                    return;
                }

                if (CrashReportManager.getInstance().isInitialized()) {
                    CrashReportManager.getInstance().reportException(new ThrowableUnity(name, message, classes, methods, files, lines),
                            CrashConstants.CrashKind.UNITY_UNCHECKED);
                }

                return;
            }

            CrashLogger.info("Unable to handle application crash. Missing parameters");
        } catch (Throwable ignored) {
            return;
        }
    }

    public static void _logHandledException(String name, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        try {
            CrashLogger.info(
                    "CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + name);

            // Only name, message and classes are checked here; methods, files and lines go to
            // ThrowableUnity without null or length checks.
            if (name != null && message != null && classes != null) {
                if (CrashReportManager.getInstance().isInitialized()) {
                    CrashReportManager.getInstance().reportException(new ThrowableUnity(name, message, classes, methods, files, lines),
                            CrashConstants.CrashKind.UNITY_CHECKED);
                }

            } else {
                CrashLogger.info("Calling logHandledException with null parameter(s). Nothing will be report");
            }
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable ignored) {
        }
    }

    public static void _logCrashException(String name, String message, String stackTrace) {
        try {
            CrashLogger.info("CrashReportUnityPlugin._logCrashException(String, String, String) called: " + name + message +
                    stackTrace);

            // String form of a crash: all three strings must be non-null, and the report is filed
            // as UNITY_UNCHECKED.
            if (name != null && message != null && stackTrace != null) {
                if (CrashReportManager.getInstance().isInitialized()) {
                    CrashReportManager.getInstance().reportException(new ThrowableUnity(name, message, stackTrace), CrashConstants.CrashKind.UNITY_UNCHECKED);
                }

            } else {
                CrashLogger.info("Unable to handle application crash. Missing parameters");
            }
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable ignored) {
        }
    }

    public static void _logHandledException(String name, String message, String stackTrace) {
        try {
            CrashLogger.info("CrashReportUnityPlugin._logHandledException(String, String, String) called: " + name + message +
                    stackTrace);

            // Same checks as the crash string form, but the report is filed as UNITY_CHECKED.
            if (name != null && message != null && stackTrace != null) {
                if (CrashReportManager.getInstance().isInitialized()) {
                    CrashReportManager.getInstance().reportException(new ThrowableUnity(name, message, stackTrace), CrashConstants.CrashKind.UNITY_CHECKED);
                }

            } else {
                CrashLogger.info("Unable to handle application crash. Missing parameters");
            }
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true only when the first entry is non-null and every later entry is non-null with
     * the same Array.getLength(); an empty array or a null first entry gives false. Example:
     * lengths 3, 3, 3, 2 return false at the last entry.
     */
    private static boolean areArrayLengthsEqual(Object[] array) {
        if (array.length > 0 && array[0] != null) {
            int length = Array.getLength(array[0]);

            for (int i = 1; i < array.length; ++i) {
                if (array[i] == null) {
                    return false;
                }

                if (Array.getLength(array[i]) != length) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
