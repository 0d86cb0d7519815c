/*
 * Reads the forum server, API and web view URLs from the session and returns an empty string in
 * place of a null or invalid value.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.webkit.URLUtil
import com.zalvovan.core.SessionImpl

object ForumConfig {
    fun getForumServerUrl(): String {
        val url = SessionImpl.getInstance()?.getUrl("forumServerUrl")
        return verify(url)
    }

    fun getForumApiUrl(): String {
        val url = SessionImpl.getInstance()?.getUrl("forumApiUrl")
        return verify(url)
    }

    fun getForumWebViewUrl(): String {
        val url = SessionImpl.getInstance()?.getUrl("forumWebViewUrl")
        return verify(url)
    }

    /**
     * Null, empty and URLUtil-rejected strings all become "", so callers should check for
     * emptiness rather than null.
     */
    private fun verify(url: String?): String {
        if (url.isNullOrEmpty() || !URLUtil.isValidUrl(url)) {
            return ""
        }

        return url
    }
}
