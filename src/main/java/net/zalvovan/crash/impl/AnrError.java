/*
 * Builds an Error that carries stack snapshots of threads for an app-not-responding report. Each
 * captured thread becomes a ThreadSnapshot, and its inner SnapshotThrowable takes the thread's
 * name as message and the captured stack as trace. The snapshots are linked through their causes
 * into one chain, which becomes the AnrError's cause, so printing the error lists every thread.
 * fromThreads captures the main thread plus filtered other threads, fromMainThread captures only
 * the main thread, and both keep the raw thread-to-stack map for getThreadStacks.
 */
package net.zalvovan.crash.impl;

import android.os.Looper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class AnrError extends Error {
    private final Map<Thread, StackTraceElement[]> threadStacks;

    private AnrError(ThreadSnapshot.SnapshotThrowable mainThreadSnapshot, Map<Thread, StackTraceElement[]> threadStacks) {
        super("Application Not Responding", mainThreadSnapshot);
        this.threadStacks = threadStacks;
    }

    public Map<Thread, StackTraceElement[]> getThreadStacks() {
        return threadStacks;
    }

    /**
     * Called by the Throwable constructor; an empty trace leaves the cause chain as the only
     * stacks shown, instead of the frames of the code that built the error.
     */
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }

    static AnrError fromThreads(String prefix, boolean snapshotBackgroundThreads) {
        final Thread mainThread = Looper.getMainLooper().getThread();
        // Orders the main thread last and the other threads by name in descending order, e.g. "b",
        // "a", main. Two distinct threads with equal names compare as 0, so the map keeps only one
        // entry for them.
        SortedMap stackTraces =
                new TreeMap(new Comparator<Thread>() {
                    @Override
                    public int compare(Thread first, Thread second) {
                        if (first == second) {
                            return 0;
                        } else if (first == mainThread) {
                            return 1;
                        } else if (second == mainThread) {
                            return -1;
                        } else {
                            return second.getName().compareTo(first.getName());
                        }
                    }
                });
        Iterator it = Thread.getAllStackTraces().entrySet().iterator();

        while (true) {
            Map.Entry stackThrowable;
            while (it.hasNext()) {
                stackThrowable = (Map.Entry) it.next();
                // the main thread is always kept; other threads must match the prefix
                if (stackThrowable.getKey() != mainThread) {
                    if (!((Thread) stackThrowable.getKey()).getName().startsWith(prefix)) {
                        continue;
                    }
                    // Without background snapshotting, a matching thread with an empty stack is
                    // dropped; the main thread skips all of these filters.
                    if (!snapshotBackgroundThreads && ((StackTraceElement[]) stackThrowable.getValue()).length <= 0) {
                        continue;
                    }
                }
                stackTraces.put(stackThrowable.getKey(), stackThrowable.getValue());
            }

            // The main thread may be missing from getAllStackTraces, so it is added here; the map
            // is therefore never empty and chain below is never null.
            if (!stackTraces.containsKey(mainThread)) {
                stackTraces.put(mainThread, mainThread.getStackTrace());
            }

            ThreadSnapshot.SnapshotThrowable chain = null;

            AnrError.ThreadSnapshot thread;
            // Each pass wraps the previous chain, so the first entry becomes the deepest cause and
            // the main thread, sorted last, becomes the outermost: for "b", "a", main the chain
            // reads main, then a, then b.
            for (Iterator i = stackTraces.entrySet().iterator(); i.hasNext(); chain = thread.new SnapshotThrowable(chain)) {
                Map.Entry entry = (Map.Entry) i.next();
                thread = new AnrError.ThreadSnapshot(((Thread) entry.getKey()).getName(), (StackTraceElement[]) entry.getValue());
            }

            return new AnrError(chain, stackTraces);
        }
    }

    static AnrError fromMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] mainStack = mainThread.getStackTrace();
        Map stacks = new HashMap(1);
        stacks.put(mainThread, mainStack);
        AnrError.ThreadSnapshot mainSnapshot = new AnrError.ThreadSnapshot(mainThread.getName(), mainStack);
        ThreadSnapshot.SnapshotThrowable mainSnapshotThrowable = mainSnapshot.new SnapshotThrowable(null);
        return new AnrError(mainSnapshotThrowable, stacks);
    }

    private static class ThreadSnapshot {
        private final String threadName;
        private final StackTraceElement[] stackTrace;

        private ThreadSnapshot(String threadName, StackTraceElement[] stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        private class SnapshotThrowable extends Throwable {
            private SnapshotThrowable(SnapshotThrowable cause) {
                super(ThreadSnapshot.this.threadName, cause);
            }

            /**
             * Replaces the stack the Throwable constructor would record with the stack captured
             * for this thread.
             */
            public Throwable fillInStackTrace() {
                this.setStackTrace(ThreadSnapshot.this.stackTrace);
                return this;
            }
        }
    }
}
