package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

/** Plain string values in a named preferences file (shared by name with other kits). */
public class PreferencesManager {
    public static String read(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void update(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
