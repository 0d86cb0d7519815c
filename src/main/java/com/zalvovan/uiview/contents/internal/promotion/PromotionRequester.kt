/*
 * Fetches promotions for a screen location from the network and passes the usable ones to a
 * listener. requestPromotion reads the player's stored exposure history and turns it into a
 * request body with getExposureData. It sends that body with PromotionNetwork and, in the
 * callback, parses the returned list and keeps only entries for the same location that were not
 * hidden for today. It then parses the config, records the exposure, and answers the listener.
 * Every failed step sends the listener an error result with a null list and a null config, and it
 * ends the callback early.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import org.json.JSONArray
import org.json.JSONObject

internal object PromotionRequester {

    private val TAG = this.javaClass.name

    /**
     * Created on first access, so the application context is read from ActivityManager then rather
     * than when this object loads.
     */
    private val promotionPreference by lazy {
        PromotionPreference.with(ActivityManager.getInstance().applicationContext)
    }

    /**
     * Read from the session on each access, so a change of player is picked up. A null ID becomes
     * an empty string and is then used as a history key.
     */
    private val playerId: String
        get() {
            return SessionImpl.getInstance().playerID.orEmpty()
        }

    /**
     * The listener is called exactly once per network callback. It gets RESULT_OK only with a
     * non-empty filtered list, and the config may still be null.
     */
    fun requestPromotion(
        location: Int
        , isDeepLink: Boolean
        , listener: OnResponsePromotionListener
        ) {

        Log.d(TAG, "requestPromotion")

        val history = promotionPreference.getHistory(playerId)
        val exposureData = getExposureData(location, history)

        PromotionNetwork.requestLocationPromotion(location, exposureData) { result, promotionList ->
            if (result.code == -1) {
                listener.onResponse(WebViewResult.create(WebViewResult.ERROR_CODE_EMPTY_URL, PromotionGlobal.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }
            if (!result.isSuccess) {
                listener.onResponse(WebViewResult.create(WebViewResult.ERROR_CODE_NETWORK_ERROR, PromotionGlobal.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }

            // A null parse result is reported as a failed response. An empty parsed list passes
            // this check and is reported below as an empty promotion.
            val allPromotionList = PromotionData.parseList(promotionList.orEmpty())
            Log.d(TAG, "allPromotionList\n[${allPromotionList?.joinToString(", ")}]")
            if (allPromotionList == null) {
                listener.onResponse(WebViewResult.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE, PromotionGlobal.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }
            val availablePromotionList = getAvailablePromotionList(location, allPromotionList, isDeepLink)
            if (availablePromotionList.isEmpty()) {
                listener.onResponse(WebViewResult.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, PromotionGlobal.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }
            val promotionConfig = PromotionConfig.parse(promotionList.orEmpty())
            Log.d(TAG, "promotionConfig\n$promotionConfig")

            // History is updated only when a config exists and its exposedDate is positive. Only
            // the filtered promotions are recorded, into the same history object that was read
            // before the request.
            promotionConfig?.also { config -> if (config.exposedDate > 0) PromotionHistoryManager.updateHistory(history, availablePromotionList, config.exposedDate) }

            listener.onResponse(WebViewResult.RESULT_OK, availablePromotionList, promotionConfig)
        }
    }

    /**
     * Builds one entry per identity, player first and then character. Each entry holds the
     * exposures stored under history[location][identity value]. For example, location 3 with
     * history {"3":{"p1":{"12":[d]}}} and player "p1" gives
     * [{"playerId":"p1","exposures":[{"seq":12,"dates":[d]}]},{"characterId":…,"exposures":[]}].
     */
    private fun getExposureData(location: Int, webViewHistory: JSONObject): JSONArray {
        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID") ?: ""
        // A linked map keeps insertion order, so the array order stays fixed.
        val identities = linkedMapOf(
            "playerId" to playerId
            , "characterId" to characterId
        )
        return JSONArray().apply {
            identities.forEach { (key, value) ->
                val seqObj = webViewHistory.optJSONObject(location.toString())?.optJSONObject(value)
                val seqArray = JSONArray()
                // Keys whose value is not an array are skipped. A key that is not numeric is sent
                // as seq 0.
                seqObj?.keys()?.forEach {
                    val dateArray = seqObj.optJSONArray(it)
                    if (dateArray != null) {
                        seqArray.put(JSONObject().apply {
                            put("seq", it.toIntOrNull() ?: 0)
                            put("dates", dateArray)
                        })
                    }
                }
                put(JSONObject().apply {
                    put(key, value)
                    put("exposures", seqArray)
                })
            }
        }
    }

    /**
     * Keeps the input order and drops promotions for other locations. A deep link skips the
     * not-show-today check, so hidden promotions still appear.
     */
    fun getAvailablePromotionList(
        location: Int
        , promotionList: List<PromotionData>
        , isDeepLink: Boolean
        ): List<PromotionData> {

        val list = mutableListOf<PromotionData>()
        promotionList.forEach { promotion ->

            if (location != promotion.location) {
                Log.w(TAG, "${promotion.seq} not available : !isSameLocation")
                return@forEach
            } else if (!isDeepLink && isNotShowToday(promotion)) {
                Log.w(TAG, "${promotion.seq} not available : !isDeepLink && isNotShowToday(promotion)")
                return@forEach
            } else {
                Log.i(TAG, "${promotion.seq} available : image")
                list.add(promotion)
            }
        }
        return list
    }

    private fun isNotShowToday(promotion: PromotionData): Boolean {
        return promotionPreference.isNotShowToday(promotion.url)
    }

    /**
     * Called from the network callback with either an error result and nulls, or RESULT_OK with
     * the list and config.
     */
    internal fun interface OnResponsePromotionListener {
        fun onResponse(
            result: WebViewResult
            , promotionList: List<PromotionData>?
            , promotionConfig: PromotionConfig?
            )
    }
}
