/*
 * Decides whether the signed-in player must complete real-name authentication and, if so, shows
 * the page the server names. The static checkAuthentication validates session, configuration and
 * country, POSTs to the judge endpoint, sorts the reply into a WebViewResult and hands the
 * "resultData" object to a listener. An instance reads the same "instructions" shape from its
 * authData: onLoadUrl opens the first instruction's url, and onClosed posts that instruction's
 * ruleName and the traceId to the report endpoint. Both requests build their base URL from the
 * session's "china_rnauth_url" entry.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import org.json.JSONException
import org.json.JSONObject

/**
 * [Contents] implementation class for ChinaRNAuth
 * @property global [Global] is a utility object for ChinaRNAuth
 * @property defaultConfig Default configuration of ChinaRNAuth
 * @property forcedConfig Forced configuration of ChinaRNAuth
 */
@InternalClass
class ChinaRNAuth internal constructor(private val authData: JSONObject?): Contents() {

    /**
     * Listener for [checkAuthentication] callback
     */
    interface OnCheckAuthenticationListener {
        /**
         * This method is called when checking authentication is complete
         * @param result counting and identity authentication request result
         * @param authData If the data is received from the server, it is delivered. Otherwise, the value is null.
         */
        fun onCheckedAuthentication(result: WebViewResult, authData: JSONObject?)
    }

    /**
     * @suppress
     */
    companion object {
        /**
         * Lazily built and bound to ChinaRNAuthGlobal.contentsCodeInternal, so every result made
         * through it shares that contents code.
         */
        private val resultFactory by lazy { WebViewResult.Factory(ChinaRNAuthGlobal.contentsCodeInternal) }

        private val TAG = ChinaRNAuth::class.java.name

        /**
         * Query identity authentication status of users
         * Check users if they need real-name authentication.
         * @param onCheckAuthenticationListener listener for callback after checking
         * @throws JSONException data parsing error, no occurrence in general
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun checkAuthentication(onCheckAuthenticationListener: OnCheckAuthenticationListener) {
            // Each later check runs only while this is null, so the first failure found is the one
            // reported.
            var checkError: WebViewResult? = null

            var rnauthUrl: String? = null
            val gameToken = SessionImpl.getInstance()?.gameToken
            if (gameToken.isNullOrEmpty()) {
                checkError = resultFactory.create(WebViewResult.ERROR_CODE_NOT_SIGN_IN)
            }

            val playerID: String? = SessionImpl.getInstance()?.playerID
            if (checkError == null && playerID.isNullOrEmpty()) {
                checkError = resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_PID)
            }

            val gameCode: String? = Configuration.getGameCode()
            if (checkError == null && gameCode.isNullOrEmpty()) {
                checkError = resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_GAME_CODE)
            }

            // The nullable equals with ignoreCase yields false when the session or the
            // "aos_rnauth" entry is null, so a missing flag counts as disabled.
            val active: Boolean = SessionImpl.getInstance()?.getUrl("aos_rnauth").equals("true", true)
            if (checkError == null && !active) {
                checkError = WebViewResult(3, "RNAuth is disabled", null)
            }

            val joinedCountryCode: Boolean = SessionImpl.getInstance()?.joinedCountryCode.equals("CN", true)

            val countryCode: Boolean = SessionImpl.getInstance()?.countryCode.equals("CN", true)

            // Both the joined and the current country must be CN; for example, joined "CN" and
            // current "US" gives code 2.
            if (checkError == null && (!joinedCountryCode || !countryCode)) {
                checkError = WebViewResult(2, "countryCode not CN", null)
            }

            if (checkError == null) {
                rnauthUrl = SessionImpl.getInstance()?.getUrl("china_rnauth_url")
                if (rnauthUrl.isNullOrEmpty()) {
                    checkError = resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL)
                }
            }

            // On any validation failure the listener is called synchronously with null authData,
            // and no request is sent.
            if (checkError != null) {
                onCheckAuthenticationListener.onCheckedAuthentication(checkError, null)
                return
            }

            // For base URL R and player P, this posts to "R/judge/login/P".
            val url: String = "$rnauthUrl/judge/login/$playerID"

            val body = JSONObject()
            body.put("userType", "user")

            val asyncTask = HttpAsyncTask(url, "POST")
            asyncTask.addHeader("Accept", "application/json")
            asyncTask.addHeader("DeviceOs", "android")
            asyncTask.addHeader("GameCode", gameCode)
            asyncTask.addHeader("UserIP", SessionImpl.getInstance()?.clientIP)

            // The listener runs when the HTTP task finishes, so the caller receives its result
            // asynchronously.
            asyncTask.execute(body, HttpAsyncTask.HttpAsyncTaskListener { result, content ->
                var webViewResult: WebViewResult
                var authData: JSONObject? = null

                if (!result.isSuccess) {
                    webViewResult = resultFactory.create(WebViewResult.ERROR_CODE_FAILED_RESPONSE, data = result.code, format = "result not success | $url | ${result.message}")
                } else {
                    var data: JSONObject? = null
                    try {
                        // Null content becomes "", which fails to parse; the caught exception
                        // leaves data null and it is reported as a parse failure below.
                        data = JSONObject(content?: "")
                    } catch (ignore: JSONException) {
                    }

                    if (data == null || data.length() == 0) {
                        webViewResult = resultFactory.create(WebViewResult.ERROR_CODE_JSON_PARSING_FAILED, format = content ?: "")
                    } else {
                        // A missing "errorCode" defaults to 0 and is treated as success.
                        val errorCode = data.optInt("errorCode", 0)
                        if (errorCode != 0) {
                            webViewResult = resultFactory.create(WebViewResult.ERROR_CODE_JSON_PARSING_FAILED)
                            // Keeps the parse-failure result code but uses the server's
                            // errorMessage plus the raw reply as the message and the server
                            // errorCode as data.
                            webViewResult = WebViewResult(webViewResult.resultCode, "${data.optString("errorMessage")?: ""}\n$content", errorCode)
                        } else {
                            // From here on the listener gets this object, even when it is empty
                            // and reported as an error.
                            authData = data.optJSONObject("resultData")
                            if (authData == null || authData.length() == 0) {
                                webViewResult = resultFactory.create(WebViewResult.ERROR_CODE_JSON_PARSING_FAILED, format = "resultData is empty\n$content")
                            } else {
                                // No "instructions" array counts as zero, which means the player
                                // is already authenticated (code 1); one or more means
                                // authentication is needed (code 0).
                                val instructionsCount = authData.optJSONArray("instructions")?.length()?: 0
                                if (instructionsCount > 0) {
                                    webViewResult = WebViewResult(0, "", data)
                                } else {
                                    webViewResult = WebViewResult(1, "Already authenticated", data)
                                }
                            }
                        }
                    }
                }

                // authData is null unless the reply parsed with errorCode 0 and held a
                // "resultData" object.
                onCheckAuthenticationListener.onCheckedAuthentication(webViewResult, authData)
            })
        }
    }

    override val global: Contents.Global
        get() { return ChinaRNAuthGlobal }

    /**
     * Default configuration of ChinaRNAuth
     */
    override val defaultConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor().byGMC2Boolean("commonWebViewFloatingBackButton") { config, gmc2Value ->
        Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")

        //Floating back button is not used in the common webview.
        config.useFloatingBackButton(gmc2Value)
    }

    /**
     * Forcing configuration of ChinaRNAuth
     */
    override val forcedConfig: WebViewConfig? = WebViewConfig()
            .useTitleBar(true)
            .useDim(false)
            .useFloatingBackButton(false)
            .useControllerBar(false)
            .useProgressBar(true)
            .useNotShowToday(false)
            .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Chooses the URL to open: the sign-in check's result comes first, then a missing authData,
     * then the first instruction's url.
     */
    override fun onLoadUrl(context: Context): Contents.URLResult {
        // If checkSignIn returns a result, loading stops with it.
        checkSignIn()?.let {
            return it
        }

        if (authData == null) {
            return resultFactory.create(WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA).toUrlResult()
        }

        val instructions = authData.optJSONArray("instructions")
        // Only the first instruction is used; a missing array or a non-object first element leads
        // to the empty-instruction result.
        val instruction = instructions?.optJSONObject(0)
        instruction?.let { instructionsItem ->
            val url: String = instructionsItem.optString("url")
            // optString gives "" for a missing "url", so that case returns the empty-URL error.
            if (url.isNullOrEmpty()) {
                return resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL).toUrlResult()
            } else {
                return Contents.URLResult(url, null)
            }
        }?: return resultFactory.create(WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION).toUrlResult()
    }

    /**
     * The report request is started before the base class handles the close; its outcome does not
     * change the returned result.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        reportToTencent(activity)
        return super.onClosed(activity, eventResult)
    }

    /**
     * Sends a one-way report: the reply is only logged, and a missing base URL skips the request
     * after a warning.
     */
    private fun reportToTencent(context: Context) {
        Log.d(TAG, "report")
        val rnauthUrl = SessionImpl.getInstance().getUrl("china_rnauth_url")
        if (rnauthUrl.isNullOrEmpty()) {
            Log.w(TAG, WebViewResult.getErrorMessage(2))
            return
        }

        // With no player ID the path ends in "/execute/" with nothing after it.
        val playerID = Session.getInstance()?.playerID?: ""
        val url = "$rnauthUrl/report/execute/$playerID"

        val instructions = authData?.optJSONArray("instructions")
        val instructionsItem = instructions?.optJSONObject(0)

        val body = JSONObject()
        // ruleName comes from the first instruction and traceId from the top level of authData;
        // each is "" when missing.
        body.put("ruleName", instructionsItem?.optString("ruleName")?: "")
        body.put("traceId", authData?.optString("traceId")?: "")

        val asyncTask = HttpAsyncTask(url, "POST")
        asyncTask.addHeader("Accept", "application/json")
        asyncTask.addHeader("GameCode", Configuration.getGameCode())
        asyncTask.addHeader("DeviceOs", "android")
        // Takes the client IP from the device details, not from the session value used by
        // checkAuthentication.
        asyncTask.addHeader("UserIP", PlatformDetails.getClientIP(context))

        asyncTask.execute(body, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, content: String?) {
                Log.d(TAG, "$result\n$content")
            }
        })
    }
}
