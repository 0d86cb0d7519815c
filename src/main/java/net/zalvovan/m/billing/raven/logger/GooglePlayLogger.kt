/*
 * Builds the Google Play flavour of the shared logger, with a fixed tag and an "IAP" log context
 * that carries the IAP version. Its default context map is read from the session and configuration
 * singletons. The companion constants give the market label and the error codes for SKU,
 * acknowledge and consume failures.
 */
package net.zalvovan.m.billing.raven.logger

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.util.Utils
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * Both constructor defaults are evaluated for each instance, so IAP.getVersion() is read every
 * time a logger is created without arguments.
 */
class GooglePlayLogger(
    tag: String = "GooglePlayIAP",
    context: LogContext = LogContext("IAP", IAP.getVersion())
) : com.zalvovan.logger.Logger(tag, context) {

    /**
     * Values are read from the singletons on every call and not cached, so a change of player or
     * world appears in the next map built.
     */
    override fun makeDefaultContext(): HashMap<String, Any?> {
        // Any zone other than the two mapped ones, including null, is passed on unchanged.
        var zone = ConfigurationImpl.getInstance().zone
        // Map the SDK zone names to the names used by the log server
        when (zone) {
            "dev" -> zone = "cp-dev"
            "real" -> zone = "prod"
        }

        val defaultContext = hashMapOf<String, Any?>(
            LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
            LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
            LogConst.contextKey("region") to SessionImpl.getInstance().region,
            LogConst.contextKey("zone") to zone,
            LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
            LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
            LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
            LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
            LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
        )

        return defaultContext
    }


    companion object {
        const val MARKET_PARAM = "GGL"

        const val SKU_MARKET_ERROR = "IAP_SKU_MARKET_ERROR"
        const val ACKNOWLEDGE_MARKET_ERROR = "IAP_ACKNOWLEDGE_MARKET_ERROR"
        const val CONSUME_MARKET_ERROR = "IAP_CONSUME_MARKET_ERROR"
    }

}
