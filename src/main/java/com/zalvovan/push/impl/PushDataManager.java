/*
 * Persists push data in a private SharedPreferences file: one shared push-info string, and one
 * consent flag per player. Writes use apply, so they update memory at once and reach the disk in
 * the background.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the push registration info and the player's push consent flags.
 */
public class PushDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Push";
    private static final String KEY_PUSH_INFO = "pushInfo";
    private static final String KEY_PUSH_ALLOW_FLAG = "pushAllowFlag.";

    private final Context context;

    public PushDataManager(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public void savePushInfo(String pushInfo) {
        getSharedPreferences().edit().putString(KEY_PUSH_INFO, pushInfo).apply();
    }

    public void savePushAllowFlag(String playerID, int flag) {
        // The key is the prefix plus the player id, for example "pushAllowFlag.p1" for player
        // "p1"; a null id gives the key "pushAllowFlag.null".
        getSharedPreferences().edit().putInt(KEY_PUSH_ALLOW_FLAG + playerID, flag).apply();
    }
}
