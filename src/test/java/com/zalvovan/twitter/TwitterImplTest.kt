/*
 * Drives the Twitter channel's sign-in, auto sign-in, sign-out and account linking against the
 * stub platform server. openSignIn starts connectToChannel and waits until either the web view
 * dialog is showing or a result has arrived, then returns the URL the web view loaded. answer
 * fetches that page with the user's choice appended, takes the first href out of its HTML, and
 * hands it to the web view client as if the page had navigated there. storeSignIn writes the
 * channel id, token and session values directly, so auto sign-in, sign-out and setChannel have an
 * account to act on. Results collect in a copy-on-write list that the await loops poll.
 */
package com.zalvovan.twitter

import android.app.Activity
import android.view.View
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.TestKits
import com.zalvovan.storage.ChannelDataManager
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.internal.WebViewDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TwitterImplTest {
    private lateinit var server: PlatformServer
    private val results = CopyOnWriteArrayList<Result>()
    /**
     * A getter, so each use looks the channel up again instead of holding one from an earlier
     * test.
     */
    private val twitter get() = ChannelManager.getInstance().getChannel("Twitter")
    /**
     * The keys storeSignIn writes and signOut must clear; each stored value is the user id, a
     * dash, then the key.
     */
    private val session = listOf("userId", "authToken", "authTokenSecret")

    @Before
    fun setUp() {
        server = TestSdk.server()
        WebViewTests.reset()
        // the kit's overlay belongs to an earlier test's activity
        TwitterImpl::class.java.getDeclaredField("loadingView").apply { isAccessible = true }.set(TwitterImpl.getInstance(), null)
    }

    @After
    fun tearDown() = server.stop()

    /** Session.connectToChannel("Twitter") up to the authorize page; its URL. */
    private fun openSignIn(): String {
        Session.getInstance().connectToChannel("Twitter") { r, _ -> results += r }
        // Either condition ends the wait, so a sign-in that fails before showing the page does not
        // hang the test.
        TestSdk.await { (ShadowDialog.getLatestDialog() as? WebViewDialog)?.isShowing == true || results.isNotEmpty() }
        return WebViewTests.loadedUrl
    }

    /** The user's answer on the page, as the browser sends it; the page's way back to the app goes to its web view client. */
    private fun answer(page: String, query: String) {
        // The query is joined with & because the authorize URL already carries oauth_token; the !!
        // stops the test at once if the page has no link.
        val callback = Regex("href=\"([^\"]+)\"").find(URL("$page&$query").readText())!!.groupValues[1]
        // Passing the link to shouldOverrideUrlLoading stands in for the web view following it.
        shadowOf(WebViewTests.webView).webViewClient.shouldOverrideUrlLoading(WebViewTests.webView, callback)
        TestSdk.await { results.isNotEmpty() }
    }

    private fun storeSignIn(activity: Activity, userId: String) {
        ChannelDataManager.setConnectedChannelID(activity, "Twitter", userId)
        ChannelDataManager.setChannelToken(activity, "Twitter", "$userId-token")
        session.forEach { TwitterDataManager.setSessionValue(activity, it, "$userId-$it") }
    }

    @Test
    fun signInExchangesTheTokensAndLinksTheAccount() {
        val activity = TestSdk.signedIn()
        val page = openSignIn()
        // The authorize URL carries a request token, which the kit must already have obtained from
        // the server.
        assertTrue(page, page.startsWith(server.url() + "/twitter/oauth/authorize?oauth_token="))
        // The overlay is the parent of the progress bar placed in the activity's decor view; it
        // must be visible while the page is open and gone after sign-in.
        val overlay = activity.window.decorView.findViewById<View>(R.id.progressBar)!!.parent as View
        assertEquals(View.VISIBLE, overlay.visibility)

        answer(page, "screen_name=alice&action=allow")
        assertTrue(results[0].toString(), results[0].isSuccess)
        val userId = Session.getInstance().getChannelID("Twitter")
        // Linking records the channel id on the player under twitterKey.
        assertEquals(userId, server.players[Session.getInstance().playerID]!!.channels["twitterKey"])
        assertEquals(userId, TwitterDataManager.getSessionValue(activity, "userId"))
        val token = ChannelDataManager.getChannelToken(activity, "Twitter")
        assertEquals(token, TwitterDataManager.getSessionValue(activity, "authToken"))
        // The stored channel token must equal the session's authToken and begin with the user id.
        assertTrue(token, token.startsWith("$userId-"))
        assertFalse(WebViewTests.dialog.isShowing)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun aBadSignatureIsRefused() {
        val activity = TestSdk.signedIn()
        // Replacing the consumer secret in the app's metadata makes the request signature wrong,
        // so the server refuses before any page is shown.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("twitter.consumer.secret", "not the app's secret")
        Session.getInstance().connectToChannel("Twitter") { r, _ -> results += r }
        TestSdk.await { results.isNotEmpty() }
        assertEquals(65538, results[0].code)
        assertTrue(results[0].message, results[0].message.contains("Could not authenticate you."))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aDeniedOrClosedPageCancelsTheSignIn() {
        TestSdk.signedIn()
        answer(openSignIn(), "action=deny")
        // Code and detail code are checked together in one string; a denial must not be followed
        // by any access_token request.
        assertEquals("131073 -901106", "${results[0].code} ${results[0].detailCode}")
        assertFalse(server.received.toString(), server.received.any { it.contains("access_token") })
        assertNull(Session.getInstance().getChannelID("Twitter"))

        results.clear()
        openSignIn()
        // Closing the web view instead of answering cancels with a different detail code from
        // denying.
        WebView.close()
        TestSdk.await { results.isNotEmpty() }
        assertEquals("131073 -901104", "${results[0].code} ${results[0].detailCode}")
    }

    @Test
    fun autoSignInNeedsTheStoredSession() {
        val activity = TestSdk.start()
        val got = CopyOnWriteArrayList<String>()
        // The first call runs with nothing stored and reports its detail code; the second, after
        // storeSignIn, reports code 0.
        twitter.autoSignIn { r, name -> got += "$name ${r.detailCode}" }
        storeSignIn(activity, "1000001")
        twitter.autoSignIn { r, name -> got += "$name ${r.code}" }
        assertEquals(listOf("Twitter -902103", "Twitter 0"), got)
    }

    @Test
    fun sessionSignInAutoSignsInTheConnectedAccount() {
        storeSignIn(TestSdk.start(), "1000001")
        val logs = TestKits.platformLogs()
        assertTrue(TestSdk.signIn().isSuccess)
        // Counts platform logs whose description names the Twitter kit; exactly one is expected
        // once session sign-in has run.
        val versionLogs = { logs.count { it.optJSONObject("I_LogDes")?.optString("kitName") == "Twitter" } }
        TestSdk.await { versionLogs() > 0 }
        assertEquals(1, versionLogs()) // the kit's version log, sent from its auto sign-in
    }

    @Test
    fun signOutForgetsTheAccount() {
        val activity = TestSdk.start()
        storeSignIn(activity, "1000001")
        twitter.signOut { results += it }
        assertTrue(results[0].isSuccess)
        assertNull(ChannelDataManager.getConnectedChannelID(activity, "Twitter"))
        assertNull(ChannelDataManager.getChannelToken(activity, "Twitter"))
        session.forEach { assertNull(TwitterDataManager.getSessionValue(activity, it)) }
    }

    @Test
    fun setChannelLinksTheAccountOrReportsTheAuthServersError() {
        val activity = TestSdk.signedIn()
        val me = Session.getInstance().playerID
        // Links two accounts in turn to the same player; the first link succeeds, and the second
        // result's message carries the server's errorCode 409.
        listOf("1000001", "1000002").forEachIndexed { i, userId ->
            storeSignIn(activity, userId)
            twitter.setChannel(me, me, Session.getInstance().gameToken) { r, _ -> results += r }
            // Waits for the i-th result before the next round, so the two calls do not overlap.
            TestSdk.await { results.size > i }
        }
        assertTrue(results[0].toString(), results[0].isSuccess)
        assertEquals("1000001", server.players[me]!!.channels["twitterKey"])
        assertEquals(65538, results[1].code)
        assertTrue(results[1].message, results[1].message.contains("errorCode : 409"))
    }
}
