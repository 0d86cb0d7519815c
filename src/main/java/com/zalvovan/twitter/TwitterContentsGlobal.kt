package com.zalvovan.twitter

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * The Twitter sign-in page's kind of web content. It has no deep links of its own: the page is
 * opened by TwitterImpl.signIn only.
 */
object TwitterContentsGlobal : Contents.Global() {
    override val contentsName: String = "twitter"

    override val contentsCode: Int = 10

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Twitter.WebView")
}
