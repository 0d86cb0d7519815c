/*
 * Keeps authentication settings behind one key-based API. Player ID, device key, region, joined
 * country code and world ID are written to a private preferences file under prefixed names. The
 * session count and any unrecognised key are written there under their own names. The game token,
 * cipher key list and channel map are held only in object fields, so they are lost when the
 * process ends. Public setters go through set(context, values), which reads each old value, writes
 * through the private set operator, and then notifies the registered listeners once with only the
 * keys whose value changed. A separate single-slot listener receives session event codes.
 */
package com.zalvovan.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import java.util.Vector

import org.json.JSONArray

/**
 * for serialization and deserialization setting values
 */
object AuthDataManager {
    /**
     * Each notify call passes these change listeners the changed keys, their new values and their
     * old values. Removal matches with equals, so removeListener must be given the same lambda
     * instance that was added.
     */
    private val listeners = Vector<(keysToChange: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) -> Unit>()

    const val KEY_PLAYER_ID = "playerID"
    const val KEY_DEVICE_KEY = "deviceKey"
    const val KEY_GAME_TOKEN = "gameToken"
    const val KEY_REGION = "region"
    const val KEY_CHARACTER_ID = "characterID"
    const val KEY_JOINED_COUNTRY_CODE = "joinedCountryCode"
    const val KEY_WORLD_ID = "worldID"
    const val KEY_CREATED_SESSION_COUNT = "createdSessionCount"
    const val KEY_SHOWN_TERMS_OF_SERVICE = "shownTermsOfService"
    const val KEY_CIPHER_KEY_LIST = "cipherKeyList"
    const val KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER = "connectedChannelsByAuthServer"

    /**
     * Codes passed to sendSessionEvent. Nothing checks them, so any Int is forwarded as is.
     */
    const val SESSION_EVENT_SIGNIN = 0x01
    const val SESSION_EVENT_CREATE = 0x02
    const val SESSION_EVENT_LOAD = 0x03
    const val SESSION_EVENT_CONNECT = 0x04

    /**
     * These are the names actually written in the preferences file for the five string keys. The
     * public KEY_ constants are only lookup keys for get and set.
     */
    private const val PREFERENCE_KEY_PLAYER_ID = "ZalvovanS.PlayerID"
    private const val PREFERENCE_KEY_DEVICE_KEY = "ZalvovanS.DeviceKey"
    private const val PREFERENCE_KEY_REGION = "ZalvovanS.Region"
    private const val PREFERENCE_KEY_JOINED_COUNTRY_CODE = "ZalvovanS.JoinedCountryCode"
    private const val PREFERENCE_KEY_WORLD_ID = "ZalvovanS.World"

    /**
     * filename for instances variables.
     */
    private const val SETTING_FILENAME = "ZalvovanS.Auth"

    // game token will not save file
    private var gameToken: String? = null
    // list not saved
    private var cipherKeyList: JSONArray? = null
    // map not saved
    private var connectedChannelsByAuthServer: Map<String, String>? = null

    fun interface SessionEventListener {
        fun onSessionChanged(state: Int)
    }

    /**
     * Only one session listener is held. Setting a new one replaces the old one, and null turns
     * events off.
     */
    private var sessionEventListener: SessionEventListener? = null

    fun setSessionEventListener(listener: SessionEventListener?) {
        sessionEventListener = listener
    }

    /**
     * The listener is called on the caller's thread, and nothing happens when no listener is set.
     */
    fun sendSessionEvent(state: Int) {
        sessionEventListener?.onSessionChanged(state)
    }

    /**
     * Every persisted auth value is kept in this one private file, except the terms-of-service
     * flags.
     */
    private fun getSharedPreferences(c: Context): SharedPreferences {
        return c.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * Set value to instance variable.
     * 인스턴스 변수에 값을 set 한다.
     */
    private operator fun set(context: Context, key: String, value: Any?) {
        // Writes use apply, so they reach disk asynchronously, but a later get sees them at once
        // through the preferences' in-memory cache.
        when (key) {
            // A value that is not a String, null included, becomes putString with null, which
            // removes the entry so get returns null afterwards.
            KEY_PLAYER_ID -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_PLAYER_ID, value as? String)
                .apply()

            KEY_DEVICE_KEY -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_DEVICE_KEY, value as? String)
                .apply()

            KEY_REGION -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_REGION, value as? String)
                .apply()

            KEY_JOINED_COUNTRY_CODE -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_JOINED_COUNTRY_CODE, value as? String)
                .apply()

            KEY_WORLD_ID -> getSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY_WORLD_ID, value as? String)
                .apply()

            // The token is held only in memory and must be set again after the process restarts.
            KEY_GAME_TOKEN -> gameToken = value as? String

            // Only a Long is written. An Int, null or any other type is ignored, and the stored
            // count stays unchanged.
            KEY_CREATED_SESSION_COUNT -> (value as? Long)?.let {
                getSharedPreferences(context).edit()
                    .putLong(key, it)
                    .apply()
            }

            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> {
                // The cast to Map<*, *> accepts any map, and its entries are filtered below.
                // Example: {a=b, c=1} is stored as {a=b}, and a non-map value clears the field to
                // null.
                val channelsByAuthServer = value as? Map<*, *>
                if (channelsByAuthServer != null) {
                    val connectedChannelsByAuthServer = HashMap<String, String>()
                    // only String to String entries are kept
                    channelsByAuthServer.forEach { (k, v) ->
                        if (k is String && v is String) {
                            connectedChannelsByAuthServer[k] =
                                v
                        }
                    }
                    // A fresh HashMap is stored, so later changes to the caller's map do not
                    // affect it.
                    this.connectedChannelsByAuthServer = connectedChannelsByAuthServer
                } else {
                    this.connectedChannelsByAuthServer = null
                }
            }

            KEY_CIPHER_KEY_LIST -> {
                // Any value that is not a JSONArray, null included, clears the list. A JSONArray
                // is kept by reference and is not copied.
                val jsonArray = value as? JSONArray
                if (jsonArray != null) {
                    cipherKeyList = jsonArray
                } else
                    cipherKeyList = jsonArray
            }

            else -> getSharedPreferences(context).edit().putString(key, value as? String)
                .apply()
        }
    }

    /**
     * Get value to instance variable.
     * 인스턴스 변수의 값을 리턴한다.
     */
    private operator fun get(context: Context, key: String): Any? {
        // Routing mirrors the set operator. Unknown keys such as characterID are read as strings
        // from the private file under their own name.
        when (key) {
            KEY_PLAYER_ID -> return getSharedPreferences(context).getString(
                PREFERENCE_KEY_PLAYER_ID,
                null
            )

            KEY_DEVICE_KEY -> return getSharedPreferences(context).getString(
                PREFERENCE_KEY_DEVICE_KEY,
                null
            )

            KEY_REGION -> return getSharedPreferences(context).getString(
                PREFERENCE_KEY_REGION,
                null
            )

            KEY_JOINED_COUNTRY_CODE -> return getSharedPreferences(context).getString(
                PREFERENCE_KEY_JOINED_COUNTRY_CODE,
                null
            )

            KEY_WORLD_ID -> return getSharedPreferences(context).getString(
                PREFERENCE_KEY_WORLD_ID,
                null
            )

            KEY_GAME_TOKEN -> return gameToken
            // Returns 0 when no count was ever saved.
            KEY_CREATED_SESSION_COUNT -> return getSharedPreferences(context).getLong(key, 0)
            KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER -> return connectedChannelsByAuthServer

            KEY_CIPHER_KEY_LIST -> return cipherKeyList

            else -> return getSharedPreferences(context).getString(key, null)
        }
    }

    /**
     * Insert the setting values and save it.
     * 셋팅 값을 넣은 뒤에 저장한다.
     */
    fun set(context: Context, values: Map<String, Any?>) {
        // For each changed key, needSet collects the new value and previous collects the old one,
        // and keysToChange holds the same keys.
        val previous = HashMap<String, Any?>()
        val needSet = HashMap<String, Any?>()
        val keysToChange = HashSet<String>()
        for ((key, value) in values) {
            // The old value is read before writing, so the comparison below sees the state from
            // before this call.
            val previousValue = get(context, key)
            // The terms flag is not stored under its key. It is saved per player in the default
            // preferences, and only when a player ID is known. The value itself is ignored, so any
            // value, false included, records the flag.
            if (key == KEY_SHOWN_TERMS_OF_SERVICE) {
                // A player ID in the same batch takes precedence over the stored one, so setting
                // both together flags the new player.
                val playerId = if (values.containsKey(KEY_PLAYER_ID)) {
                    values[KEY_PLAYER_ID] as? String
                } else {
                    get(context, KEY_PLAYER_ID) as? String
                }
                playerId?.let { setShownTermsOfService(context, it) }
            } else {
                set(context, key, value)
            }

            // The comparison uses equals, so maps compare by content. A null that replaces a null
            // counts as unchanged.
            if (value != previousValue) {
                needSet[key] = value
                previous[key] = previousValue
                keysToChange.add(key)
            }
        }

        // Listeners fire once per call, and only when at least one value differs. Example: setting
        // region KR while KR is already stored notifies nobody.
        if (previous.isNotEmpty()) {
            notify(keysToChange, needSet, previous)
        }
    }

    fun getPlayerID(context: Context): String? {
        return get(context, KEY_PLAYER_ID) as? String
    }

    fun setPlayerID(context: Context, playerID: String?) {
        set(context, mapOf(KEY_PLAYER_ID to playerID))
    }

    fun getDeviceKey(context: Context): String? {
        return get(context, KEY_DEVICE_KEY) as? String
    }

    fun setDeviceKey(context: Context, deviceKey: String?) {
        set(context, mapOf(KEY_DEVICE_KEY to deviceKey))
    }

    fun getGameToken(context: Context): String? {
        return get(context, KEY_GAME_TOKEN) as? String
    }

    fun setGameToken(context: Context, gameToken: String?) {
        set(context, mapOf(KEY_GAME_TOKEN to gameToken))
    }

    fun getRegion(context: Context): String? {
        return get(context, KEY_REGION) as? String
    }

    fun setRegion(context: Context, region: String?) {
        set(context, mapOf(KEY_REGION to region))
    }

    fun getCharacterID(context: Context): String? {
        return get(context, KEY_CHARACTER_ID) as? String
    }

    fun setCharacterID(context: Context, characterID: String?) {
        set(context, mapOf(KEY_CHARACTER_ID to characterID))
    }

    fun getJoinedCountryCode(context: Context): String? {
        return get(context, KEY_JOINED_COUNTRY_CODE) as? String
    }

    fun setJoinedCountryCode(context: Context, joinedCountryCode: String?) {
        set(context, mapOf(KEY_JOINED_COUNTRY_CODE to joinedCountryCode))
    }

    fun getWorldID(context: Context): String? {
        return get(context, KEY_WORLD_ID) as? String
    }

    fun setWorldID(context: Context, worldID: String?) {
        set(context, mapOf(KEY_WORLD_ID to worldID))
    }

    fun getCreatedSessionCount(context: Context): Long {
        // The cast never sees null, because get uses getLong with a default of 0 for this key.
        return get(context, KEY_CREATED_SESSION_COUNT) as Long
    }

    fun setCreatedSessionCount(context: Context, count: Long) {
        set(context, mapOf(KEY_CREATED_SESSION_COUNT to count))
    }

    /**
     * This reads and then writes. With 4 stored it writes 5, and listeners receive changed
     * {createdSessionCount=5} and previous {createdSessionCount=4}.
     */
    fun addCreatedSessionCount(context: Context) {
        setCreatedSessionCount(context, getCreatedSessionCount(context) + 1)
    }

    /**
     * Reads the default app preferences, not the auth file. Any string stored under
     * TERMS_OF_SERVICE plus the player ID counts as shown.
     */
    fun getShownTermsOfService(context: Context, playerID: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("TERMS_OF_SERVICE$playerID", null) != null
    }

    /**
     * Writes directly, without any change-listener notification, and nothing in this object ever
     * clears the flag.
     */
    fun setShownTermsOfService(context: Context, playerID: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("TERMS_OF_SERVICE$playerID", "TRUE").apply()
    }

    fun getConnectedChannelsByAuthServer(context: Context): Map<String, String>? {
        // Returns a copy, so callers cannot change the stored map. Returns null when the map was
        // never set or has been cleared.
        return connectedChannelsByAuthServer?.toMap()
    }

    fun setConnectedChannelsByAuthServer(
        context: Context,
        connectedChannelsByAuthServer: Map<String, String>?
    ) {
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to connectedChannelsByAuthServer))
    }

    fun addConnectedChannelsByAuthServer(
        context: Context,
        channelKey: String,
        channelUserID: String
    ) {
        // Only channel keys containing the case-sensitive text Key are recorded. Example:
        // googleKey is added, while google returns with no change and no notification.
        if (!channelKey.contains("Key")) {
            return
        }

        // The entry is merged into a copy, so the stored map is replaced as a whole through set,
        // which notifies listeners with both the old and new map. Re-adding an identical pair
        // leaves the map equal, so no notification is sent.
        val map = connectedChannelsByAuthServer?.toMutableMap() ?: mutableMapOf()
        map[channelKey] = channelUserID
        set(context, mapOf(KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to map))
    }

    fun getCipherKeyList(context: Context): JSONArray? {
        return get(context, KEY_CIPHER_KEY_LIST) as? JSONArray
    }

    /**
     * Calls the private set directly, so a new cipher key list never reaches the change listeners.
     */
    fun setCipherKeyList(context: Context, cipherKeyList: JSONArray?) {
        set(context, KEY_CIPHER_KEY_LIST, cipherKeyList)
    }


    private fun notify(
        keysToChange: Set<String>,
        changedMap: Map<String, Any?>,
        previousMap: Map<String, Any?>
    ) {
        // listeners are copied under the lock and called outside it
        val temp = synchronized(this) {
            listeners.toTypedArray<(keysToChange: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) -> Unit>()
        }
        // Listeners are invoked from last to first, so the most recently added one runs first. A
        // listener added or removed during a callback takes effect from the next notify.
        var size = temp.size - 1
        while (size >= 0) {
            temp[size].invoke(keysToChange, changedMap, previousMap)
            --size
        }
    }

    /**
     * Listeners run on whichever thread called set.
     */
    fun addListener(listener: (keysToChange: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (keysToChange: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) -> Unit) {
        listeners.remove(listener)
    }
}
