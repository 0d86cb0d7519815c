/*
 * Lazily creates one process-wide holder of a single Volley RequestQueue, and every request added
 * through it shares that queue. The queue is built on the first add, from the application context
 * rather than an activity.
 */
package com.zalvovan.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvovan.core.ActivityManager;

/**
 * The SDK's one Volley queue, made on first use with the application context.
 */
public class ZalvovanRequestQueue {
    private static ZalvovanRequestQueue instance;

    private RequestQueue requestQueue;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized ZalvovanRequestQueue getInstance() {
        if (instance == null) {
            instance = new ZalvovanRequestQueue();
        }
        return instance;
    }

    private ZalvovanRequestQueue() {
    }

    public synchronized <T> Request<T> add(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ActivityManager.getInstance().getApplicationContext());
        }
        // A null tag leaves any tag already on the request in place; a tag lets a group of
        // requests be cancelled together through the queue.
        if (tag != null) {
            request.setTag(tag);
        }
        return requestQueue.add(request);
    }
}
