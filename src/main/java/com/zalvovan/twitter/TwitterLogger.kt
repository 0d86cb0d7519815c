package com.zalvovan.twitter

import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger

/**
 * The Twitter kit's entries in the diagnostic logger, tagged "Twitter" with the kit's version.
 */
object TwitterLogger {
    private val logger by lazy { Logger("Twitter", LogContext("Twitter", TwitterImpl.VERSION)) }

    @JvmStatic
    @JvmOverloads
    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        logger.e(message, errorCode, extra)
    }

    @JvmStatic
    @JvmOverloads
    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>? = null) {
        logger.w(message, errorCode, extra)
    }
}
