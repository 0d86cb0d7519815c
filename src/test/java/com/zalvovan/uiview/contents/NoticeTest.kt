/*
 * Checks the notice screens: the intro and in-game list pages, the cookies set for them, a run
 * link that ends at another game's store page, and the cases where the intro is skipped or fails.
 * Whether the intro opens depends on the skip count and on the notice count fetched at sign-in,
 * which NoticeGlobal keeps.
 */
package com.zalvovan.uiview.contents

import android.webkit.CookieManager
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.stub.ContentsEndpoints
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.loadedUrl
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticeTest : ContentsServerCase() {
    private fun intro() = show(WebView.contents(Notice.Intro())).list

    @Test
    fun introAndInGameLoadTheListAndItsRunLinkStartsTheGame() {
        // A skip count of 0 plus one notice on the server lets the intro open.
        server.constants["skipCount"] = "0"
        state.notices += ContentsEndpoints.Notice("Maintenance", null)
        val activity = TestSdk.signedIn()
        // The intro and the in-game screen both load this same list address.
        val url = "${server.url()}/notice/${TestSdk.GAME_CODE}/list"
        assertEquals(listOf("OPENED 0"), intro())
        assertEquals(url, loadedUrl)
        WebViewTests.close()
        assertEquals(listOf("OPENED 0"), show(WebView.contents(Notice.InGame())).list)
        assertEquals(url, loadedUrl)
        // The player id reaches the cookie store for the site that the notice pages use.
        val cookies = CookieManager.getInstance().getCookie("https://zalvovan.net/")
        assertTrue(cookies, cookies.contains("NS_PlayerID=${Session.getInstance().playerID}"))

        // The game code before the link's query is looked up in the game catalogue, which names its package.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "run://partnergame?from=notice"))
        // The test waits until the catalogue lookup has started an activity.
        TestSdk.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(server.received.contains("GET /gameinfo/extend?gameCode=partnergame"))
        // The package found in the catalogue becomes a store details link.
        assertEquals("market://details?id=com.zalvovan.partnergame", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun introFollowsTheSkipCountAndTheNoticeCount() {
        TestSdk.signedIn()
        // One sign-in is within the default skip count (3); an account change pushes past it.
        assertEquals(listOf("FAILED -6501006"), intro())
        WebViewPlugin.instance.onUpdatedSession(3)
        // The count fetched at sign-in is 0.
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_NOTICE_EMPTY}"), intro())
        assertTrue(server.received.contains("POST /webview/mobileNotice/${TestSdk.GAME_CODE}/getNoticeCount"))
    }

    @Test
    fun introFailsOnTheCountsErrorCode() {
        server.constants["skipCount"] = "0"
        // With the market left blank, the count fetched at sign-in comes back as 400. The intro
        // then turns that answer into its own failure code.
        ConfigurationImpl.getInstance().market = ""
        TestSdk.signedIn()
        // Waits for the count fetch that sign-in started to finish.
        TestSdk.await { NoticeGlobal.isInitNoticeCount }
        assertEquals(400, NoticeGlobal.returnCode)
        assertEquals(listOf("FAILED -6501014"), intro())
    }
}
