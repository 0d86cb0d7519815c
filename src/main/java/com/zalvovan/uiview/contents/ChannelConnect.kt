/*
 * Decides whether the channel-connect web page may open for one of three locations, and returns
 * either its URL or a result that explains why not. For the default location, onLoadUrl runs a
 * chain of guards that read per-player exposure preferences, and it may block on a synchronous
 * HTTP status request whose reward statuses decide the outcome. The custom web view client catches
 * a connect deep link inside the page and sends it to startConnectDeepLink. That method connects
 * the session to an auth channel and shows a dialog whose text getString loads from resources.
 * onClosed writes the exposure date and count that later onLoadUrl calls check, so the two methods
 * share that per-player state.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of channel connect
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {
    companion object {
        internal val TAG = ChannelConnect::class.java.name
    }

    /**
     * This prefix goes before every result message this instance builds, so a result shows which
     * location produced it. An unrecognised location still gets a prefix, but onLoadUrl rejects it
     * before anything else.
     */
    private val resultMessagePrefix = when (location) {
        ChannelConnectGlobal.LOCATION_DEFAULT -> "DefaultLocation | "
        ChannelConnectGlobal.LOCATION_GUEST -> "GuestLocation | "
        ChannelConnectGlobal.LOCATION_LINK -> "LinkLocation | "
        else -> "UnknownLocation | "
    }

    /**
     * Each byGMC2Boolean call pairs a key with a lambda that applies the value read for that key,
     * replacing the hard-coded setting just before it. The stroke color uses byGMC2StrokeColor in
     * the same position.
     */
    override val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2Boolean("channel_connect_use_gnb") { config: WebViewConfig, value: Boolean ->
            Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            config.useTitleBar(value)
        }
        .useDim(true)
        .byGMC2Boolean("channel_connect_use_dim") { config: WebViewConfig, value: Boolean ->
            Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
            config.useDim(value)
        }
        .strokeColor("#5d5dc8")
        .byGMC2StrokeColor("channel_connect_stroke_color")
        .useFloatingBackButton(false)
        .byGMC2Boolean("channel_connect_floating_back_button") { config: WebViewConfig, value: Boolean ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    /**
     * The shared ChannelConnectGlobal object supplies the contents code used in result factories
     * and the location constants compared throughout.
     */
    override val global: Contents.Global
        get() = ChannelConnectGlobal

    /**
     * The checks run in a fixed order, and the first one that fails returns a result with no URL.
     * Only the paths that build a URLResult from getChannelConnectUrl let the page load.
     */
    override fun onLoadUrl(context: Context): Contents.URLResult {
        val resultFactory = WebViewResult.Factory(global.contentsCodeInternal, resultMessagePrefix)

        // An invalid location is rejected before the sign-in and preference checks, and its number
        // is formatted into the message.
        if (location != ChannelConnectGlobal.LOCATION_DEFAULT && location != ChannelConnectGlobal.LOCATION_GUEST && location != ChannelConnectGlobal.LOCATION_LINK) {
            return toUrlResult(
                resultFactory.create(
                    WebViewResult.ERROR_CODE_INVALID_LOCATION,
                    format = location.toString()
                )
            )
        }

        // A non-null value from checkSignIn is a finished blocking result and is returned
        // unchanged.
        checkSignIn(resultMessagePrefix)?.let {
            return it
        }

        // When the page is opened from a deep link, this skips the do-not-show-today check, so
        // only the other guards apply.
        if (fromDeepLink.not()) {
            checkDoNotShowToday(
                context,
                ChannelConnectConfig.getChannelConnectDomain(),
                resultMessagePrefix
            )?.let { return it }
        }

        if (ChannelConnectConfig.getChannelConnectUrl().isEmpty()) {
            return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
        }

        when (location) {
            ChannelConnectGlobal.LOCATION_DEFAULT -> {
                if (ChannelConnectConfig.isDefaultLocationEnabled().not()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED
                        )
                    )
                }

                // A player id is required because the exposure count and date are stored per
                // player.
                val playerId = SessionImpl.getInstance()?.playerID
                if (playerId.isNullOrEmpty()) {
                    return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_PID))
                }

                // Example: with a maximum of 3 and a stored count of 3, this returns
                // IMPRESSION_EXCEED with "3 / 3". onClosed raises the count after each
                // default-location close.
                val exposedCount = ChannelConnectPreference.getExposedCount(context, playerId)
                if (exposedCount >= ChannelConnectConfig.getMaxDefaultLocationCount()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED,
                            format = "$exposedCount / ${ChannelConnectConfig.getMaxDefaultLocationCount()}"
                        )
                    )
                }

                // The "yyyyMMdd" pattern with Locale.US produces a fixed digit format whatever the
                // device locale, so it compares as a string with the stored date. The date is
                // taken in the device's time zone.
                val exposedDate = ChannelConnectPreference.getExposedDate(context, playerId)
                val todayDate =
                    SimpleDateFormat(
                        "yyyyMMdd",
                        Locale.US
                    ).format(Date())
                if (exposedDate == todayDate) {
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY))
                }

                // A player with no connected channel sees the page without a status request,
                // because there is no reward status to check yet.
                if (ChannelConnectChannelManager.isConnectedAnyChannel().not()) {
                    return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
                }

                // This blocks the calling thread until the HTTP callback has delivered its result.
                val result: WebViewResult = getChannelConnectStatusSync()

                val dataObject = result.data
                // Failed requests, parse errors and a non-zero errorCode all produce a result
                // whose data is not a JSONObject. Such a result is passed through as-is, so the
                // page does not load.
                if (dataObject !is JSONObject) {
                    return Contents.URLResult(result)
                }

                val resultData = dataObject.optJSONObject("resultData")
                // A missing resultData or channelRewards gives an empty array. The loop then does
                // not run, isAlreadyClaimedAll stays true, and the empty list counts as all
                // rewards claimed.
                val channelRewards = resultData?.optJSONArray("channelRewards") ?: JSONArray()
                var isAlreadyClaimedAll = true
                var i = 0
                // The loop stops at the first reward whose status is empty or is neither "R" nor
                // "E", ignoring case. Example: ["R","e"] keeps the flag true; ["R","X"] clears it
                // at index 1.
                while (i < channelRewards.length()) {
                    val channelRewardObject = channelRewards.optJSONObject(i)
                    val channelRewardStatus = channelRewardObject.optString("status")
                    if (channelRewardStatus.isNullOrEmpty()) {
                        isAlreadyClaimedAll = false
                        break;
                    }
                    val isClaimedOrExpired =
                        channelRewardStatus.equals("R", true)
                                || channelRewardStatus.equals("E", true)
                    if (isClaimedOrExpired.not()) {
                        isAlreadyClaimedAll = false
                        break
                    }
                    ++i
                }

                if (isAlreadyClaimedAll) {
                    // Saving the maximum as the count makes later calls stop at the impression
                    // check, before any network request.
                    ChannelConnectPreference.saveExposedCount(
                        context,
                        playerId,
                        ChannelConnectConfig.getMaxDefaultLocationCount()
                    )
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD))
                }

                return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }
            // The link location skips the enablement, count, date and reward checks entirely.
            ChannelConnectGlobal.LOCATION_LINK -> {
                return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }
            ChannelConnectGlobal.LOCATION_GUEST -> {
                // The guest location is only for players with no connected channel. This
                // connection check runs before the enablement flag.
                if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST))
                }

                if (ChannelConnectConfig.isGuestLocationEnabled().not()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED
                        )
                    )
                }

                return Contents.URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }
            else -> return toUrlResult(resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN))
        }
    }

    /**
     * WebViewUtil.toSync turns the callback API into a blocking call by submitting the callback's
     * result to the continuation. A null return becomes an unknown-error result.
     */
    @WorkerThread
    private fun getChannelConnectStatusSync(): WebViewResult {
        return WebViewUtil.toSync { cont: Continuation<WebViewResult> ->
            getChannelConnectStatus { result -> cont.submit(result) }
        } ?: resultFactory.create(WebViewResult.ERROR_CODE_UNKNOWN)
    }

    /**
     * Each branch below calls onReceive exactly once with either an error result or the parsed
     * body. The empty-domain case answers at once, without a request.
     */
    @UiThread
    private fun getChannelConnectStatus(onReceive: (WebViewResult) -> Unit) {
        Log.d(TAG, "Request /channelreward/status")

        val resultFactory = WebViewResult.Factory(ChannelConnectGlobal.contentsCodeInternal, resultMessagePrefix)
        if (ChannelConnectConfig.getChannelConnectDomain().isEmpty()) {
            onReceive.invoke(resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL))
            return
        }

        // A domain D becomes D/channelreward/status. The query parameters are passed to execute
        // separately.
        val uri = Uri.parse(ChannelConnectConfig.getChannelConnectDomain())
            .buildUpon()
            .appendPath("channelreward")
            .appendPath("status")
            .build()
        val url = uri.toString()

        // The map allows null values because game code and player id are not checked here.
        val queryParameters = hashMapOf<String, String?>(
            "gameCode" to Configuration.getGameCode(),
            "playerId" to SessionImpl.getInstance().playerID,
            "os" to "AOS",
            "localeCode" to Locale.getDefault().toString()
        )

        // characterId and channels are added only when non-empty, so the server gets the key only
        // when there is a value.
        val characterId = ChannelConnectConfig.getCharacterId()
        if (characterId.isNullOrEmpty().not()) {
            queryParameters["characterId"] = characterId
        }

        val channels = ChannelConnectChannelManager.getConnectedChannels()
        if (channels.isEmpty().not()) {
            queryParameters["channels"] = channels
        }

        val task = HttpAsyncTask(url, "GET")
        task.addHeader("Accept", "application/json")
        task.execute(queryParameters, object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, contentBody: String?) {
                if (!result.isSuccess) {
                    val message = "(${result.code}) ${result.message}"
                    onReceive.invoke(
                        resultFactory.create(
                            WebViewResult.ERROR_CODE_FAILED_RESPONSE,
                            data = result.code,
                            format = message
                        )
                    )
                    return
                }

                val json: JSONObject
                try {
                    // A null body is parsed as an empty string, which throws JSONException and is
                    // reported as a parsing failure.
                    json = JSONObject(contentBody ?: "")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    onReceive.invoke(
                        resultFactory.create(
                            WebViewResult.ERROR_CODE_JSON_PARSING_FAILED,
                            format = contentBody ?: ""
                        )
                    )
                    return
                }

                // A body without errorCode reads as -1 and is treated as failure, so only an
                // explicit 0 passes. The error result carries the transport code and message, not
                // the body's errorCode.
                val errorCode = json.optInt("errorCode", -1)
                if (errorCode != 0) {
                    val message = "(${result.code}) ${result.message}"
                    onReceive.invoke(
                        resultFactory.create(
                            WebViewResult.ERROR_CODE_FAILED_RESPONSE,
                            data = result.code,
                            format = message
                        )
                    )
                    return
                }
                // On success the whole JSON body becomes the result data, and onLoadUrl reads
                // resultData from it.
                onReceive.invoke(WebViewResult(0, "", json))
            }
        })
    }

    /**
     * Navigation to a URL that matches the deep-link scheme, the host "nmwebview" and the path
     * "connect" is consumed by returning true, so the web view does not load it. Any other URL
     * goes to the default handling.
     */
    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                // A null URL is parsed as an empty string, so it fails the matches and falls
                // through to super.
                val uri = Uri.parse(url ?: "")
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "connect")
                ) {
                    startConnectDeepLink(view, uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    /**
     * Each guard only logs and returns, so a bad link or a dead activity makes the tap do nothing.
     */
    private fun startConnectDeepLink(webView: WebView?, uri: Uri) {
        if (webView == null) {
            Log.d(TAG, "/connect webView is null")
            return
        }

        // The web view's context must be an Activity because the dialog and localized strings
        // below need one.
        val activity = webView.context as? Activity
        if (activity == null || activity.isFinishing) {
            Log.d(TAG, "/connect activity is null or finishing")
            return
        }

        val channelCode = uri.getQueryParameter("channelcode")
        Log.d(TAG, "/connect channelCode:$channelCode")
        if (channelCode.isNullOrEmpty()) {
            Log.d(TAG, "/connect channelCode is null or empty")
            return
        }

        val session = Session.getInstance()
        if (session == null) {
            Log.d(TAG, "session is not initialized")
            return
        }

        var channelName: String? = null;
        var channelConnectKey: String? = null;
        // This is a linear search for the channel whose code equals the link's channelcode. If
        // none matches, channelName stays null and is still passed to connectToChannel.
        val keys = ChannelManager.getInstance().channelKeys
        for (key in keys) {
            val channel = ChannelManager.getInstance().getChannel(key)
            if (channel != null && channel.code == channelCode) {
                channelName = channel.name
                channelConnectKey = channel.idKey
                break
            }
        }
        Log.d(TAG, "channelName : " + channelName);

        session.connectToChannel(channelName) { result, selectList ->
            Log.v(TAG, "connectToChannel callback | onConnect : " + result)

            var message = ""

            // The result code selects the dialog message. Every branch assigns message, and all of
            // them end in the same dialog step.
            when (result.code) {
                0 -> {
                    // getString returns "" for a missing resource, so a channel without an
                    // "auth.channel.<code>" string falls back to its name.
                    var channelDisplayName = getString(activity, "auth.channel.${channelCode}")
                    if (channelDisplayName.isEmpty()) channelDisplayName = channelName ?: ""

                    val gameCode = Configuration.getGameCode()
                    val authChannelCode = session.getChannelID(channelName)
                    ChannelConnectLog.sendChannelConnectedLog(gameCode, channelCode, authChannelCode)

                    if (channelConnectKey.isNullOrEmpty().not()) {
                        // Every "Key" in the idKey is removed before the code is recorded, e.g.
                        // "fooKey" becomes "foo".
                        val channelConnectCode = channelConnectKey!!.replace("Key", "")
                        ChannelConnectChannelManager.connectedChannelsByChannelConnect.add(channelConnectCode)
                    }

                    val url = ChannelConnectConfig.getChannelConnectUrl()
                    Log.v(TAG, "url : " + url)

                    // After a successful connection the channel-connect URL is loaded again in the
                    // same web view.
                    webView.loadUrl(url)

                    message = getString(activity, "auth.msg.5", channelDisplayName)
                }
                131073 -> {
                    message = getString(activity, "auth.cancel")
                }
                196614 -> {
                    message = getString(activity, "auth.progress")
                }
                65539, 65540 -> {
                    message = getString(activity, "auth.error.3") +
                            "\n" + getString(
                        activity,
                        "auth.error.1",
                        result.code
                    )
                }
                327682 -> {
                    // Only the first option of type Cancel is submitted, with a null second
                    // argument. If selectList has none, nothing is submitted and the message is
                    // still shown.
                    for (option in selectList) {
                        if (option.type == Session.ChannelConnectOptionType.Cancel) {
                            session.selectChannelConnectOption(option, null)
                            break
                        }
                    }

                    message = getString(activity, "auth.msg.8")
                }
                else -> {
                    message = getString(activity, "auth.error.2") +
                            "\n" + getString(
                        activity,
                        "auth.error.1",
                        result.code
                    )
                }
            }

            // The callback may arrive after the activity has started finishing, so the dialog is
            // shown only while it is still alive; otherwise the message is only logged.
            if (activity.isFinishing.not()) {
                DialogUtil.showDialog(activity) {
                    it.setMessage(message)
                        .setPositiveButton(
                            getString(activity, "auth.msg.9")
                        ) { dialog, _ -> dialog.dismiss() }
                }
            } else {
                Log.w(TAG, "activity is finishing : " + message)
            }
        }
    }

    /**
     * Resolves a string resource by name in the context returned by WebViewUtil.getLocaleContext
     * and formats it with formatArgs. A lookup that throws NotFoundException yields "", which
     * callers such as the channel display name check for.
     */
    internal fun getString(
        activity: Activity,
        resName: String,
        vararg formatArgs: Any?
    ): String {
        val localeContext = WebViewUtil.getLocaleContext(activity)

        var resStr = ""
        try {
            val resId = Utils.getResourceId(localeContext, "string", resName)
            resStr = localeContext.getString(resId, *formatArgs)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return resStr
    }

    /**
     * Every location sends a close log. Only the default location, with a player id, stores
     * today's date and increments the count. Example: a count of 2 with a maximum of 3 becomes 3,
     * and the next onLoadUrl stops at the impression check.
     */
    override fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        ChannelConnectLog.sendClosedLog(location)

        if (location == ChannelConnectGlobal.LOCATION_DEFAULT) {
            val playerId = SessionImpl.getInstance()?.getPlayerID()
            val applicationContext = activity.applicationContext
            if (!playerId.isNullOrEmpty() && applicationContext != null) {
                ChannelConnectPreference.saveExposeDate(activity, playerId)
                ChannelConnectPreference.addExposedCount(activity, playerId)
            }
        }

        return super.onClosed(activity, eventResult)
    }

    /**
     * These three subclasses are the only way to create an instance, and each one binds one
     * location constant.
     */
    class Default : ChannelConnect(ChannelConnectGlobal.LOCATION_DEFAULT)
    class Guest : ChannelConnect(ChannelConnectGlobal.LOCATION_GUEST)
    class Link : ChannelConnect(ChannelConnectGlobal.LOCATION_LINK)
}
