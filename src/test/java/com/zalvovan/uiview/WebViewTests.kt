/*
 * The helpers reach into the kit by reflection and through Robolectric's latest dialog. reset()
 * empties the kit's static maps and listener list, so each test starts with no waiting show, no
 * showing dialog and no cached preferences. The dialog getters call ShadowDialog.getLatestDialog
 * each time, so they follow whichever dialog opened last.
 */
package com.zalvovan.uiview

import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalvovan.TestSdk
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** Test support for the web-view kit: its static state reset, an event recorder and the open dialog's parts. */
object WebViewTests {
    fun reset() {
        // Fields are looked up by name, so getDeclaredField throws NoSuchFieldException if one is
        // renamed. Each is static, hence get(null).
        for ((cls, field) in listOf(WebView::class.java to "isWaitingForShow", WebViewDialog::class.java to "showingMap",
                WebViewPreference::class.java to "instanceMap")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        }
        WebViewBroadcast::class.java.getDeclaredField("mListeners").apply { isAccessible = true }
            .let { (it.get(null) as MutableList<*>).clear() }
        // Popup flag and deep-link listener are reset, since both persist on static objects
        // between tests.
        DialogUtil.isShowPopup = false
        WebViewPlugin.onDeepLinkListener = null
    }

    /**
     * Records each event as its state and result code, for example "OPENED 0".
     */
    class Events : OnWebViewEventListener {
        val list = CopyOnWriteArrayList<String>()
        override fun onEvent(state: WebViewState, result: WebViewResult) {
            list += "$state ${result.resultCode}"
        }

        /**
         * Waits until at least count entries exist, then returns the live list, which can still
         * grow afterwards.
         */
        fun await(count: Int = 1): List<String> {
            TestSdk.await { list.size >= count }
            return list
        }
    }

    /**
     * A fresh recorder per show; waiting for its first event means the returned list is never
     * empty.
     */
    fun show(web: WebView): Events = Events().also { web.listener(it).show(); it.await() }

    fun close() {
        WebView.close()
        TestSdk.await { true }
    }

    fun deepLink(link: String) {
        ActivityManager.getInstance().onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        TestSdk.await { true }
    }

    /**
     * Throws ClassCastException if the latest dialog is not a WebViewDialog, for example a TOS
     * dialog.
     */
    val dialog: WebViewDialog get() = ShadowDialog.getLatestDialog() as WebViewDialog
    val webView: NMWebView get() = dialog.findViewById(R.id.nm_webview_webview)!!
    val loadedUrl: String get() = shadowOf(webView).lastLoadedUrl
    /**
     * Reads the lazy delegate stored in controller$delegate and takes its value, which creates the
     * controller if it was not made yet.
     */
    val controller: WebViewController
        get() = WebViewDialog::class.java.getDeclaredField("controller\$delegate").apply { isAccessible = true }
            .let { (it.get(dialog) as Lazy<*>).value as WebViewController }

    fun view(id: Int): View = dialog.findViewById(id)!!

    /** Calls a package-private core member, as the kit registry does. */
    fun core(target: Any, method: String, vararg args: Any) {
        // Takes the first declared method with that name, so overloads are not told apart by their
        // parameters.
        target.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(target, *args)
    }

    /**
     * The message of the latest AlertDialog, which holds the error text and code shown for failed
     * deep links.
     */
    val alertMessage: String get() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
}
