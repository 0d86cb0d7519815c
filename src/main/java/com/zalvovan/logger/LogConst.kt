/*
 * Holds the string keys and tags the logger shares: JSON field names for log entries, context keys
 * nested under the labels prefix, a preference file name and key, and level tags. Every value is
 * set once in init and can't be reassigned from outside, because each setter is private.
 */
package com.zalvovan.logger

object LogConst {
    @JvmStatic
    var PREFIX: String
        private set
    @JvmStatic
    var LEVEL: String
        private set
    @JvmStatic
    var TIMESTAMP: String
        private set
    @JvmStatic
    var MESSAGE: String
        private set
    @JvmStatic
    var CONTEXT_KIT: String
        private set
    @JvmStatic
    var CONTEXT_KITVERSION: String
        private set
    @JvmStatic
    var ERRORCODE: String
        private set
    @JvmStatic
    var LOGTIME: String
        private set
    @JvmStatic
    var KEY_URL: String
        private set
    @JvmStatic
    var KEY_AUTHENTICATE: String
        private set
    @JvmStatic
    var KEY_VALIDATEDAY: String
        private set
    @JvmStatic
    var PREF_NAME: String
        private set
    @JvmStatic
    var PREF_KEY_LASTTIME: String
        private set
    @JvmStatic
    var TAG_INFORMATION: String
        private set
    @JvmStatic
    var LOG_TAG_VERBOSE: String
        private set
    @JvmStatic
    var LOG_TAG_DEBUG: String
        private set
    @JvmStatic
    var LOG_TAG_WARNING: String
        private set
    @JvmStatic
    var LOG_TAG_ERROR: String
        private set
    var TEMP_NEWLINE: String
        private set

    @JvmStatic
    fun contextKey(key: String): String {
        // This reads PREFIX at call time. For example, contextKey("errorCode") returns
        // "labels.errorCode", which equals ERRORCODE.
        return "$PREFIX.$key"
    }

    init {
        // PREFIX must be assigned first, because CONTEXT_KIT, CONTEXT_KITVERSION and ERRORCODE
        // interpolate it below.
        PREFIX = "labels"
        LEVEL = "log.level"
        TIMESTAMP = "@timestamp"
        MESSAGE = "message"

        CONTEXT_KIT = "$PREFIX.kit"
        CONTEXT_KITVERSION = "$PREFIX.kitVersion"
        ERRORCODE = "$PREFIX.errorCode"
        LOGTIME = "logTime"
        KEY_URL = "url"
        KEY_AUTHENTICATE = "authenticate"
        KEY_VALIDATEDAY = "validateDay"
        PREF_NAME = "_logger"
        PREF_KEY_LASTTIME = "nm_log_monitoring_last_send_time"
        TAG_INFORMATION = "INFO"
        LOG_TAG_VERBOSE = "VERBOSE"
        LOG_TAG_DEBUG = "DEBUG"
        LOG_TAG_WARNING = "WARNING"
        LOG_TAG_ERROR = "ERROR"
        TEMP_NEWLINE = "<_N>"
    }
}
