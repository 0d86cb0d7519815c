/*
 * Builds parameter maps and sends them through LogImpl under the shared log ID 102, told apart by
 * the second argument. One map carries the game code and a location, the other the given game code
 * with a channel code and channel user ID.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

object ChannelConnectLog {
    private const val LOG_ID = 102

    fun sendClosedLog(location: Int) {
        val params = hashMapOf<String, Any>("GameCode" to Configuration.getGameCode(),
                                            "Location" to location)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 30, params)
    }

    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelID: String) {
        val params = hashMapOf<String, Any>("GameCode" to gameCode,
                                            "ActionChannelType" to channelCode,
                                            "ActionChannelUserId" to channelID)
        LogImpl.getInstance().sendPlatformLog(LOG_ID, 31, params)
    }
}
