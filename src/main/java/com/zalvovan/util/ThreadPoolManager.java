/*
 * One executor, created when the class loads and shared through getInstance.
 */
package com.zalvovan.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared pool for background work.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    /**
     * Runs at most two threads at a time. The unbounded queue holds every further task rather than
     * rejecting it.
     */
    private final ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    private ThreadPoolManager() {
        // Lets even the two core threads end after 30 idle seconds, so an unused pool keeps no
        // threads.
        threadPool.allowCoreThreadTimeOut(true);
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
}
