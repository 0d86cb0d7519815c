package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread and checks after timeoutMs whether it ran. A tick that did not
 * run means the main thread is stalled: the listener gets one report per stall, and the watchdog
 * waits for the main thread to recover before it checks again. It ends when interrupted.
 */
class AnrWatchdog extends Thread {

    interface AnrListener {
        void onAnr(AnrError error);
    }

    static long timeoutMs = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ticked;
    private volatile AnrListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    void setListener(AnrListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        setName("|ANR-WatchDog|");
        try {
            while (!isInterrupted()) {
                ticked = false;
                mainHandler.post(tick);
                Thread.sleep(timeoutMs);
                if (ticked) {
                    continue;
                }
                AnrListener current = listener;
                if (current != null) {
                    current.onAnr(AnrError.fromThreads("", false));
                }
                while (!ticked) {
                    Thread.sleep(timeoutMs);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
