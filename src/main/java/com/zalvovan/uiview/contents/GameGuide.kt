/*
 * Builds the game guide page URL for a web view. onLoadUrl returns early with an error result when
 * the sign-in check fails or the session has no "gameGuideUrl". Otherwise it appends the game code
 * as a path segment and, when a menuId was given, a "#cont/<menuId>" fragment. Outside deep links,
 * the do-not-show-today check runs on that final URL before it is returned.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult

class GameGuide @JvmOverloads constructor(private var menuId: String? = null) : Contents() {

    companion object {
        private val TAG: String = GameGuide::class.java.name
    }

    override val global: Global
        get() = GameGuideGlobal

    /**
     * The title bar is off by default. The byGMC2Boolean callback for
     * "gameGuideFloatingBackButton" passes its value straight to useFloatingBackButton.
     */
    override val defaultConfig: WebViewConfig =
        WebViewConfig()
            .useTitleBar(false)
            .byGMC2StrokeColor()
            .byGMC2Boolean("gameGuideFloatingBackButton") { config, value ->
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
                config.useFloatingBackButton(value)
            }

    override val adjustResize: Boolean = false

    override fun onLoadUrl(context: Context): URLResult {
        val session: SessionImpl = SessionImpl.getInstance()

        // Sign-in is checked before any URL work, and any non-null result from checkSignIn ends
        // loading with that result.
        val signInError: URLResult? = checkSignIn()
        if (signInError != null) {
            return signInError
        }

        val gameGuideUrl: String? = session.getUrl("gameGuideUrl")
        if (gameGuideUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        // The fragment is added to the built string, not through the Uri builder. For example, a
        // gameGuideUrl ending in /guide, game code G1 and menuId 7 give .../guide/G1#cont/7.
        val url: String = Uri.parse(gameGuideUrl)
            .buildUpon()
            .appendPath(ConfigurationImpl.getInstance().getGameCode())
            .build()
            .toString().let {
                if (!menuId.isNullOrEmpty()) {
                    it + "#cont/" + menuId
                } else {
                    it
                }
            }

        Log.d(TAG, "GameGuideUrl : $url")
        // Pages opened by deep link skip the do-not-show-today check, so they are always shown.
        if (!fromDeepLink) {
            val checkDoNotShowTodayError: URLResult? = checkDoNotShowToday(context, url)
            if (checkDoNotShowTodayError != null) {
                return checkDoNotShowTodayError
            }
        }

        return URLResult(url, null)
    }
}
