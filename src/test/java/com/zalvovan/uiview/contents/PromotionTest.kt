/*
 * Checks the promotion dialogs. The promotions of one location show one after another, and an
 * image promotion waits for its page to load. A purchase link goes through the billing kit, and
 * the open history enforces the once-a-day limit. The tests also cover the failure codes and the
 * move of old history into its per-location form. Setup injects shared preferences and a cookie
 * manager by reflection and seeds two promotions at location 5. The dialog's controller is reached
 * through the broadcast receiver list.
 */
package com.zalvovan.uiview.contents

import android.webkit.RoboCookieManager
import android.webkit.WebView as AndroidWebView
import com.zalvovan.Session
import com.zalvovan.TestSdk
import com.zalvovan.stub.ContentsEndpoints
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.contents.internal.promotion.PromotionPreference
import com.zalvovan.uiview.contents.internal.promotion.PromotionRequester
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromotionTest : ContentsServerCase() {
    @Before
    fun setUp() {
        // A new application each test: the kit's lazily kept preferences and Robolectric's cookie store (which
        // throws on a URL it cannot parse, where the platform's answers null) are set anew.
        val prefs = PromotionPreference.with(RuntimeEnvironment.getApplication())
        // Both classes keep their preferences in a Kotlin lazy delegate. Writing the delegate's
        // _value field makes it hand back prefs without running its initializer.
        for (owner in listOf(PromotionRequester::class.java, PromotionHistoryManager::class.java)) {
            val lazy = owner.getDeclaredField("promotionPreference\$delegate").apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, prefs)
        }
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }
            .set(null, object : RoboCookieManager() {
                override fun getCookie(url: String): String? = try { super.getCookie(url) } catch (e: IllegalArgumentException) { null }
            })
        // Seeds two promotions at location 5, which Promotion(5) opens: seq 11 is an image, and
        // seq 12 is a purchase of gem_100 with a daily limit of 1.
        state.promotions += ContentsEndpoints.Promotion(11, 5, 1, "IMAGE")
        state.promotions += ContentsEndpoints.Promotion(12, 5, 2, "PURCHASE").apply { productCode = "gem_100"; dailyLimit = 1 }
    }

    /** The controller of the dialog opened last; an invisibly created dialog is known only by its broadcast receiver. */
    private val controller: PromotionController
        get() {
            val receivers = WebViewBroadcast::class.java.getDeclaredField("mListeners").apply { isAccessible = true }.get(null)
            // The last registered receiver belongs to the newest dialog. this$0 is the field an
            // inner class uses to keep its outer PromotionController.
            val receiver = (receivers as List<*>).last()!!
            return receiver.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(receiver) as PromotionController
        }

    private val history get() = PromotionHistoryManager.promotionPreference

    private fun jsClose(view: AndroidWebView) {
        (shadowOf(view).getJavascriptInterface("native") as NMJavascriptInterface).close()
        TestSdk.await { true }
    }

    @Test
    fun promotionsShowWhenLoadedOneAfterAnotherAndGetThePurchaseResult() {
        server.constants.remove("buyLimitUrl") // no buy limit: the terms-of-service kit lets the purchase go on
        val activity = TestSdk.signedIn()
        val pid = Session.getInstance().playerID

        val events = show(WebView.contents(Promotion(5)))
        val c = controller
        val first = c.viewManager.webView!!
        // The first is an image: the dialog waits until its page has loaded.
        assertFalse(c.dialog.isShowing)
        assertEquals("${server.url()}/promotion/page/11", shadowOf(first).lastLoadedUrl)
        shadowOf(first).webViewClient.onPageFinished(first, shadowOf(first).lastLoadedUrl)
        assertTrue(c.dialog.isShowing)
        // The history is keyed by location, then player, then seq. Seq 12 is already recorded
        // while the first page is still showing.
        assertTrue(history.getHistory(pid).getJSONObject("5").getJSONObject(pid).has("12"))

        jsClose(first)
        // Closing the first promotion from its page makes the controller load the next one, so
        // webView now points to the second page.
        val second = c.viewManager.webView!!
        assertEquals("${server.url()}/promotion/page/12", shadowOf(second).lastLoadedUrl)
        // A true result means the client handled the purchase link rather than loading it.
        assertTrue(shadowOf(second).webViewClient.shouldOverrideUrlLoading(second,
            "nm${TestSdk.GAME_CODE}://nmwebview/purchase?productCode=gem_100&callback=onPurchase"))
        // The billing kit buys in its helper activity; the store answers unpaid (5), and the result comes back to the page.
        TestSdk.await { shadowOf(activity).peekNextStartedActivity() != null }
        Robolectric.buildActivity(GooglePlayIAP::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The answer reaches the page as a loaded javascript: URL that calls the named callback.
        TestSdk.await { shadowOf(second).lastLoadedUrl.startsWith("javascript:") }
        val js = shadowOf(second).lastLoadedUrl
        // The callback gets three arguments: the store's code 5, a middle value the test does not
        // check, and the product code.
        assertTrue(js, js.startsWith("javascript:onPurchase('5', '") && js.endsWith("', 'gem_100')"))
        jsClose(second)
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.list)

        // The history sent back makes the server leave out the purchase, shown its once a day already.
        show(WebView.contents(Promotion(5)))
        assertEquals(listOf(11), controller.promotionList!!.map { it.seq })
    }

    @Test
    fun promotionFailsOnSkipCountEmptyListAndNetwork() {
        TestSdk.signedIn()
        // Each screen fails with its own code. Main is checked right after one sign-in, Event gets
        // the empty-list code, and location 5 fails once the server has stopped.
        assertEquals(listOf("FAILED -6509006"), show(WebView.contents(Promotion.Main())).list)
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION}"),
            show(WebView.contents(Promotion.Event())).list)
        // Once the server has stopped, the promotion request itself cannot be answered.
        server.stop()
        assertEquals(listOf("FAILED -6509013"), show(WebView.contents(Promotion(5))).list)
    }

    @Test
    fun anAnswerWithNoWebviewsArrayHasNoPromotions() {
        // The kit appends /v1 to promotionUrl, so the call lands on this route. The reply carries
        // a promotion object that holds no webviews array.
        server.route("POST", "/bare/v1") { PlatformServer.Reply.json(200, JSONObject().put("errorCode", 0).put("promotion", JSONObject())) }
        server.constants["promotionUrl"] = server.url() + "/bare"
        TestSdk.signedIn()
        assertEquals(listOf("FAILED ${WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION}"), show(WebView.contents(Promotion(5))).list)
    }

    @Test
    fun aNewSessionMovesTheOldHistoryUnderEachPromotionsLocation() {
        TestSdk.signedIn()
        val pid = Session.getInstance().playerID
        // Old-format history is stored as player, then seq, then open times. Seq 99 matches none
        // of the seeded promotions.
        history.preference.put("${PromotionPreference.KEY_OPEN_HISTORY2}_$pid", """{"$pid":{"11":[1000],"99":[2000]}}""")
        WebViewPlugin.instance.onInitializedSession()
        TestSdk.await { history.getHistory(pid).has("5") }
        // Seq 11 moves under location 5 and the player, seq 99 is dropped, and the old key is left
        // empty.
        assertEquals("""{"5":{"$pid":{"11":[1000]}}}""", history.getHistory(pid).toString())
        assertEquals(0, history.getOldHistory2(pid).length())
    }
}
