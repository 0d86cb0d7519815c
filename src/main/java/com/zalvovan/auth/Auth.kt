/*
 * Links login-channel credentials to game players and loads the player a credential belongs to.
 * Each of the three public entry points first checks the credential. It then checks the game code,
 * player ID, device key and game token stored by earlier session calls. Next it calls
 * fetchLinkedState, which either answers from the locally stored channel map or asks the channel
 * endpoint. Depending on the resulting LinkedState, link binds the channel on the server, signIn
 * obtains a fresh access token, and AuthDataManager stores the new session values and emits
 * session events. Every listener is invoked by posting to the main looper, including early
 * validation failures.
 */
package com.zalvovan.auth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * This class manages authentication.
 */
class Auth {
  /**
   * Reports how the credential's channel relates to the current player without changing anything.
   * The first failing check is reported to onFetch with LinkedState.NONE and a null player.
   * Otherwise fetchLinkedState's state and player are forwarded as they are.
   */
  fun fetchLinkedStateWithCredential(
    context: Context,
    credential: Credential,
    listener: FetchLinkedStateListener
  ) {
    // Logs the call with the toString forms of all arguments before any validation, so failed
    // calls are logged too.
    apiCall(
      "Auth.fetchLinkedStateWithCredential",
      "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
    )

    val channelCode = credential.channelCode
    // Zero is an accepted channel code; only negatives fail. Validation failures share code
    // 1048578, and each check has its own detail code in the -2001xxx range.
    if (channelCode < 0) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001101,
        "credential.channelCode must be greater than or equal to 0."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }
    val channelKey = credential.channelKey
    // isBlank also rejects keys made only of whitespace, not just empty ones.
    if (channelKey.isBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001102,
        "credential.channelKey is null or empty."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }
    val channelID = credential.userID
    if (channelID.isBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001103,
        "credential.userID is null or empty."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }

    // Session values are checked only after the credential passes. The game code comes from
    // Configuration, while the player ID, device key and token come from AuthDataManager storage
    // for this context.
    val gameCode = Configuration.getGameCode()
    if (gameCode.isNullOrBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001004,
        "gameCode is null or empty. try again after createSession."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }
    val playerID = AuthDataManager.getPlayerID(context)
    if (playerID.isNullOrBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001001,
        "playerID is null or empty. try again after createSession."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }
    val deviceKey = AuthDataManager.getDeviceKey(context)
    if (deviceKey.isNullOrBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001002,
        "deviceKey is null or empty. try again after signIn."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }
    val gameToken = AuthDataManager.getGameToken(context)
    if (gameToken.isNullOrBlank()) {
      apiCallback("Auth.fetchLinkedStateWithCredential", Result(
        1048578,
        -2001003,
        "gameToken is null or empty. try again after signIn."
      )) {
        listener.onFetch(it, LinkedState.NONE, null)
      }
      return
    }

    // fetchLinkedState may call back synchronously on the local-match path or later from
    // ChannelNetwork's callback; apiCallback reposts to the main thread either way.
    fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, channelID) { result, linkedState, player ->
      Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
      // Detail code -201 is what fetchLinkedState uses when the response JSON cannot be read. It
      // is rewrapped as 1048579 / -2001201 keeping the message; every other result, including
      // success, passes through unchanged.
      if (result.detailCode != -201) {
        apiCallback("Auth.fetchLinkedStateWithCredential", result) {
          listener.onFetch(it, linkedState, player)
        }
      } else {
        apiCallback("Auth.fetchLinkedStateWithCredential", Result(
          1048579,
          -2001201,
          result.message
        )) {
          listener.onFetch(it, linkedState, player)
        }
      }
    }
  }

  /**
   * This is a function to link the credential's channel to the current player.
   *
   * @param context application context
   * @param credential object credential login {@link Credential}
   * @param listener
   */
  fun linkWithCredential(context: Context, credential: Credential, listener: LinkListener) {
    // Adds the credential's channel to the player currently signed in, using the same validation
    // order as fetchLinkedStateWithCredential but with -2002xxx detail codes.
    apiCall(
      "Auth.linkWithCredential",
      "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
    )

    val channelCode = credential.channelCode
    if (channelCode < 0) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002101,
        "credential.channelCode must be greater than or equal to 0."
      )) {
        listener.onLink(it)
      }
      return
    }
    val channelKey = credential.channelKey
    if (channelKey.isBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002102,
        "credential.channelKey is null or empty."
      )) {
        listener.onLink(it)
      }
      return
    }
    val channelID = credential.userID
    if (channelID.isBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002103,
        "credential.userID is null or empty."
      )) {
        listener.onLink(it)
      }
      return
    }
    // Converted before the session checks; link later turns every value into text with toString,
    // so a null value is sent as the string null.
    val authParam = credential.authParams.toMap()

    val gameCode = Configuration.getGameCode()
    if (gameCode.isNullOrBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002004,
        "gameCode is null or empty. try again after createSession."
      )) {
        listener.onLink(it)
      }
      return
    }
    val playerID = AuthDataManager.getPlayerID(context)
    if (playerID.isNullOrBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002001,
        "playerID is null or empty. try again after createSession."
      )) {
        listener.onLink(it)
      }
      return
    }
    val deviceKey = AuthDataManager.getDeviceKey(context)
    if (deviceKey.isNullOrBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002002,
        "deviceKey is null or empty. try again after signIn."
      )) {
        listener.onLink(it)
      }
      return
    }
    val gameToken = AuthDataManager.getGameToken(context)
    if (gameToken.isNullOrBlank()) {
      apiCallback("Auth.linkWithCredential", Result(
        1048578,
        -2002003,
        "gameToken is null or empty. try again after signIn."
      )) {
        listener.onLink(it)
      }
      return
    }

    // Only a successful fetch goes on to the state switch; failures are forwarded, with -201
    // remapped to -2002201.
    fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, channelID) { result, linkedState, player ->
      Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
      if (!result.isSuccess()) {
        if (result.detailCode != -201) {
          apiCallback("Auth.linkWithCredential", result) {
            listener.onLink(it)
          }
        } else {
          apiCallback("Auth.linkWithCredential", Result(
            1048579,
            -2002201,
            result.message
          )) {
            listener.onLink(it)
          }
        }
        return@fetchLinkedState
      }

      // LINK_CURRENT_PLAYER binds the channel on the server, and PRESERVE_CURRENT_PLAYER means it
      // is already bound, so success is reported with no request. Any other state, such as
      // LOAD_EXIST_PLAYER or LOAD_NEW_PLAYER, cannot be attached to this player and yields 1048577
      // / -2002203 naming the state.
      when(linkedState) {
        LinkedState.LINK_CURRENT_PLAYER -> {
          // The Android ID is what link sends as nmDeviceKey.
          val deviceId = getAndroidID(context)

          // playerID is passed both as the acting player and as targetPlayerID, so the channel is
          // bound to the player already signed in with its current token.
          link(gameCode, playerID, deviceKey, gameToken, playerID, channelCode, authParam, deviceId) { linkResult ->
            if (!linkResult.isSuccess()) {
              // Non-parse failures are posted directly instead of through apiCallback, but with
              // the same two log lines and the same main-thread post; -201 becomes -2002201.
              if (linkResult.detailCode != -201) {
                Log.APICallback("Auth.linkWithCredential", linkResult.toString())
                Log.d(Auth::class.java.canonicalName, "Auth.linkWithCredential_callback $linkResult")

                Handler(Looper.getMainLooper()).post {
                  listener.onLink(linkResult)
                }
              } else {
                apiCallback("Auth.linkWithCredential", Result(
                  1048579,
                  -2002201,
                  linkResult.message
                )) {
                  listener.onLink(it)
                }
              }
              return@link
            }
            // Local state changes only after the server accepts the link. The channel is added to
            // the stored connected-channel map and the connect event is sent, both before the
            // listener is notified.
            AuthDataManager.addConnectedChannelsByAuthServer(context, channelKey, channelID)
            AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_CONNECT)

            apiCallback("Auth.linkWithCredential", linkResult) {
              listener.onLink(it)
            }
          }
        }
        LinkedState.PRESERVE_CURRENT_PLAYER -> {
          // The two-argument Result carries code 0 and the state name, so callers can see that
          // nothing was sent.
          apiCallback("Auth.linkWithCredential", Result(
            0,
            "Success : ${linkedState.name}"
          )) {
            listener.onLink(it)
          }
        }
        else -> {
          apiCallback("Auth.linkWithCredential", Result(
            1048577,
            -2002203,
            "Unable to link to current player. : ${linkedState.name}"
          )) {
            listener.onLink(it)
          }
        }
      }
    }
  }

  /**
   * This is a function to load the player linked to the credential, or to create a new one.
   *
   * @param context application context
   * @param credential object credential login {@link Credential}
   * @param listener
   */
  fun loadWithCredential(context: Context, credential: Credential, listener: LoadListener) {
    // Switches the session to whichever player should own the credential's channel, creating a new
    // player when required; validation mirrors the other entry points with -2003xxx detail codes.
    apiCall(
      "Auth.loadWithCredential",
      "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener"
    )

    val channelCode = credential.channelCode
    if (channelCode < 0) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003101,
        "credential.channelCode must be greater than or equal to 0."
      )) {
        listener.onLoad(it)
      }
      return
    }
    val channelKey = credential.channelKey
    if (channelKey.isBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003102,
        "credential.channelKey is null or empty."
      )) {
        listener.onLoad(it)
      }
      return
    }
    val channelID = credential.userID
    if (channelID.isBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003103,
        "credential.userID is null or empty."
      )) {
        listener.onLoad(it)
      }
      return
    }
    // Stringified later by link, as in linkWithCredential.
    val authParam = credential.authParams.toMap()

    val gameCode = Configuration.getGameCode()
    if (gameCode.isNullOrBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003004,
        "gameCode is null or empty. try again after createSession."
      )) {
        listener.onLoad(it)
      }
      return
    }
    val playerID = AuthDataManager.getPlayerID(context)
    if (playerID.isNullOrBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003001,
        "playerID is null or empty. try again after createSession."
      )) {
        listener.onLoad(it)
      }
      return
    }
    val deviceKey = AuthDataManager.getDeviceKey(context)
    if (deviceKey.isNullOrBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003002,
        "deviceKey is null or empty. try again after signIn."
      )) {
        listener.onLoad(it)
      }
      return
    }
    val gameToken = AuthDataManager.getGameToken(context)
    if (gameToken.isNullOrBlank()) {
      apiCallback("Auth.loadWithCredential", Result(
        1048578,
        -2003003,
        "gameToken is null or empty. try again after signIn."
      )) {
        listener.onLoad(it)
      }
      return
    }

    // Fetch failures are forwarded as in the other entry points, with -201 remapped to -2003201.
    fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, channelID) { result, linkedState, player ->
      Log.d("Auth.loadWithCredential", "fetchResult: $result, linkedState: $linkedState, player: $player")
      if (!result.isSuccess()) {
        if (result.detailCode != -201) {
          apiCallback("Auth.loadWithCredential", result) {
            listener.onLoad(it)
          }
        } else {
          apiCallback("Auth.loadWithCredential", Result(
            1048579,
            -2003201,
            result.message
          )) {
            listener.onLoad(it)
          }
        }
        return@fetchLinkedState
      }

      // LOAD_NEW_PLAYER creates a fresh identity and binds the channel to it. LOAD_EXIST_PLAYER
      // switches to the player the server already ties to the channel, and PRESERVE_CURRENT_PLAYER
      // succeeds without requests. Any other state, such as LINK_CURRENT_PLAYER, yields 1048577 /
      // -2003203.
      when(linkedState) {
        LinkedState.LOAD_NEW_PLAYER -> {
          // The advertising ID is required by signIn, so the whole new-player sequence runs inside
          // this callback.
          Utils.getAdvertisingId(context, object : Utils.AdvertisingIdCallback {
            override fun onReceived(advertisingID: String) {
              // Each UUID loses its four dashes and is upper-cased, turning 36 characters into 32
              // hex digits. Locale.ENGLISH keeps the case mapping independent of the device
              // language.
              val newPlayerID = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
              val newDeviceKey = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
              val deviceId = getAndroidID(context)
              val countryCode = PlatformDetails.getCountryCode(context)

              // The new identity signs in first; the access token it returns is the gameToken that
              // link uses next.
              signIn(gameCode, newPlayerID, newDeviceKey, deviceId, countryCode, advertisingID) { signInResult, newGameToken, player, cipherKeyList ->
                Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                if (!signInResult.isSuccess()) {
                  // Sign-in detail codes are remapped: -201 and -204 become 1048579 with -2003201
                  // and -2003204. -205 and -206, which signIn produces for errorCode 410 and 403,
                  // become 1048577 with -2003205 and -2003206. Any other failure is posted
                  // unchanged.
                  when (signInResult.detailCode) {
                    -201 -> {
                      apiCallback("Auth.loadWithCredential", Result(
                        1048579,
                        -2003201,
                        signInResult.message
                      )) { listener.onLoad(it) }
                    }
                    -204 -> {
                      apiCallback("Auth.loadWithCredential", Result(
                        1048579,
                        -2003204,
                        signInResult.message
                      )) { listener.onLoad(it) }
                    }
                    -205 -> {
                      apiCallback("Auth.loadWithCredential", Result(
                        1048577,
                        -2003205,
                        signInResult.message
                      )) { listener.onLoad(it) }
                    }
                    -206 -> {
                      apiCallback("Auth.loadWithCredential", Result(
                        1048577,
                        -2003206,
                        signInResult.message
                      )) { listener.onLoad(it) }
                    }
                    else -> {
                      Log.APICallback("Auth.loadWithCredential", signInResult.toString())
                      Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $signInResult")

                      Handler(Looper.getMainLooper()).post {
                        listener.onLoad(signInResult)
                      }
                    }
                  }
                  return@signIn
                }

                // newPlayerID is both the acting and the target player, so the channel is bound to
                // the player just created using its new token.
                link(gameCode, newPlayerID, newDeviceKey, newGameToken, newPlayerID, channelCode, authParam, deviceId) { linkResult ->
                  Log.d("Auth.loadWithCredential", "linkResult: $linkResult")

                  if (!linkResult.isSuccess()) {
                    if (linkResult.detailCode != -201) {
                      Log.APICallback("Auth.loadWithCredential", linkResult.toString())
                      Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $linkResult")

                      Handler(Looper.getMainLooper()).post {
                        listener.onLoad(linkResult)
                      }
                    } else {
                      apiCallback("Auth.loadWithCredential", Result(
                        1048579,
                        -2003201,
                        linkResult.message
                      )) {
                        listener.onLoad(it)
                      }
                    }
                    return@link
                  }

                  // Stored values are replaced only after sign-in and link both succeed. Region
                  // and joined country come from the sign-in player JSON and are null when absent,
                  // and worldID is cleared.
                  AuthDataManager.set(
                    context,
                    mapOf(
                      "playerID" to newPlayerID,
                      "deviceKey" to newDeviceKey,
                      "region" to player.optString("gameRegion", null),
                      "joinedCountryCode" to player.optString("joinedCountryCode", null),
                      "gameToken" to newGameToken,
                      "cipherKeyList" to cipherKeyList,
                      "connectedChannelsByAuthServer" to makeConnectedChannelsFromPlayer(player).apply {
                        // The channel just linked is added by hand, because the player JSON came
                        // from signIn, which ran before the link.
                        put(channelKey, channelID)
                      },
                      "worldID" to null
                    )
                  )
                  // The create event is sent after storage is updated, so listeners of that event
                  // see the new player ID.
                  AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_CREATE)

                  apiCallback("Auth.loadWithCredential", linkResult) {
                    listener.onLoad(it)
                  }
                }
              }
            }
          })
        }
        // The channel already belongs to another player, so the session is moved to that player.
        LinkedState.LOAD_EXIST_PLAYER -> {
          val deviceId = getAndroidID(context)
          // On this branch fetchLinkedState fills playerID from the server's playerId; the empty
          // string is only the fallback for a null value.
          var existingPlayerID = player?.playerID ?: ""
          // The request is authorised with the current player's ID, device key and token, but
          // names the existing player as the target.
          link(gameCode, playerID, deviceKey, gameToken, existingPlayerID, channelCode, authParam, deviceId) { linkResult ->
            Log.d("Auth.loadWithCredential", "linkResult: $linkResult")

            if (!linkResult.isSuccess()) {
              if (linkResult.detailCode != -201) {
                Log.APICallback("Auth.loadWithCredential", linkResult.toString())
                Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $linkResult")

                Handler(Looper.getMainLooper()).post {
                  listener.onLoad(linkResult)
                }
              } else {
                apiCallback("Auth.loadWithCredential", Result(
                  1048579,
                  -2003201,
                  linkResult.message
                )) {
                  listener.onLoad(it)
                }
              }
              return@link
            }

            // Only after the link succeeds does the code sign in as the existing player, reusing
            // this device's stored deviceKey, to obtain that player's token and profile.
            Utils.getAdvertisingId(context, object : Utils.AdvertisingIdCallback {
              override fun onReceived(advertisingID: String) {
                val countryCode = PlatformDetails.getCountryCode(context)

                signIn(gameCode, existingPlayerID, deviceKey, deviceId, countryCode, advertisingID) { signInResult, newGameToken, player, cipherKeyList ->
                  Log.d("Auth.loadWithCredential", "signInResult: $signInResult")
                  if (!signInResult.isSuccess()) {
                    when (signInResult.detailCode) {
                      -201 -> {
                        apiCallback("Auth.loadWithCredential", Result(
                          1048579,
                          -2003201,
                          signInResult.message
                        )) { listener.onLoad(it) }
                      }
                      -204 -> {
                        apiCallback("Auth.loadWithCredential", Result(
                          1048579,
                          -2003204,
                          signInResult.message
                        )) { listener.onLoad(it) }
                      }
                      -205 -> {
                        apiCallback("Auth.loadWithCredential", Result(
                          1048577,
                          -2003205,
                          signInResult.message
                        )) { listener.onLoad(it) }
                      }
                      -206 -> {
                        apiCallback("Auth.loadWithCredential", Result(
                          1048577,
                          -2003206,
                          signInResult.message
                        )) { listener.onLoad(it) }
                      }
                      else -> {
                        Log.APICallback("Auth.loadWithCredential", signInResult.toString())
                        Log.d(Auth::class.java.canonicalName, "Auth.loadWithCredential_callback $signInResult")

                        Handler(Looper.getMainLooper()).post {
                          listener.onLoad(signInResult)
                        }
                      }
                    }
                    return@signIn
                  }

                  // Unlike the new-player path, deviceKey is not rewritten because the stored one
                  // was used for sign-in. Connected channels come only from the player JSON, and
                  // shownTermsOfService is set to TRUE.
                  AuthDataManager.set(
                    context,
                    mapOf(
                      "playerID" to existingPlayerID,
                      "region" to player.optString("gameRegion", null),
                      "joinedCountryCode" to player.optString("joinedCountryCode", null),
                      "gameToken" to newGameToken,
                      "cipherKeyList" to cipherKeyList,
                      "connectedChannelsByAuthServer" to makeConnectedChannelsFromPlayer(player),
                      "worldID" to null,
                      "shownTermsOfService" to "TRUE"
                    )
                  )
                  // Two events are sent, sign-in first and then load, before the listener is
                  // notified.
                  AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_SIGNIN)
                  AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_LOAD)

                  apiCallback("Auth.loadWithCredential", linkResult) {
                    listener.onLoad(it)
                  }
                }
              }
            })
          }
        }
        LinkedState.PRESERVE_CURRENT_PLAYER -> {
          apiCallback("Auth.loadWithCredential", Result(
            0,
            "Success : ${linkedState.name}"
          )) {
            listener.onLoad(it)
          }
        }
        else -> {
          apiCallback("Auth.loadWithCredential", Result(
            1048577,
            -2003203,
            "Unable to load player. : ${linkedState.name}"
          )) {
            listener.onLoad(it)
          }
        }
      }
    }
  }

  /**
   * Get the currently logged in player.
   *
   * @param context application context
   * @return Player
   */
  fun getCurrentPlayer(context: Context): Player {
    apiCall(
      "Auth.getCurrentPlayer",
      "Parameters\ncontext : $context"
    )

    // Built entirely from local storage with no network call; fields are whatever AuthDataManager
    // holds and may be null before a session exists.
    val player = Player(
      AuthDataManager.getPlayerID(context),
      AuthDataManager.getGameToken(context),
      AuthDataManager.getRegion(context),
      AuthDataManager.getJoinedCountryCode(context),
      AuthDataManager.getConnectedChannelsByAuthServer(context))
    apiReturn("Auth.getCurrentPlayer", player.toString())
    return player
  }

  /**
   * ANDROID_ID is read directly, which is why the hardware-ID lint warning is suppressed; link and
   * signIn send this value as nmDeviceKey.
   */
  @SuppressLint("HardwareIds")
  internal fun getAndroidID(context: Context): String {
    return Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
  }

  /**
   * Collects every non-blank field of the player JSON whose name contains Key, except deviceKey,
   * as channelKey to channel ID. For example, {googleKey:"g1", deviceKey:"d1", gameRegion:"r"}
   * gives {googleKey=g1}. JvmName gives Java callers the plain name instead of the mangled
   * internal one.
   */
  @JvmName("makeConnectedChannelsFromPlayer")
  internal fun makeConnectedChannelsFromPlayer(player: JSONObject): MutableMap<String, String> {
    val map = mutableMapOf<String, String>()
    for (key in player.keys()) {
      if (key.isNullOrBlank()) {
        continue
      }

      // The match is case-sensitive, so a field named playerkey is skipped.
      if (!key.contains("Key")) {
        continue
      }

      if (key == "deviceKey") {
        continue
      }

      val channelID = player.getString(key)
      if (channelID.isNullOrBlank()) {
        continue
      }

      try {
        map[key] = channelID
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
    return map
  }

  /**
   * Returns the stored channel ID for channelKey, or null when no map is stored or the key is
   * absent.
   */
  private fun getLinkedChannelID(context: Context, channelKey: String): String? {
    val connectedChannelMap = AuthDataManager.getConnectedChannelsByAuthServer(context)
    return if (connectedChannelMap != null && connectedChannelMap.containsKey(channelKey)) {
      connectedChannelMap[channelKey]
    } else {
      null
    }
  }

  /**
   * playerId and gameRegion are required: a missing one throws JSONException, which
   * fetchLinkedState's handler reports as -201. A missing joinedCountryCode becomes an empty
   * string.
   */
  private fun parseChannelData(jsonObject: JSONObject): Triple<String, String, String> {
    val resultData = jsonObject.getJSONObject("resultData")
    val playerID = resultData.getString("playerId")
    val region = resultData.getString("gameRegion")
    val joinedCountryCode = resultData.optString("joinedCountryCode", "")
    return Triple(playerID, region, joinedCountryCode)
  }

  /**
   * Determines how the given channel relates to the current player,
   * using the locally stored channels first and the server otherwise.
   */
  private fun fetchLinkedState(
    context: Context,
    gameCode: String,
    playerID: String,
    gameToken: String,
    channelCode: Int,
    channelKey: String,
    channelID: String,
    listener: (Result, LinkedState, Player?) -> Unit
  ) {
    // Local shortcut: if storage already maps channelKey to exactly this channelID, the answer is
    // PRESERVE_CURRENT_PLAYER, delivered synchronously with no request.
    val linkedChannelID = getLinkedChannelID(context, channelKey)
    val region = AuthDataManager.getRegion(context)
    val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)
    // channelID is non-blank, so a missing local entry (null) never matches here and always leads
    // to the server query.
    if (linkedChannelID == channelID) {
      listener(
        Result(0, "Success"),
        LinkedState.PRESERVE_CURRENT_PLAYER,
        Player(
          playerID,
          gameToken,
          region,
          joinedCountryCode,
          AuthDataManager.getConnectedChannelsByAuthServer(context)
        )
      )
      return
    }

    ChannelNetwork.getChannel(
      PlatformDetails.getGateWayUrl(),
      gameCode,
      playerID,
      gameToken,
      channelCode,
      channelID
    ) { result, jsonObject ->
      if (!result.isSuccess() && result.code != 65538) {
        // A transport failure is reported with 1048580 and the HTTP status. When the result code
        // is 65538, the body is still parsed and its own errorCode decides the outcome.
        val error = Result(
          1048580,
          result.detailCode,
          "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
        )
        listener(error, LinkedState.NONE, null)
        return@getChannel
      }

      try {
        // errorCode 0 means a binding was found, and 404 is treated as no binding. A missing
        // errorCode reads as -1 and becomes an error with the transport detail code; any other
        // value is echoed with the server's errorMessage.
        val errorCode = jsonObject.optInt("errorCode", -1)
        val hasData: Boolean
        val hasSameChannelID: Boolean
        var resultData: Triple<String, String, String>? = null
        when (errorCode) {
          0 -> {
            resultData = parseChannelData(jsonObject)
            hasData = true
            // The binding counts as the current player's when the server's playerId equals the
            // locally stored playerID.
            hasSameChannelID = resultData.first == playerID
          }
          404 -> {
            hasData = false
            hasSameChannelID = false
          }
          -1 -> {
            val error = Result(
              1048579,
              result.detailCode,
              "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
            )
            listener(error, LinkedState.NONE, null)
            return@getChannel
          }
          else -> {
            val errorMessage = jsonObject.optString("errorMessage")
            val error = Result(
              1048579,
              errorCode,
              "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
            )
            listener(error, LinkedState.NONE, null)
            return@getChannel
          }
        }

        // The decision table combines server and local data. Found for this player gives
        // PRESERVE_CURRENT_PLAYER, and found for another player gives LOAD_EXIST_PLAYER. With no
        // binding, a missing local entry gives LINK_CURRENT_PLAYER, while a local entry under a
        // different ID gives LOAD_NEW_PLAYER. For example, local {k=A}, credential ID B and a 404
        // reply give LOAD_NEW_PLAYER.
        if (hasData) {
          if (hasSameChannelID) {
            val error = Result(
              0,
              "Success"
            )
            listener(error, LinkedState.PRESERVE_CURRENT_PLAYER,
              Player(
                playerID,
                gameToken,
                region,
                joinedCountryCode,
                AuthDataManager.getConnectedChannelsByAuthServer(context)
              )
            )
          } else {
            val error = Result(
              0,
              "Success"
            )
            // The other player is described only by ID, region and country; token and channels
            // stay null because no session exists for it yet.
            listener(error, LinkedState.LOAD_EXIST_PLAYER,
              Player(
                resultData?.first,
                null,
                resultData?.second,
                resultData?.third,
                null
              )
            )
          }
        } else {
          if (linkedChannelID == null) {
            val error = Result(
              0,
              "Success"
            )
            listener(error, LinkedState.LINK_CURRENT_PLAYER,
              Player(
                playerID,
                gameToken,
                region,
                joinedCountryCode,
                AuthDataManager.getConnectedChannelsByAuthServer(context)
              )
            )
          } else {
            val error = Result(
              0,
              "Success"
            )
            // An all-null Player is returned because the new identity is created later by
            // loadWithCredential.
            listener(error, LinkedState.LOAD_NEW_PLAYER,
              Player(
                null,
                null,
                null,
                null,
                null
              )
            )
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
        // -201 is the detail code the public methods recognise and rewrap as their own -2001201,
        // -2002201 or -2003201.
        val error = Result(
          1048579,
          -201,
          "${e.message} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
        )
        listener(error, LinkedState.NONE, null)
      }
    }
  }

  /**
   * Binds channelCode to targetPlayerID through ChannelNetwork.setChannel, authorising as playerID
   * with its deviceKey and gameToken. The listener receives exactly one Result: code 0 on
   * errorCode 0, 1048580 on transport failure, and 1048579 otherwise.
   */
  internal fun link(
    gameCode: String,
    playerID: String,
    deviceKey: String,
    gameToken: String,
    targetPlayerID: String,
    channelCode: Int,
    authParam: Map<String, Any?>,
    nmDeviceKey: String,
    listener: (Result) -> Unit
  ) {
    // Values are stringified so the network layer gets only strings; for example, {level=3,
    // flag=null} becomes {level="3", flag="null"}.
    val newAuthParam = hashMapOf<String, String>()
    authParam.forEach {
      newAuthParam[it.key] = it.value.toString()
    }

    ChannelNetwork.setChannel(
      PlatformDetails.getGateWayUrl(),
      gameCode,
      playerID,
      deviceKey,
      gameToken,
      channelCode,
      targetPlayerID,
      nmDeviceKey,
      newAuthParam
    ) { result, jsonObject ->
      if (!result.isSuccess() && result.code != 65538) {
        // Same transport handling as fetchLinkedState: 65538 falls through to body parsing.
        val error = Result(
          1048580,
          result.detailCode,
          "${result.message} : ${result.httpStatusCode} (mobileauth/v2/players/{playerID}/channels/{channels})"
        )
        listener(error)
        return@setChannel
      }

      try {
        // As in fetchLinkedState and signIn, a body without errorCode reads as -1 and is
        // reported as an error that carries the transport result's detail code.
        val errorCode = jsonObject.optInt("errorCode", -1)
        when (errorCode) {
          0 -> {}
          -1 -> {
            val error = Result(
              1048579,
              result.detailCode,
              "${result.message} : ${result.httpStatusCode} (mobileauth/v2/players/{playerID}/channels/{channels})"
            )
            listener(error)
            return@setChannel
          }
          else -> {
            val errorMessage = jsonObject.optString("errorMessage")
            val error = Result(
              1048579,
              errorCode,
              "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/players/{playerID}/channels/{channels})"
            )
            listener(error)
            return@setChannel
          }
        }
        // Success is reported only when the body's errorCode is exactly 0; resultData is not read.
        val error = Result(
          0,
          "Success"
        )
        listener(error)
      } catch (e: JSONException) {
        e.printStackTrace()
        // Parse failures use -201 so callers can rewrap them, as with fetchLinkedState.
        val error = Result(
          1048579,
          -201,
          "${e.message} (mobileauth/v2/players/{playerID}/channels/{channels})"
        )
        listener(error)
      }
    }
  }

  /**
   * Requests an access token for playerID and deviceKey through SessionNetwork.signIn, reporting
   * the Result, the token, the player JSON and an optional cipherKeyList. Every failure passes an
   * empty token, an empty JSONObject and a null list, so callers must check the Result first.
   * JvmName keeps the Java-visible name unmangled.
   */
  @JvmName("signIn")
  internal fun signIn(
    gameCode: String,
    playerID: String,
    deviceKey: String,
    nmDeviceKey: String,
    countryCode: String,
    advertisingID: String,
    listener: (Result, String, JSONObject, JSONArray?) -> Unit
  ) {
    // Used only as a label in error messages; SessionNetwork builds the actual request.
    val url = "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken"

    SessionNetwork.signIn(
      PlatformDetails.getGateWayUrl(),
      playerID,
      deviceKey,
      gameCode,
      nmDeviceKey,
      countryCode,
      advertisingID
    ) { result, jsonObject ->
      if (!result.isSuccess() && result.code != 65538) {
        val error = Result(
          1048580,
          result.detailCode,
          "${result.message} : ${result.httpStatusCode} ($url)"
        )
        listener(error, "", JSONObject(), null)
        return@signIn
      }

      try {
        when (val errorCode = jsonObject.optInt("errorCode", -1)) {
          0 -> {
            // resultData, player and accessToken are required, and a missing one throws and is
            // reported as -201; cipherKeyList is optional and may be null.
            val resultData = jsonObject.getJSONObject("resultData")
            val player = resultData.getJSONObject("player")
            val newGameToken = resultData.getString("accessToken")
            val cipherKeyList = resultData.optJSONArray("cipherKeyList")

            val error = Result(
              0,
              "Success"
            )
            listener(error, newGameToken, player, cipherKeyList)
          }
          -1 -> {
            val error = Result(
              1048579,
              result.detailCode,
              "${result.message} : ${result.httpStatusCode} ($url)"
            )
            listener(error, "", JSONObject(), null)
            return@signIn
          }
          // 403 maps to 1048577 / -206 and 410 to 1048577 / -205. The 403 message is the server's
          // errorCause alone, and loadWithCredential turns these into -2003206 and -2003205.
          403 -> {
            val errorCause = jsonObject.optString("errorCause")
            val error = Result(
              1048577, -206,
              errorCause
            )
            listener(error, "", JSONObject(), null)
            return@signIn
          }
          410 -> {
            val errorMessage = jsonObject.optString("errorMessage")
            val error = Result(
              1048577, -205,
              "errorCode : $errorCode, errorMessage : $errorMessage ($url)"
            )
            listener(error, "", JSONObject(), null)
            return@signIn
          }
          else -> {
            val errorMessage = jsonObject.optString("errorMessage")
            val error = Result(
              1048579,
              errorCode,
              "resultCode : $errorCode, errorMessage : $errorMessage ($url)"
            )
            listener(error, "", JSONObject(), null)
            return@signIn
          }
        }
      } catch (e: JSONException) {
        e.printStackTrace()
        val error = Result(
          1048579,
          -201,
          "${e.message} ($url)"
        )
        listener(error, "", JSONObject(), null)
      }
    }
  }

  /**
   * Logs each public entry through Log.APICalled and as debug output tagged with the class's
   * canonical name.
   */
  private fun apiCall(method: String, parameters: String) {
    Log.APICalled(method, parameters)
    Log.d(Auth::class.java.canonicalName, "$method $parameters")
  }

  /**
   * Used by getCurrentPlayer, the only synchronous public method, to log its return value.
   */
  private fun apiReturn(method: String, returnValue: String) {
    Log.APIReturn(method, returnValue)
    Log.d(Auth::class.java.canonicalName, returnValue)
  }

  /**
   * Logs the result, then posts the action to the main looper. Each listener call made here
   * therefore runs on the main thread after the current call returns, even for validation errors
   * found synchronously.
   */
  private fun apiCallback(method: String, result: Result, action: (Result) -> Unit) {
    Log.APICallback(method, result.toString())
    Log.d(Auth::class.java.canonicalName, "${method}_callback $result")
    Handler(Looper.getMainLooper()).post {
      action(result)
    }
  }

  /**
   * Receives the fetched state; player is null on errors and otherwise holds the fields
   * fetchLinkedState chose for that state.
   */
  interface FetchLinkedStateListener {
    fun onFetch(result: Result, linkedState: LinkedState, player: Player?)
  }

  /**
   * Called once per linkWithCredential call on the main thread, with code 0 on success or on an
   * already-bound channel.
   */
  interface LinkListener {
    fun onLink(result: Result)
  }

  /**
   * Called once per loadWithCredential call on the main thread, after local storage and session
   * events have been updated on success.
   */
  interface LoadListener {
    fun onLoad(result: Result)
  }
}
