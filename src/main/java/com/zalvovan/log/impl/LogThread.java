package com.zalvovan.log.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Log kit's one background thread: tasks run one at a time, in the order they were put.
 */
class LogThread {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LogThread");
        thread.setDaemon(true);
        return thread;
    });

    private LogThread() {
    }

    private static class LogThreadHolder {
        static final LogThread instance = new LogThread();
    }

    static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    void put(Runnable task) {
        executor.execute(task);
    }
}
