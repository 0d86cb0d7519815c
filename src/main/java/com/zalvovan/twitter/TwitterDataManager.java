package com.zalvovan.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Twitter kit's values on the device: the kit version last seen, and the session of the
 * last sign-in (userId, authToken, authTokenSecret).
 */
public class TwitterDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Twitter";
    private static final String SESSION_FILENAME = "ZalvovanS.Twitter.Session";
    private static final String KEY_VERSION = "version";

    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * "" before any version is stored.
     */
    public static String getVersion(Context context) {
        return preferences(context, SETTING_FILENAME).getString(KEY_VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context, SETTING_FILENAME).edit().putString(KEY_VERSION, version).apply();
    }

    public static String getSessionValue(Context context, String key) {
        return preferences(context, SESSION_FILENAME).getString(key, null);
    }

    public static void setSessionValue(Context context, String key, String value) {
        preferences(context, SESSION_FILENAME).edit().putString(key, value).apply();
    }

    public static void clearSessionValue(Context context) {
        preferences(context, SESSION_FILENAME).edit().clear().apply();
    }
}
