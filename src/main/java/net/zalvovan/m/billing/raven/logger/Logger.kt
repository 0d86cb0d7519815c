/*
 * Static entry point for IAP logging. Each log call creates a new GooglePlayLogger with its
 * default tag and context, then forwards the call to it.
 */
package net.zalvovan.m.billing.raven.logger

object Logger {
    /**
     * Writes the market label into the shared commonParams map and replaces any earlier value.
     */
    @JvmStatic
    fun setMarketContext() {
        (com.zalvovan.logger.Logger.commonParams as MutableMap<String, Any?>)["labels.market"] = GooglePlayLogger.MARKET_PARAM
    }

    @JvmStatic
    @JvmOverloads
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        GooglePlayLogger().e(message, errorCode, extra)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        GooglePlayLogger().w(message, errorCode, extra)
    }

    @JvmStatic
    fun d(message: String) {
        GooglePlayLogger().d(message)
    }

    @JvmStatic
    fun i(message: String) {
        GooglePlayLogger().i(message)
    }
}
