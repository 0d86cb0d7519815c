/*
 * Holds the forum contents' shared type codes, contents code, name and preference keys, and its
 * session hooks. It turns a show deep link into an Official, Guild or Intro instance, or shows an
 * error dialog and returns null when the type or guild id is unusable. Its session and language
 * callbacks reset or refresh the notice state in ForumNetwork that Forum.onLoadUrl reads for the
 * intro. It also supplies a controller that drives the progress bar and error view from page
 * events.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.base.GameDetails
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object ForumGlobal : Contents.Global() {

    private val TAG = ForumGlobal::class.java.name

    /**
     * These values come from the deep link's type parameter, are passed to Forum's constructor and
     * pick its onLoadUrl branch.
     */
    const val TYPE_OFFICIAL = 1
    const val TYPE_GUILD = 2
    const val TYPE_INTRO = 3

    override val contentsCode: Int
        get() = 4

    override val contentsName: String
        get() = "forum"

    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.ForumWebView", "ZalvovanS.ForumWebViewSkipCount")

    /**
     * A language change only clears the init flag, so the notice state is fetched again on the
     * next intro load, not at once.
     */
    init {
        GameDetails.addListener { _, key, _, _ ->
            if (key == "language") {
                Log.d(TAG, "LANGUAGE CHANGED")
                ForumNetwork.isInitNoticeExist = false
            }
        }
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        var type = -9999
        try {
            val typeString = showPathUri.getQueryParameter("type")
            // parseInt also throws on the empty string used for a missing parameter, so absent and
            // non-numeric types are handled alike.
            type = Integer.parseInt(typeString ?: "")
        } catch (e: NumberFormatException) {
            // an unparsable type keeps -9999 and is reported as invalid below
        }

        when (type) {
            TYPE_OFFICIAL -> return Forum.Official()
            TYPE_GUILD -> {
                val guildId = showPathUri.getQueryParameter("guildId")
                // A guild forum needs a non-empty guildId; otherwise an error dialog is shown and
                // null is returned, so nothing opens.
                if (guildId.isNullOrEmpty()) {
                    val result = resultFactory.create(WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID,
                        fromDeepLink = true)
                    Log.w(TAG, result.message)
                    DialogUtil.showErrorDialog(activity, result.resultCode)
                    return null
                }
                return Forum.Guild(guildId)
            }
            TYPE_INTRO -> return Forum.Intro()
            else -> {
                val result = resultFactory.create(
                    WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                    fromDeepLink = true,
                    format = type.toString())
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
                return null
            }
        }
    }

    override fun getWebViewController(activity: Activity, dialog: Dialog, contents: Contents,
                                      listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {

            /**
             * Neither override calls the base implementation: the progress bar is shown on start
             * and hidden on finish, and the refresh/stop toggle is set to false both times.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val viewManager = viewManager
                viewManager.setProgressBarVisible(true)
                viewManager.syncControllerBarBackForward()
                viewManager.toggleRefreshStop(false)
            }

            override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
                val viewManager = viewManager
                viewManager.setProgressBarVisible(false)
                viewManager.syncControllerBarBackForward()
                viewManager.toggleRefreshStop(false)
                // The error view follows each finished page's isError flag, so a successful reload
                // hides it again.
                viewManager.setErrorViewVisible(isError)
            }

        }
    }

    /**
     * Clears the flag, the notice flag, the code (-1) and the cafe id, so the next intro load
     * fetches again before it reads them.
     */
    override fun onInitializedSession() {
        ForumNetwork.isInitNoticeExist = false
        ForumNetwork.noticeExist = false
        ForumNetwork.noticeExistReturnCode = -1
        ForumNetwork.noticeExistCafeId = ""
    }

    override fun onSignedSession() {
        super.onSignedSession()
        // Signing in starts a notice refresh without clearing the init flag first.
        ForumNetwork.updateNoticeExist()
    }

    override fun onUpdatedSession(actionCode: Int) {
        super.onUpdatedSession(actionCode)
        // Only action codes 1 and 2 clear the flag and refresh; other codes leave the notice state
        // as it is.
        if (actionCode == 1 || actionCode == 2) {
            ForumNetwork.isInitNoticeExist = false
            ForumNetwork.updateNoticeExist()
        }
    }
}
