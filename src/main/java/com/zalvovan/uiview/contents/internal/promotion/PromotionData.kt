/*
 * Turns a server response into a list of promotion records sorted by ascending priority.
 * parseWebViewJSONObject checks errorCode and pulls out the "promotion" object. parseList then
 * maps each entry of its "webviews" array through parse, which fills absent fields with defaults,
 * and sorts the result with the private comparator. Each instance also receives a random uppercase
 * hex trackingId when it is created.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.UUID

/**
 * The constructor is private, so instances come only from parse; trackingId is declared in the
 * body, so data-class equals and hashCode ignore it.
 */
data class PromotionData private constructor(
    val seq: Int,
    // 노출 영역, webViewHistory key 로 사용
    val location: Int,
    val url: String,
    val priority: Int,
    val exposureType: String,
    val useNotShowToday: Boolean,
    val contentsType: Int,
    val endDate: Long) {

    // 인스턴스마다 생성되는 추적 아이디
    val trackingId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)

    private class PromotionPriorityCompare : Comparator<PromotionData> {
        override fun compare(promotion1: PromotionData,
                             promotion2: PromotionData): Int {
            // Smaller priority sorts first, e.g. priorities 3, 1, 2 become 1, 2, 3;
            // Collections.sort is stable, so equal priorities keep their array order.
            return if (promotion1.priority > promotion2.priority) {
                1
            } else if (promotion1.priority < promotion2.priority) {
                -1
            } else {
                0
            }
        }
    }

    companion object {
        const val CONTENTS_TYPE_IMAGE = 0
        const val CONTENTS_TYPE_HTML = 1
        const val CONTENTS_TYPE_LINK = 2
        const val CONTENTS_TYPE_PURCHASE = 3

        @JvmStatic
        private fun parse(webViewsJson: JSONObject?): PromotionData {
            // The Elvis defaults apply only when the element itself is null; for a present object
            // with a missing key, optInt, optLong and optBoolean give 0 or false.
            val seq = webViewsJson?.optInt("seq") ?: 0
            val location = webViewsJson?.optInt("location") ?: 0
            val url = webViewsJson?.optString("url") ?: ""
            val priority = webViewsJson?.optInt("priority") ?: 0
            // "PID" is used only for a null element; a present object lacking the key yields an
            // empty string, which updateHistory later skips because no id maps to it.
            val exposureType = webViewsJson?.optString("exposureType") ?: "PID"
            val type = webViewsJson?.optString("type") ?: ""
            // 알 수 없는 타입은 -1
            val contentsTypeInt = when (type) {
                "IMAGE" -> { CONTENTS_TYPE_IMAGE }
                "HTML" -> { CONTENTS_TYPE_HTML }
                "LINK" -> { CONTENTS_TYPE_LINK }
                "PURCHASE" -> { CONTENTS_TYPE_PURCHASE }
                else -> { -1 }
            }
            val endDate = webViewsJson?.optLong("endDateTime") ?: 0L
            val useNotShowToday = webViewsJson?.optBoolean("todayEnable") ?: false

            return PromotionData(seq, location, url, priority, exposureType, useNotShowToday,
                contentsTypeInt, endDate)
        }

        /**
         * 프로모션 리스트 응답을 파싱한다
         */
        @JvmStatic
        fun parseList(serverResponse: String): List<PromotionData>? {
            // A null result means the text failed to parse or errorCode was nonzero; an empty list
            // means success with no promotions.
            val json = parseWebViewJSONObject(serverResponse) ?: return null

            // A promotion object with no "webviews" array has no promotions.
            val webViewJsonArray = json.optJSONArray("webviews") ?: JSONArray()
            val promotionDataList = ArrayList<PromotionData>()

            for (i in 0 until webViewJsonArray.length()) {
                // A non-object entry gives null here, and parse still builds a default record from
                // it, so every array slot becomes one list element.
                promotionDataList.add(parse(webViewJsonArray.optJSONObject(i)))
            }

            Collections.sort(promotionDataList, PromotionPriorityCompare())
            return promotionDataList
        }

        /**
         * 전체 프로모션 응답에서 promotion 영역을 파싱
         */
        fun parseWebViewJSONObject(serverResponse: String): JSONObject? {
            try {
                val json = JSONObject(serverResponse)

                // getInt and getJSONObject throw JSONException when a key is missing or has the
                // wrong type, and the catch turns that into null, the same as malformed text.
                if (json.getInt("errorCode") == 0) {
                    return json.getJSONObject("promotion")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
