/*
 * Calls the mobileauth v2 endpoints on the given host, both to look up a channel linked by channel
 * key and to link a channel to a player. Each method builds the URL by appending path segments to
 * host and adds JSON, AccessToken and GameCode headers. It then hands the request to NetworkHelper
 * with a JSON object converter, and the caller's listener receives a Result and a JSONObject.
 */
package com.zalvovan.auth

import android.net.Uri

import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * get connection status and connection of linked channel
 */
object ChannelNetwork {
    private const val SERVICE_NAME = "mobileauth"

    /**
     * Receive channel information linked to ChannelKey.
     * 콜백으로 ChannelKey로 연결한 채널 정보를 받는다.
     */
    fun getChannel(
        host: String, gameCode: String, playerID: String, gameToken: String,
        channelCode: Int, channelKey: String,
        listener: (Result, JSONObject) -> Unit
    ) {
        // appendPath encodes each segment, so a channelKey containing a slash stays one segment.
        // With channelCode 3 and channelKey abc, the path ends in
        // /mobileauth/v2/channels/3/channelKeys/abc after any path already in host.
        val url = Uri.parse(host)
            .buildUpon()
            .appendPath(SERVICE_NAME)
            .appendPath("v2")
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .appendPath("channelKeys")
            .appendPath(channelKey)
            .build()
            .toString()

        val networkHelper = NetworkHelper(
            url, "GET",
            NetworkHelper.CONVERTER_JSON_OBJECT
        )

        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        // The game token is sent as is in the AccessToken header.
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode

        networkHelper.addHeaders(headers)

        val queryMap = HashMap<String, String>()
        // For this GET the player ID travels as a query parameter, whereas setChannel puts it in
        // the path.
        queryMap["playerId"] = playerID

        networkHelper.execute(queryMap, listener)
    }

    /**
     * Link request by channel and received callback.
     * 채널별 연결요청을 하고 콜백으로 받는다.
     */
    fun setChannel(
        host: String, gameCode: String, playerID: String,
        deviceKey: String, gameToken: String,
        channelCode: Int, targetPlayerId: String,
        nmDeviceKey: String?,
        additionalParams: Map<String, String>,
        listener: (Result, JSONObject) -> Unit
    ) {
        // The path is /mobileauth/v2/players/{playerID}/channels/{channelCode}, with playerID
        // encoded as a single segment.
        val url = Uri.parse(host)
            .buildUpon()
            .appendPath(SERVICE_NAME)
            .appendPath("v2")
            .appendPath("players")
            .appendPath(playerID)
            .appendPath("channels")
            .appendPath(channelCode.toString())
            .build()
            .toString()

        val networkHelper = NetworkHelper(
            url, "POST",
            NetworkHelper.CONVERTER_JSON_OBJECT
        )

        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode

        networkHelper.addHeaders(headers)

        val body = JSONObject()
        try {
            body.put("targetPlayerId", targetPlayerId)
            body.put("deviceKey", deviceKey)
            // When nmDeviceKey is null, the field is left out of the body rather than sent as JSON
            // null.
            nmDeviceKey?.let {
                body.put("nmDeviceKey", nmDeviceKey)
            }

            // Extra parameters are applied last, so one named targetPlayerId or deviceKey
            // overwrites the value set above.
            additionalParams.forEach { (key, value) ->
                body.put(key, value)
            }

        } catch (e: JSONException) {
            // A JSONException is only logged, and the request is still sent with whatever fields
            // were put before the failure.
            e.printStackTrace()
        }

        networkHelper.execute(body, listener)
    }

}
