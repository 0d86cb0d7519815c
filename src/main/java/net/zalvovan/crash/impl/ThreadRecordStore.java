/*
 * A process-wide map from thread id to the network breadcrumb that thread is filling, shared by
 * one static instance. Entries are keyed by id only, so each thread has at most one, and a new put
 * replaces the old one.
 */
package net.zalvovan.crash.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network breadcrumb each thread is filling, keyed by thread id.
 */
class ThreadRecordStore {
    private static final ThreadRecordStore instance = new ThreadRecordStore();

    /**
     * A ConcurrentHashMap lets threads read and write without locks; it rejects null, so put with
     * a null breadcrumb throws instead of clearing an entry.
     */
    private final Map<Long, NetworkBreadcrumb> records = new ConcurrentHashMap<>();

    static ThreadRecordStore getInstance() {
        return instance;
    }

    NetworkBreadcrumb get(long threadId) {
        return records.get(threadId);
    }

    void put(long threadId, NetworkBreadcrumb breadcrumb) {
        records.put(threadId, breadcrumb);
    }

    void remove(long threadId) {
        records.remove(threadId);
    }
}
