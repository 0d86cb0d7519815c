/*
 * Robolectric tests cover the ChannelConnect contents, run against ContentsServerCase's server and
 * its state of reward channels and reward status. They open the channel reward page by deep link
 * or through WebView.contents. They follow its connect link into a second web-view dialog and
 * answer that dialog by fetching its sign-in page directly. They then check the alert text, the
 * reward page reloaded with a channels query, and the result codes of Guest and Default. Before
 * each test, "twitter" is registered as reward channel 12.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.stub.ContentsEndpoints
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.alertMessage
import com.zalvovan.uiview.WebViewTests.loadedUrl
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.webView
import com.zalvovan.uiview.internal.WebViewDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChannelConnectTest : ContentsServerCase() {
    private val gc = TestSdk.GAME_CODE
    private val pid: String get() = Session.getInstance().playerID

    @Before
    fun setUp() {
        // Code 12 is the channelcode the connect link in connectTwitter uses.
        state.rewardChannels["twitter"] = "12"
    }

    /**
     * channels is appended as given. For example, page("&channels=twitterKey") is the page Default
     * loads once Twitter is linked.
     */
    private fun page(channels: String = "") =
        "${server.url()}/channelconnect/channelreward?gameCode=$gc&playerId=$pid&localeCode=${Locale.getDefault()}&os=AOS$channels"

    private fun show(contents: ChannelConnect) = show(WebView.contents(contents)).list

    /** The player's channel linked on the auth server, which the next sign-in reports. */
    private fun linkTwitterOnTheServer() {
        // The link is set on the server's player record, and a new sign-in lets the session learn
        // it.
        server.players[pid]!!.channels["twitterKey"] = "tw-1"
        TestSdk.signIn()
    }

    /** The connect link, then the user's answer on the Twitter kit's sign-in page, whose way back goes to that page's client. */
    private fun connectTwitter(web: android.webkit.WebView, answer: String) {
        val before = ShadowDialog.getLatestDialog()
        // The connect link opens a new WebViewDialog. The wait compares against the dialog shown
        // before, so the reward page's own dialog does not count.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "nm$gc://nmwebview/connect?channelcode=12")
        TestSdk.await { ShadowDialog.getLatestDialog().let { it != before && it is WebViewDialog && it.isShowing } }
        val page = WebViewTests.loadedUrl
        // The sign-in page is fetched with the answer appended, and its first href is the way
        // back. Following that link in the new dialog's client ends with an alert.
        val back = Regex("href=\"([^\"]+)\"").find(URL("$page&$answer").readText())!!.groupValues[1]
        shadowOf(WebViewTests.webView).webViewClient.shouldOverrideUrlLoading(WebViewTests.webView, back)
        TestSdk.await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun linkOpensByDeepLinkAndItsConnectLinkConnectsTheChannel() {
        TestSdk.signedIn()
        WebViewTests.deepLink("nm$gc://channelconnect/show?location=22003")
        TestSdk.await { ShadowDialog.getLatestDialog() is WebViewDialog }
        val web = webView
        assertEquals(page(), loadedUrl)

        // Denying shows a cancel alert and leaves the reward page as it was. Allowing reloads it
        // with twitter and twitterKey, and the session's Twitter id then matches the server's.
        connectTwitter(web, "action=deny")
        assertEquals("The connection was cancelled.", alertMessage)
        assertEquals(page(), shadowOf(web).lastLoadedUrl)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        connectTwitter(web, "screen_name=alice&action=allow")
        assertEquals("Your account is now connected to Twitter.", alertMessage)
        assertEquals(page("&channels=twitter,twitterKey"), shadowOf(web).lastLoadedUrl)
        assertEquals(Session.getInstance().getChannelID("Twitter"), server.players[pid]!!.channels["twitterKey"])
    }

    @Test
    fun guestAndDefaultFollowTheChannelsAndTheRewardStatus() {
        TestSdk.signedIn()
        assertEquals(listOf("OPENED 0"), show(ChannelConnect.Guest()))
        assertEquals(page(), loadedUrl)
        WebViewTests.close()

        linkTwitterOnTheServer()
        // Guest fails once a channel is linked. Default still opens while that channel's reward is
        // unclaimed, but only once a day.
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST}"), show(ChannelConnect.Guest()))
        // The reward of the connected channel is still to be received.
        assertEquals(listOf("OPENED 0"), show(ChannelConnect.Default()))
        assertEquals(page("&channels=twitterKey"), loadedUrl)
        WebViewTests.close()
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY}"),
            show(ChannelConnect.Default()))
    }

    @Test
    fun defaultStopsWhenTheStatusFailsOrEveryRewardIsReceived() {
        TestSdk.signedIn()
        linkTwitterOnTheServer()
        // With a different game code on the server, the status request fails and Default reports
        // -6505014.
        server.gameCode = "othergame"
        assertEquals(listOf("FAILED -6505014"), show(ChannelConnect.Default()))
        server.gameCode = gc

        // With status "R" for twitter, Default fails with ALREADY_GET_ALL_REWARD. The show after
        // it fails with IMPRESSION_EXCEED instead.
        state.rewardStatus[pid] = mutableMapOf("twitter" to "R")
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD}"),
            show(ChannelConnect.Default()))
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED}"),
            show(ChannelConnect.Default()))
    }
}
