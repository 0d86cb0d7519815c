/*
 * Asks the session service for a session group with a single GET request and hands the JSON result
 * to the listener. Unlike SessionNetwork, this request names the player in a header rather than in
 * the path.
 */
package com.zalvovan.core

import android.net.Uri
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject

internal class TCPSessionNetwork {
    companion object {
        const val SERVICE_NAME = "session"
    }

    fun sessionGroup(
        host: String,
        tls: Boolean,
        playerID: String,
        gameToken: String,
        gameCode: String,
        listener: (result: Result, response: JSONObject) -> Unit
    ) {
        // The tls flag is always sent, as the text "true" or "false".
        val url = Uri.parse(host)
            .buildUpon()
            .appendPath(SERVICE_NAME)
            .appendPath("v2")
            .appendPath("sessionGroup")
            .appendQueryParameter("tls", tls.toString())
            .build()
            .toString()
        val networkHelper = NetworkHelper(
            url,
            "GET",
            NetworkHelper.CONVERTER_JSON_OBJECT
        )
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        // PlayerID, AccessToken and GameCode together identify the caller; the URL carries no
        // player data.
        headers["PlayerID"] = playerID
        headers["AccessToken"] = gameToken
        headers["GameCode"] = gameCode
        networkHelper.addHeaders(headers)
        networkHelper.execute(listener)
    }
}
