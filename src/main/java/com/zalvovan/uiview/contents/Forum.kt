/*
 * Builds the forum page address for one of three forum kinds and forwards the page's log events as
 * platform logs. onLoadUrl checks sign-in and the configured forum URL. It then resolves a target
 * address for the type: a fetched cafe id, a game-code-and-guild path, or the intro notice cafe
 * gated by session flags and display checks. It then wraps that address as redirect_url of the
 * session's oven URL with common cookies attached. The web view client turns sendlog links into
 * logs, and onOpened records the time that sendCloseLog reads when the view closes.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * type selects the branch in onLoadUrl, and guildId is used for the guild path and to pick
 * forumType in the close log; the private constructor leaves the nested subclasses as the only way
 * to create one.
 */
open class Forum private constructor(private val type: Int, private val guildId: String?) : Contents() {

    /**
     * Set after the first detail-6 page log, so that log is sent at most once per Forum instance
     * even if the page fires it again.
     */
    private var isSendOpenedLog = false
    /**
     * Millisecond stamp written in onOpened and read by sendCloseLog; it stays 0 until onOpened
     * runs.
     */
    private var openedTime: Long = 0

    override val global: Contents.Global
        get() = ForumGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()

    /**
     * Applied over the caller's config: title and controller bars are off, so the floating back
     * button is the visible way back.
     */
    override val forcedConfig: WebViewConfig? = WebViewConfig()
            .useTitleBar(false)
            .useControllerBar(false)
            .useDim(true)
            .strokeColor("#006DCD")
            .useFloatingBackButton(true)
            .useProgressBar(true)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    override fun onLoadUrl(context: Context): URLResult {
        // A non-null result means the sign-in check failed, and it is returned unchanged as the
        // load result.
        val signInResult = checkSignIn()
        if (signInResult != null)
            return signInResult

        // Every branch builds its target from this base URL, so an empty value stops loading
        // before any network call.
        if (ForumConfig.getForumWebViewUrl().isEmpty()) {
            Log.d(TAG, "forumWebViewUrl is empty")
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        val targetUrl: String
        when (type) {
            ForumGlobal.TYPE_OFFICIAL -> {
                val cafeIdResult = ForumNetwork.getCafeIdSync()
                // Code 0 uses data as the cafe id, so data "123" gives <base>/123, and data that
                // is not a String gives an empty segment. The failed-response code becomes
                // cafe-not-exist with "(code) message" as its format. Any other result is returned
                // as is.
                when (cafeIdResult.resultCode) {
                    0 -> targetUrl = makeCafeIdUrl(cafeIdResult.data as? String ?: "")
                    resultFactory.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE).resultCode ->
                        return toUrlResult(resultFactory.create(
                            WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST,
                            format = "(" + cafeIdResult.resultCode + ") " + cafeIdResult.message))
                    else ->
                        return toUrlResult(cafeIdResult)
                }
            }

            // The segment is game code, underscore and guild id, so game code G and guild 42 give
            // <base>/G_42.
            ForumGlobal.TYPE_GUILD ->
                targetUrl = Uri.parse(ForumConfig.getForumWebViewUrl())
                    .buildUpon()
                    .appendPath(Configuration.getGameCode() + "_" + guildId)
                    .build()
                    .toString()

            ForumGlobal.TYPE_INTRO -> {
                val sessionImpl = SessionImpl.getInstance()
                // The intro is gated by the session value forumIntroEnable, compared
                // case-insensitively with "true"; any other value stops loading with the
                // intro-disabled result.
                if (!sessionImpl.getUrl("forumIntroEnable").equals("true", ignoreCase = true))
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE))

                // Opens from a deep link bypass the skip-count and do-not-show-today checks;
                // otherwise either check can end loading with its own result.
                if (!fromDeepLink) {
                    var checkResult = checkSkipCount(context)
                    if (checkResult != null)
                        return checkResult

                    checkResult = checkDoNotShowToday(context, ForumConfig.getForumWebViewUrl())
                    if (checkResult != null)
                        return checkResult
                }
                if (ForumConfig.getForumApiUrl().isEmpty()) {
                    Log.d(TAG, "forumApiUrl is empty")
                    return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
                }

                // The notice state is fetched only when not yet initialised; ForumGlobal clears
                // that flag on session init, language change and some session updates, which
                // forces a fresh fetch here.
                if (!ForumNetwork.isInitNoticeExist)
                    ForumNetwork.updateNoticeExistSync()

                // A non-zero return code from the notice fetch is reported with that code in the
                // message, before noticeExist is read.
                if (ForumNetwork.noticeExistReturnCode != 0) {
                    return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE, format = "returnCode : " + ForumNetwork.noticeExistReturnCode))
                }

                if (!ForumNetwork.noticeExist)
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY))

                val cafeId = ForumNetwork.noticeExistCafeId
                if (cafeId.isNullOrEmpty())
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST))

                targetUrl = makeCafeIdUrl(cafeId)
            }

            else ->
                return toUrlResult(resultFactory.create(
                    WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                    format = type.toString()))
        }

        // All branches converge here: the forum address is not loaded directly but passed as
        // redirect_url to the session's oven URL.
        val oven = SessionImpl.getInstance().getUrl("ovenUrl")
        if (oven.isNullOrEmpty()) {
            Log.w(TAG, "ovenUrl is null")
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }
        val uriBuilder = Uri.parse(oven).buildUpon()
        uriBuilder.appendQueryParameter("redirect_url", targetUrl)
        uriBuilder.appendQueryParameter("callType", "0")
        // Each common cookie becomes a query parameter, and entries with a null value are left
        // out.
        for ((key, value) in SessionImpl.getInstance().commonCookies) {
            value?.let { uriBuilder.appendQueryParameter(key, it) }
        }
        return URLResult(uriBuilder.build().toString(), null)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ForumViewManager(controller, config)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Missing parameters default to 0, 0 and an empty JSON object, so a bare sendlog link
             * parses but sends nothing, because 0 is not LOG_ID.
             */
            private fun sendLog(uri: Uri) {
                val logId = uri.getQueryParameter("logId") ?: "0"
                val logDetailId = uri.getQueryParameter("logDetailId") ?: "0"
                val logDes = uri.getQueryParameter("logDes") ?: "{}"

                try {
                    val id = Integer.parseInt(logId)
                    val detailId = Integer.parseInt(logDetailId)
                    val logDesc = Utils.toMap(JSONObject(logDes))

                    // Only links carrying LOG_ID are forwarded; detail 6 gets trackingId added and
                    // goes out once, every other detail goes out each time.
                    if (id == LOG_ID) {
                        if (detailId == 6) {
                            if (!isSendOpenedLog) {
                                logDesc["trackingId"] = trackingId
                                this@Forum.sendLog(id, detailId, logDesc)
                                isSendOpenedLog = true
                            }
                        } else {
                            this@Forum.sendLog(id, detailId, logDesc)
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }

            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                // The link is logged only when WebViewDeepLinkUtil.matches accepts its scheme
                // against SCHEME, its host against nmwebview and its path against sendlog.
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                        && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                        && WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                    sendLog(uri)
                }
                // Logging does not consume the link; the base client still decides how the URL is
                // handled.
                return super.onPageLoading(view, url)
            }
        }
    }

    private fun sendLog(logId: Int, logDetailId: Int, logDesc: Map<String, Any?>) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDesc)
    }

    override fun onOpened(activity: Activity, controller: BaseWebViewController) {
        super.onOpened(activity, controller)
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        // The close log is sent before the base close handling runs.
        sendCloseLog()
        return super.onClosed(activity, controller, eventResult)
    }

    private fun sendCloseLog() {
        val logId = LOG_ID
        val gameCode = ConfigurationImpl.getInstance().gameCode
        // A guild forum reports 20; Official and Intro both pass a null guildId and report 10.
        val forumType = if (guildId == null) 10 else 20
        val pid = SessionImpl.getInstance().playerID
        val callType = 0
        val remainTime = openedTime - System.currentTimeMillis()
        val trackingId = trackingId

        val logDesc = hashMapOf<String, Any?> (
            "gameCode" to gameCode,
            "forumType" to forumType,
            "pid" to pid,
            "callType" to callType,
            "remainTime" to remainTime,
            "trackingId" to trackingId
        )
        // Close events use detail 7 under the same LOG_ID that page links must carry.
        LogImpl.getInstance().sendPlatformLog(logId, 7, logDesc)
    }

    /**
     * Appends the cafe id as one encoded path segment, so base <base> and id 123 give <base>/123.
     */
    private fun makeCafeIdUrl(cafeId: String): String {
        return Uri.parse(ForumConfig.getForumWebViewUrl())
            .buildUpon()
            .appendPath(cafeId)
            .build()
            .toString()
    }

    class Official : Forum(ForumGlobal.TYPE_OFFICIAL, null)

    class Guild(guildId: String?) : Forum(ForumGlobal.TYPE_GUILD, guildId)

    class Intro : Forum(ForumGlobal.TYPE_INTRO, null)

    companion object {
        private val TAG = Forum::class.java.name

        /**
         * Page sendlog links are forwarded only with this id, and the close log is sent under it
         * too.
         */
        private const val LOG_ID = 600
    }
}
