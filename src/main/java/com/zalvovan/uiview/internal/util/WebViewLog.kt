/*
 * Reports a kit's version for a game to the platform log, sending the kit name, version and game
 * code with the fixed SDK_VERSION through LogImpl.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

class WebViewLog {
    companion object {
        private const val SDK_VERSION: Int = 6

        fun sendNewVersion(kitName: String, version: String, gameCode: String) {
            val params: Map<String, String> =
                hashMapOf(
                    Pair("kitName", kitName),
                    Pair("version", version),
                    Pair("gameCode", gameCode)
                )
            LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, params)
        }
    }
}
