/*
 * Builds the customer support web page address for one support location and sends a platform log
 * when the page opens. onLoadUrl reads the consult base URL from the session and returns an error
 * result if it is missing. It then lets the base class's sign-in check, and outside deep links its
 * do-not-show-today check, end loading early. Otherwise it appends player, device, locale, channel
 * and cached network extension values as query parameters. Each nested subclass fixes the
 * location, which selects the "urlparam" value.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.util.Locale

/**
 * With a private constructor, instances come only from the nested subclasses below, each passing a
 * fixed location.
 */
open class CustomerSupport private constructor(location: Int) : LocationContents(location) {

    companion object {

        private val TAG = CustomerSupport::class.java.name

        private const val LOG_ID = 102
    }

    override val global: Contents.Global get() = CustomerSupportGlobal

    /**
     * The floating back button starts enabled, and the lambda applies the value read for the given
     * key through useFloatingBackButton, so that value can replace the default.
     */
    override val defaultConfig: WebViewConfig =
        WebViewConfig().useFloatingBackButton(true).byGMC2Boolean("customerSupportFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            config.useFloatingBackButton(value)
        }

    override fun onLoadUrl(context: Context): Contents.URLResult {
        val consultUrl = SessionImpl.getInstance()?.getUrl("consultUrl")
        Log.d(TAG, "consultUrl: $consultUrl")

        // A null or empty base URL stops loading here, before sign-in is checked.
        if (consultUrl.isNullOrEmpty()) {
            return resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL).toUrlResult()
        }

        // Any non-null result from the sign-in check is returned instead of a URL.
        checkSignIn()?.let { return it }

        val url = getCustomerSupportUrl(context, consultUrl)
        Log.d(TAG, "url: $url")

        // Deep-link opens skip the do-not-show-today check, and elsewhere a non-null result from
        // that check replaces the URL.
        if (!fromDeepLink) {
            checkDoNotShowToday(context, url)?.let { return it }
        }

        return Contents.URLResult(url, null)
    }

    override fun onOpened(activity: Activity) {
        sendOpenedLog()
    }

    private fun sendOpenedLog() {
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 24, hashMapOf("GameCode" to Configuration.getGameCode()))
    }

    private fun getCustomerSupportUrl(context: Context, url: String?): String {
        val session = SessionImpl.getInstance()
        val countryCode = session.countryCode

        val configuration = ConfigurationImpl.getInstance()
        // A null or empty configured language falls back to the default locale's string form, such
        // as "en_US".
        val languageCode = configuration.language.let { language ->
            if (language.isNullOrEmpty()) {
                Locale.getDefault().toString()
            } else {
                language
            }
        }
        val osVersion = Build.VERSION.RELEASE
        val appVersion = Utils.getAppVersion(context)
        val device = Build.MODEL
        val playerId = session.getPlayerID()
        val gameCode = Configuration.getGameCode()

        // Uri.Builder encodes each value, and the player ID is sent under four parameter names.
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("urlparam", CustomerSupportGlobal.LOCATION_NAMES[location])
            .appendQueryParameter("gameCode", gameCode)
            .appendQueryParameter("consultType", "SDTY0003")
            .appendQueryParameter("consultUserPinId", playerId)
            .appendQueryParameter("pinId", playerId)
            .appendQueryParameter("nickName", playerId)
            .appendQueryParameter("userId", playerId)
            .appendQueryParameter("partnerCode", "zalvovan")
            .appendQueryParameter("osType", "DVTY0001")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("gameVersion", appVersion)
            .appendQueryParameter("lcCountry", countryCode)
            .appendQueryParameter("lcLocale", languageCode)
            .appendQueryParameter("device", device)
            .appendQueryParameter("channelUserId", getChannelUserIDs())
            .appendQueryParameter("nickNameOpenFlag", "1")
            .appendQueryParameter("store", Configuration.getMarket())
            .appendQueryParameter("sdkVer", Configuration.getSDKVersion())
            .appendQueryParameter("nmlocalizedlevel", Configuration.getLocalizedLevel())

        // Cached extension entries are appended after the fixed parameters, so a key matching a
        // fixed name adds a second value rather than replacing it.
        NetworkExtensionCache.getInstance().keySet()?.forEach { key ->
            builder.appendQueryParameter(key, NetworkExtensionCache.getInstance()[key])
        }

        return builder.build().toString()
    }

    private fun getChannelUserIDs(): String {
        // Builds a JSON object from channel key to user ID, skipping null or empty IDs, so with no
        // channels the result is "{}".
        val jsonObject = JSONObject()
        val keys = ChannelManager.getInstance().channelKeys ?: emptySet()
        for (key in keys) {
            val channelUserID: String? = ChannelManager.getInstance().getChannelID(key)
            if (channelUserID.isNullOrEmpty()) {
                continue
            }
            jsonObject.put(key, channelUserID)
        }
        return jsonObject.toString()
    }

    class Home : CustomerSupport(CustomerSupportGlobal.LOCATION_HOME)

    class Faq : CustomerSupport(CustomerSupportGlobal.LOCATION_FAQ)

    class Inquiry : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY)

    class Guide : CustomerSupport(CustomerSupportGlobal.LOCATION_GUIDE)

    class InquiryHistory : CustomerSupport(CustomerSupportGlobal.LOCATION_INQUIRY_HISTORY)
}
