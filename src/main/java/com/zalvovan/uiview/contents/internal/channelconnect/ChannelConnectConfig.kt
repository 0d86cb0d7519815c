/*
 * Reads channel-connect settings from the session and builds the channel reward page URL. Popup
 * flags and counts come from a JSON string under the session key "channelViewConf", which is
 * parsed again on each call and falls back to defaults when it is absent or malformed. The URL
 * combines the game code, player, locale, character and connected channels.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.cache.LogExtensionCache
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object ChannelConnectConfig {
    fun getCharacterId(): String? {
        return LogExtensionCache.getInstance().get("I_NMCharacterID")
    }

    fun isDefaultLocationEnabled() = getChannelConnectConfig("defaultPopupEnable", false)

    fun isGuestLocationEnabled() = getChannelConnectConfig("guestPopupEnable", false)

    fun getMaxDefaultLocationCount() = getChannelConnectConfig("maxDefaultPopupCount", 3)

    fun getChannelConnectDomain(): String {
        return SessionImpl.getInstance()?.getUrl("channel_connect_url") ?: ""
    }

    fun getChannelConnectUrl(): String {
        // With no domain configured, the whole URL is empty rather than a bare path.
        if (getChannelConnectDomain().isEmpty()) return ""

        val url = StringBuilder()
        // Domain D, game G, player P and locale en_US give
        // D/channelreward?gameCode=G&playerId=P&localeCode=en_US&os=AOS, before the optional
        // parameters are added.
        url.append(getChannelConnectDomain())
                .append("/channelreward")
                .append("?gameCode=").append(Configuration.getGameCode())
                .append("&playerId=").append(SessionImpl.getInstance().playerID)
                .append("&localeCode=").append(Locale.getDefault())
                .append("&os=").append("AOS")

        val characterId = getCharacterId()
        // The character parameter is omitted when the cache holds no ID.
        if (!characterId.isNullOrEmpty()) {
            url.append("&characterId=").append(characterId)
        }

        val channels = ChannelConnectChannelManager.getConnectedChannels()
        if (channels.isNotEmpty()) {
            url.append("&channels=").append(channels)
        }

        return url.toString()
    }


    /**
     * optInt returns defValue when the key is missing or not numeric, and the elvis operator
     * covers a missing or unparsable config.
     */
    private fun getChannelConnectConfig(key: String, defValue: Int): Int {
        return getChannelConnectConfig()?.optInt(key, defValue) ?: defValue
    }

    private fun getChannelConnectConfig(key: String, defValue: Boolean): Boolean {
        return getChannelConnectConfig()?.optBoolean(key, defValue) ?: defValue
    }

    /**
     * Returns null both when the session or key is absent and when the JSON is malformed, so
     * callers cannot tell these cases apart.
     */
    private fun getChannelConnectConfig(): JSONObject? {
        val conf = SessionImpl.getInstance()?.getUrl("channelViewConf") ?: return null

        try {
            return JSONObject(conf)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }
}
