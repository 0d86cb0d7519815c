/*
 * Stores per-player exposure state, the last exposure day and a running count, in a
 * WebViewPreference store. Each key is suffixed with the player ID, so several players on one
 * device keep separate values.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context
import com.zalvovan.uiview.internal.util.WebViewPreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ChannelConnectPreference {
    private const val KEY_EXPOSED_DATE = "ZalvovanS.ChannelConnect.ExposedDate"
    private const val KEY_EXPOSED_COUNT = "ZalvovanS.ChannelConnect.ExposedCount"

    internal val CONFIG = WebViewPreference.Config("ZalvovanS.ChannelConnect")

    fun get(context: Context) = WebViewPreference.with(context, CONFIG)

    fun saveExposeDate(context: Context, playerID: String) {
        // Saved as an eight-digit yyyyMMdd string; Locale.US keeps the digits independent of the
        // device locale, and the time of day is dropped.
        val format = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        get(context).put("$KEY_EXPOSED_DATE.$playerID", format)
    }

    fun addExposedCount(context: Context, playerID: String) {
        // Reads and then writes, starting from 0 when nothing is stored, so the first call saves
        // 1.
        saveExposedCount(context, playerID, getExposedCount(context, playerID) + 1)
    }

    fun saveExposedCount(context: Context, playerID: String, exposedCount: Int) {
        get(context).put("$KEY_EXPOSED_COUNT.$playerID", exposedCount)
    }

    fun getExposedCount(context: Context, playerID: String): Int {
        return get(context).get("$KEY_EXPOSED_COUNT.$playerID", 0)
    }

    fun getExposedDate(context: Context, playerID: String): String {
        return get(context).get("$KEY_EXPOSED_DATE.$playerID", "")
    }
}
