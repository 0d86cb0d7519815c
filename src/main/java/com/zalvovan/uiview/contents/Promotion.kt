/*
 * Provides web-view contents for promotion banners at a numeric location, with fixed-location
 * subclasses for main, event, etc and monitoring. onLoadUrl validates the location, applies
 * sign-in and skip-count checks, then runs the promotion request synchronously and stores the
 * returned list and config. forcedConfig and isShowInvisibly read those stored values afterwards.
 * When the controller is a PromotionController, promotion-specific view managers, web view clients
 * and purchase-result handling are used; otherwise the generic ones are used.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.promotion.PromotionConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionData
import com.zalvovan.uiview.contents.internal.promotion.PromotionLog
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.contents.internal.promotion.PromotionViewManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionWebViewClient
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.Log

open class Promotion(location: Int): LocationContents(location) {
    companion object {
        internal val TAG: String = Promotion::class.java.name

        const val ACTION_PURCHASE_RESULT = "purchaseResult"
    }

    class Main: Promotion(PromotionGlobal.LOCATION_MAIN)

    class Event: Promotion(PromotionGlobal.LOCATION_EVENT)

    class Etc: Promotion(PromotionGlobal.LOCATION_ETC)

    class Monitoring: Promotion(PromotionGlobal.LOCATION_MONITORING)

    override val global: Contents.Global
        get() = PromotionGlobal

    /**
     * By default the dim is on and the title bar is off; GMC2 values for "useDim" and
     * "promotionFloatingBackButton" are passed through callbacks that set them on the config.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("useDim") { config, value ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .byGMC2Boolean("promotionFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    /**
     * Rebuilt on every read from the config stored by the last onLoadUrl, so before any load both
     * values come from a null config.
     */
    override val forcedConfig: WebViewConfig?
        get() = WebViewConfig()
            .strokeColor(promotionConfig?.strokeColor)
            .useDim(promotionConfig?.useDim)

    /**
     * True only when the first promotion is an image; a null or empty list gives false.
     */
    override val isShowInvisibly: Boolean
        get() = promotionList?.firstOrNull()?.let {
            it.contentsType == PromotionData.CONTENTS_TYPE_IMAGE
        } ?: false

    override fun onLoadUrl(context: Context): Contents.URLResult {
        // The range check comes first. For example, location 0 or 1500 returns the
        // invalid-location error, with the location's text as the format argument.
        if(location !in 1..1000) {
            // 범위에 해당하지 않는 location 값이 들어와 있을 경우
            return resultFactory.create(
                WebViewResult.ERROR_CODE_INVALID_LOCATION,
                format = location.toString()
            ).toUrlResult()
        }

        // Locations 801 to 900 skip the sign-in check, so 850 loads without it while 500 needs it;
        // a non-null check result ends loading with that result.
        if(location !in 801..900) {
            checkSignIn()?.let { return it }
        }

        // Only the main location consults the skip count.
        if (location == PromotionGlobal.LOCATION_MAIN) {
            checkSkipCount(context)?.let { return it }
        }

        // promotion 조회
        val result = WebViewUtil.toSync<PromotionResponse> { cont ->
            PromotionRequester.requestPromotion(location, fromDeepLink, object: PromotionRequester.OnResponsePromotionListener {
                override fun onResponse(
                    result: WebViewResult,
                    promotionList: List<PromotionData>?,
                    promotionConfig: PromotionConfig?
                ) {
                    cont.submit(PromotionResponse(result, promotionList, promotionConfig))
                }
            })
        }
        // These are stored even when the request fails; a null response stores null for both.
        promotionList = result?.promotionList
        promotionConfig = result?.config

        // A null response from toSync is treated as an unknown error. On RESULT_OK, the string
        // form of the list (the text "null" for a null list) is passed as the first URLResult
        // argument.
        val resultCode = result?.result ?: resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN)
        return if(resultCode == WebViewResult.RESULT_OK) {
            Contents.URLResult(result?.promotionList.toString(), null)
        } else {
            Contents.URLResult(resultCode)
        }
    }

    // 노출 로그 전송
    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        // With a controller of another type, the show log is sent with a null promotion and index
        // 0.
        val promotionController = controller as? PromotionController
        PromotionLog.sendShowLog(
            activity.applicationContext,
            promotionController?.currentPromotion,
            promotionController?.promotionIndex ?: 0)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return try {
            // A failed cast falls back to the generic ViewManager; getWebViewClient below follows
            // the same pattern.
            PromotionViewManager(controller as PromotionController, config)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            ViewManager(controller, config)
        }
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return try {
            PromotionWebViewClient(controller as PromotionController)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            NMWebViewClient(controller)
        }
    }

    override fun onReceivedBroadcast(
        activity: Activity,
        action: String,
        extras: Bundle,
        controller: WebViewController
    ): Boolean {
        // Missing extras give null strings. The action is reported as handled even if the
        // controller is not a PromotionController and nothing is forwarded.
        if(action == ACTION_PURCHASE_RESULT) {
            val resultCode = extras.getString("resultCode")
            val resultMessage = extras.getString("resultMessage")
            val productCode = extras.getString("productCode")

            (controller as? PromotionController)?.onReceivedPurchaseResult(resultCode, resultMessage, productCode)

            return true
        }
        return super.onReceivedBroadcast(activity, action, extras, controller)
    }

    /**
     * Written only by onLoadUrl; promotionList is readable within the module but can only be set
     * here.
     */
    private var promotionConfig: PromotionConfig? = null
    internal var promotionList: List<PromotionData>? = null
        private set

    /**
     * Bundles the three listener arguments into one value so they pass through toSync together.
     */
    private data class PromotionResponse(
        val result: WebViewResult,
        val promotionList: List<PromotionData>?,
        val config: PromotionConfig?
    )
}
