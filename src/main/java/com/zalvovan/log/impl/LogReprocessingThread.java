package com.zalvovan.log.impl;

import com.zalvovan.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

/**
 * Resends the log batches whose send failed, one batch at a time, each after a pause that grows
 * with its retry count (I_RetryCount, stamped on every entry by LogManager). A batch that has
 * already been retried MAX_RETRY_COUNT times is dropped. Batches handed in before start() wait.
 */
class LogReprocessingThread extends Thread {
    private static final String TAG = "LogReprocessingThread";
    private static final int MAX_RETRY_COUNT = 3;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    private static final class Batch {
        final String contextKey;
        final JSONArray logDataList;
        final int retryCount;

        Batch(String contextKey, JSONArray logDataList, int retryCount) {
            this.contextKey = contextKey;
            this.logDataList = logDataList;
            this.retryCount = retryCount;
        }
    }

    private final BlockingQueue<Batch> queue = new LinkedBlockingQueue<>();

    LogReprocessingThread() {
        super(TAG);
        setDaemon(true);
    }

    /** Starts the thread the first time; later calls do nothing. */
    @Override
    public synchronized void start() {
        if (getState() == State.NEW) {
            super.start();
        }
    }

    void reprocessLog(String contextKey, JSONArray logDataList) {
        if (logDataList == null || logDataList.length() == 0) {
            return;
        }
        int retryCount = logDataList.optJSONObject(0) == null ? 1 : logDataList.optJSONObject(0).optInt("I_RetryCount", 1);
        if (retryCount > MAX_RETRY_COUNT) {
            Log.w(TAG, "drop logs after " + MAX_RETRY_COUNT + " retries: " + logDataList.length());
            return;
        }
        queue.offer(new Batch(contextKey, logDataList, retryCount));
    }

    @Override
    public void run() {
        try {
            while (true) {
                Batch batch = queue.take();
                Thread.sleep(RETRY_DELAY_MILLIS * batch.retryCount);
                Log.d(TAG, "resend logs, retry " + batch.retryCount);
                LogManager.getInstance().sendLogListToServer(batch.contextKey, batch.logDataList);
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "stopped");
        }
    }
}
