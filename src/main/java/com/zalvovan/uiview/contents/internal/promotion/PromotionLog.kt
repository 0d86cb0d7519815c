/*
 * Builds parameter maps that describe a promotion popup and hands them to the platform logger for
 * show, close and click events. All three senders share the same base fields: game code, location,
 * popup key, today option, a 1-based view order, contents type and tracking id. Each sender then
 * adds its own event-specific fields. sendShowLog stores the current time in a field shared by
 * every popup, and sendCloseLog subtracts that time from the current time, so a close's RemainTime
 * is measured from the most recent show of any popup. A null promotion is logged at debug level
 * and nothing is sent.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl

internal object PromotionLog {
    private val TAG = PromotionLog::class.java.name

    private const val DETAIL_ID_ATTRIBUTION = 1
    private const val DETAIL_ID_SHOW = 32
    private const val DETAIL_ID_CLOSE = 15
    private const val DETAIL_ID_CLICK = 16

    private const val LOG_ID_ATTRIBUTION = 104
    private const val LOG_ID_PROMOTION = 102

    /**
     * Callers pass these close and click codes, which are copied unchanged into close_type or
     * click_type.
     */
    const val CLOSE_TYPE_DEFAULT = 1
    const val CLOSE_TYPE_NOT_SHOW_TODAY = 2
    const val CLOSE_TYPE_DEEPLINK = 3
    const val CLOSE_TYPE_RUN_GAME = 4

    const val CLICK_TYPE_DEFAULT = 1
    const val CLICK_TYPE_SHOW = 2
    const val CLICK_TYPE_RUN_GAME = 3
    const val CLICK_TYPE_DEEPLINK = 4
    const val CLICK_TYPE_PURCHASE = 5
    const val CLICK_TYPE_ERROR_VIEW = 6

    /**
     * Starts at zero and is overwritten by every sendShowLog call; only sendCloseLog reads it.
     */
    private var promotionStartTime: Long = 0

    /**
     * view_order is the index plus one, so index 0 is logged as 1; today_option is 1 when the
     * not-show-today option is enabled and 2 otherwise.
     */
    fun sendShowLog(context: Context, promotion: PromotionData?, promotionIndex: Int) {
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }
        // Recorded before the event is sent, so RemainTime in the later close log covers the time
        // from here onward.
        promotionStartTime = System.currentTimeMillis()
        val params = hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(),
            "Location" to promotion.location,
            "PopupKey" to promotion.seq,
            "today_option" to if (promotion.useNotShowToday) 1 else 2,
            "view_order" to promotionIndex + 1,
            "contents_type" to promotion.contentsType,
            "trackingId" to promotion.trackingId
        )
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID_PROMOTION,
            DETAIL_ID_SHOW,
            params
        )
    }

    fun sendCloseLog(promotion: PromotionData?, promotionIndex: Int, closeType: Int) {
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }
        // For example, a show at 1,000,000 ms and a close at 1,004,500 ms give a RemainTime of
        // 4500 ms.
        val remainTime = System.currentTimeMillis() - promotionStartTime
        val params = hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(),
            "Location" to promotion.location,
            "PopupKey" to promotion.seq,
            "today_option" to if (promotion.useNotShowToday) 1 else 2,
            "view_order" to promotionIndex + 1,
            "contents_type" to promotion.contentsType,
            "trackingId" to promotion.trackingId,
            "close_type" to closeType,
            "RemainTime" to remainTime
        )
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID_PROMOTION,
            DETAIL_ID_CLOSE,
            params
        )
    }

    /**
     * productCode defaults to empty because the map holds non-null Any values, so click types
     * without a product still carry the key.
     */
    fun sendClickLog(promotion: PromotionData?, promotionIndex: Int, clickType: Int, productCode: String = "") {
        if (promotion == null) {
            Log.d(TAG, "promotion is null")
            return
        }
        val params = hashMapOf<String, Any>(
            "GameCode" to Configuration.getGameCode(),
            "Location" to promotion.location,
            "PopupKey" to promotion.seq,
            "today_option" to if (promotion.useNotShowToday) 1 else 2,
            "view_order" to promotionIndex + 1,
            "contents_type" to promotion.contentsType,
            "trackingId" to promotion.trackingId,
            "click_type" to clickType,
            "productCode" to productCode
        )
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID_PROMOTION,
            DETAIL_ID_CLICK,
            params
        )
    }
}
