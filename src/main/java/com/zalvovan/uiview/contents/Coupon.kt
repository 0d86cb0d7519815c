/*
 * Loads the coupon events page built from the session's couponUrl. First it requires a non-empty
 * URL, then a signed-in user, then, outside deep links, a pass of the do-not-show-today check.
 * Only after all checks pass does it write session, game and locale values as cookies. Opening the
 * view sends a platform log holding the game code.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.util.Utils

import java.util.Locale

class Coupon : Contents() {
    companion object {
        val TAG = Coupon::class.java.name
        private const val LOG_ID = 102
    }

    override val global: Global
        get() = CouponGlobal

    override val defaultConfig: WebViewConfig = WebViewConfig()
        .byGMC2StrokeColor()
        .useFloatingBackButton(true)
        .byGMC2Boolean("couponFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    override fun onLoadUrl(context: Context): URLResult {
        // The safe call means a missing session instance gives a null url, which is reported as
        // the empty-url error rather than failing.
        val url = SessionImpl.getInstance()?.getUrl("couponUrl")
        if (url.isNullOrEmpty()) {
            return resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL).toUrlResult()
        }

        // This runs after the url check, so an empty url is reported even when signed out. A
        // non-null result from checkSignIn is returned unchanged.
        checkSignIn()?.let { return it }

        if (!fromDeepLink) {
            checkDoNotShowToday(context, url)?.let { return it }
        }

        // Cookies are written only once every check has passed, before the URL is handed back.
        setCouponCookie(context, url)

        // Two path segments are appended, keeping scheme, host and query. For example, a couponUrl
        // with path /base gives /base/coupon/events.
        val loadUrl =
            Uri.parse(url).buildUpon().appendPath("coupon").appendPath("events").build().toString()

        return URLResult(loadUrl, null)
    }

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    private fun sendOpenedLog() {
        hashMapOf(Pair("GameCode", Configuration.getGameCode())).let {
            // The map sent under LOG_ID 102 holds only GameCode.
            LogImpl.getInstance().sendPlatformLog(LOG_ID, 6, it)
        }
    }

    private fun setCouponCookie(context: Context, url: String?) {
        val sessionImpl = SessionImpl.getInstance()
        // channelingCode is fixed at "100". reference carries the base couponUrl, not the built
        // events URL.
        hashMapOf(
            Pair("marketType", Configuration.getMarket()),
            Pair("gameCode", Configuration.getGameCode()),
            Pair("gameToken", sessionImpl.gameToken),
            Pair("channelingCode", "100"),
            Pair("userId", sessionImpl.playerID),
            Pair("reference", url),
            Pair("couponVersion", Configuration.getSDKVersion()),
            Pair("timeZone", Utils.getTimeZone()),
            Pair("NS_Lang", Locale.getDefault().toString()),
            Pair("NS_Region", sessionImpl.region)
        ).let {
            CookieUtil.setZalvovanCookies(context, it)
        }
    }
}
