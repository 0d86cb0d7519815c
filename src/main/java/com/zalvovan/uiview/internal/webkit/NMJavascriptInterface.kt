package com.zalvovan.uiview.internal.webkit

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.uiview.internal.template.BaseWebViewController
import org.json.JSONObject

/**
 * The "native" object that pages call: window.native.close(), doNotShowToday(), getUserData() and
 * getTrackingId(). Pages call it on a WebView thread, so actions run on the main thread.
 */
open class NMJavascriptInterface(protected val webView: WebView, protected val controller: BaseWebViewController) {
    @JavascriptInterface
    open fun close() = runOnMain { controller.close() }

    @JavascriptInterface
    open fun doNotShowToday() = runOnMain { controller.doNotShowToday() }

    /** The data the game passed with WebViewConfig.addData, as a JSON object. */
    @JavascriptInterface
    fun getUserData(): String = JSONObject(controller.userData as Map<*, *>).toString()

    @JavascriptInterface
    fun getTrackingId(): String = controller.trackingId

    protected fun runOnMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
