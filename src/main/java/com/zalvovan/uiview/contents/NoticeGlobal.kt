/*
 * Holds the process-wide state for notice contents and maps deep-link locations to notice screens.
 * It turns the location read from a show-path URI into a Notice.Intro or Notice.InGame, and
 * reports any other value as invalid. It also keeps the total notice count, the return code and an
 * "initialized" flag, all filled in by a POST request to the webview server. Session callbacks
 * drive that state: a new session resets it, sign-in fetches it, and update actions 1 or 2 clear
 * the flag and fetch it again. updateNoticeCountSync lets worker-thread callers run the fetch
 * through WebViewUtil.toSync.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object NoticeGlobal: Contents.Global() {
    private val TAG = NoticeGlobal::class.java.name

    const val LOCATION_INTRO = 10001
    const val LOCATION_INGAME = 10002

    override val preferenceConfig = WebViewPreference.Config(
        "ZalvovanS.Notice",
        "ZalvovanS.NoticeSkipCount"
    )

    /**
     * Only 10001 and 10002 give a screen; any other location goes to onInvalidLocation and null is
     * returned, so no contents are shown.
     */
    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        return when(location) {
            LOCATION_INTRO -> {
                Notice.Intro()
            }
            LOCATION_INGAME -> {
                Notice.InGame()
            }
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

    override val contentsName: String = "notice"

    override val waitForGMC2Loaded: Boolean = true

    override val contentsCode: Int = 1

    internal var isInitNoticeCount: Boolean = false
    internal var totalNoticeCount: Int = 0
    /**
     * -99 is held before any successful response, and again whenever the response body cannot be
     * parsed into an object.
     */
    internal var returnCode: Int = -99

    /**
     * Clears the previous session's count so stale values are not read before the next fetch
     * completes.
     */
    override fun onInitializedSession() {
        isInitNoticeCount = false
        totalNoticeCount = 0
        returnCode = -99
    }

    override fun onSignedSession() {
        super.onSignedSession()
        updateNoticeCount()
    }

    override fun onUpdatedSession(actionCode: Int) {
        super.onUpdatedSession(actionCode)
        // Clearing the flag first means readers see the count as not initialized until the new
        // response arrives; other action codes leave the stored state as it is.
        if(actionCode == 1 || actionCode == 2) {
            isInitNoticeCount = false
            updateNoticeCount()
        }
    }

    @WorkerThread
    internal fun updateNoticeCountSync() {
        // The request callback submits Unit whether or not the request succeeded, so the wait ends
        // even on failure.
        WebViewUtil.toSync<Unit> { cont ->
            updateNoticeCount { cont.submit(Unit) }
        }
    }

    @UiThread
    private fun updateNoticeCount(callback: (()->Unit)? = null) {
        Log.d(TAG, "Request noticeCount")

        val baseUrl = SessionImpl.getInstance().getUrl("webviewUrl")
        val gameCode = Configuration.getGameCode()
        val market = Configuration.getMarket()

        // The URL is formed as baseUrl + "/mobileNotice/" + gameCode + "/getNoticeCount".
        val noticeCountUrl = StringBuffer()
            .append(baseUrl)
            .append("/mobileNotice/").append(gameCode)
            .append("/getNoticeCount")
            .toString()

        val params: MutableMap<String, String> = HashMap()
        params["marketType"] = market

        // A failed result leaves the previous count, code and flag unchanged, but the callback
        // still runs.
        HttpAsyncTask(noticeCountUrl, "POST").execute(params) { result, json ->
            if(result.isSuccess) {
                
                var jsonObject: JSONObject? = null
                try {
                    // A null body becomes an empty string, which JSONObject rejects with a
                    // JSONException; jsonObject then stays null, so the count becomes 0 and the
                    // code -99 while the flag is still set to true.
                    jsonObject = JSONObject(json ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                totalNoticeCount = jsonObject?.optInt("totalCount")?: 0
                returnCode = jsonObject?.optInt("rtnCode")?: -99
                isInitNoticeCount = true
            }

            callback?.invoke()
        }
    }
}
