package net.zalvovan.m.billing.raven.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a group of works in turn on the caller's thread and calls the listener once, when every
 * work has called finish() or, with a timeout, when the timeout passes first. An empty group
 * finishes at once.
 */
public class ConcurrentWorkHelper {
    public interface FinishAllListener {
        void onFinishAll();
    }

    public static void waitForAllDone(List<ConcurrentWork> works, FinishAllListener listener) {
        waitForAllDone(works, 0, listener);
    }

    public static void waitForAllDone(List<ConcurrentWork> works, int timeoutSec, final FinishAllListener listener) {
        if (works == null || works.isEmpty()) {
            listener.onFinishAll();
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean fired = new AtomicBoolean();
        final Runnable fire = new Runnable() {
            @Override
            public void run() {
                if (fired.compareAndSet(false, true)) {
                    handler.removeCallbacks(this);
                    listener.onFinishAll();
                }
            }
        };
        final AtomicInteger left = new AtomicInteger(works.size());
        for (ConcurrentWork work : works) {
            work.setOnFinish(new Runnable() {
                @Override
                public void run() {
                    if (left.decrementAndGet() == 0) {
                        fire.run();
                    }
                }
            });
        }
        if (timeoutSec > 0) {
            handler.postDelayed(fire, timeoutSec * 1000L);
        }
        for (ConcurrentWork work : works.toArray(new ConcurrentWork[0])) {
            work.run();
        }
    }
}
