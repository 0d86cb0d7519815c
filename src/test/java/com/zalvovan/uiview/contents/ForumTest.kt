/*
 * Checks the forum screens against the server set up by the base class: the official and guild
 * cafes, the intro shown only while the official cafe has a notice, and the failure codes for a
 * missing notice, a missing cafe and a rejected token. Each test signs in and opens a screen
 * through the shared show helper. It then reads back the URL the web view loaded last and the
 * events the screen reported.
 */
package com.zalvovan.uiview.contents

import android.net.Uri
import android.view.View
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.TestKits
import com.zalvovan.stub.ContentsEndpoints
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.controller
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.view
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.webview.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForumTest : ContentsServerCase() {
    /**
     * Parsed from the Robolectric shadow of the current controller's web view, so it always
     * reflects the screen that show opened most recently.
     */
    private val loaded: Uri get() = Uri.parse(shadowOf(controller.viewManager.webView).lastLoadedUrl)

    /**
     * Keeps only the reported event strings, such as "OPENED 0" or one FAILED entry with its code.
     */
    private fun intro() = show(WebView.contents(Forum.Intro())).list

    @Test
    fun officialAndGuildOpenThroughTheOvenAndTheLinkSendsTheLog() {
        TestSdk.signedIn()
        val logs = TestKits.platformLogs()
        val events = show(WebView.contents(Forum.Official()))
        // The web view loads the oven path first. The forum address travels in its redirect_url
        // query, with the game token beside it.
        assertEquals("${server.url()}/oven", loaded.toString().substringBefore('?'))
        assertEquals("${server.url()}/forum/1001", loaded.getQueryParameter("redirect_url"))
        assertEquals(Session.getInstance().gameToken, loaded.getQueryParameter("NS_GameToken"))
        // Its own layout: a 16:9 area beside the close button.
        TestSdk.await { view(R.id.nm_webview_safe_area).visibility == View.VISIBLE }
        val area = view(R.id.nm_webview_dimmed_area).layoutParams
        // Compares the longer side to the shorter, so the check holds in either orientation: 16/9
        // is about 1.78, within 0.01.
        assertEquals(16.0 / 9, maxOf(area.width, area.height).toDouble() / minOf(area.width, area.height), 0.01)

        val web = controller.viewManager.webView!!
        val link = "nm${TestSdk.GAME_CODE}://nmwebview/sendlog?logId=600&logDetailId=6&logDes=%7B%22cafe%22%3A%221001%22%7D"
        // The same log link is followed twice. The log list checked below holds two entries: 600/6
        // with cafe 1001, and 600/7 with forumType 10.
        repeat(2) { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link) }
        WebViewTests.close()
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.list)
        // Each log prints as id/detailId followed by the cafe field of I_LogDes, or by forumType
        // when the log has no cafe field.
        assertEquals(listOf("600/6 1001", "600/7 10"), logs.map {
            val des = it.getJSONObject("I_LogDes")
            "${it["I_LogId"]}/${it["I_LogDetailId"]} ${des.opt("cafe") ?: des.opt("forumType")}"
        })

        show(WebView.contents(Forum.Guild("g1")))
        // A guild cafe's address joins the game code and the guild name with an underscore, giving
        // GAME_CODE_g1 here.
        assertEquals("${server.url()}/forum/${TestSdk.GAME_CODE}_g1", loaded.getQueryParameter("redirect_url"))
    }

    @Test
    fun introShowsWhileTheOfficialCafeHasANotice() {
        // A skip count of 0 lets the intro open on the first sign-in. The added notice on the
        // official cafe is what makes it open at all.
        server.constants["skipCount"] = "0"
        state.forumNotices += "Maintenance"
        TestSdk.signedIn()
        assertEquals(listOf("OPENED 0"), intro())
        assertEquals("${server.url()}/forum/1001", loaded.getQueryParameter("redirect_url"))
        // A new language makes the next intro ask again.
        ConfigurationImpl.getInstance().language = "ko_KR"
        // ForumNetwork keeps the result of its notice check in static state, and setting a new
        // language clears it.
        assertFalse(ForumNetwork.isInitNoticeExist)
    }

    @Test
    fun forumFailsOnTheCafeAndNoticeAnswers() {
        server.constants["skipCount"] = "0"
        TestSdk.signedIn()
        // With no notice on the official cafe, the intro fails instead of opening.
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY}"), intro())
        // Clearing the cafe id makes the official cafe fail with its own code.
        state.officialCafeId = null
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST}"),
            show(WebView.contents(Forum.Official())).list)

        // The forum server no longer knows the player's token.
        server.players[Session.getInstance().playerID]!!.accessToken = "expired"
        // The session update makes ForumNetwork check again. The wait holds until its stored
        // return code is the 401 from the rejected token.
        WebViewPlugin.instance.onUpdatedSession(1)
        TestSdk.await { ForumNetwork.noticeExistReturnCode == 401 }
        assertEquals(listOf("FAILED -6504014"), intro())
    }
}
