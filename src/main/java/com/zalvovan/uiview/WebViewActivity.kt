package com.zalvovan.uiview

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.uiview.internal.WebViewDialog

/**
 * Opens a loaded [WebView] on the host activity as an internal WebViewDialog.
 */
internal object WebViewActivity {
    fun start(activity: Activity, webView: WebView, listener: OnWebViewEventListener) {
        val contents = webView.contents
        val failed = when {
            activity.isFinishing -> webView.resultFactory.create(WebViewResult.ERROR_CODE_ACTIVITY_IS_FINISHING)
            WebViewDialog.isShowing(contents) -> webView.resultFactory.create(WebViewResult.ERROR_CODE_ALREADY_SHOWING)
            else -> null
        }
        if (failed != null) {
            Log.w(WebView.TAG, failed.message)
            listener.onEvent(WebViewState.FAILED, failed)
            return
        }

        val dialog = WebViewDialog(activity, contents, listener, webView.buildConfig())
        // An invisible show only creates the dialog; its controller shows it once the page is ready.
        if (contents.isShowInvisiblyInternal) dialog.create() else dialog.show()
    }
}
