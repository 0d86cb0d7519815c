/*
 * Drives one plain page through the web view's clients and bridge. The tests cover kit links, the
 * JavaScript interface, alerts, the file chooser, the floating back button, the error layout, the
 * not-show-today box, and layout changes from the keyboard and the display cutout. Each test signs
 * in and opens a page on the server. It then uses Robolectric shadows to call the clients directly
 * and checks the reported events, the loaded URL or the started intent.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.provider.MediaStore
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.zalvovan.TestSdk
import com.zalvovan.core.ActivityManager
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewTests
import com.zalvovan.uiview.WebViewTests.controller
import com.zalvovan.uiview.WebViewTests.dialog
import com.zalvovan.uiview.WebViewTests.loadedUrl
import com.zalvovan.uiview.WebViewTests.show
import com.zalvovan.uiview.WebViewTests.view
import com.zalvovan.uiview.WebViewTests.webView
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.webview.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var server: PlatformServer
    private lateinit var activity: Activity
    /**
     * Pages sit under the server's /page path, and page + "2" gives a second address.
     */
    private val page: String get() = server.url() + "/page/p"

    @Before
    fun setUp() {
        server = TestSdk.server()
        WebViewTests.reset()
        activity = TestSdk.signedIn()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A true result means the client handled the link instead of loading it.
     */
    private fun click(link: String): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)

    /**
     * Takes the next started intent off the shadow's queue, so each call reads the following one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun pageLinksRunTheirActions() {
        val events = show(WebView.contents(page))
        val kitLinks = CopyOnWriteArrayList<Uri>()
        // A handler for the kitx host collects every link the page sends to it.
        WebViewTests.core(ActivityManager.getInstance(), "addDeepLink", "kitx", IDeepLink { kitLinks += it })

        // The reward link reports REWARDED, then calls the named callback with no arguments.
        assertTrue(click("nmbnsmasia://nmwebview/reward?callback=cb"))
        assertEquals(listOf("OPENED 0", "REWARDED 0"), events.list)
        assertEquals("javascript:cb()", loadedUrl)
        click("nmbnsmasia://nmwebview/copy?text=it's")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("it's", clipboard.primaryClip!!.getItemAt(0).text)
        click("nmbnsmasia://nmwebview/paste?callback=f")
        // Pasted text is escaped for a single-quoted JavaScript string, so it's becomes it\'s.
        assertEquals("javascript:f('it\\'s')", loadedUrl)

        // A purchase link starts the billing deep link, carrying the product code and pMode WV.
        click("nmbnsmasia://nmwebview/purchase?productCode=p1")
        val purchase = started().data!!
        assertEquals("nmiapbnsmasia://purchase p1 WV", "${purchase.scheme}://${purchase.host} " +
            "${purchase.getQueryParameter("productCode")} ${purchase.getQueryParameter("pMode")}")
        // The show link decodes its url parameter and opens it in an outside activity.
        click("nmbnsmasia://nmwebview/show?url=${Uri.encode(page + "2")}")
        assertEquals(page + "2", started().dataString)
        click("market://details?id=com.other")
        assertEquals("market://details?id=com.other", started().dataString)
        // An intent: URL is parsed, and the started intent keeps its package.
        click("intent://scan/#Intent;scheme=zxing;package=com.scanner;end")
        assertEquals("com.scanner", started().`package`)
        // Adds a game to the catalogue that the run link looks up.
        com.zalvovan.stub.KitEndpoints.current.games["othergame"] = "com.zalvovan.othergame"
        click("nmbnsmasia://nmwebview/run?gamecode=othergame")
        TestSdk.await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.zalvovan.othergame", started().dataString)

        click("nmbnsmasia://kitx/show?location=3")
        TestSdk.await { kitLinks.isNotEmpty() }
        // The kit link keeps its own location. It also gets close and callback set to
        // commonwebview, and closeId set to this controller's tracking id.
        assertEquals("3 commonwebview commonwebview ${controller.trackingId}", kitLinks[0].run {
            "${getQueryParameter("location")} ${getQueryParameter("close")} ${getQueryParameter("callback")} ${getQueryParameter("closeId")}"
        })
    }

    @Test
    fun jsBridgeGivesTheGamesDataAndCloses() {
        // Data added to the config reaches the page as JSON through getUserData.
        val events = show(WebView.contents(page).config(WebViewConfig().addData("world", "w1")))
        val native = shadowOf(webView).getJavascriptInterface("native") as NMJavascriptInterface
        assertEquals("{\"world\":\"w1\"}", native.getUserData())
        assertEquals(controller.trackingId, native.getTrackingId())
        native.close()
        // The close event can come later, so the test waits for both events.
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.await(2))
    }

    @Test
    fun chromeClientShowsAlertsAndAnswersTheFileChooser() {
        show(WebView.contents(page))
        val webView = webView
        val chrome = shadowOf(webView).webChromeClient
        var confirmed = false
        // Confirming this JsResult sets the flag.
        val result = JsResult { confirmed = true }
        chrome.onJsAlert(webView, page, "hello", result)
        TestSdk.await { true }
        assertEquals("hello", WebViewTests.alertMessage)
        // Pressing the dialog's positive button confirms the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestSdk.await { confirmed }
        assertTrue(confirmed)

        var chosen: Array<Uri>? = null
        chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val request = shadowOf(activity).nextStartedActivityForResult
        // An image-only accept type opens the image picker under request code 40828.
        assertEquals("${MediaStore.ACTION_PICK_IMAGES} 40828", "${request.intent.action} ${request.requestCode}")
        val picked = Uri.parse("content://images/1")
        // The result comes back through ActivityManager with the same code and reaches the
        // callback as a one-element array.
        ActivityManager.getInstance().onActivityResult(40828, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)
    }

    @Test
    fun viewChromeBackErrorAndNotShowToday() {
        // Both the back button and the not-show-today box are on. The back button starts hidden.
        val events = show(WebView.contents(page).config(WebViewConfig().useFloatingBackButton(true).useNotShowToday(true)))
        val back = view(R.id.nm_webview_floating_back)
        assertEquals(View.GONE, back.visibility)
        // The button shows only after a page finishes while back history exists.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        back.performClick()
        // Pressing it goes back once.
        assertEquals("${View.VISIBLE} 1", "${back.visibility} ${shadowOf(webView).goBackInvocations}")

        // An error on the page itself, followed by page finish, shows the error layout. Tapping
        // the layout reloads the page.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", page)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        assertEquals(View.VISIBLE, view(R.id.nm_webview_error_layout).visibility)
        view(R.id.nm_webview_error_layout).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Ticking the box closes the screen, and opening the page again fails at once.
        view(R.id.nm_webview_not_show_today_checkbox).performClick()
        assertEquals(listOf("OPENED 0", "CLOSED 0"), events.list)
        assertEquals(listOf("FAILED -6500005"), show(WebView.contents(page)).list)
    }

    @Test
    fun aFailedImageLeavesThePageShown() {
        show(WebView.contents(page))
        // A subresource request: isForMainFrame is false.
        val image = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("$page/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, image, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription(): CharSequence = "offline"
        })
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        // An error on a subresource leaves the error layout hidden.
        assertEquals(View.GONE, view(R.id.nm_webview_error_layout).visibility)
    }

    @Test
    fun keyboardAndCutoutMoveTheDimmedViews() {
        show(WebView.contents(page).config(WebViewConfig().useDim(true)))
        val area = view(R.id.nm_webview_dimmed_area)
        // Records the margin before the keyboard shows, to compare once it hides again.
        val top = (area.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        controller.onKeyboardVisibilityChanged(true)
        // With the keyboard up, the top margin drops to 0 and the close button is hidden.
        assertEquals("0 ${View.GONE}", "${(area.layoutParams as ViewGroup.MarginLayoutParams).topMargin} ${view(R.id.nm_webview_close).visibility}")
        controller.onKeyboardVisibilityChanged(false)
        assertEquals(top, (area.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        WebViewTests.close()
        show(WebView.contents(page + "2"))
        val close = view(R.id.nm_webview_close).layoutParams as ViewGroup.MarginLayoutParams
        val right = close.rightMargin
        // The cutout insets are left 0, top 40, right 30 and bottom 0.
        val cutout = DisplayCutout(Insets.of(0, 40, 30, 0), null, null, null, null)
        controller.viewManager.cutoutManager!!.onChangedCutout(cutout)
        // The same cutout is given twice, yet the margin grows only once: right + 30, not right +
        // 60.
        controller.viewManager.cutoutManager!!.onChangedCutout(cutout)
        assertEquals(right + 30, close.rightMargin)
        // The top inset of 40 becomes the safe area's top margin.
        assertEquals(40, (view(R.id.nm_webview_safe_area).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertTrue(dialog.isShowing)
    }
}
