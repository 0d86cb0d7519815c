/*
 * Routes a hybrid WebView's navigation and error callbacks. Each URL about to load goes through
 * onPageLoading, which classifies it with URLType.get and hands recognised links to
 * WebViewDeepLinkUtil or WebViewBroadcast instead of letting the WebView load them. Page lifecycle
 * events are forwarded to BaseWebViewController. The isError flag connects them: onPageStarted
 * clears it, onReceiveError sets it, and onPageFinished reports it. URLType checks the deep-link
 * scheme first, then the intent and market schemes, and only then the older string patterns.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

import com.zalvovan.util.Utils
import java.util.Locale

/**
 * Web View Client
 */
open class NMWebViewClient(protected val controller: BaseWebViewController) : WebViewClient() {
    /** Page Error 수신 여부 */
    var isError = false
        /**
         * Only this class and its subclasses can write the flag, so it tracks the start/error
         * sequence handled below.
         */
        protected set

    @CallSuper
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.v(TAG, "onPageStarted : $url")
        // Reset before notifying the controller, so an error from the previous page is not
        // reported again in this load's onPageFinished.
        isError = false
        controller.onPageStarted(view, url, favicon)
    }

    /**
     * Both overloads are final and funnel into onPageLoading, so subclasses customise routing
     * there. A true result stops the WebView from loading the URL; otherwise the base
     * WebViewClient decides.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : ${request?.url?.toString()}")
        // A null request passes a null url, which makes onPageLoading return false.
        return onPageLoading(view, request?.url?.toString()) || super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * String-based overload with the same routing as the request-based one above.
     */
    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return onPageLoading(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Hybrid App Scheme 처리
     *
     * @param view WebView
     * @param url URL
     * @return TRUE - 별도 처리, FALSE - 기존 방식 동일 처리
     */
    protected open fun onPageLoading(view: WebView?, url: String?) : Boolean {
        // Every guard returns false, which leaves the URL to normal WebView loading. An Activity
        // is required because each deep-link helper below is given one.
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }
        val activity = view.context as? Activity
        if (activity == null) {
            Log.w(TAG, "context is not Activity")
            return false
        }
        if (url.isNullOrEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        val uri = Uri.parse(url)
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }
        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")
        val scheme = uri.scheme
        // A URL without a scheme is never routed as a deep link.
        if (scheme.isNullOrEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        // Every recognised type sets matched, even UNKNOWN_DEEPLINK, which only logs. DEFAULT and
        // a null type fall to the else branch, so the WebView loads those URLs.
        var matched = false
        // contentsName is the prefix URLType.get expects for the old click pattern. For example, a
        // deep-link-scheme URL with host nmwebview and a path matching run yields RUN, and its
        // gamecode query parameter is passed on.
        when (URLType.get(url, controller.contentsName)) {
            URLType.SHOW ->  {
                matched = true
                WebViewDeepLinkUtil.startShowDeepLink(activity, uri)
            }
            URLType.RUN -> {
                matched = true
                WebViewDeepLinkUtil.startRunDeepLink(activity, uri.getQueryParameter("gamecode"))
            }
            URLType.PURCHASE -> {
                matched = true
                WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
            }
            URLType.REWARD -> {
                matched = true
                WebViewDeepLinkUtil.startRewardDeepLink(activity, uri, view)
            }
            URLType.COPY -> {
                matched = true
                WebViewDeepLinkUtil.startCopyDeepLink(activity, uri)
            }
            URLType.PASTE ->  {
                matched = true
                WebViewDeepLinkUtil.startPasteDeepLink(activity, view, uri.getQueryParameter("callback"))
            }
            URLType.APP_EVENT -> {
                matched = true
                WebViewDeepLinkUtil.startAppEventDeepLink(activity, uri, controller.trackingId)
            }
            URLType.OTHER_KIT -> {
                matched = true
                WebViewDeepLinkUtil.startOtherKitDeepLink(activity, uri, controller.contentsName, controller.callbackKitName, controller.trackingId)
            }
            URLType.INTENT -> {
                matched = true
                WebViewDeepLinkUtil.startIntentDeepLink(activity, uri, view)
            }
            URLType.MARKET -> {
                matched = true
                WebViewDeepLinkUtil.startDeepLink(activity, uri)
            }
            URLType.OLD_SHOW -> {
                matched = true
                Log.d(TAG, "click event")
                WebViewDeepLinkUtil.startDeepLink(activity, uri.getQueryParameter("url"))
            }
            URLType.OLD_RUN -> {
                matched = true
                Log.d(TAG, "RUN WINDOW")
                WebViewDeepLinkUtil.startRunDeepLink(activity, url.substring(url.indexOf(RUN_URL) + RUN_URL.length))
            }
            URLType.OLD_REWARD -> {
                matched = true
                Log.d(TAG, "showViewListener.onRewarded")
                // The broadcast is sent before any redirect, so reward listeners are notified even
                // when no action parameter is present.
                WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
                val actionIndex = url.indexOf(ACTION_STRING)
                if (actionIndex > -1) {
                    val js = url.substring(actionIndex + ACTION_STRING.length)
                    Log.d("shouldOverrideUrlLoading - substring", js)
                    if (Utils.isWebUrl(js)) {
                        view.loadUrl(js)
                    }
                }
            }
            URLType.OLD_PASTE -> {
                matched = true
                // A fixed callback name is used here instead of a callback query parameter.
                WebViewDeepLinkUtil.startPasteDeepLink(activity, view, "inputApply")
            }
            URLType.OLD_WEB_SHOP -> {
                matched = true
                WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId)
            }
            URLType.UNKNOWN_DEEPLINK -> {
                matched = true
                val path = uri.path
                // The link is consumed either way; the warning only marks the case where the path
                // is missing.
                if (path.isNullOrEmpty()) {
                    Log.w(TAG, "path is null or empty")
                }
            }
            else -> {

            }
        }
        return matched
    }

    @CallSuper
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.v(TAG, "onPageFinished : $url")
        // CookieUtil.sync runs before the controller is notified. isError tells the controller
        // whether onReceiveError fired since the last onPageStarted.
        CookieUtil.sync()
        controller.onPageFinished(view, url, isError)
        (view as? NMWebView)?.title = view?.title
        super.onPageFinished(view, url)

        // Above KitKat, the layer type is reapplied after every finished page from the contents'
        // hardware-acceleration setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val layerType = if (controller.contents.isHardwareAcceleration) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_SOFTWARE
            view?.setLayerType(layerType, null)
        }
    }

    /**
     * Every call on this overload reaches onReceiveError, without any frame filtering.
     */
    override final fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onReceiveError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override final fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // "!= false" treats a null request as main frame. Subresource errors, such as a failed
        // image, do not set isError. A null error is reported with code 0.
        if (request?.isForMainFrame != false) {
            onReceiveError(view, error?.errorCode ?: 0, error?.description?.toString(), request?.url?.toString())
        }
        super.onReceivedError(view, request, error)
    }

    /**
     * Error 수신
     *
     * @param view WebView
     * @param errorCode Error Code
     * @param description Error 메시지
     * @param failingUrl URL
     */
    @CallSuper
    protected open fun onReceiveError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    /**
     * URL Type
     */
    enum class URLType {
        /**
         * DEFAULT means no special handling. get returns null only for a null url or one without a
         * scheme.
         */
        DEFAULT,
        /** 딥링크 SHOW */
        SHOW,
        /** 딥링크 RUN */
        RUN,
        /** 딥링크 구매 */
        PURCHASE,
        /** 딥링크 보상 */
        REWARD,
        /** 딥링크 복사 */
        COPY,
        /** 딥링크 붙여넣기 */
        PASTE,
        /** 딥링크 앱 이벤트 */
        APP_EVENT,
        /** 딥링크 기타 KIT */
        OTHER_KIT,
        /** 딥링크 INTENT */
        INTENT,
        /** 딥링크 MARKET */
        MARKET,
        /** 구형 딥링크 SHOW */
        OLD_SHOW,
        /** 구형 딥링크 RUN */
        OLD_RUN,
        /** 구형 딥링크 보상 */
        OLD_REWARD,
        /** 구형 딥링크 쿠폰 등록 */
        OLD_PASTE,
        /** 구형 딥링크 상점 */
        OLD_WEB_SHOP,
        /** 알 수 없는 딥링크 */
        UNKNOWN_DEEPLINK;

        companion object {
            /**
             * Checks run in a fixed order and the first match wins, so a URL on the deep-link,
             * intent or market scheme never reaches the old string patterns below.
             */
            @JvmStatic
            fun get(url: String?, contentsName: String): URLType? {
                url ?: return null
                val uri = Uri.parse(url)
                uri.scheme ?: return null

                // On the deep-link scheme, host nmwebview selects a type by path, host
                // app.event.manager gives APP_EVENT, and any other host gives OTHER_KIT.
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                    return if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                        if (uri.path.isNullOrEmpty()) {
                            UNKNOWN_DEEPLINK
                        } else when {
                            WebViewDeepLinkUtil.matches(uri.path, "show") -> SHOW
                            WebViewDeepLinkUtil.matches(uri.path, "run") -> RUN
                            WebViewDeepLinkUtil.matches(uri.path, "purchase") -> PURCHASE
                            WebViewDeepLinkUtil.matches(uri.path, "reward") -> REWARD
                            WebViewDeepLinkUtil.matches(uri.path, "copy") -> COPY
                            WebViewDeepLinkUtil.matches(uri.path, "paste") -> PASTE
                            else -> UNKNOWN_DEEPLINK
                        }
                    } else {
                        if (WebViewDeepLinkUtil.matches(uri.host, "app.event.manager")) {
                            APP_EVENT
                        } else {
                            OTHER_KIT
                        }
                    }
                } else if (WebViewDeepLinkUtil.matches(uri.scheme, "intent")) {
                    return INTENT
                } else if (WebViewDeepLinkUtil.matches(uri.scheme, "market")) {
                    return MARKET
                }

                return if (url.startsWith(contentsName)
                    && uri.host == HOST_CLICK
                    && uri.path == PATH_DEEPLINK) {
                    OLD_SHOW
                } else if (url.startsWith("$SCHEME_COMMON_WEBSHOP")
                    && uri.host == HOST_CLICK ) {
                    OLD_WEB_SHOP
                } else if (url.contains("$RUN_URL")) {
                    OLD_RUN
                } else if (url.lowercase(Locale.ENGLISH).contains(REWARD_URL.lowercase(Locale.ENGLISH))) {
                    OLD_REWARD
                } else if (url.lowercase(Locale.ENGLISH).contains(ACTION_COUPON_INPUT.lowercase(Locale.ENGLISH))) {
                    OLD_PASTE
                } else {
                    DEFAULT
                }
            }
        }
    }

    /**
     * The scheme must always match, while a null targetHost or targetPath skips that check. For
     * example, isMatchedUrl(u, "intent") compares only the scheme.
     */
    protected fun isMatchedUrl(originUrl: String, targetScheme: String, targetHost: String? = null, targetPath: String? = null): Boolean {
        val originUri = Uri.parse(originUrl)
        if (!WebViewDeepLinkUtil.matches(originUri.scheme, targetScheme)) {
            return false
        }
        if (targetHost != null && !WebViewDeepLinkUtil.matches(originUri.host, targetHost)) {
            return false
        }
        return targetPath == null || WebViewDeepLinkUtil.matches(originUri.path, targetPath)
    }

    companion object {
        private val TAG = WebViewClient::class.java.name

        /**
         * Compared with == against uri.path, so the leading slash and exact case are required.
         */
        @Deprecated("v1.4.0")
        private const val PATH_DEEPLINK = "/deeplink"

        /** Click */
        @Deprecated("v1.4.0")
        const val HOST_CLICK = "click"

        /** run */
        @Deprecated("v1.4.0 \uac8c\uc784 \uc2e4\ud589 \ud615\ud0dc\uc758 url : http://[run]XX")
        const val RUN_URL = "run://"

        /** Common WebShop */
        @Deprecated("v1.4.0")
        const val SCHEME_COMMON_WEBSHOP = "commonwebshop"
        /**
         * Used only by the OLD_REWARD handler to find the redirect target.
         */
        @Deprecated("v1.4.0 \ubcf4\uc0c1\uc744 \ubc1b\uc744 url\ub97c redirect\uc2dc\ud0ac action key")
        private const val ACTION_STRING = "action="
        /**
         * Matched anywhere in the lowercased URL, not only in the path.
         */
        @Deprecated("v1.4.0 : \uc720\uc800\uac00 \ubcf4\uc0c1\uc744 \ubc1b\uc744 url")
        private const val REWARD_URL = "receiverewardok"
        /**
         * Like the reward marker, this is matched case-insensitively anywhere in the URL.
         */
        @Deprecated("v1.4.0 \ubd99\uc5ec\ub123\uae30 \ub525\ub9c1\ud06c")
        private const val ACTION_COUPON_INPUT = "couponinput"
    }
}
