/*
 * Keeps two SharedPreferences files for each config file name. The main file holds general string,
 * int and long values and per-player skip counts. The ".NotShowToday" file maps keys to the date
 * they were dismissed. Instances are cached by file name through with, so the first Config given
 * for a name is kept and later ones are ignored. Reads use pref.all with toString, so a value
 * written by any put variant can be read back as a string, int or long.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * @description : WebView Preference
 */
class WebViewPreference private constructor(context: Context, private val config: Config) {
    private val pref: SharedPreferences = context.applicationContext.getSharedPreferences(config.fileName, Context.MODE_PRIVATE)
    private val notShowTodayPref = context.applicationContext.getSharedPreferences("${config.fileName}.NotShowToday", Context.MODE_PRIVATE)

    data class Config(val fileName: String, val skipCountKey: String? = null)

    operator fun get(key: String, defValue: String): String {
        // Reading through all instead of getString avoids a type mismatch, so a value saved with
        // putInt(key, 5) reads back as "5".
        return pref.all[key]?.toString() ?: defValue
    }

    operator fun get(key:String, defValue: Int): Int {
        // A stored long outside Int range, such as 3000000000, fails toInt and falls back to
        // defValue.
        return try {
            get(key, defValue.toString()).toInt()
        } catch (ignored: NumberFormatException) {
            defValue
        }
    }

    fun getLong(key:String, defValue: Long): Long {
        return try {
            get(key, defValue.toString()).toLong()
        } catch (ignored: NumberFormatException) {
            // Stored text that is not a number, such as "abc", also returns defValue.
            defValue
        }
    }

    fun put(key: String, value: String) {
        pref.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Int) {
        pref.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        pref.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        pref.edit().remove(key).apply()
    }

    fun saveNotShowToday(key: String?) {
        // Entries from earlier days are purged before each save, even when key is null.
        removeNotUse()

        if (key != null) {
            notShowTodayPref.edit().putString(key, getToday()).apply()
        }
    }

    fun isNotShowToday(key: String): Boolean {
        val value = notShowTodayPref.getString(key, "")
        // Returns true only when the stored date equals today's device-local date, so a flag stops
        // applying after midnight.
        return getToday() == value
    }

    private fun removeNotUse() {
        for ((key, value) in notShowTodayPref.all) {
            if (value is String) {
                // Only String entries are checked, and each one dated other than today is removed.
                if (value != getToday()) {
                    println("Delete not use data")
                    notShowTodayPref.edit().remove(key).apply()
                }
            }
        }

    }

    fun setSkipCount(playerId: String?, count: Long) {
        val skipCountKey = config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return
        }

        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return
        }

        val editor = pref.edit()
        if (playerId.isEmpty()) {
            editor.remove("${skipCountKey}_${playerId}")
        } else {
            // Keys combine both parts, so skipCountKey "skip" and playerId "p1" give "skip_p1".
            editor.putLong("${skipCountKey}_${playerId}", count)
        }.apply()
    }

    fun getSkipCount(playerId: String?): Long {
        val skipCountKey = config.skipCountKey
        if (skipCountKey.isNullOrEmpty()) {
            Log.w(TAG, "skipCountKey is empty")
            return 0
        }

        if (playerId.isNullOrEmpty()) {
            Log.w(TAG, "playerId is empty")
            return 0
        }

        // Returns 0 when no count has been saved for this player.
        return pref.getLong("${skipCountKey}_${playerId}", 0)
    }

    companion object {
        private const val FILE_NAME = "ZalvovanS.WebView"
        private const val KEY_VERSION = "${FILE_NAME}Version"

        private val TAG = WebViewPreference::class.java.name

        /**
         * Holds one instance per file name for the life of the process.
         */
        private val instanceMap = HashMap<String, WebViewPreference>()

        private fun getToday(): String {
            val date = Date()
            // Formats the date as eight digits using the default locale, which is how dates are
            // stored and compared.
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            return dateFormat.format(date)
        }

        /**
         * 버전정보 저장
         */
        fun saveKitVersion(context: Context, version: String) {
            with(context, Config(FILE_NAME)).apply {
                // An empty version removes the key, so getKitVersion then falls back to "1.0.0".
                if (version.isEmpty()) remove(KEY_VERSION) else put(KEY_VERSION, version)
            }
        }

        /**
         * 버전정보 가져오기
         */
        fun getKitVersion(context: Context): String? {
            return with(context, Config(FILE_NAME)).get(KEY_VERSION, "1.0.0")
        }

        /**
         * Preference 인스턴스 획득
         */
        fun with(context: Context, preferenceConfig: Config): WebViewPreference {
            // If an instance already exists for this file name, it is returned unchanged, so a
            // different skipCountKey in the new Config has no effect.
            if (instanceMap[preferenceConfig.fileName] == null) {
                instanceMap[preferenceConfig.fileName] = WebViewPreference(context, preferenceConfig)
            }
            return instanceMap[preferenceConfig.fileName]!!
        }
    }
}
