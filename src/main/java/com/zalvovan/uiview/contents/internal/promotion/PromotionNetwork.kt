/*
 * Sends a POST request for promotion data to the session's promotionUrl with a "v1" path segment
 * appended, and returns the result and response body string through a listener. Both public entry
 * points lead to one private builder. The all-promotions request leaves out location and exposure
 * data, while the location request includes both. The JSON body always carries the default locale
 * and adds each optional identifier only when it is non-empty. If no URL is configured, the
 * listener is called at once with a Result of code -1 and an empty string, and no request is made.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PromotionNetwork {
    private val TAG = PromotionNetwork::class.java.name

    fun requestAllPromotion(
        listener: (Result, String) -> Unit
    ): Unit {
        Log.d(TAG, "requestAllPromotion")
        // Passing nulls keeps both the location and exposureData keys out of the request body.
        requestPromotion(null, null, listener)
    }

    fun requestLocationPromotion(
        location: Int,
        exposureData: JSONArray,
        listener: (Result, String) -> Unit
    ): Unit {
        Log.d(TAG, "requestLocationPromotion : $location")
        requestPromotion(location, exposureData, listener)
    }

    private fun requestPromotion(
        location: Int?,
        exposureData: JSONArray?,
        listener: (Result, String) -> Unit
    ): Unit {
        val sessionInst = SessionImpl.getInstance()

        val url = sessionInst.getUrl("promotionUrl")
        // The listener fires synchronously on the caller's thread here, and the return stops the
        // request from being built from a missing URL.
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "promotionUrl is empty")
            listener(Result(-1, "promotionUrl is null or empty"), "")
            return
        }
        // appendPath adds a separator and the segment, so a base path ending in /promo becomes
        // /promo/v1.
        val downloadUrl = Uri.parse(url).buildUpon()
            .appendPath("v1")
            .build()
            .toString()

        // Because the try sits inside apply, a JSONException keeps the keys already added and the
        // request is still sent with that partial body.
        val requestJson = JSONObject().apply {
            try {
                // Locale.toString yields a tag such as en_US.
                put("language", Locale.getDefault().toString())
                if (location != null) {
                    put("location", location)
                }
                // Null or empty values are skipped, so the server sees the key as absent rather
                // than blank.
                val playerID = sessionInst.getPlayerID()
                if (!playerID.isNullOrEmpty()) {
                    put("playerId", playerID)
                }
                val characterID = NetworkExtensionCache.getInstance().get("NMCharacterID")
                if (!characterID.isNullOrEmpty()) {
                    put("characterId", characterID)
                }
                val market = Configuration.getMarket()
                if (!market.isNullOrEmpty()) {
                    put("market", market)
                }
                val world = sessionInst.getWorld()
                if (!world.isNullOrEmpty()) {
                    put("world", world)
                }
                val countryCode = sessionInst.getCountryCode()
                if (!countryCode.isNullOrEmpty()) {
                    put("countryCode", countryCode)
                }
                val joinedCountryCode = sessionInst.getJoinedCountryCode()
                if (!joinedCountryCode.isNullOrEmpty()) {
                    put("joinedCountryCode", joinedCountryCode)
                }
                val region = sessionInst.getRegion()
                if (!region.isNullOrEmpty()) {
                    put("region", region)
                }

                // Put as a nested JSON array rather than as a string.
                if (exposureData != null) {
                    put("exposureData", exposureData)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The headers are added before execute, and the call returns before the response arrives;
        // the listener receives result and data unchanged.
        HttpAsyncTask(downloadUrl, "POST")
            .apply {
                addHeader("GameCode", Configuration.getGameCode())
                addHeader("Accept", "application/json")
                addHeader("Content-Type", "application/json")
            }
            .execute(requestJson, HttpAsyncTask.HttpAsyncTaskListener { result, data ->
                listener(result, data)
            })
    }
}
