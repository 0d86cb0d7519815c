/*
 * Robolectric tests cover the web-view kit's WebView builder and its commonwebview and other deep
 * links. They also cover the version log sent when a session is created and the dialog's response
 * to activity lifecycle calls. Each test starts a fresh PlatformServer and clears the kit's static
 * maps and listeners through WebViewTests.reset(), so a dialog or queued show from one test cannot
 * reach the next. Results are read as "STATE code" strings from WebViewTests.Events and from the
 * latest Robolectric dialog.
 */
package com.zalvovan.uiview

import android.net.Uri
import android.view.View
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.TransferManager
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.ITransfer
import com.zalvovan.plugin.Transfer
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebViewTests.Events
import com.zalvovan.uiview.WebViewTests.deepLink
import com.zalvovan.uiview.WebViewTests.dialog
import com.zalvovan.uiview.WebViewTests.loadedUrl
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.view
import com.zalvovan.uiview.contents.Notice
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.webview.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = TestSdk.server()
        WebViewTests.reset()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun showOpensTheUrlAndCloseReportsClosed() {
        TestSdk.signedIn()
        val url = server.url() + "/page/a"
        // useControllerBar(true) is what the controller view's VISIBLE check depends on.
        val events = show(WebView.contents(url).config(WebViewConfig().useControllerBar(true)))
        assertEquals(listOf("OPENED 0"), events.list)
        assertTrue(dialog.isShowing)
        assertEquals(url, loadedUrl)
        assertEquals(View.VISIBLE, view(R.id.nm_webview_controller).visibility)

        // A second show while one is open fails at once with -6500008. The open dialog is
        // unaffected, and its listener still gets CLOSED on close.
        assertEquals(listOf("FAILED -6500008"), show(WebView.contents(url)).list)
        WebView.close()
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.await(2))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showBeforeTheSessionIsReadyWaitsInTheQueueOrFails() {
        // Before TestSdk.start, a URL show fails with -6500003. A Notice.InGame show is queued
        // instead, and a second one fails with -6501009 while the first stays silent.
        assertEquals(listOf("FAILED -6500003"), show(WebView.contents("http://127.0.0.1/x")).list)

        val queued = Events()
        WebView.contents(Notice.InGame()).listener(queued).show()
        assertEquals(listOf("FAILED -6501009"), show(WebView.contents(Notice.InGame())).list)
        assertTrue(queued.list.isEmpty())
        TestSdk.start()
        // The queued show runs once the session is initialized, before any sign-in.
        assertEquals(listOf("FAILED -6501001"), queued.await())
    }

    @Test
    fun pluginSendsItsVersionLogOnceAtSessionStart() {
        val logs = CopyOnWriteArrayList<JSONObject>()
        val activity = TestSdk.start()
        // The Log kit stands in the transfer map from the start on: a fake takes its place, and an older kit version is stored.
        WebViewTests.core(TransferManager.getInstance(), "addTransfer", object : ITransfer {
            override fun getKitName() = "Log"
            override fun onReceived(message: Transfer.TransferMessage) {
                logs += JSONObject(message.requestParams.getString("logDataJSON")!!)
            }
        })
        // An older kit version is stored. The two onCreatedSession calls below must produce
        // exactly one version log, carrying version 4.7.1.3.3.
        WebViewPreference.saveKitVersion(activity, "4.7.1.3.2")
        WebViewPlugin.instance.onCreatedSession()
        WebViewPlugin.instance.onCreatedSession()
        TestSdk.await { true }
        // Log id 6 picks out the version log among everything the fake Log transfer received.
        val versionLogs = logs.filter { it.getInt("I_LogId") == 6 }
        assertEquals(1, versionLogs.size)
        val des = versionLogs[0].getJSONObject("I_LogDes")
        assertEquals("WebView 4.7.1.3.3 bnsmasia", "${des["kitName"]} ${des["version"]} ${des["gameCode"]}")
    }

    @Test
    fun deepLinksOpenCloseAndCallBack() {
        TestSdk.signedIn()
        val kitLinks = CopyOnWriteArrayList<Uri>()
        // Registers a kitx handler through the package-private addDeepLink, so links the kit sends
        // to kitx are recorded.
        WebViewTests.core(ActivityManager.getInstance(), "addDeepLink", "kitx", IDeepLink { kitLinks += it })
        val url = server.url() + "/page/b"
        // The url is encoded because it carries its own scheme and path. close=kitx makes the kit
        // send kitx a close link with an empty closeId first, and the close button later sends
        // kitx/callback.
        deepLink("nmbnsmasia://commonwebview/show?url=${Uri.encode(url)}&callback=kitx&close=kitx")
        TestSdk.await { kitLinks.isNotEmpty() }
        assertEquals(url, loadedUrl)
        assertEquals("nmbnsmasia://kitx/close?closeId=", kitLinks[0].toString())

        view(R.id.nm_webview_close).performClick()
        TestSdk.await { kitLinks.size > 1 }
        assertEquals("nmbnsmasia://kitx/callback", kitLinks[1].toString())

        deepLink("nmbnsmasia://commonwebview/show?url=${Uri.encode(url)}")
        TestSdk.await { dialog.isShowing }
        assertTrue(dialog.isShowing)
        deepLink("nmbnsmasia://commonwebview/close")
        assertFalse(dialog.isShowing)

        val listener = Events()
        // After two callback links, the listener holds one CLOSED 0 event.
        WebViewPlugin.onDeepLinkListener = listener
        deepLink("nmbnsmasia://commonwebview/callback")
        deepLink("nmbnsmasia://commonwebview/callback")
        assertEquals(listOf("CLOSED 0"), listener.list)
    }

    @Test
    fun deepLinkErrorsShowTheirCodes() {
        TestSdk.signedIn()
        // Each link lacks a parameter, names no action or uses an unsupported value; each shows an
        // alert ending in its code in brackets. For example, "commonwebview/show" without a url
        // gives [-6500002].
        for ((link, code) in listOf("commonwebview/show" to -6500002, "commonwebview" to -6500011,
                "commonwebview/other" to -6500012, "coupon/show?location=1" to -6508007,
                "customersupport/show?location=x" to -6502007)) {
            deepLink("nmbnsmasia://$link")
            assertTrue(WebViewTests.alertMessage, WebViewTests.alertMessage.endsWith("[$code]"))
        }
    }

    @Test
    fun lifecycleAndSessionEventsReachTheDialogAndTheContents() {
        TestSdk.signedIn()
        // NoticeGlobal's preference store already reports skip count 1 for the signed-in player
        // before anything is shown.
        val prefs = WebViewPreference.with(ActivityManager.getInstance().applicationContext,
            NoticeGlobal.preferenceConfigInternal)
        assertEquals(1L, prefs.getSkipCount(Session.getInstance().playerID))

        val events = show(WebView.contents(server.url() + "/page/c"))
        // onStop hides the dialog, and onResume shows it again once the looper advances 300 ms.
        // onDestroy closes it, and the listener sees only OPENED and CLOSED, with nothing for the
        // hide and reshow.
        ActivityManager.getInstance().onStop()
        assertFalse(dialog.isShowing)
        ActivityManager.getInstance().onResume()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(dialog.isShowing)
        ActivityManager.getInstance().onDestroy()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.list)
    }
}
