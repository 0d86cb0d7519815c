/*
 * Builds a small map for each notice event and passes it to LogImpl's sendPlatformLog with the
 * shared LOG_ID and a per-event number. Every map carries the game code from Configuration.
 */
package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object NoticeLog {
    private const val LOG_ID = 102

    internal fun sendDeepLinkLog() {
        val dataMap = hashMapOf<String, Any>()
        dataMap["GameCode"] = Configuration.getGameCode()
        // NoticeKey is always sent as 0 for deep-link events.
        dataMap["NoticeKey"] = 0

        LogImpl.getInstance().sendPlatformLog(
            LOG_ID,
            14,
            dataMap
        )
    }

    internal fun sendRunGameLog(runGameCode: String) {
        val dataMap = hashMapOf<String, Any>()
        dataMap["GameCode"] = Configuration.getGameCode()
        dataMap["RunGameCode"] = runGameCode

        LogImpl.getInstance().sendPlatformLog(
            LOG_ID,
            27,
            dataMap
        )
    }

    internal fun sendClosedLog(openedTime: Long) {
        val dataMap = hashMapOf<String, Any>()
        dataMap["GameCode"] = Configuration.getGameCode()
        // This is the elapsed milliseconds since openedTime, so the caller must take openedTime
        // from the same clock. For example, opened at 1000 and closed at 4500 gives 3500.
        dataMap["RemainTime"] = System.currentTimeMillis() - openedTime

        LogImpl.getInstance().sendPlatformLog(
            LOG_ID,
            13,
            dataMap
        )
    }
}
