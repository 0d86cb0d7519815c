/*
 * Intercepts page loads in a promotion web view and turns recognised URLs into native actions
 * instead of web navigation. A SKU-list or KakaoTalk URL is caught first. Otherwise the URL is
 * classified with URLType against the controller's contents name and sent to a show, run, purchase
 * or market handler. Those handlers send PromotionLog click or close events using the controller's
 * current promotion and index, read once per load. Returning true from onPageLoading stops the
 * load, and unhandled types fall through to the base client.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils

class PromotionWebViewClient(private val promotionController: PromotionController) : NMWebViewClient(promotionController) {

    companion object {
        private val TAG = PromotionWebViewClient::class.java.name
    }

    /**
     * Returns true when a handler took the URL. It returns false without checking anything if the
     * view, its context, or an Activity context is missing. APP_EVENT, OTHER_KIT and DEFAULT only
     * send logs and leave handledLoading false, so the base client still decides those.
     */
    override fun onPageLoading(view: WebView?, url: String?): Boolean {
        var handledLoading = false
        val context = view?.context
        context?.let {
            if (context as? Activity != null) {
                val activity = context as Activity
                val currentPromotion = promotionController.currentPromotion
                val promotionIndex = promotionController.promotionIndex
                // A null url is parsed as an empty string, so the checks below receive an empty
                // Uri instead of failing.
                val uri = Uri.parse(url ?: "")

                // These two checks run before URLType classification, so they take priority over
                // whatever type the URL would otherwise get.
                if (isSkuList(uri)) {
                    startSkuListDeepLink(activity, uri, view)
                    return true
                } else if (isKakaoTalk(uri)) {
                    startKakaoTalkDeepLink(activity, uri)
                    return true
                }

                // A null type dispatches nothing, and the load goes to the base client.
                val type = URLType.get(url, controller.contentsName)

                type?.let {
                    when (type) {
                        URLType.SHOW -> {
                            startShowDeepLink(activity, uri, currentPromotion, promotionIndex)
                            handledLoading = true
                        }
                        URLType.RUN -> {
                            startRunDeepLink(activity, uri, currentPromotion, promotionIndex)
                            handledLoading = true
                        }
                        URLType.PURCHASE -> {
                            startPurchaseDeepLink(activity, uri, currentPromotion, promotionIndex)
                            handledLoading = true
                        }
                        URLType.MARKET -> {
                            startMarketDeepLink(activity, url!!)
                            handledLoading = true
                        }
                        // Sends both a click and a close log, but the load still continues through
                        // the base client.
                        URLType.APP_EVENT -> PromotionLog.sendClickLog(currentPromotion, promotionIndex, PromotionLog.CLICK_TYPE_DEEPLINK).also {
                            PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEEPLINK)
                        }
                        URLType.OTHER_KIT -> PromotionLog.sendClickLog(currentPromotion, promotionIndex, PromotionLog.CLICK_TYPE_DEEPLINK)
                        // Logs a click only when the URL differs, ignoring case, from the
                        // promotion's own URL. This keeps the promotion page's own load out of the
                        // click count.
                        URLType.DEFAULT -> if (currentPromotion?.url.equals(url, true).not()) {
                            Log.d(TAG, "DEFAULT WINDOW")
                            PromotionLog.sendClickLog(currentPromotion, promotionIndex, PromotionLog.CLICK_TYPE_DEFAULT)
                        }
                        else -> {
                        }
                    }
                }

                if (handledLoading) {
                    return true
                }

                return super.onPageLoading(view, url)
            }
        }

        // Reached only when no Activity context was available, so this is always false.
        return handledLoading
    }

    private fun isSkuList(uri: Uri): Boolean {
        val url = uri.toString()
        return isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, "nmwebview", "skulist")
    }

    private fun isKakaoTalk(uri: Uri): Boolean {
        return WebViewDeepLinkUtil.matches(uri.scheme, "kakaotalk")
    }

    private fun startSkuListDeepLink(context: Context, uri: Uri, view: WebView) {
        // The stored SKU list is written into the page's sessionStorage under 'SkuList' before the
        // callback runs, so the callback can read it. An empty or null list skips that write, but
        // the callback still runs.
        val skuList = PromotionPreference.with(context).getSkuList()
        Log.d(TAG, "skuList: $skuList")
        if (!skuList.isNullOrEmpty()) {
            val skuListJS = "javascript:(function(){window.sessionStorage.setItem('SkuList','$skuList');})()"
            view.loadUrl(skuListJS)
        }

        val callback = uri.getQueryParameter("callback")
        // The page-supplied callback is executed only if Utils.isCallbackName accepts it.
        // Otherwise no script is run.
        if (Utils.isCallbackName(callback)) {
            view.loadUrl("javascript:$callback()")
        }
    }

    private fun startKakaoTalkDeepLink(activity: Activity, uri: Uri) {
        // If no app handles the kakaotalk URI, the market page for the KakaoTalk package is opened
        // instead. A second failure is only printed.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")))
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
        }
    }

    private fun startShowDeepLink(context: Context, uri: Uri, promotion: PromotionData?, promotionIndex: Int) {
        val url = uri.getQueryParameter("url")

        Log.d(TAG, "/show url:$url")

        // A missing or empty url parameter means no log and no navigation, yet onPageLoading still
        // returns true and blocks the load.
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "/show url is null or empty")
            return
        }

        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_SHOW)
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    private fun startRunDeepLink(activity: Activity, uri: Uri, promotion: PromotionData?, promotionIndex: Int) {
        val gameCode = uri.getQueryParameter("gamecode")

        Log.d(TAG, "/run gameCode:$gameCode")

        if (TextUtils.isEmpty(gameCode)) {
            Log.d(TAG, "/run gameCode is null or empty")
            return
        }

        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_RUN_GAME)
        // The lambda sends the run-game close log and closes the controller when
        // WebViewDeepLinkUtil calls it.
        WebViewDeepLinkUtil.startRunDeepLink(activity, gameCode, 0) {
            PromotionLog.sendCloseLog(promotion, promotionIndex, PromotionLog.CLOSE_TYPE_RUN_GAME)
            controller.close()
        }
    }

    private fun startPurchaseDeepLink(activity: Activity, uri: Uri, promotion: PromotionData?, promotionIndex: Int) {
        val productCode = uri.getQueryParameter("productCode")
        // This is assigned before productCode is validated, so every purchase request replaces the
        // previous callback. It becomes null when the parameter is absent or rejected.
        promotionController.purchaseCallback = uri.getQueryParameter("callback")?.takeIf { Utils.isCallbackName(it) }

        if (productCode.isNullOrEmpty()) {
            Log.d(TAG, "/purchase productCode is null or empty")

            // The error dialog uses locale-specific strings. If either resource is missing, only
            // the stack trace is printed and no dialog appears.
            val localeContext = WebViewUtil.getLocaleContext(activity)

            try {
                val weblinkError = localeContext.getString(Utils.getStringId(localeContext, "nm_webview_purchase_fail"))
                val weblinkConfirm = localeContext.getString(Utils.getStringId(localeContext, "nm_webview_confirm"))

                DialogUtil.showDialog(activity) {
                    it.setMessage(weblinkError)
                    it.setPositiveButton(weblinkConfirm, null)

                    it
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            return
        }

        // This shadows the incoming uri parameter with the built purchase URI.
        val uri = getPurchaseUri(promotion, productCode)

        WebViewDeepLinkUtil.startDeepLink(activity, uri)
        // The click log carries the product code and is sent after the purchase deep link has been
        // started.
        PromotionLog.sendClickLog(promotion, promotionIndex, PromotionLog.CLICK_TYPE_PURCHASE, productCode)
    }

    private fun startMarketDeepLink(context: Context, url: String) {
        WebViewDeepLinkUtil.startDeepLink(context, url)
    }

    /**
     * Builds a purchase deep link on the "iap" authority with the promotion's seq as both popupKey
     * and serviceKey. For example, seq 12, trackingId "abc" and productCode "p1" give path
     * purchase with productCode=p1, popupKey=12, trackingId=abc, type=PR,
     * purchaseResult=promotion, serviceType=PROMOTION and serviceKey=12. A null promotion yields
     * keys of 0 and an empty trackingId.
     */
    fun getPurchaseUri(promotion: PromotionData?, productCode: String): Uri {
        val seq = promotion?.seq ?: 0
        val uri = Uri.Builder()

        uri.scheme(WebViewDeepLinkUtil.SCHEME)
        uri.authority("iap")
        uri.path("purchase")
        uri.appendQueryParameter("productCode", productCode)
        uri.appendQueryParameter("popupKey", seq.toString())
        uri.appendQueryParameter("trackingId", promotion?.trackingId ?: "")
        uri.appendQueryParameter("type", "PR")
        uri.appendQueryParameter("purchaseResult", "promotion")
        uri.appendQueryParameter("serviceType", "PROMOTION")
        uri.appendQueryParameter("serviceKey", seq.toString())

        val result = uri.build()
        Log.i(TAG, result.toString())

        return result
    }
}
