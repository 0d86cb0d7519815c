/*
 * Runs a self-certification web page and turns its outcome into a close result. onLoadUrl builds
 * the page address and a form-encoded POST body from session values. The custom web client watches
 * each navigated URL for the completion or error path and asks the view to close. onClosed then
 * reads the isSucceed flag, which only that client sets, to decide the final result. A platform
 * log goes out on open, on success, and on a close that did not succeed but carries an event
 * result.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class SelfCertification : Contents() {
    companion object {
        private val TAG = SelfCertification::class.java.name

        /**
         * Matched case-insensitively as a substring anywhere in the URL, so trailing query strings
         * or other prefixes still match.
         */
        private const val URL_PATH_SUCCESS = "/catchMobileSelfAuthComplete"
        private const val URL_PATH_FAILED = "/catchMobileSelfAuthError"

        /**
         * Detail ids passed as the second argument of sendPlatformLog.
         */
        private const val DETAIL_ID_OPENED = 30
        private const val DETAIL_ID_FAILED = 31
        private const val DETAIL_ID_SUCCEED = 32
    }

    /**
     * Set to true only by the web client on the success path and never reset within this class.
     * Once set, onClosed passes the event result through unchanged.
     */
    private var isSucceed = false

    override val global: Global
        get() = SelfCertificationGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    override val forcedConfig: WebViewConfig? = WebViewConfig()
            .useTitleBar(true)
            .useDim(false)
            .useFloatingBackButton(false)
            .useControllerBar(false)
            .useProgressBar(true)
            .useNotShowToday(false)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun onLoadUrl(context: Context): URLResult {
        val selfCertificationUrl = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        // A null or empty session URL returns the ERROR_CODE_EMPTY_URL result instead of a page
        // address.
        if (selfCertificationUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        // Two path segments are appended, so a base path of /a becomes /a/s3/mobileSelfAuth.
        val selfCertificationUri = Uri.parse(selfCertificationUrl).buildUpon().appendPath("s3").appendPath("mobileSelfAuth").build()
        // The builder holds only query parameters, so encodedQuery yields a percent-encoded
        // "gameCode=…&gameToken=…&playerId=…" string. A missing token or player id becomes an
        // empty value rather than being omitted. Kotlin's toByteArray encodes the string as UTF-8.
        val selfCertificationPostData = Uri.Builder()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", SessionImpl.getInstance().gameToken ?: "")
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID ?: "")
            .build()
            .encodedQuery?.toByteArray()

        return URLResult(selfCertificationUri.toString(), selfCertificationPostData)
    }

    override fun onOpened(activity: Activity) {
        sendLog(DETAIL_ID_OPENED)
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // Three cases apply. After success, eventResult is returned as is. Without success, a null
        // eventResult returns null with no log. Without success, a non-null eventResult sends the
        // failure log and is replaced by the canceled result.
        var result = eventResult
        if (!isSucceed) {
            if (eventResult != null) {
                sendLog(DETAIL_ID_FAILED)

                result = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
            }
        }

        return result
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object: NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // Branches are checked in order, so a URL containing both paths counts as success.
                // The value returned is always whatever the base client decides.
                when {
                    url.isNullOrEmpty() -> Unit

                    url.contains(URL_PATH_SUCCESS, true) -> {
                        Log.d(TAG, "Succeed self certification")
                        isSucceed = true

                        sendLog(DETAIL_ID_SUCCEED)

                        // Closes with no explicit result. onClosed still sees isSucceed set.
                        WebViewBroadcast.requestClose()
                    }

                    url.contains(URL_PATH_FAILED, true) -> {
                        Log.d(TAG, "Failed self certification")

                        WebViewBroadcast.requestClose(
                            resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED)
                        )
                    }
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    private fun sendLog(detailID: Int) {
        // Each log carries the game code and this content's trackingId, with a fixed first
        // argument of 1.
        val addSubParams = hashMapOf<String, String>().apply {
            put("GameCode", Configuration.getGameCode())
            put("TrackingId", trackingId)
        }

        LogImpl.getInstance().sendPlatformLog(1, detailID, addSubParams)
    }
}
