/*
 * Builds and dispatches the deep links that a web view page triggers. Callback, close, reward and
 * purchase URIs are assembled with Uri.Builder, and the start* methods act on incoming URIs. Most
 * handlers funnel into startDeepLink, which hands URIs in the game's own scheme to
 * ActivityManager.onNewIntent and launches any other scheme as an ACTION_VIEW activity. The scheme
 * strings are read from ConfigurationImpl on every access, so they follow the current game code.
 * Copy, paste and reward talk back to the page through the clipboard, WebViewBroadcast and
 * javascript: URLs loaded into the WebView.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils
import java.net.URISyntaxException

internal object WebViewDeepLinkUtil {
    private val TAG = WebViewDeepLinkUtil::class.java.name

    const val HOST_APP_EVENT = "app.event.manager"
    const val HOST_CURRENT_KIT = "nmwebview"
    const val PATH_RUN = "run"
    const val PATH_SHOW = "show"
    const val PATH_PURCHASE = "purchase"
    const val PATH_REWARD = "reward"
    const val PATH_COPY = "copy"
    const val PATH_PASTE = "paste"
    const val SCHEME_INTENT = "intent"
    const val SCHEME_MARKET = "market"

    /**
     * This is recomputed on each read; with no configuration instance or no game code it is just
     * the prefix, and game code abc gives nmabc.
     */
    val SCHEME: String
        get() = "nm${ConfigurationImpl.getInstance()?.gameCode ?: ""}"

    val SCHEME_IAP: String
        get() = "nmiap${ConfigurationImpl.getInstance()?.gameCode ?: ""}"

    /**
     * Every slash is stripped from uriValue before a case-insensitive compare, so "/Run" matches
     * "run". A null uriValue matches only a null checkValue.
     */
    fun matches(uriValue: String?, checkValue: String?): Boolean {
        return uriValue?.replace("/", "")
            .equals(checkValue, ignoreCase = true)
    }

    /**
     * The result is nm<gameCode>://app.event.manager/purchase?resultCode=0, and it is logged at
     * info level.
     */
    fun getRewardedUri(): Uri {
        val builder: Uri.Builder = Uri.Builder()
        // Format : nmgameCode://host/path?resultCode=0
        builder.scheme(SCHEME)
            .authority(HOST_APP_EVENT)
            .path(PATH_PURCHASE)
            .appendQueryParameter("resultCode", "0")

        val uri: Uri = builder.build()
        com.zalvovan.Log.i(TAG, uri.toString())
        return uri
    }

    /**
     * Puts the purchase path in the authority slot of the nmiap scheme. Because that scheme
     * differs from SCHEME, startDeepLink sends the result to startActivity rather than
     * ActivityManager.
     */
    private fun getPurchaseUri(trackingId: String, productCode: String): Uri {
        val builder = Uri.Builder()
        // Format : nmiapgameCode://host/path?storeType=market&gameCode=gameCode
        // &productCode=productCode&playerId=playerId&trackingId=trackingId&pMode=WV
        // &callbackUri=host/path
        builder.scheme(SCHEME_IAP)
            .authority(PATH_PURCHASE)

        // Unlike the SCHEME getters, these reads assume the configuration and session singletons
        // already exist.
        val config: ConfigurationImpl = ConfigurationImpl.getInstance()

        builder.appendQueryParameter("storeType", config.market)
        builder.appendQueryParameter("gameCode", config.gameCode)
        builder.appendQueryParameter("productCode", productCode)

        val session: SessionImpl = SessionImpl.getInstance()

        builder.appendQueryParameter("playerId", session.playerID)
        builder.appendQueryParameter("trackingId", trackingId)
        builder.appendQueryParameter("pMode", "WV")

        // The purchase result is addressed back to app.event.manager/purchase, the same host and
        // path that getRewardedUri uses.
        builder.appendQueryParameter(
            "callbackUri", WebViewDeepLinkUtil.HOST_APP_EVENT + "/"
                    + WebViewDeepLinkUtil.PATH_PURCHASE
        )

        // Every key cached in NetworkExtensionCache is forwarded after the fixed parameters. A
        // null key set adds nothing, and a key equal to a fixed name appears twice in the query.
        val param: NetworkExtensionCache = NetworkExtensionCache.getInstance()
        val keySet: MutableSet<String>? = param.keySet()
        if (keySet != null) {
            for (key in keySet) {
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key))
            }
        }

        // worldId is appended only when the session holds a non-empty world.
        val worldId: String? = session.world
        if (!worldId.isNullOrEmpty()) {
            builder.appendQueryParameter("worldId", worldId)
        }

        val uri: Uri = builder.build()
        com.zalvovan.Log.i(TAG, uri.toString())
        return uri
    }

    /**
     * Gives nm<gameCode>://<kitName>/callback and logs it.
     */
    fun getCallbackUri(kitName: String): Uri {
        // Format : nmgameCode://host/path
        val callbackUri: Uri = Uri.Builder()
            .scheme(SCHEME)
            .authority(kitName)
            .path("callback")
            .build()

        com.zalvovan.Log.i(TAG, callbackUri.toString())
        return callbackUri
    }

    /**
     * A null closeId becomes an empty value, so the closeId key is always present.
     */
    fun getCloseUri(kitName: String, closeId: String?): Uri {
        // Format : nmgameCode://host/path?closeId=closeId
        val callbackUri: Uri = Uri.Builder()
            .scheme(SCHEME)
            .authority(kitName)
            .path("close")
            .appendQueryParameter("closeId", closeId ?: "")
            .build()

        com.zalvovan.Log.i(TAG, callbackUri.toString())
        return callbackUri
    }

    /**
     * A null url is parsed as an empty string, whose Uri has no scheme, so the overload below logs
     * an error and starts nothing.
     */
    fun startDeepLink(context: Context?, url: String?) {
        val uri = Uri.parse(url ?: "")
        startDeepLink(context, uri)
    }

    /**
     * A null context returns first, then a scheme-less URI; only after both checks is an
     * ACTION_VIEW intent built.
     */
    fun startDeepLink(context: Context?, uri: Uri) {
        if (context == null) {
            com.zalvovan.Log.w(TAG, "context is null")
            return
        }
        val scheme = uri.scheme
        if (scheme == null) {
            com.zalvovan.Log.e(TAG, "invalid uri : $uri")
            return
        }

        com.zalvovan.Log.v(TAG, "deeplink : $uri")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, while
        // an Activity context launches into its own task.
        if (context is Activity) {
            // NOP
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // insert Deeplink if it is own game schema, otherwise start activity.
        if (scheme == WebViewDeepLinkUtil.SCHEME) {
            // Links in the game's own scheme are delivered in-process through ActivityManager
            // instead of going through the system.
            ActivityManager.getInstance().onNewIntent(intent)
        } else {
            // Any failure to resolve or start the activity is swallowed after a stack trace, so
            // callers get no signal.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false with nothing shown for a null or empty game code. Otherwise it fetches
     * gameInfoUrl from the session and lets DialogUtil offer to run or install the game, passing
     * adKey and runnable through unchanged.
     */
    fun startRunDeepLink(
        activity: Activity,
        gameCode: String?,
        adKey: Int = 0,
        runnable: Runnable? = null
    ): Boolean {
        com.zalvovan.Log.d(TAG, "/run gameCode:$gameCode")

        if (gameCode.isNullOrEmpty()) {
            com.zalvovan.Log.d(TAG, "/run gameCode is null or empty")
            return false
        }
        val session = SessionImpl.getInstance()
        // The !! throws if no session instance exists.
        val apiUrl = session!!.getUrl("gameInfoUrl")
        DialogUtil.showRunOrInstallGame(activity, apiUrl, gameCode, adKey, runnable)
        return true
    }

    /**
     * The url parameter goes through startDeepLink, so its scheme decides between in-game delivery
     * and an external activity. True means only that a url was present.
     */
    fun startShowDeepLink(activity: Activity, uri: Uri): Boolean {
        val url = uri.getQueryParameter("url")

        com.zalvovan.Log.d(TAG, "/show url:loadUrl")
        if (url.isNullOrEmpty()) {
            com.zalvovan.Log.d(TAG, "/show url is null or empty")
            return false
        }

        startDeepLink(activity, url)
        return true
    }

    /**
     * Returns false for a missing productCode. Otherwise trackingId and productCode are folded
     * into the nmiap purchase URI and launched.
     */
    fun startPurchaseDeepLink(
        activity: Activity,
        uri: Uri,
        trackingId: String
    ): Boolean {
        val productCode = uri.getQueryParameter("productCode")

        if (productCode.isNullOrEmpty()) {
            com.zalvovan.Log.d(TAG, "/purchase productCode is null or empty")
            return false
        }

        startDeepLink(activity, WebViewDeepLinkUtil.getPurchaseUri(trackingId, productCode))

        return true
    }

    /*
     * nmXXXX://nmwebview/reward?callback=cbRewarded
     *  =>
     *  javascript:cbRewarded();
     */
    fun startRewardDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        // The rewarded broadcast goes out first, whatever the callback is. The JavaScript call
        // follows only when the callback passes Utils.isCallbackName and a web view is attached.
        WebViewBroadcast.send(
            activity.applicationContext,
            WebViewBroadcast.ACTION_CALL_ON_REWARDED
        )

        val rewardCallback = uri.getQueryParameter("callback")
        if (Utils.isCallbackName(rewardCallback) && webView != null) {
            webView.loadUrl("javascript:$rewardCallback()")
        }
    }

    /*
     * nmXXXX://nmwebview/copy?text=copyText
     *
     * Copies copyText to the system clipboard as plain text
     */
    fun startCopyDeepLink(context: Context?, uri: Uri) {
        // An empty or absent text leaves the clipboard untouched. A null context or missing
        // clipboard service makes the copy a silent no-op.
        val copyText = uri.getQueryParameter("text")
        com.zalvovan.Log.v("copyText", copyText)

        if (!copyText.isNullOrEmpty()) {
            val clipboardManager: ClipboardManager? = context
                ?.getSystemService(Context.CLIPBOARD_SERVICE)
                as? ClipboardManager

            val clipData = ClipData.newPlainText("simple text", copyText)
            clipboardManager?.setPrimaryClip(clipData)
        } else {
            com.zalvovan.Log.w(TAG, "copyText is null or empty")
        }
    }

    /*
     * nmXXXX://nmwebview/paste?callback=callback
     *                                          clipData
     *                                              ^
     * javascript:callback('clipData') <---------------
     */
    fun startPasteDeepLink(
        context: Context,
        webView: WebView?,
        pasteCallback: String?
    ) {
        // The clipboard is read before the callback check, even when that check then returns.
        val clipData: String? = Utils.getClipData(context)
        com.zalvovan.Log.v(TAG, "/paste callback: $pasteCallback")
        // callback js Method is required
        if (!Utils.isCallbackName(pasteCallback)) {
            com.zalvovan.Log.d(TAG, "callback is null or empty")
            return
        }

        // clipData is not null or empty
        if (!clipData.isNullOrEmpty()) {
            // escape for use inside a single-quoted JavaScript string
            val escapedClipData = clipData
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
            // Backslashes are escaped before quotes and line breaks so that the later escapes are
            // not doubled; clipboard text a'b reaches the page as callback('a\'b'). A null webView
            // drops the call.
            webView?.loadUrl("javascript:$pasteCallback('$escapedClipData')")
        } else {
            com.zalvovan.Log.w(TAG, "clipData is null or empty")
        }
    }

    // Starts an app event deep link, then requests the web view to close with RESULT_OK
    fun startAppEventDeepLink(
        activity: Activity,
        uri: Uri, trackingId: String
    ) {
        // The deep link starts before the close request, so closing follows the launch or the
        // in-game delivery.
        startDeepLink(activity, uri)
        WebViewBroadcast.requestClose(WebViewResult.RESULT_OK, trackingId)
    }

    // Not own URI.
    fun startOtherKitDeepLink(
        activity: Activity,
        uri: Uri,
        closeKitName: String,
        callbackKitName: String,
        trackingId: String
    ) {
        val otherDeepLink = uri.buildUpon()
            .appendQueryParameter("close", closeKitName)
            .appendQueryParameter("closeId", trackingId)
            .appendQueryParameter("callback", callbackKitName)
            .build()

        startDeepLink(activity, otherDeepLink)
    }

    // intent:// scheme; falls back to browser_fallback_url or the market page
    fun startIntentDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        // intent is declared outside the try so that the ActivityNotFoundException handler can
        // read its extras and package.
        var intent: Intent? = null
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector and adding CATEGORY_BROWSABLE leaves resolution to
            // browsable activities matched by action and data, not to a component named in the
            // URI.
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
            val fallbackUrl = intent?.getStringExtra("browser_fallback_url")
            if (fallbackUrl != null && Utils.isWebUrl(fallbackUrl)) {
                webView?.loadUrl(fallbackUrl)
                return
            }

            val packageName = intent?.getPackage()
            if (!packageName.isNullOrEmpty()) {
                startDeepLink(activity, "${SCHEME_MARKET}://details?id=$packageName")
                return
            }
        }
    }
}
