/*
 * Keeps the exit kit's version string in private SharedPreferences: getVersion returns "" until
 * setVersion has stored one, and setVersion writes it at once through commit.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;

/** The exit kit's stored version ("ZalvovanS.Exit"). */
public class ExitDataManager {
	private static final String SETTING_FILENAME = "ZalvovanS.Exit";
	private static final String KEY_VERSION = "ZalvovanS.ExitVersion";

	public static String getVersion(Context context) {
		return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(KEY_VERSION, "");
	}

	public static void setVersion(Context context, String version) {
		context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit().putString(KEY_VERSION, version).commit();
	}
}
