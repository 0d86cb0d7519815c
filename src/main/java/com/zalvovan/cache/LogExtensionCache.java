/*
 * Process-wide string map of extra log values that reports each change. put and remove update the
 * concurrent map, then call every registered listener with a HashMap snapshot taken after the
 * change and the key involved. Listeners sit in a copy-on-write list, so one can be added while a
 * notification is running. Registering the same listener twice has no effect.
 */
package com.zalvovan.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extra values the game gives (e.g. "I_NMCharacterID") for the logs; listeners hear each change
 * with a copy of all values and the changed key.
 */
public class LogExtensionCache {
    public interface CacheEventListener {
        void notifyElementPut(Map<String, Object> data, String field);

        void notifyElementUpdated(Map<String, Object> data, String field);

        void notifyElementRemoved(Map<String, Object> data, String field);
    }

    private static final LogExtensionCache instance = new LogExtensionCache();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<>();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    private LogExtensionCache() {
    }

    public void registerListener(CacheEventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        // The previous value picks the event: none means Put, otherwise Updated, even when the new
        // value equals the old one. A null key or value throws NullPointerException from
        // ConcurrentHashMap.
        String previous = values.put(key, value);
        // One snapshot per change, shared by all listeners; later changes to the cache do not
        // alter it.
        Map<String, Object> data = new HashMap<String, Object>(values);
        for (CacheEventListener listener : listeners) {
            if (previous == null) {
                listener.notifyElementPut(data, key);
            } else {
                listener.notifyElementUpdated(data, key);
            }
        }
    }

    public void remove(String key) {
        // Removing a key that is not present notifies nobody.
        if (values.remove(key) == null) return;
        Map<String, Object> data = new HashMap<String, Object>(values);
        for (CacheEventListener listener : listeners) listener.notifyElementRemoved(data, key);
    }
}
