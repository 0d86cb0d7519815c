/*
 * Runs a console log watchdog thread for the current session and ties it to activity lifecycle
 * events. generateSessionId builds the watchdog from the session id, the tracking mode and the log
 * filter, and starts it. The component is enabled only if starting succeeds. Each time an activity
 * pauses, the watchdog's buffered file output is flushed and closed; disable interrupts the thread
 * and drops it.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

class ConsoleMonitoringComponent extends ComponentBase implements Application.ActivityLifecycleCallbacks {

    /**
     * Tracking mode and filter, passed unchanged to each new watchdog.
     */
    ConsoleWatchDog.ConsoleTrackingMode mode;

    String logFilter;

    private ConsoleWatchDog watchDog;
    private CrashReportComponent config;

    ConsoleMonitoringComponent(Context context, CrashReportComponent config, ConsoleWatchDog.ConsoleTrackingMode mode, String logFilter) {
        this.context = context;
        this.config = config;
        this.mode = mode;
        this.logFilter = logFilter;
    }

    /**
     * If the watchdog constructor or start throws, the catch disables the component, which
     * interrupts any watchdog that is still running.
     */
    public void generateSessionId() {
        try {
            watchDog = new ConsoleWatchDog(
                    context,
                    config,
                    this.getSessionId(),
                    mode,
                    logFilter);

            watchDog.start();
            // The flag is set only after start, so flushWatchDog and the callbacks do nothing
            // until the thread is running.
            this.enabled.set(true);
            CrashLogger.info(ConsoleMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            this.disable();
            CrashLogger.error("Exception occurred during ConsoleMonitoringComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    public void disable() {
        // Interrupts a running watchdog so it stops reading logcat before it is dropped.
        if (watchDog != null && watchDog.isAlive()) {
            watchDog.interrupt();
        }
        watchDog = null;
        this.enabled.set(false);
    }

    /**
     * Does nothing while disabled or before a watchdog exists.
     */
    void flushWatchDog() {
        if (!isEnabled()) {
            return;
        }

        if (watchDog != null) {
            watchDog.flushAndClose();
        }
    }

    /**
     * All callbacks except onActivityPaused return without doing anything, whether or not the
     * component is enabled.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isEnabled()) {
            return;
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled()) {
            return;
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isEnabled()) {
            return;
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Pausing flushes and closes the log file; the next line written reopens it in append mode.
        flushWatchDog();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled()) {
            return;
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!isEnabled()) {
            return;
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isEnabled()) {
            return;
        }

    }
}
