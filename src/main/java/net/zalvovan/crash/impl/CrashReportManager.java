/*
 * Owns one process-wide reporter, built by initialize and used through the public methods.
 * initialize creates the storage directories, records the time base, then builds components in
 * four guarded groups: the core (config, native support, breadcrumbs, log handler), then consent,
 * exception and ANR handling, then monitoring and heartbeat. If the core fails, initialize returns
 * with the manager still uninitialized. A failure in a later group leaves only that group's fields
 * null and still ends initialized, which is why every call except setUserKey checks its component
 * for null.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

/**
 * Builds the reporter's components in dependency order and routes the public calls to them. Each
 * component that cannot be built is left out, and the ones that need it fail their own checks.
 */
public class CrashReportManager {
    /**
     * Created under the app's files directory in "nmscrash"; mkdirs leaves existing directories as
     * they are.
     */
    private static final String[] DIRECTORIES = {
            "dump_current", "dump_cached", "dump_last", "bc_current", "bc_last", "load", "network",
            "console_current", "console_last", "ndk_crashes", "lib"
    };
    /**
     * Handed to BreadcrumbComponent as its file count.
     */
    private static final int BREADCRUMB_FILE_COUNT = 100;

    private static CrashReportManager instance;

    /**
     * Volatile so isInitialized can read it without the lock; it becomes true only on the last
     * line of a successful initialize.
     */
    private volatile boolean initialized = false;
    CrashReportComponent config;
    CrashReportNDKSupport ndkSupport;
    BreadcrumbComponent breadcrumbs;
    LogHandlerComponent logHandler;
    CrashAgreementManager agreementManager;
    ExceptionHandlerComponent exceptionHandler;
    AnrComponent anr;
    NetworkMonitoringComponent networkMonitoring;
    SystemMonitoringComponent systemMonitoring;
    HeartbeatComponent heartbeat;

    public static synchronized CrashReportManager getInstance() {
        if (instance == null) {
            instance = new CrashReportManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized together with getInstance's lock, so two threads cannot both pass the
     * initialized check; a repeated call or a null argument is logged and ignored.
     */
    public synchronized void initialize(Context context, String gameCode, CrashReportConfig reportConfig) {
        if (initialized) {
            CrashLogger.error("CrashReporter is already initialized.");
            return;
        }
        if (context == null || reportConfig == null) {
            CrashLogger.error("CrashReporter needs a context and a config.");
            return;
        }

        File root = new File(context.getFilesDir(), "nmscrash");
        for (String directory : DIRECTORIES) {
            new File(root, directory).mkdirs();
        }
        // Both clocks are sampled at the same moment and handed to CrashUtils before any component
        // exists.
        CrashUtils.AddressResolver.initTimeBase(System.currentTimeMillis(), System.nanoTime());

        try {
            // Order matters: config is passed to almost every later component, and ndkSupport is
            // needed by breadcrumbs and logHandler.
            config = new CrashReportComponent(context, gameCode, reportConfig);
            ndkSupport = new CrashReportNDKSupport(context, config);
            ndkSupport.initialize();
            breadcrumbs = new BreadcrumbComponent(context, ndkSupport, BREADCRUMB_FILE_COUNT);
            breadcrumbs.generateSessionId();
            logHandler = new LogHandlerComponent(context, config, ndkSupport, breadcrumbs);
            logHandler.generateSessionId();
        } catch (Exception e) {
            CrashLogger.error("Failed to build the crash reporter core. Exception message : " + e.getMessage());
            // Fields assigned before the failure keep their values, but initialized stays false,
            // so public calls that check it do nothing and a later initialize may try again.
            return;
        }
        try {
            // If this fails, agreementManager stays null and is still handed to
            // ExceptionHandlerComponent below.
            agreementManager = new CrashAgreementManager(context, config);
            agreementManager.generateSessionId();
        } catch (Exception e) {
            // The consent dialog needs an Activity; without one the manager still answers the
            // server calls.
            CrashLogger.error("Consent dialog unavailable. Exception message : " + e.getMessage());
        }
        try {
            exceptionHandler = new ExceptionHandlerComponent(context, config, ndkSupport, breadcrumbs, logHandler, agreementManager);
            exceptionHandler.generateSessionId();
            // The ANR component takes the exception handler, so it is only built when that handler
            // was.
            anr = new AnrComponent(context, config, exceptionHandler);
            anr.generateSessionId();
        } catch (Exception e) {
            CrashLogger.error("Failed to install the exception handler. Exception message : " + e.getMessage());
        }
        try {
            networkMonitoring = new NetworkMonitoringComponent(context, config, logHandler);
            networkMonitoring.initialize();
            systemMonitoring = new SystemMonitoringComponent(context, config, breadcrumbs, logHandler);
            systemMonitoring.initialize();
            heartbeat = new HeartbeatComponent(context, config);
            heartbeat.generateSessionId();
        } catch (Exception e) {
            CrashLogger.error("Failed to start monitoring. Exception message : " + e.getMessage());
        }
        // Reached even when an optional group failed, leaving that group's fields null.
        initialized = true;
    }

    /**
     * A key given before initialize finishes is dropped, not kept for later; afterwards config and
     * logHandler are always set, since the core succeeded.
     */
    public void setUserKey(String userKey) {
        if (!initialized) {
            return;
        }
        config.setUserId(userKey);
        // The user key is also handed to the log handler as its session id.
        logHandler.setSessionId(userKey);
        // The heartbeat carries the user key and cannot start without one.
        if (heartbeat != null && !heartbeat.isEnabled()) {
            heartbeat.generateSessionId();
        }
    }

    public void setCrashListener(CrashReporter.OnCrashListener listener) {
        if (exceptionHandler != null) {
            exceptionHandler.setCrashListener(listener);
        }
    }

    public void leaveBreadcrumb(String breadcrumb) {
        if (breadcrumbs != null) {
            // Recorded as a user-defined breadcrumb, with null for the third argument.
            breadcrumbs.recordBreadcrumb(breadcrumb, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        }
    }

    public void logHandledException(Throwable throwable) {
        reportException(throwable, CrashConstants.CrashKind.JAVA_CHECKED);
    }

    /**
     * Package-private route that lets callers inside the package report with any crash kind;
     * logHandledException uses JAVA_CHECKED.
     */
    void reportException(Throwable throwable, CrashConstants.CrashKind kind) {
        if (exceptionHandler != null) {
            exceptionHandler.handleException(throwable, kind);
        }
    }

    public void reportCustomLog(String key, String value) {
        if (exceptionHandler != null) {
            // A custom log has no location or API name, and -1 stands in the code argument; a null
            // value is sent as "".
            exceptionHandler.handleCustomException(key, value == null ? "" : value, CrashConstants.CrashKind.CUSTOM, null, null, -1);
        }
    }

    public void reportPlatformLog(String apiName, String location, int code, String message) {
        if (exceptionHandler != null) {
            String text = message == null ? "" : message;
            // The message text fills both the first two arguments, and null becomes "".
            exceptionHandler.handleCustomException(text, text, CrashConstants.CrashKind.PLATFORM, location, apiName, code);
        }
    }

    public void setAgreementFlag(boolean agreed) {
        if (agreementManager != null) {
            agreementManager.updateAgreementStatus(agreed);
        }
    }

    public void getAgreementFlag(CrashReporter.OnGetListener listener) {
        // With no agreement manager or a null listener, nothing happens and the listener is never
        // called.
        if (agreementManager != null && listener != null) {
            agreementManager.fetchServerStatus(listener);
        }
    }
}
