package com.zalvovan.base

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ConfigurationImpl
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The platform's gateway and the constants it serves (URLs and values for the kits), loaded
 * through GMC2Network and kept on the device for the next start.
 */
object PlatformDetails {
  private const val TAG = "PlatformDetails"
  private const val SHARED_PREFERENCES_NAME = "ZalvovanS.Constants"
  private const val KEY_CONSTANTS = "constants"
  private const val KEY_CHECKSUM = "checksum"

  /**
   * What the gateway is asked for: the game (service) code, the SDK version and the locale.
   */
  class Configuration(val gameCode: String, val zone: String?, val version: String, val sdkType: String?) {
    val serviceCode: String = gameCode
    val localeCode: String = ConfigurationImpl.getInstance().language ?: Locale.getDefault().toString()
  }

  @Volatile
  private var constants: JSONObject? = null

  fun getGateWayUrl(): String = ConfigurationImpl.getInstance().gatewayUrl

  /**
   * The country the gateway saw the device in, else the locale's.
   */
  fun getCountryCode(context: Context?): String {
    val countryCode = getConstant(context, "countryCode")
    return if (countryCode.isNullOrEmpty()) Locale.getDefault().country else countryCode
  }

  fun getClientIP(context: Context?): String? = getConstant(context, "clientIP")

  /**
   * The constant of that key from the last load, or null.
   */
  fun getConstant(context: Context?, key: String): String? {
    var loaded = constants
    if (loaded == null && context != null) {
      loaded = try {
        JSONObject(prefs(context).getString(KEY_CONSTANTS, null) ?: "{}")
      } catch (e: JSONException) {
        JSONObject()
      }
      constants = loaded
    }
    return loaded?.optString(key, null)
  }

  fun onlyLoadConstant(context: Context, configuration: Configuration) {
    loadConstant(context, configuration) {}
  }

  /**
   * Asks the gateway for the constants, sending the checksum of the kept ones. A non-empty
   * resultData replaces them (its "checksum" is kept for the next ask); an empty one leaves them.
   * On failure the kept constants stay and done gets the error.
   */
  fun loadConstant(context: Context, configuration: Configuration, done: (Result) -> Unit) {
    val prefs = prefs(context)
    GMC2Network.getConstants(getGateWayUrl(), configuration, prefs.getString(KEY_CHECKSUM, null)) { result, errorCode, errorMessage, resultData ->
      if (!result.isSuccess()) {
        Log.e(TAG, "loadConstant: $result")
        done(result)
      } else if (errorCode != 0) {
        Log.e(TAG, "loadConstant: $errorCode $errorMessage")
        done(Result(65538, errorCode, errorMessage))
      } else {
        if (resultData.length() > 0) {
          constants = resultData
          prefs.edit().putString(KEY_CONSTANTS, resultData.toString())
            .putString(KEY_CHECKSUM, resultData.optString(KEY_CHECKSUM, null)).apply()
        }
        done(result)
      }
    }
  }

  private fun prefs(context: Context) = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
}
