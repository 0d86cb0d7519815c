/*
 * Process-wide concurrent string map of extra request values. Unlike LogExtensionCache it notifies
 * nobody, and put throws NullPointerException for a null key or value.
 */
package com.zalvovan.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra values the game gives (e.g. "NMCharacterID"), sent along with the kits' requests.
 */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    private NetworkExtensionCache() {
    }

    /**
     * A live view of the map, so it reflects later puts and removes.
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
