/*
 * Turns a server response into a PromotionConfig by way of PromotionData.parseWebViewJSONObject,
 * and returns null when no JSON object comes back.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException
import org.json.JSONObject

data class PromotionConfig private constructor(
        val exposedDate: Long,
        val strokeColor: String?,
        val useDim: Boolean?) {

    companion object {
        @JvmStatic
        fun parse(serverResponse: String): PromotionConfig? {
            val jsonObject: JSONObject? = PromotionData.parseWebViewJSONObject(serverResponse)
            if (jsonObject != null) {
                // A missing or non-numeric exposedDate becomes 0 rather than null.
                val exposedDate = jsonObject.optLong("exposedDate")
                // getString throws JSONException when the key is absent or cannot be read as a
                // string, so a null strokeColor means no usable value was sent.
                val strokeColor =
                        try {
                            jsonObject.getString("strokeColor")
                        } catch (e: JSONException) {
                            null
                        }
                // useDim stays null, not false, when it is missing or unreadable, so callers can
                // tell "absent" apart from false.
                val useDim =
                        try {
                            jsonObject.getBoolean("useDim")
                        } catch (e: JSONException) {
                            null
                        }
                return PromotionConfig(exposedDate, strokeColor, useDim)
            }
            return null
        }
    }
}
