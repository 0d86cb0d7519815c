package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The constructor is private, so outside code gets notices only through the nested Intro and
 * InGame classes, each with a fixed location.
 */
open class Notice private constructor(location: Int) : LocationContents(location) {

    companion object {
        private val TAG: String = Notice::class.java.name
    }

    override val global: Global
        get() = NoticeGlobal

    /**
     * Defaults are no title bar, dim on and floating back button on. The byGMC2Boolean callbacks
     * for "useGNB", "useDim" and "noticeFloatingBackButton" apply their values to the title bar,
     * dim and back button respectively.
     */
    override val defaultConfig: WebViewConfig =
        WebViewConfig()
            .useTitleBar(false)
            .useDim(true)
            .useFloatingBackButton(true)
            .byGMC2Boolean("useGNB") { config, value ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                config.useTitleBar(value)
            }
            .byGMC2Boolean("useDim") { config, value ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                config.useDim(value)
            }
            .byGMC2Boolean("noticeFloatingBackButton") { config, value ->
                Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }
            .byGMC2StrokeColor()

    /**
     * Set in milliseconds by onOpened and passed to the closed log. It stays 0 if onClosed runs
     * without onOpened.
     */
    private var openedTime: Long = 0

    override fun onLoadUrl(context: Context): URLResult {
        val signInError: URLResult? = checkSignIn()
        if (signInError != null) {
            return signInError
        }

        val session: SessionImpl = SessionImpl.getInstance()

        val noticeUrl: String? = session.getUrl("noticeUrl")
        if (noticeUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        // 인트로 공지
        if (location == NoticeGlobal.LOCATION_INTRO) {
            // These checks run only for intro notices not opened by deep link, and the first
            // non-null result ends loading. Unlike the game guide, do-not-show-today is keyed on
            // the base noticeUrl.
            if (!fromDeepLink) {
                val checkSkipCountError: URLResult? = checkSkipCount(context)
                if (checkSkipCountError != null) {
                    return checkSkipCountError
                }

                val checkDoNotShowError: URLResult? = checkDoNotShowToday(context, noticeUrl)
                if (checkDoNotShowError != null) {
                    return checkDoNotShowError
                }
            }

            // The count is fetched synchronously only while isInitNoticeCount is false. Otherwise
            // the stored returnCode and totalNoticeCount are used as they are.
            if (!NoticeGlobal.isInitNoticeCount) {
                NoticeGlobal.updateNoticeCountSync()
            }

            // Both 0 and -1 pass. Any other code, e.g. 5, ends loading with
            // ERROR_CODE_FAILED_RESPONSE carrying the text "returnCode : 5".
            if (NoticeGlobal.returnCode != 0 && NoticeGlobal.returnCode != -1) {
                // API 호출에 에러가 있을 경우
                return toUrlResult(resultFactory.create(
                    WebViewResult.ERROR_CODE_FAILED_RESPONSE,
                    null,
                    false,
                    null,
                    "returnCode : " + NoticeGlobal.returnCode,
                    "", null))
            }

            // Zero notices yields RESULT_CODE_NOTICE_EMPTY. InGame notices skip this and the count
            // checks.
            if (NoticeGlobal.totalNoticeCount == 0) {
                // 공지사항이 존재하지 않는 경우
                return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY))
            }
        }

        // For example, a noticeUrl ending in /notice with game code G1 becomes .../notice/G1/list.
        val url: String = Uri.parse(noticeUrl)
            .buildUpon()
            .appendPath(Configuration.getGameCode())
            .appendPath("list")
            .build()
            .toString()

        Log.v(TAG, "url :" + url)
        // Cookies are set before the URL is returned, so they are in place when the web view loads
        // it.
        val cookie: Map<String, String> = session.getCookieForPromotionView()
        CookieUtil.setZalvovanCookies(context, cookie)
        return URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null url is parsed as an empty string, so uri is never null.
                val uri = Uri.parse(url ?: "")
                var gameCode: String
                var packageName: String?
                if (url?.contains("run://") == true) {
                    Log.d(TAG, "RUN WINDOW")
                    val context = view?.context
                    if (context is Activity) {
                        packageName = null
                        if (url?.contains("?") == true) {
                            gameCode = url.substring(url.indexOf("run://") + "run://".length).split("?")[0]
                            // If the query cannot be read, the exception is caught and packageName
                            // stays null, which leads to the gameInfoUrl branch.
                            try {
                                packageName = uri.getQueryParameter("packageName")
                            } catch (e: UnsupportedOperationException) {
                                e.printStackTrace()
                            }

                            Log.v(TAG, "gameCode : $gameCode")
                            Log.v(TAG, "packageName : $packageName")

                            // Without a package name, the dialog gets the session's gameInfoUrl
                            // and the game code; otherwise it gets the package name. The run-game
                            // log is sent in both cases.
                            if (packageName.isNullOrEmpty()) {
                                // packageName 이 없는 경우 gameInfoUrl 을 사용합니다.
                                val gameInfoUrl: String =
                                    SessionImpl.getInstance()
                                        .getUrl("gameInfoUrl")
                                DialogUtil.showRunOrInstallGame(context, gameInfoUrl, gameCode, 0, null)
                            } else {
                                DialogUtil.showRunOrInstallGame(context, packageName, 0)
                            }
                            NoticeLog.sendRunGameLog(gameCode)
                        } else {
                            Log.d(TAG, "gameCode is null or empty")
                        }
                        return true
                    } else {
                        Log.w(TAG, "context is not Activity")
                        return false
                    }

                } else {
                    // Listed types are always logged. SHOW is logged only with a non-empty "url"
                    // query, RUN only with a non-empty "gamecode", and DEFAULT only for
                    // "mobileNotice" URLs other than this notice's own url. All of them then go to
                    // super.
                    when (URLType.get(url, NoticeGlobal.contentsName)) {
                        URLType.OLD_SHOW, URLType.OLD_REWARD, URLType.OLD_WEB_SHOP, URLType.OLD_PASTE, URLType.OTHER_KIT, URLType.MARKET, URLType.APP_EVENT -> NoticeLog.sendDeepLinkLog()
                        URLType.SHOW ->
                            if (!uri.getQueryParameter("url").isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        URLType.RUN ->
                            if (!uri.getQueryParameter("gamecode").isNullOrEmpty()) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        URLType.DEFAULT ->
                            if (url?.contains("mobileNotice") == true && url != this@Notice.url) {
                                NoticeLog.sendDeepLinkLog()
                            }
                        else -> {}
                    }
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onOpened(activity: Activity) {
        openedTime = System.currentTimeMillis()
    }

    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        // The open time goes out with the closed log before the parent decides the returned
        // result.
        NoticeLog.sendClosedLog(openedTime)
        return super.onClosed(activity, eventResult)
    }

    /**
     * Intro runs every check in onLoadUrl. InGame gets only the sign-in and URL checks.
     */
    class Intro : Notice(NoticeGlobal.LOCATION_INTRO)
    class InGame : Notice(NoticeGlobal.LOCATION_INGAME)
}
