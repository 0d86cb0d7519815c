/*
 * Reports which channel codes the player is connected to by merging an in-memory list with the
 * keys of a JSON object read from the session. The session part is parsed again on every call, so
 * it reflects the session's value at call time.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

object ChannelConnectChannelManager {
    private val TAG = ChannelConnectChannelManager::class.java.name

    /**
     * Public and mutable, so any code added here appears in every later query; duplicates are
     * never removed.
     */
    val connectedChannelsByChannelConnect = ArrayList<String>()

    /**
     * Local codes come first, then server keys, with no de-duplication: local [x] and server
     * {"y":1} give "x,y".
     */
    fun getConnectedChannels(): String {
        val list = ArrayList<String>()
        list.addAll(connectedChannelsByChannelConnect)
        list.addAll(getConnectedChannelsByServer())
        return list.joinToString(",")
    }

    private fun getConnectedChannelsByServer(): ArrayList<String> {
        val list = ArrayList<String>()
        // A missing session or value falls back to an empty object, so parsing yields no codes
        // instead of failing.
        val value = SessionImpl.getInstance()?.connectedChannelsByAuthServer ?: "{}"
        val json = try {
            JSONObject(value)
        } catch (e: JSONException) {
            Log.w(TAG, "connectedChannelsByServer : Failed json parsing")
            null
        }

        if (json != null) {
            // Only the keys are used; their values are ignored and empty keys are skipped.
            for (channelCode in json.keys()) {
                if (channelCode != null && channelCode.isNotEmpty()) {
                    list.add(channelCode)
                }
            }
        }

        return list
    }

    fun isConnectedAnyChannel(): Boolean {
        return connectedChannelsByChannelConnect.isNotEmpty() || getConnectedChannelsByServer().isNotEmpty()
    }
}
