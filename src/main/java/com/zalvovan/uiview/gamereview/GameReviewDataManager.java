package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game review's stored data ("ZalvovanS.GameReview"): its kit version, and per player (pinId) and review version
 * the status (0 none, 1 closed once, 2 declined, 3 rewarded) and how many times the review was asked for.
 */
public class GameReviewDataManager {
	private static final String SETTING_FILENAME = "ZalvovanS.GameReview";
	private static final String KEY_VERSION = "ZalvovanS.GameReviewVersion";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}

	public static String getVersion(Context context) {
		return preferences(context).getString(KEY_VERSION, "");
	}

	public static void setVersion(Context context, String version) {
		preferences(context).edit().putString(KEY_VERSION, version).commit();
	}

	public static int loadReviewStatus(Context context, String pinId, long version) {
		return preferences(context).getInt("Status_" + pinId + "_" + version, 0);
	}

	public static void saveReviewStatus(Context context, String pinId, long version, int status) {
		preferences(context).edit().putInt("Status_" + pinId + "_" + version, status).commit();
	}

	public static int loadReviewCount(Context context, String pinId, long version) {
		return preferences(context).getInt("Count_" + pinId + "_" + version, 0);
	}

	public static void saveReviewCount(Context context, String pinId, long version, int count) {
		preferences(context).edit().putInt("Count_" + pinId + "_" + version, count).commit();
	}
}
