/*
 * Contents that load the URL given to the constructor. The default config takes its stroke color
 * and floating back button setting from gmc2.
 */
package com.zalvovan.uiview.contents

import android.content.Context

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

class CommonWebView(url: String?) : Contents() {
    companion object {
        val TAG = CommonWebView::class.java.name
    }

    private val fixedUrl = url

    override val global: Global
        get() = CommonWebViewGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()
        .byGMC2Boolean("commonWebViewFloatingBackButton") { config, value ->
            Log.i(
                TAG,
                "Since a useFloatingBackButton was set from gmc2, this value is ignored"
            )
            // The gmc2 value is applied to useFloatingBackButton, and an info log notes it.
            config.useFloatingBackButton(value)
        }

    override fun onLoadUrl(context: Context): URLResult {
        if (!fromDeepLink) {
            // When not opened from a deep link, a non-null result from checkDoNotShowToday ends
            // loading early. A null url is checked as an empty string.
            checkDoNotShowToday(context, fixedUrl ?: "")?.let { return it }
        }
        // The constructor url is returned as is, even if null.
        return URLResult(fixedUrl, null)
    }
}
