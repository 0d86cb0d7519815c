/*
 * Builds cookie-authenticated GET requests to a forum server and a forum API, and turns the JSON
 * replies into WebViewResult values or stored notice flags. getCookie assembles the required
 * session fields into a Cookie header and throws if any is missing. getExtensionCookie starts from
 * that header and adds optional fields, skipping each empty one with only a warning. getCafeId and
 * updateNoticeExist send their requests through HttpAsyncTask and report through callbacks; their
 * Sync variants block a worker thread in WebViewUtil.toSync until the callback fires.
 * updateNoticeExist keeps its result in the object's notice fields, which persist across calls.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import java.security.InvalidParameterException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object ForumNetwork {
    private val TAG = ForumNetwork::class.java.name

    /**
     * Compared case-insensitively with the reply's resultCode, so "success" matches as well.
     */
    private const val SUCCESS = "SUCCESS"

    /**
     * Builds every error result in getCafeId; only the success result is built directly.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCodeInternal)

    /*
        /api/game/{GAME_CODE}/information/exist
     */
    internal var isInitNoticeExist = false
    /**
     * Stays -1 until the first parsed notice reply. After that it holds the reply's "code", and
     * optInt turns a missing code into 0, which then counts as success.
     */
    internal var noticeExistReturnCode = -1
    /**
     * This field and noticeExistCafeId change only when the code is 0, so other codes and failures
     * leave the previous values in place.
     */
    internal var noticeExist = false
    internal var noticeExistCafeId: String? = ""

    /**
     * Fields are checked and appended in a fixed order, each ending in "; ", e.g. "callType=0;
     * NMGameCode=G; NMLanguage=en_US; NMPlayerID=P; NMGameToken=T; ". Missing game code, language
     * or player ID raises InvalidParameterException; a missing token raises IllegalStateException
     * instead.
     */
    @Throws(InvalidParameterException::class)
    private fun getCookie(): String {
        val nmGameCode = Configuration.getGameCode()
        val nmLanguage = Locale.getDefault().toString()
        val nmPlayerID = SessionImpl.getInstance().playerID
        val nmGameToken = SessionImpl.getInstance().gameToken

        val cookie = StringBuilder("callType=0; ")

        if (nmGameCode.isNullOrEmpty()) {
            Log.e(TAG,"Not Authenticated: NMGameCode is null")
            throw InvalidParameterException("NMGameCode is null")
        }
        cookie.append("NMGameCode=${nmGameCode}; ")

        if (nmLanguage.isNullOrEmpty()) {
            Log.e(TAG,"Not Authenticated: NMLanguage is null")
            throw InvalidParameterException("NMLanguage is null")
        }
        cookie.append("NMLanguage=${Locale.getDefault()}; ")

        if (nmPlayerID.isNullOrEmpty()) {
            Log.e(TAG,"Not Authenticated: NMPlayerID is null")
            throw InvalidParameterException("NMPlayerID is null")
        }
        cookie.append("NMPlayerID=" + nmPlayerID + "; ")

        if (nmGameToken.isNullOrEmpty()) {
            Log.e(TAG,"Not Authenticated: NMGameToken is null")
            throw IllegalStateException("Not Authenticated: NMGameToken is null")
        }
        cookie.append("NMGameToken=" + nmGameToken + "; ")

        val generateCookie = cookie.toString()

        // The cookie carries the game token, so only the event is logged
        Log.d(TAG,"generate cookie")
        return generateCookie
    }

    /**
     * Inherits getCookie's exceptions, because it starts from that header. The optional fields
     * never throw: each is appended in the order below only when it is non-empty, so the header
     * may hold any subset of them.
     */
    private fun getExtensionCookie(): String {
        val nmMarketType = Configuration.getMarket()
        val nmRegion = SessionImpl.getInstance().region
        val nmWorld = SessionImpl.getInstance().world
        val nmJoinedCountryCode = SessionImpl.getInstance().joinedCountryCode
        val nmCountryCode = SessionImpl.getInstance().countryCode
        // The character ID is read from NetworkExtensionCache under the "NMCharacterID" key, not
        // from the session.
        val nmCharacterID = NetworkExtensionCache.getInstance()["NMCharacterID"]
        val nmTimeZone = Utils.getTimeZoneOnLog()

        val cookie = StringBuilder(getCookie())

        when {
            nmMarketType.isNullOrEmpty() -> {
                Log.w(TAG,"NMMarketType is null")
            }
            else -> {
                cookie.append("NMMarketType=" + nmMarketType + "; ")
            }
        }

        when {
            nmRegion.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMRegion is null")
            }
            else -> {
                cookie.append("NMRegion=" + nmRegion + "; ")
            }
        }

        when {
            nmWorld.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMWorld is null")
            }
            else -> {
                cookie.append("NMWorld=" + nmWorld + "; ")
            }
        }

        when {
            nmJoinedCountryCode.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMJoinedCountryCode is null")
            }
            else -> {
                cookie.append("NMJoinedCountryCode=" + nmJoinedCountryCode + "; ")
            }
        }

        when {
            nmCountryCode.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMCountryCode is null")
            }
            else -> {
                cookie.append("NMCountryCode=" + nmCountryCode + "; ")
            }
        }

        when {
            nmCharacterID.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMCharacterID is null")
            }
            else -> {
                cookie.append("NMCharacterID=" + nmCharacterID + "; ")
            }
        }

        when {
            nmTimeZone.isNullOrEmpty() -> {
                Log.w(TAG,"Not Authenticated: NMTimeZone is null")
            }
            else -> {
                cookie.append("NMTimeZone=" + nmTimeZone + "; ")
            }
        }

        val generateCookie = cookie.toString()

        // The cookie carries the game token, so only the event is logged
        Log.d(TAG,"generate extensionCookie")
        return generateCookie
    }

    /**
     * Blocks the calling worker thread until getCafeId's callback submits a result; if toSync
     * yields null, the caller gets ERROR_CODE_UNKNOWN instead.
     */
    @WorkerThread
    fun getCafeIdSync(): WebViewResult {
        return WebViewUtil.toSync { cont: Continuation<WebViewResult> ->
            getCafeId { cont.submit(it) }
        } ?: resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN)
    }

    @UiThread
    internal fun getCafeId(onGetCafeId: (WebViewResult) -> Unit) {
        // With no server URL configured, the callback runs at once, before any request is sent.
        if (ForumConfig.getForumServerUrl().isEmpty()) {
            onGetCafeId(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
            return
        }

        // Appends two path segments to the configured base, so a base ending in /forum becomes
        // /forum/cafe/officialCafeId.
        val forumServerUrl = Uri.parse(ForumConfig.getForumServerUrl())
            .buildUpon()
            .appendPath("cafe")
            .appendPath("officialCafeId")
            .build()
            .toString()

        val task = HttpAsyncTask(forumServerUrl, "GET")
        // getCookie runs before execute, so if it throws, no request is sent and onGetCafeId is
        // never called.
        task.addHeader("Cookie", getCookie())
        task.execute(object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, body: String?) {
                // Send error message
                if (!result.isSuccess) {
                    onGetCafeId(resultFactory.create(WebViewResult.ERROR_CODE_NETWORK_ERROR, format = "result not success | $result"))
                    return
                }

                var jsonObject: JSONObject
                try {
                    // A null body is parsed as "", which throws JSONException and is reported as a
                    // parsing failure together with the body text.
                    jsonObject = JSONObject(body ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onGetCafeId(resultFactory.create(WebViewResult.ERROR_CODE_JSON_PARSING_FAILED, format = body ?: ""))
                    return
                }

                val resultCode = jsonObject.optString("resultCode")

                if(resultCode.equals(SUCCESS, true)) {
                    // Code 0 with the cafe ID as data; a reply without cafeId yields "" through
                    // optString.
                    onGetCafeId(WebViewResult(0, "", jsonObject.optString("cafeId")))
                }
                else {
                    val resultMessage = jsonObject.optString("resultMessage")
                    // The server's code and message are folded into the error text, e.g.
                    // "resultCode != SUCCESS | [FAIL] reason".
                    onGetCafeId(resultFactory.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE, format = "resultCode != SUCCESS | [$resultCode] $resultMessage"))
                }
            }
        })
    }

    /**
     * The callback carries no data, so callers read the outcome from the notice fields once this
     * returns.
     */
    @WorkerThread
    fun updateNoticeExistSync() {
        WebViewUtil.toSync { cont: Continuation<Unit> ->
            updateNoticeExist { cont.submit(Unit) }
        }
    }

    /**
     * Every path that reaches the request or skips it calls the callback exactly once: empty URL,
     * network failure, or after parsing, whether or not the parse worked. An exception from
     * getExtensionCookie escapes before the callback runs.
     */
    @UiThread
    fun updateNoticeExist(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request updateNoticeExist")

        if (ForumConfig.getForumApiUrl().isEmpty()) {
            Log.d(TAG, "forumApiUrl is empty")

            callback?.invoke()
            return
        }

        val forumApiUrl = Uri.parse(ForumConfig.getForumApiUrl())
            .buildUpon()
            .appendPath("api")
            .appendPath("game")
            .appendPath(Configuration.getGameCode())
            .appendPath("information")
            .appendPath("exist")
            .build()
            .toString()

        HttpAsyncTask(
            forumApiUrl,
            "GET"
        ).apply {
            addHeader("Cookie", getExtensionCookie())
        }.execute(object : HttpAsyncTask.HttpAsyncTaskListener{
            override fun onReceive(result: Result, body: String?) {
                // Send error message
                if (!result.isSuccess) {
                    // A failed request leaves all notice fields unchanged, including
                    // isInitNoticeExist.
                    callback?.invoke()
                    return
                }

                try {
                    JSONObject(body ?: "").apply {
                        noticeExistReturnCode = optInt("code")
                        // Only code 0 marks the state as initialised and copies exist and cafeId;
                        // optBoolean gives false when exist is missing.
                        if (noticeExistReturnCode == 0) {
                            isInitNoticeExist = true
                            noticeExist = optBoolean("exist")
                            noticeExistCafeId = optString("cafeId")
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed body is only logged; the fields keep their earlier values and
                    // the callback below still runs.
                    e.printStackTrace()
                }

                callback?.invoke()
            }
        })
    }
}
