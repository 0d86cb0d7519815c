/*
 * Records diagnostic strings and stack traces in a private SharedPreferences file named after the
 * app, so a failed write only produces a warning in the system log.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.util.Log;

final class DekuLogger {
    private final Context context;
    private final String prefsName;

    public DekuLogger(Context context) {
        String packageName = context.getPackageName();
        // For package com.example.app the file is com.example.app_deku_logger.
        this.prefsName = String.valueOf(packageName).concat("_deku_logger");
        this.context = context;
    }

    // Stores the entry in the logger's shared preferences.
    private final void saveEntry(String key, String value) {
        try {
            // apply writes asynchronously, and a repeated key overwrites its earlier value, so
            // each key keeps only the latest entry.
            this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        } catch (Throwable e) {
            String message = e.getMessage();
            Log.w("DekuLogger", "Failed to log: ".concat(String.valueOf(message)));
        }
    }

    public final void log(String key, String value) {
        saveEntry(key, value);
    }

    public final void logException(String key, Throwable e) {
        saveEntry(key, Log.getStackTraceString(e));
    }
}
