package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The common web view's stored data: its kit version ("ZalvovanS.CommonWebView", read also by TosDataManager) and the
 * not-show-today marks, one yyyyMMdd date per URL, in the same file the web-view kit's common web view keeps them.
 */
public class CommonWebViewDataManager {
	private static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
	private static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";
	private static final String NOT_SHOW_TODAY_FILENAME = SETTING_FILENAME + ".NotShowToday";

	private static SharedPreferences preferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getVersion(Context context) {
		return preferences(context, SETTING_FILENAME).getString(KEY_VERSION, "");
	}

	public static void setVersion(Context context, String version) {
		preferences(context, SETTING_FILENAME).edit().putString(KEY_VERSION, version).commit();
	}

	/** The date (yyyyMMdd) on which "not show today" was chosen for url, or "". */
	public static String loadTransactions(Context context, String url) {
		return preferences(context, NOT_SHOW_TODAY_FILENAME).getString(String.valueOf(url), "");
	}

	/** Saves {"date": yyyyMMdd, "url": url}. */
	public static void saveTransaction(Context context, JSONObject transaction) {
		preferences(context, NOT_SHOW_TODAY_FILENAME).edit()
				.putString(transaction.optString("url"), transaction.optString("date")).commit();
	}
}
