/*
 * Fetches a game's constants from a versioned service endpoint and passes the parsed error code,
 * message and result data to a callback. The URL joins the host with service, version and locale
 * details, plus the device's time zone and an optional checksum as query parameters. The request
 * asks for JSON and names the game in a header.
 */
package com.zalvovan.base

import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.NetworkHelper
import org.json.JSONObject
import java.util.TimeZone

@Suppress("MemberVisibilityCanBePrivate")
internal class GMC2Network {
  companion object {
    private const val TAG = "GMC2Network"

    private const val SERVICE_NAME = "gmc2"

    fun getConstants(host: String, configuration: PlatformDetails.Configuration, checksum: String?, listener: (result: Result, errorCode: Int, errorMessage: String, resultData: JSONObject) -> Unit) {
      // The path becomes gmc2/v4/constants/<serviceCode>/versions/<version> under the host; a null
      // checksum is still sent, with an empty value.
      val uri = Uri.parse(host).buildUpon()
        .appendPath(SERVICE_NAME)
        .appendPath("v4")
        .appendPath("constants")
        .appendPath(configuration.serviceCode)
        .appendPath("versions")
        .appendPath(configuration.version)
        .appendQueryParameter("localeCode", configuration.localeCode)
        .appendQueryParameter("timezone", TimeZone.getDefault().id)
        .appendQueryParameter("checksum", checksum ?: "")
        .build()
      val url = uri.toString()
      Log.d(TAG, "getConstants: $url")
      val networkHelper = NetworkHelper(url, "GET", NetworkHelper.CONVERTER_JSON_OBJECT)
      val headers = hashMapOf<String, String>(
        Pair("Accept", "application/json"),
        Pair("GameCode", configuration.gameCode)
      )
      networkHelper.addHeaders(headers)
      networkHelper.execute { result, response ->
        val errorCode = response.optInt("errorCode")
        val errorMessage = response.optString("errorMessage")
        var resultData = response.optJSONObject("resultData")
        // A missing or non-object resultData becomes an empty object, so callers can read it
        // without null checks.
        if (resultData == null) {
          resultData = JSONObject()
        }
        listener(result, errorCode, errorMessage, resultData)
      }
    }
  }
}
