/*
 * Holds a player's identity, game token, region and connected channels, and turns them into a JSON
 * object with capitalized keys.
 */
package com.zalvovan.auth

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
data class Player(
  val playerID: String?,
  val gameToken: String?,
  val region: String?,
  val joinedCountryCode: String?,
  val connectedChannelsByAuthServer: Map<String, String>?
) {
    /**
     * A null field leaves its key out, because JSONObject.put removes a mapping given null; the
     * channel map is copied in as a nested object only when present.
     */
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("PlayerID", playerID)
        json.put("GameToken", gameToken)
        json.put("Region", region)
        json.put("JoinedCountryCode", joinedCountryCode)
        if (connectedChannelsByAuthServer != null) {
            json.put("ConnectedChannelsByAuthServer", JSONObject(connectedChannelsByAuthServer))
        }
        return json
    }
}
