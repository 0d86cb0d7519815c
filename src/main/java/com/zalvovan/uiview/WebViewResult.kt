/*
 * Builds and describes results of WebView operations as signed integer codes with readable
 * messages. Factory.create turns a small error number and a contents number (and an optional kit
 * number) into a negative composite code through makeResultCode. It then looks up a message
 * template with getErrorMessage, fills its %s from the caller's format argument, and prepends a
 * deep-link marker and a prefix. The companion keeps one Factory per contents number in a
 * SparseArray. The precomputed RESULT_CODE_* values let getErrorMessage match content-specific
 * codes exactly before it falls back to the generic ERROR_CODE_* table.
 */
package com.zalvovan.uiview

import android.util.SparseArray
import com.zalvovan.uiview.contents.ChannelConnectGlobal
import com.zalvovan.uiview.contents.ChinaRNAuthGlobal
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.contents.SelfCertificationGlobal

/**
 * WebView 처리 결과
 *
 * @property resultCode 결과 코드
 * @property message 메시지
 * @property data 데이터
 * @property isSuccess 성공 여부 (resultCode가 0 이상이면 true)
 */
class WebViewResult(val resultCode: Int, val message: String, val data: Any? = null) {
    /**
     * makeResultCode yields a negative code for every non-negative error number, so only zero and
     * positive codes, such as RESULT_OK's, count as success.
     */
    val isSuccess = resultCode >= RESULT_CODE_OK

    /**
     * Yields "[code] message", with the data's string form on a second line only when data is
     * non-null.
     */
    override fun toString() = "[$resultCode] $message" + run { if (data != null) "\n$data" else "" }

    companion object {
        /**
         * Raw error numbers shared by all contents; they become result codes only after
         * makeResultCode composes them. getErrorMessage recovers them from the last three digits,
         * so each must stay below 1000.
         */
        const val ERROR_CODE_UNKNOWN = 0
        const val ERROR_CODE_NOT_SIGN_IN = 1
        const val ERROR_CODE_EMPTY_URL = 2
        const val ERROR_CODE_NOT_CREATE_SESSION = 3
        const val ERROR_CODE_JSON_PARSING_FAILED = 4
        const val ERROR_CODE_IS_NOT_SHOW_TODAY = 5
        const val ERROR_CODE_SKIP = 6
        const val ERROR_CODE_INVALID_LOCATION = 7
        const val ERROR_CODE_ALREADY_SHOWING = 8
        const val ERROR_CODE_ALREADY_CALLED_SHOW = 9
        const val ERROR_CODE_ACTIVITY_IS_FINISHING = 10
        const val ERROR_CODE_EMPTY_DEEPLINK_PATH = 11
        const val ERROR_CODE_UNDEFINED_DEEPLINK_PATH = 12
        const val ERROR_CODE_NETWORK_ERROR = 13
        const val ERROR_CODE_FAILED_RESPONSE = 14
        const val ERROR_CODE_EMPTY_PID = 15
        const val ERROR_CODE_EMPTY_GAME_CODE = 16

        const val RESULT_CODE_OK = 0
        /**
         * Shared success instance with code 0 and an empty message.
         */
        @JvmField val RESULT_OK = WebViewResult(RESULT_CODE_OK, "")

        /**
         * Content-specific codes reuse the same error numbers, with 101 appearing for several
         * contents, and are told apart only by the contents number folded into the code.
         */
        @JvmField val RESULT_CODE_NOTICE_EMPTY = makeResultCode(101, NoticeGlobal.contentsCodeInternal)

        @JvmField val RESULT_CODE_FORUM_CAFE_NOT_EXIST = makeResultCode(101, ForumGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_FORUM_INVALID_FORUM_TYPE = makeResultCode(103, ForumGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_FORUM_EMPTY_GUILD_ID = makeResultCode(104, ForumGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_FORUM_INTRO_DISABLE = makeResultCode(106, ForumGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_FORUM_NOTICE_EMPTY = makeResultCode(107, ForumGlobal.contentsCodeInternal)

        @JvmField val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = makeResultCode(101, ChannelConnectGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED = makeResultCode(102, ChannelConnectGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY = makeResultCode(103, ChannelConnectGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD = makeResultCode(104, ChannelConnectGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST = makeResultCode(105, ChannelConnectGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED = makeResultCode(106, ChannelConnectGlobal.contentsCodeInternal)

        @JvmField val RESULT_CODE_SELF_CERTIFICATION_CANCELED = makeResultCode(101, SelfCertificationGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_SELF_CERTIFICATION_FAILED = makeResultCode(102, SelfCertificationGlobal.contentsCodeInternal)

        @JvmField val RESULT_CODE_PROMOTION_EMPTY_PROMOTION = makeResultCode(101, PromotionGlobal.contentsCodeInternal)

        @JvmField val RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA = makeResultCode(101, ChinaRNAuthGlobal.contentsCodeInternal)
        @JvmField val RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION = makeResultCode(102, ChinaRNAuthGlobal.contentsCodeInternal)

        /**
         * Default kit number used when callers pass no kitCode; it fills the 100000s place of
         * every composed code.
         */
        private const val KIT_CODE = 65
        /**
         * Cache of one Factory per contents number, filled lazily by create; factories made here
         * always carry an empty prefix.
         */
        private val factories = SparseArray<WebViewResult.Factory>()

        @JvmStatic
        fun create(errorCode: Int, contentsNum: Int, kitCode: Int? = null, fromDeepLink: Boolean = false, data: Any? = null, format: String = "", prefix: String = "", errorMessage: String? = null): WebViewResult {
            // SparseArray's get returns null for a missing key, so the first call for a contents
            // number builds and stores a Factory and later calls reuse it.
            val factory = factories[contentsNum] ?: WebViewResult.Factory(contentsNum).apply {
                factories.append(contentsNum, this)
            }

            return factory.create(errorCode, kitCode, fromDeepLink, data, format, prefix, errorMessage)
        }

        @JvmStatic
        fun makeResultCode(errorCode: Int, contentsNum: Int, kitCode: Int? = null): Int {
            // Base for this kit and contents pair; for example, kit 65 and contents 3 give
            // -(6500000 + 3000) = -6503000.
            val i = -1 * (100000 * (kitCode ?: KIT_CODE) + 1000 * contentsNum)
            // A non-negative error number is subtracted from the base, so 101 with that base
            // becomes -6503101. A value already below the base is returned unchanged, so feeding
            // -6503101 back in with contents 3 gives -6503101 again.
            return if (errorCode >= i) i - errorCode else errorCode
        }

        @JvmStatic
        fun getErrorMessage(resultCode: Int): String {
            // Positive codes get no message; zero still falls through to the generic table and
            // ends as "Unknown error occurred".
            if (resultCode > 0) return ""

            // Exact matches on the precomputed content codes come first, because their last three
            // digits (101 to 107) would otherwise land in the generic table's "Unknown message"
            // branch.
            return when (resultCode) {
                RESULT_CODE_NOTICE_EMPTY -> "Notice count is 0"
                RESULT_CODE_FORUM_CAFE_NOT_EXIST -> "Cafe not exist :\n%s"
                RESULT_CODE_FORUM_INVALID_FORUM_TYPE -> "Invalid forum type (%s)"
                RESULT_CODE_FORUM_EMPTY_GUILD_ID -> "guildId is null or empty"
                RESULT_CODE_FORUM_INTRO_DISABLE -> "forumIntroEnable is disabled"
                RESULT_CODE_FORUM_NOTICE_EMPTY -> "Forum notice count is 0"
                RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED -> "Default popup disabled"
                RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED -> "Max impressions exceeded (%s)"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY -> "Already shown today"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD -> "Already got all reward"
                RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST -> "Not guest"
                RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED -> "Guest popup disabled"
                RESULT_CODE_SELF_CERTIFICATION_CANCELED -> "Canceled self certification"
                RESULT_CODE_SELF_CERTIFICATION_FAILED -> "Failed self certification"
                RESULT_CODE_PROMOTION_EMPTY_PROMOTION -> "promotionList is null or empty"
                RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA -> "authData is null"
                RESULT_CODE_CHINA_RN_AUTH_EMPTY_INSTRUCTION -> "instructions is null or empty"
                else -> {
                    var codeString = resultCode.toString()

                    if (codeString.length > 3) {
                        // 3글자를 넘으면 뒤에서 3글자만 추출
                        codeString = codeString.substring(codeString.length - 3)
                    }

                    // Only the trailing three digits matter: -6503004 yields "004" and so 4, the
                    // JSON parsing message, while a short code such as -5 parses to -5 and gets
                    // "Unknown message".
                    val code = try {
                        codeString.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }

                    // Several templates carry a %s that Factory.create fills from its format
                    // argument; templates without one ignore it.
                    when (code) {
                        ERROR_CODE_UNKNOWN -> "Unknown error occurred"
                        ERROR_CODE_NOT_SIGN_IN -> "Not authorized. Please call Session.getInstance().signIn()"
                        ERROR_CODE_EMPTY_URL -> "Url is null or empty"
                        ERROR_CODE_NOT_CREATE_SESSION -> "Can't find activity. Please call Session.createSession"
                        ERROR_CODE_JSON_PARSING_FAILED -> "Json parsing failed, : \n%s"
                        ERROR_CODE_IS_NOT_SHOW_TODAY -> "Not show today"
                        ERROR_CODE_SKIP -> "Skipped WebView. (%s)"
                        ERROR_CODE_INVALID_LOCATION -> "Invalid location. (%s)"
                        ERROR_CODE_ALREADY_SHOWING -> "WebView already showing"
                        ERROR_CODE_ALREADY_CALLED_SHOW -> "Already called show(). Waiting for createSession..."
                        ERROR_CODE_ACTIVITY_IS_FINISHING -> "Activity is finishing"
                        ERROR_CODE_EMPTY_DEEPLINK_PATH -> "Deeplink path is null or empty"
                        ERROR_CODE_UNDEFINED_DEEPLINK_PATH -> "Undefined deeplink path"
                        ERROR_CODE_NETWORK_ERROR -> "Occurred network error"
                        ERROR_CODE_FAILED_RESPONSE -> "Received failed response : %s"
                        ERROR_CODE_EMPTY_PID -> "pid is null or empty"
                        ERROR_CODE_EMPTY_GAME_CODE -> "gameCode is null or empty"
                        else -> "Unknown message"
                    }
                }
            }
        }
    }

    /**
     * Holds a contents number and a default prefix, so repeated results for one contents need only
     * the error number.
     */
    class Factory(val contentsCode: Int, val prefix: String = "") {
        fun create(errorCode: Int, kitCode: Int? = null, fromDeepLink: Boolean = false, data: Any? = null, format: String = "", prefix: String = "", errorMessage: String? = null): WebViewResult {
            val resultCode = WebViewResult.makeResultCode(errorCode, contentsCode, kitCode)

            // The message is assembled in order: the optional deep-link marker, then the prefix,
            // then the formatted template.
            return WebViewResult(resultCode, StringBuilder().apply {
                append(if (fromDeepLink) "Deeplink | " else "")
                // A non-empty prefix argument overrides the factory's own prefix for this one
                // result; an empty one falls back to it.
                append(if (prefix.isNotEmpty()) prefix else this@Factory.prefix)
                // A caller-supplied errorMessage replaces the looked-up template but still goes
                // through String.format with the format string as its only argument. For example,
                // errorCode 7 with format "home" and fromDeepLink true, and no prefix, gives
                // "Deeplink | Invalid location. (home)".
                append((errorMessage ?: getErrorMessage(resultCode)).format(format))
            }.toString(), data)
        }
    }
}
