package com.zalvovan.uiview.contents

import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ChannelManager
import com.zalvovan.plugin.IChannel
import com.zalvovan.storage.ChannelDataManager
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
import java.lang.reflect.Proxy
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChannelConnectTest : ContentsServerCase() {
    private val gc = TestSdk.GAME_CODE
    private val pid: String get() = Session.getInstance().playerID

    @Before
    fun setUp() {
        state.rewardChannels["twitter"] = "12"
    }

    private fun page(channels: String = "") =
        "${server.url()}/channelconnect/channelreward?gameCode=$gc&playerId=$pid&localeCode=${Locale.getDefault()}&os=AOS$channels"

    private fun show(contents: ChannelConnect) = show(WebView.contents(contents)).list

    /** The player's channel linked on the auth server, which the next sign-in reports. */
    private fun linkTwitterOnTheServer() {
        server.players[pid]!!.channels["twitterKey"] = "tw-1"
        TestSdk.signIn()
    }

    @Test
    fun linkOpensByDeepLinkAndItsConnectLinkConnectsTheChannel() {
        TestSdk.signedIn()
        var answer = Result(131073, "cancelled")
        // The Twitter kit (not in the build): its sign-in keeps the channel's user id and answers.
        val twitter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IChannel::class.java)) { _, m, a ->
            when (m.name) {
                "getName" -> "Twitter"
                "getCode" -> "12"
                "getIdKey" -> "twitterKey"
                "signIn" -> ChannelDataManager.setConnectedChannelID(ActivityManager.getInstance().applicationContext, "Twitter", "tw-1")
                    .also { (a[0] as Session.ConnectToChannelListener).onConnect(answer, emptyList()) }.let { null }
                else -> if (m.returnType == Boolean::class.javaPrimitiveType) true else null
            }
        }
        WebViewTests.core(ChannelManager.getInstance(), "addChannel", twitter)

        WebViewTests.deepLink("nm$gc://channelconnect/show?location=22003")
        TestSdk.await { ShadowDialog.getLatestDialog() is WebViewDialog }
        val web = webView
        assertEquals(page(), loadedUrl)
        val connect = "nm$gc://nmwebview/connect?channelcode=12"
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, connect)
        TestSdk.await { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The connection was cancelled.", alertMessage)
        assertEquals(page(), shadowOf(web).lastLoadedUrl)

        answer = Result(0, "Success")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, connect)
        TestSdk.await { alertMessage != "The connection was cancelled." }
        assertEquals("Your account is now connected to Twitter.", alertMessage)
        assertEquals(page("&channels=twitter"), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun guestAndDefaultFollowTheChannelsAndTheRewardStatus() {
        TestSdk.signedIn()
        assertEquals(listOf("OPENED 0"), show(ChannelConnect.Guest()))
        assertEquals(page(), loadedUrl)
        WebViewTests.close()

        linkTwitterOnTheServer()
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
        server.gameCode = "othergame"
        assertEquals(listOf("FAILED -6505014"), show(ChannelConnect.Default()))
        server.gameCode = gc

        state.rewardStatus[pid] = mutableMapOf("twitter" to "R")
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD}"),
            show(ChannelConnect.Default()))
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED}"),
            show(ChannelConnect.Default()))
    }
}
