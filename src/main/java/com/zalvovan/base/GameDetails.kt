/*
 * Keeps game-wide string settings in a private SharedPreferences file and tells registered
 * listeners when a value changes. Writes go through set, which compares with the stored value
 * before notifying. Listeners sit in a Vector that notify copies before calling them.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector

@Suppress("MemberVisibilityCanBePrivate", "MemberVisibilityCanBePrivate")
object GameDetails {
  private const val GAME_SHARED_PREFERENCES_NAME = "ZalvovanS.Game"

  const val KEY_LANGUAGE = "language"

  operator fun get(context: Context, key: String): String? {
    return try {
      getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).getString(key, null)
    } catch (e: ClassCastException) {
      null
    }
  }

  operator fun set(context: Context, key: String, value: String?) {
    // Read before writing so listeners receive the old value and are skipped when nothing changed;
    // apply updates the in-memory preferences at once.
    val previousValue = this[context, key]
    getSharedPreferences(context, GAME_SHARED_PREFERENCES_NAME).edit().putString(key, value).apply()
    if (previousValue != value) {
      notify(context, key, value, previousValue)
    }
  }

  private fun getSharedPreferences(context: Context, name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

  private val listeners = Vector<(context: Context, key: String, value: String?, previousValue: String?) -> Unit>()

  private fun notify(context: Context, key: String, value: String?, previousValue: String?) {
    // The snapshot lets callbacks add or remove listeners without disturbing this loop.
    val functions = synchronized(this) {
      listeners.toTypedArray()
    }
    (functions.indices.reversed()).forEach {
      functions[it].invoke(context, key, value, previousValue)
    }
  }

  fun addListener(listener: (context: Context, key: String, value: String?, previousValue: String?) -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: (context: Context, key: String, value: String?, previousValue: String?) -> Unit) {
    // Matches by equality, which for lambdas means passing the same instance that was added.
    listeners.remove(listener)
  }
}
