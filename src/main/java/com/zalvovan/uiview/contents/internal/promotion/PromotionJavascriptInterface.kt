package com.zalvovan.uiview.contents.internal.promotion

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView

/**
 * The "native" object of one promotion's page. Its close and doNotShowToday act only while that
 * promotion is the one on screen.
 */
internal class PromotionJavascriptInterface(
    nmWebView: NMWebView,
    webView: WebView,
    private val promotionController: PromotionController,
    viewManager: PromotionViewManager,
    private val index: Int,
    target: NMWebView,
    promotion: PromotionData?
) : NMJavascriptInterface(webView, promotionController) {
    @JavascriptInterface
    override fun close() = runOnMain {
        if (index == promotionController.promotionIndex) promotionController.onClickClose()
    }

    @JavascriptInterface
    override fun doNotShowToday() = runOnMain {
        if (index == promotionController.promotionIndex) promotionController.doNotShowToday()
    }
}
