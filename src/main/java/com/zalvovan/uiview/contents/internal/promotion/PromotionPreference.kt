/*
 * Reads and writes per-player promotion state. Open histories and end dates are stored as JSON
 * strings in a WebViewPreference, under a prefix joined to a player id. The class also exposes the
 * not-show-today check and reads a SKU list from a separate shared-preferences file. The readers
 * return an empty JSONObject when the stored value is missing or is not valid JSON, so callers get
 * a usable object. The two older history formats can only be read or removed here, while writes go
 * only to the third key format.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference

import org.json.JSONException
import org.json.JSONObject

internal class PromotionPreference
private constructor(
    private val context: Context
) {

    companion object {
        private val TAG = PromotionPreference::class.java.name
        private const val KEY_OPEN_HISTORY1 = "Promotion_open_history"
        @VisibleForTesting
        const val KEY_OPEN_HISTORY2 = "Promotion_open_history2"
        private const val KEY_OPEN_HISTORY3 = "Promotion_open_history3"
        private const val KEY_END_DATE = "Promotion_end_date"

        @JvmStatic
        fun with(context: Context): PromotionPreference {
            return PromotionPreference(context)
        }
    }

    @VisibleForTesting
    val preference: WebViewPreference = WebViewPreference.with(context, PromotionGlobal.preferenceConfigInternal)

    fun isNotShowToday(key: String): Boolean = preference.isNotShowToday(key)

    // This file is separate from the WebViewPreference store; the method returns null when the key
    // has never been written.
    fun getSkuList(): String? {
        val sharedPref = context.applicationContext.getSharedPreferences(
            "ZalvovanS.IAP",
            Context.MODE_PRIVATE
        )
        return sharedPref.getString("NM_IAP_SKU_LIST", null)
    }

    fun getHistory(pid: String): JSONObject {
        return try {
            // For pid "abc" the key is Promotion_open_history3_abc. The empty default makes
            // JSONObject throw, and that exception is caught to return an empty object.
            val history = preference.get("${KEY_OPEN_HISTORY3}_$pid", "")
            JSONObject(history)
        } catch (ex: JSONException) {
            JSONObject()
        }
    }

    fun setHistory(pid: String, webViewHistory: JSONObject) {
        // Overwrites any earlier value with the object's compact JSON text.
        preference.put("${KEY_OPEN_HISTORY3}_$pid", "$webViewHistory")
    }

    fun getEndDate(pid: String): JSONObject {
        return try {
            // Uses the same missing-or-invalid-gives-empty rule as getHistory, under the end-date
            // prefix.
            val history = preference.get("${KEY_END_DATE}_$pid", "")
            JSONObject(history)
        } catch (ex: JSONException) {
            JSONObject()
        }
    }

    fun setEndDate(pid: String, webViewHistory: JSONObject) {
        preference.put("${KEY_END_DATE}_$pid", "$webViewHistory")
    }

    // Histories stored under the older key formats
    fun getOldHistory1(pid: String): JSONObject {
        return try {
            val history = preference.get("${KEY_OPEN_HISTORY1}_$pid", "")
            JSONObject(history)
        } catch (ex: JSONException) {
            JSONObject()
        }
    }

    fun getOldHistory2(pid: String): JSONObject {
        return try {
            val history = preference.get("${KEY_OPEN_HISTORY2}_$pid", "")
            JSONObject(history)
        } catch (ex: JSONException) {
            JSONObject()
        }
    }

    // Removes only the first two key formats for this pid; the third-format history and the end
    // date stay.
    fun removeOldHistory(pid: String) {
        preference.remove("${KEY_OPEN_HISTORY1}_$pid")
        preference.remove("${KEY_OPEN_HISTORY2}_$pid")
    }
}
