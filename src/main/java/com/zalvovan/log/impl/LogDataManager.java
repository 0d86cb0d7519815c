package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * What the Log kit keeps on the device: the kit version last reported, and the number of game and
 * platform logs sent since the last log 3/1.
 */
class LogDataManager {
    private static final String PREF_NAME = "nm_log";
    private static final String KEY_VERSION = "version";
    private static final String KEY_GAME_LOG_COUNT = "gameLogCount";
    private static final String KEY_PLATFORM_LOG_COUNT = "platformLogCount";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The stored version, "" if none. */
    static String getVersion(Context context) {
        return prefs(context).getString(KEY_VERSION, "");
    }

    static void setVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_VERSION, version).apply();
    }

    static synchronized void addGameLogCount(Context context) {
        add(context, KEY_GAME_LOG_COUNT);
    }

    static synchronized void addPlatformLogCount(Context context) {
        add(context, KEY_PLATFORM_LOG_COUNT);
    }

    private static void add(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    /** Returns both counts under their key names and sets them back to 0. */
    static synchronized Map<String, Integer> clearLogCount(Context context) {
        SharedPreferences prefs = prefs(context);
        Map<String, Integer> counts = new HashMap<>();
        counts.put(KEY_GAME_LOG_COUNT, prefs.getInt(KEY_GAME_LOG_COUNT, 0));
        counts.put(KEY_PLATFORM_LOG_COUNT, prefs.getInt(KEY_PLATFORM_LOG_COUNT, 0));
        prefs.edit().putInt(KEY_GAME_LOG_COUNT, 0).putInt(KEY_PLATFORM_LOG_COUNT, 0).apply();
        return counts;
    }
}
