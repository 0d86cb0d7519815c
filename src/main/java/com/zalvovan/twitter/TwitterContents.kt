package com.zalvovan.twitter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Result
import com.zalvovan.twitter.uiview.TwitterWebViewClient
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * Twitter's authorize page for a request token. The callback nm<gameCode>://nmwebview/twittercallback
 * is read by TwitterWebViewClient and closes the page with: code 1 and the callback's query when
 * it holds oauth_token and oauth_verifier, else the failure's code with its sub code as data.
 * A page closed by the user closes with code 0.
 */
class TwitterContents(private val requestToken: String) : Contents() {
    override val global: Global
        get() = TwitterContentsGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()

    private var callbackResult: WebViewResult? = null

    override fun onLoadUrl(context: Context): URLResult {
        val url = Uri.parse(TwitterNetwork.getApiUrl() + "/oauth/authorize").buildUpon()
            .appendQueryParameter("oauth_token", requestToken).build().toString()
        return URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        val callback = TwitterWebViewClient(controller.activity, null) { result: Result, resultString: String? ->
            callbackResult = if (result.isSuccess) {
                WebViewResult(1, result.message, resultString)
            } else {
                WebViewResult(result.code, result.message, result.detailCode)
            }
        }
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // Caught before the web-view kit's own links, which would take it for an unknown one.
                if (url != null && isMatchedUrl(url, WebViewDeepLinkUtil.SCHEME, "nmwebview", "twittercallback")) {
                    return callback.shouldOverrideUrlLoading(view, url)
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        return callbackResult ?: eventResult
    }
}
