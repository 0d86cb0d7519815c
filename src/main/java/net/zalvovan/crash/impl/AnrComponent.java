/*
 * Watches for application-not-responding stalls with an AnrWatchdog thread and turns each stall it
 * reports into a text log for the exception handler component. The constructor checks its
 * collaborators. generateSessionId starts the watchdog once, guarded by the inherited enabled
 * flag. stop interrupts the watchdog and clears that flag, so a later start can succeed. The
 * watchdog listener formats the captured thread stacks with the main thread first and passes the
 * text to the reporter's handleAnr.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Looper;

import java.util.Map;

class AnrComponent extends ComponentBase {


    private CrashReportComponent config;
    private ExceptionHandlerComponent reporter;
    private AnrWatchdog watchdog;

    /**
     * Construction throws rather than building a half-usable component when the context is null or
     * when CrashUtils.Validator does not report the config or the reporter as ready.
     */
    AnrComponent(Context context, CrashReportComponent config, ExceptionHandlerComponent reporter) throws Exception{

        if(context == null || !CrashUtils.Validator.isReady(config) || !CrashUtils.Validator.isReady(reporter)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.reporter = reporter;
        this.config = config;
    }

    public void generateSessionId() {

        // Startup is skipped only when the config is ready and the agreement API is off. A config
        // that is not ready does not stop the watchdog from starting.
        if ((CrashUtils.Validator.isReady(this.config)) && (!config.isAgreementApiEnabled())){
            return;
        }

        try{

            // The compareAndSet lets only one caller start a watchdog. A second call logs an error
            // and returns, leaving the watchdog the first call started running.
            if(!enabled.compareAndSet(false, true)) {
                CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : " + "Already enabled component.");
                return;
            }

            // Each successful start creates a new watchdog thread, and stop() drops the reference,
            // because a Java thread cannot be started twice.
            watchdog = new AnrWatchdog();
            watchdog.setListener(watchdogListener);
            watchdog.start();

            CrashLogger.info(AnrComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        }
        catch (Exception e){

            CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : " + e.getMessage());

            // A failed start is rolled back through stop(), which also resets enabled so that a
            // later call can try again.
            stop();
            return;
        }
    }

    public void stop() {

        // Only a live thread is interrupted, but the reference and the flag are cleared either
        // way, so calling stop() when nothing was started does no harm.
        if (watchdog != null && watchdog.isAlive())
            watchdog.interrupt();
        watchdog = null;

        enabled.set(false);
    }

    /**
     * Builds one text report for each stall: a title, then the main thread as Thread 1, then every
     * other captured thread with its name, state and stack frames.
     */
    private AnrWatchdog.AnrListener watchdogListener = new AnrWatchdog.AnrListener() {

        @Override
        public void onAnr(AnrError anr) {

            Map<Thread, StackTraceElement[]> stacks = anr.getThreadStacks();
            // A null stack map produces no report at all.
            if (stacks != null) {
                StringBuilder crashLog = new StringBuilder(2048);
                crashLog.append("Application Not Responding").append("\n\n");

                Thread mainThread = Looper.getMainLooper().getThread();
                StackTraceElement[] mainThreadStack = stacks.get(mainThread);

                crashLog.append("Thread 1").append(":\n");
                crashLog.append("Thread Name : " + mainThread.getName() + " / Thread state : " + mainThread.getState().name() + "\n");
                if (mainThreadStack != null) {
                    int mainThreadStackNum = mainThreadStack.length;
                    for (int ei = 0; ei < mainThreadStackNum; ei++)
                        crashLog.append(mainThreadStack[ei].toString()).append("\n");
                }

                // Removing the main thread keeps it from being printed again in the loop below.
                // This changes the map held by the AnrError.
                stacks.remove(mainThread);

                // The other threads are numbered from 2 in the map's iteration order. For example,
                // three other threads are labelled Thread 2, Thread 3 and Thread 4.
                int index = 2;
                crashLog.append("\n");
                for (Map.Entry<Thread, StackTraceElement[]> threadStack : stacks.entrySet()) {

                    Thread thread = threadStack.getKey();

                    crashLog.append("Thread ").append(index++).append(":\n").append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");

                    // These stacks come from the captured map, so they reflect the state at the
                    // moment of the stall.
                    StackTraceElement[] elements = threadStack.getValue();
                    int len = elements.length;
                    for (int i = 0; i < len; i++) {
                        crashLog.append(elements[i].toString()).append("\n");
                    }
                    crashLog.append("\n");
                }

                // The text is dropped without notice if the reporter is no longer ready when the
                // stall is reported.
                if (CrashUtils.Validator.isReady(reporter)) {
                    reporter.handleAnr(crashLog.toString(), CrashConstants.CrashKind.ANR);
                }
            }
        }
    };

}
