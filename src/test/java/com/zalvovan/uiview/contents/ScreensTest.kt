/*
 * Checks the remaining content screens, each opened with the shared show helper against a fresh
 * server. The screens are the game guide with a stored config, the coupon page and its cookies,
 * the customer-support pages, and self-certification by form post. The tests also cover China
 * real-name authentication and the failure codes when a session or a URL is missing. The class
 * runs its own server instead of using ContentsServerCase, so it holds no screen state.
 */
package com.zalvovan.uiview.contents

import android.view.View
import android.webkit.CookieManager
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.Events
import com.zalvovan.uiview.WebViewTests.loadedUrl
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.view
import com.zalvovan.webview.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var server: PlatformServer

    @Before
    fun setUp() {
        server = TestSdk.server()
        WebViewTests.reset()
    }

    @After
    fun tearDown() = server.stop()

    private val gc = TestSdk.GAME_CODE
    private val pid: String get() = Session.getInstance().playerID

    @Test
    fun gameGuideOpensItsMenuWithTheStoredConfig() {
        TestSdk.signedIn()
        // The config is stored per screen class before the screen opens, so the guide shows its
        // controller bar.
        WebView.setConfig(GameGuide::class, WebViewConfig().useControllerBar(true))
        assertEquals(listOf("OPENED 0"), show(WebView.contents(GameGuide("m1"))).list)
        // The menu id follows a #cont/ fragment on the guide address.
        assertEquals("${server.url()}/gameguide/$gc#cont/m1", loadedUrl)
        assertEquals(View.VISIBLE, view(R.id.nm_webview_controller).visibility)
    }

    @Test
    fun couponOpensTheEventsPageWithItsCookies() {
        TestSdk.signedIn()
        show(WebView.contents(Coupon()))
        assertEquals("${server.url()}/coupon/coupon/events", loadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://zalvovan.net/")
        assertTrue(cookies, cookies.contains("userId=$pid") && cookies.contains("gameCode=$gc"))
    }

    @Test
    fun customerSupportBuildsEachLocationsPage() {
        TestSdk.signedIn()
        show(WebView.contents(CustomerSupport.Faq()))
        // Only the FAQ page is shown. The other pages are just built through loadUrl, and their
        // url is checked.
        assertTrue(loadedUrl, loadedUrl.startsWith("${server.url()}/consult?urlparam=faq&gameCode=$gc&consultType=SDTY0003"))
        val pages = listOf(CustomerSupport.Home() to "home", CustomerSupport.Inquiry() to "consult",
            CustomerSupport.Guide() to "guide", CustomerSupport.InquiryHistory() to "myList")
        for ((contents, name) in pages) {
            val events = Events()
            var loaded = false
            // loadUrl builds the address for the given activity and events, and then calls the
            // lambda. The test waits on the flag that the lambda sets.
            contents.loadUrl(ActivityManager.getInstance().activity, events) { loaded = true }
            TestSdk.await { loaded }
            // Each url carries its page name and the player id, and each is followed by another
            // parameter.
            assertTrue(contents.url, contents.url.contains("urlparam=$name&") && contents.url.contains("userId=$pid&"))
        }
    }

    @Test
    fun selfCertificationPostsItsFormAndClosesOnTheResultPage() {
        TestSdk.signedIn()
        // Both result pages close the screen, but only the error page reports the canceled code.
        for ((page, closed) in listOf("catchMobileSelfAuthComplete" to "CLOSED 0",
                "catchMobileSelfAuthError" to "CLOSED ${WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED}")) {
            val contents = SelfCertification()
            val events = show(WebView.contents(contents))
            assertEquals("${server.url()}/selfcert/s3/mobileSelfAuth", contents.url)
            // The form is posted as URL-encoded text holding the game code, the game token and the
            // player id.
            assertEquals("gameCode=$gc&gameToken=${Session.getInstance().gameToken}&playerId=$pid", String(contents.postData!!))
            // When the page moves to a result path, the client catches it and closes the screen.
            shadowOf(WebViewTests.webView).webViewClient.shouldOverrideUrlLoading(WebViewTests.webView, "${server.url()}/selfcert/$page")
            assertEquals(listOf("OPENED 0", closed), events.list)
        }
    }

    @Test
    fun chinaRealNameAuthChecksShowsItsInstructionAndReports() {
        // With zh_CN set, the check gets past the country test that fails with code 2 in the last
        // test.
        ConfigurationImpl.getInstance().language = "zh_CN"
        TestSdk.signedIn()
        var checked: Pair<WebViewResult, JSONObject?>? = null
        val check = object : ChinaRNAuth.OnCheckAuthenticationListener {
            override fun onCheckedAuthentication(result: WebViewResult, authData: JSONObject?) {
                checked = result to authData
            }
        }
        ChinaRNAuth.checkAuthentication(check)
        TestSdk.await { checked != null }
        // Code 0 comes with auth data, and the screen below is opened with that data.
        assertEquals(0, checked!!.first.resultCode)

        show(WebView.contents(ChinaRNAuth(checked!!.second)))
        assertEquals("${server.url()}/rnauth/page/$pid", loadedUrl)
        WebView.close()
        // Closing the page sends a report for the player, and the wait holds until the server has
        // received it.
        TestSdk.await { server.received.any { it.startsWith("POST /rnauth/report/execute/$pid") } }

        checked = null
        ChinaRNAuth.checkAuthentication(check)
        TestSdk.await { checked != null }
        // After the report, a second check answers with code 1.
        assertEquals("[1] Already authenticated", "[${checked!!.first.resultCode}] ${checked!!.first.message}")
    }

    @Test
    fun screensFailWithTheirCodes() {
        // Without gameGuideUrl, the guide cannot build its address.
        server.constants.remove("gameGuideUrl")
        // The kit is started but not signed in, so the coupon and the real-name check both fail.
        TestSdk.start()
        assertEquals(listOf("FAILED -6508001"), show(WebView.contents(Coupon())).list)
        var checked: WebViewResult? = null
        ChinaRNAuth.checkAuthentication(object : ChinaRNAuth.OnCheckAuthenticationListener {
            override fun onCheckedAuthentication(result: WebViewResult, authData: JSONObject?) {
                checked = result
            }
        })
        // The listener has already been called when checkAuthentication returns, so the test reads
        // the result without waiting.
        assertEquals(-6507001, checked!!.resultCode)
        TestSdk.signIn()
        assertEquals(listOf("FAILED -6503002"), show(WebView.contents(GameGuide())).list)
        // Null auth data fails with its own code instead of opening the page.
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_CHINA_RN_AUTH_EMPTY_AUTH_DATA}"),
            show(WebView.contents(ChinaRNAuth(null))).list)
        ChinaRNAuth.checkAuthentication(object : ChinaRNAuth.OnCheckAuthenticationListener {
            override fun onCheckedAuthentication(result: WebViewResult, authData: JSONObject?) {
                checked = result
            }
        })
        // WebViewResult prints as "[code] message". The language is left unchanged here, so the
        // country check fails.
        assertEquals("[2] countryCode not CN", checked.toString())
    }
}
