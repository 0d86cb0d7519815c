/*
 * Records system events as breadcrumbs and uploads stored logs when connectivity returns. On API
 * level 14 or higher, initialize registers this object for activity lifecycle callbacks on the
 * Application reached from the context. It also registers a connectivity receiver on the context,
 * and stop undoes both. The lifecycle callbacks add a breadcrumb on resume, pause and stop, and
 * move the receiver onto the resumed activity unless the context is the Application.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

class SystemMonitoringComponent extends ComponentBase implements Application.ActivityLifecycleCallbacks {
    private static final BreadcrumbComponent.BreadcrumbType systemEventKind = BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT;
    /**
     * Shared by every instance; it matches the platform's connectivity-change broadcast.
     */
    private static IntentFilter connectivityFilter;
    private CrashReportComponent config;
    private LogHandlerComponent logHandler;
    private BreadcrumbComponent breadcrumbs;
    static
    {
        connectivityFilter =new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every change is recorded as a breadcrumb. For any state other than "disconnected" or
            // "unknown", compared ignoring case, the log handler is asked to upload stored files,
            // so a change to any connected type triggers an upload.
            String state = CrashReportComponent.getNetworkType();
            if(CrashUtils.Validator.isReady(breadcrumbs)){
                breadcrumbs.recordBreadcrumb("Network State Changed : " + state, systemEventKind, null);
            }
            if (!state.equalsIgnoreCase("disconnected") && !state.equalsIgnoreCase("unknown")) {
                logHandler.uploadLoadFiles();
            }
        }
    };

    SystemMonitoringComponent(Context context, CrashReportComponent config, BreadcrumbComponent breadcrumbs,LogHandlerComponent logHandler) throws Exception {
        // All four arguments are checked here, so the receiver can later call logHandler without a
        // null check.
        if (context == null || !CrashUtils.Validator.isReady(config) || !CrashUtils.Validator.isReady(breadcrumbs) ||!CrashUtils.Validator.isReady(logHandler)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = config;
        this.breadcrumbs = breadcrumbs;
        this.logHandler = logHandler;
    }

    public void initialize() {
        try {
            // A second call only logs and returns, leaving the existing registrations in place.
            if (isEnabled()) {
                CrashLogger.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : " + "Already enabled component.");
                return;
            }

            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                if (context instanceof Activity) {
                    ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
                } else if (context instanceof Application) {
                    ((Application) context).registerActivityLifecycleCallbacks(this);
                } else {
                    CrashLogger.debug("context is not instance of Activity(Application). System Monitoring is not supported.");
                }
            } else {
                CrashLogger.debug("API Level is less than 14. System Monitoring is not supported.");
            }

            // Registered even when lifecycle callbacks are unsupported, so connectivity tracking
            // still works on older API levels or with other contexts.
            context.registerReceiver(connectivityReceiver, connectivityFilter);
            enabled.set(true);
            CrashLogger.info(SystemMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : " + e.getMessage());
            // Undoes whatever part of the registration succeeded; stop tolerates a receiver that
            // was never registered.
            stop();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, and
     * this call only logs it.
     */
    public void stop() {
        // Unregisters through the same kind of context that initialize used, so the callbacks are
        // removed from the Application they were added to.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if (context instanceof Activity) {
                ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
            } else if (context instanceof Application) {
                ((Application) context).unregisterActivityLifecycleCallbacks(this);
            }
        }
        try {
            if (context != null) context.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            CrashLogger.error(e.getMessage());
        }
        enabled.set(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(CrashUtils.Validator.isReady(breadcrumbs)){
            breadcrumbs.recordBreadcrumb(activity.getClass().getName() + " > onResume State", systemEventKind, null);
        }
        // Unless it is already held by the Application, the same receiver is registered again on
        // each resume and removed on pause, so it follows the foreground activity.
        if (!(context instanceof Application)) activity.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(CrashUtils.Validator.isReady(breadcrumbs)){
            breadcrumbs.recordBreadcrumb(activity.getClass().getName() + " > onPause State", systemEventKind, null);
        }
        // When the context is the Application, resume never registered the receiver on the
        // activity, so this call throws and the error is only logged.
        try {
            activity.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            CrashLogger.error(e.getMessage());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only a breadcrumb is recorded here; the receiver was already removed in
        // onActivityPaused, which Android calls before onStop.
        if(CrashUtils.Validator.isReady(breadcrumbs)){
            breadcrumbs.recordBreadcrumb(activity.getClass().getName() + " > onStop State", systemEventKind, null);
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }
}
