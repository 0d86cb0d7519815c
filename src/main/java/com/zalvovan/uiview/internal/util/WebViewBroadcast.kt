/*
 * Provides in-process publish and subscribe in the shape of a broadcast. Receivers register in a
 * static list, and send delivers a fresh Intent carrying the given Bundle to each of them. The
 * string send builds that Bundle from an EXTRA_ACTION key plus optional extras. The EXTRA_* and
 * ACTION_* constants are the keys and action names that messages carry. requestClose packs a
 * WebViewResult and an optional close id into an ACTION_CLOSE message sent with the
 * ActivityManager application context, and sendWithMethodName uses the calling method's name as
 * the action.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult

import java.util.ArrayList

import kotlin.jvm.JvmStatic

internal object WebViewBroadcast {
  private val TAG: String? = WebViewBroadcast::class.java.name

  @JvmStatic val EXTRA_ACTION: String = "action"
  @JvmStatic val EXTRA_CLOSE_ID: String = "closeId"
  @JvmStatic val EXTRA_ACTION_CODE: String = "actionCode"
  @JvmStatic val EXTRA_REQUEST_CODE: String = "requestCode"
  @JvmStatic val EXTRA_PERMISSIONS: String = "permissions"
  @JvmStatic val EXTRA_GRANT_RESULTS: String = "grantResults"
  @JvmStatic val EXTRA_RESULT_CODE: String = "resultCode"
  @JvmStatic val EXTRA_DATA: String = "data"
  @JvmStatic val EXTRA_EXTRAS: String = "extras"
  @JvmStatic val EXTRA_ORIENTATION: String = "orientation"
  @JvmStatic val EXTRA_MESSAGE: String = "message"

  @JvmStatic val ACTION_CALL_ON_CLOSED: String = "callOnClosed"
  @JvmStatic val ACTION_CALL_ON_REWARDED: String = "callOnRewarded"
  @JvmStatic val ACTION_CLOSE: String = "close"
  @JvmStatic val ACTION_ON_RESUME: String = "onResume"
  @JvmStatic val ACTION_ON_PAUSE: String = "onPause"
  @JvmStatic val ACTION_ON_STOP: String = "onStop"
  @JvmStatic val ACTION_ON_DESTROY: String = "onDestroy"
  @JvmStatic val ACTION_ON_CONFIGURATION_CHANGED: String = "onConfigurationChanged"
  @JvmStatic val ACTION_ON_ACTIVITY_RESULT: String = "onActivityResult"
  @JvmStatic val ACTION_ON_REQUEST_PERMISSIONS_RESULT: String = "onRequestPermissionsResult"

  @JvmStatic val ACTION_ON_INITIALIZED_SESSION: String = "onInitializedSession"
  @JvmStatic val ACTION_ON_SIGNED_SESSION: String = "onSignedSession"
  @JvmStatic val ACTION_ON_UPDATED_SESSION: String = "onUpdatedSession"

  interface WebViewBroadcastReceiver {
    fun onReceive(context: Context?, intent: Intent)
  }

  /**
   * Every read and write takes this list's own monitor. Registering the same receiver twice keeps
   * a single entry.
   */
  private val mListeners: ArrayList<WebViewBroadcastReceiver> = java.util.ArrayList()

  @JvmStatic
  fun registerReceiver(receiver: WebViewBroadcastReceiver) {
    synchronized(mListeners) {
      if (!mListeners.contains(receiver)) {
        mListeners.add(receiver)
      }
    }
  }

  @JvmStatic
  fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
    synchronized(mListeners) {
      if (mListeners.contains(receiver)) {
        mListeners.remove(receiver)
      }
    }
  }

  @JvmStatic
  fun send(applicationContext: Context?, extras: Bundle) {
    // Receivers run synchronously on the sender's thread while the lock is held. Each receiver
    // gets its own Intent built from the same extras. A copy is walked, since a receiver that
    // closes its dialog unregisters itself.
    synchronized(mListeners) {
      if (mListeners.size > 0) {
        mListeners.toList().forEach { receiver ->
          val intent = Intent()
          intent.putExtras(extras)
          receiver.onReceive(applicationContext, intent)
        }
      }
    }
  }

  @JvmStatic
  @JvmOverloads
  fun send(applicationContext: Context?, action: String, extras: Bundle? = null) {
    // The action is put first and the extras copied over it, so extras holding an EXTRA_ACTION key
    // replace the given action.
    val broadcastExras = Bundle()
    broadcastExras.putString(EXTRA_ACTION, action)
    extras?.let {
      broadcastExras.putAll(extras)
    }
    send(applicationContext, broadcastExras)
  }

  @JvmStatic
  fun sendWithMethodName(applicationContext: Context?) {
    // The action is the name of the method that called sendWithMethodName; e.g. a caller named
    // onResume sends ACTION_ON_RESUME.
    send(applicationContext, getMethodName(1), null)
  }

  @JvmStatic
  fun sendWithMethodName(applicationContext: Context?, addExtras: Bundle? = null) {
    send(applicationContext, getMethodName(1), addExtras)
  }

  private fun getMethodName(methodDepth: Int): String {
    // Frame 0 is getMethodName and frame methodDepth is its caller, so index methodDepth + 1 is
    // one frame further up. "unknown" is used when the stack is too short.
    return Throwable().fillInStackTrace().stackTrace.let {
      if (it.count() <= methodDepth + 1) "unknown" else it[methodDepth + 1].methodName
    }
  }

  @JvmStatic
  fun requestClose(result: WebViewResult?, closeId: String? = null) {
    val extras = Bundle()
    closeId?.let {
      extras.putString(EXTRA_CLOSE_ID, closeId)
    }
    result?.let {
      extras.putInt(EXTRA_RESULT_CODE, result.resultCode)
      extras.putString(EXTRA_MESSAGE, result.message)
      result.data?.let {
        // Only the data's toString text is carried, not the object itself.
        extras.putString(EXTRA_DATA, result.data.toString())
      }
    }
    send(ActivityManager.getInstance().applicationContext, ACTION_CLOSE, extras)
  }

  @JvmStatic
  fun requestClose(result: WebViewResult?) = requestClose(result, null)

  /**
   * Closes with RESULT_OK and no close id.
   */
  @JvmStatic
  fun requestClose() = requestClose(WebViewResult.RESULT_OK)
}
