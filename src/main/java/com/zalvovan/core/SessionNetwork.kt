/*
 * Builds the access-token requests of the mobileauth v2 service and passes each one to
 * NetworkHelper. signIn and refresh target the same
 * players/{playerID}/deviceKeys/{deviceKey}/accessToken path. signIn sends a GET with optional
 * query parameters, while refresh sends a PUT that adds the current token as an AccessToken
 * header. Neither method keeps state: each call builds its own URL, helper and headers, and the
 * listener gets whatever NetworkHelper returns.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

internal object SessionNetwork {
    private const val SERVICE_NAME = "mobileauth"

    fun signIn(
        host: String,
        playerID: String,
        deviceKey: String,
        gameCode: String,
        nmDeviceKey: String?,
        countryCode: String?,
        adId: String?,
        listener: (result: Result, response: JSONObject) -> Unit
    ) {
        val url =
            Uri.parse(host)
                .buildUpon()
                .appendPath(SERVICE_NAME)
                .appendPath("v2")
                .appendPath("players")
                .appendPath(playerID)
                .appendPath("deviceKeys")
                .appendPath(deviceKey)
                .appendPath("accessToken")
                .run {
                    // Each run block appends its parameter only when the value is non-null, then
                    // returns the builder so the chain can continue. With all three values null,
                    // the URL has no query string.
                    if (nmDeviceKey != null) appendQueryParameter("nmDeviceKey", nmDeviceKey)
                    this
                }
                .run {
                    if (countryCode != null) appendQueryParameter("countryCode", countryCode)
                    this
                }
                .run {
                    if (adId != null) appendQueryParameter("adId", adId)
                    this
                }
                .build()
                .toString()
        val networkHelper =
            NetworkHelper(
                url,
                "GET",
                NetworkHelper.CONVERTER_JSON_OBJECT
            )
        // Unlike refresh, this request has no AccessToken header.
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["GameCode"] = gameCode
        networkHelper.addHeaders(headers)

        networkHelper.execute(listener)
    }

    fun refresh(
        host: String,
        playerID: String,
        deviceKey: String,
        gameCode: String,
        gameToken: String,
        listener: (result: Result, response: JSONObject) -> Unit
    ) {
        // This is the same path as signIn but with no query parameters.
        val url =
            Uri.parse(host)
                .buildUpon()
                .appendPath(SERVICE_NAME)
                .appendPath("v2")
                .appendPath("players")
                .appendPath(playerID)
                .appendPath("deviceKeys")
                .appendPath(deviceKey)
                .appendPath("accessToken")
                .build()
                .toString()
        val networkHelper =
            NetworkHelper(
                url,
                "PUT",
                NetworkHelper.CONVERTER_JSON_OBJECT
            )
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        // The existing token goes in this header, the one header that signIn leaves out.
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        networkHelper.addHeaders(headers)

        networkHelper.execute(listener)
    }
}
