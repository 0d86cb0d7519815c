/*
 * Drives a dialog that shows promotion pages one after another. promotionIndex picks the current
 * PromotionData from promotionContents, and each close first asks PromotionViewManager for the
 * next web view before closing the whole dialog. WebView callbacks reach the base class only for
 * the view manager's current web view. When the contents are shown invisibly, the dialog appears
 * either when the current page finishes or after SHOW_DIALOG_TIMEOUT, whichever comes first, and
 * delayedShowHandler tracks which one is still pending. Close, click and not-show-today actions
 * report through PromotionLog.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference

class PromotionController(activity: Activity,
                          dialog: Dialog,
                          private val promotionContents: Promotion,
                          listener: OnWebViewEventListener,
                          config: WebViewConfig.Value) : WebViewController(activity, dialog, promotionContents, listener, config) {
    /**
     * This is a position in promotionList. An index at or beyond the list size makes
     * currentPromotion null.
     */
    var promotionIndex = 0
    internal var purchaseCallback: String? = null

    val promotionList: List<PromotionData>?
        get() = promotionContents.promotionList

    /**
     * A null list counts as size 0, so the result is null. For example, with 3 promotions, index 3
     * also gives null.
     */
    val currentPromotion: PromotionData?
        get() = if (promotionIndex < (promotionList?.size ?: 0))
                    promotionList?.get(promotionIndex)
                else
                    null

    private var delayedShowHandler: Handler? = null

    override fun loadUrlOnCreate() {
        Log.d(TAG, "loadUrlOnCreate")
        // This override makes no super call; it only schedules the delayed dialog show.
        showDialogDelayed()
    }

    fun closePromotion() {
        val viewManager = viewManager

        if (viewManager is PromotionViewManager) {
            // A true result means another page became current, so the code logs a show for it and
            // keeps the dialog open. Otherwise it falls through to close().
            if (viewManager.nextWebView()) {
                val webView = viewManager.webView
                fixKitkatBug(webView?.url)
                PromotionLog.sendShowLog(activity.applicationContext, currentPromotion, promotionIndex)
                return
            }
        }

        close()
    }

    fun onClickClose(): Boolean {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEFAULT)
        closePromotion()
        // Returns true, while onClickErrorView returns false after logging.
        return true
    }

    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, PromotionLog.CLICK_TYPE_ERROR_VIEW)
        return false
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_DEFAULT)
        closePromotion()
    }

    fun onReceivedPurchaseResult(resultCode: String?, resultMessage: String?, productCode: String?) {
        // Each argument is escaped by toJsArg, and a null argument is written as the text null.
        // For example, the message It's becomes It\'s inside the quotes.
        val jsString = "javascript:$purchaseCallback('${resultCode.toJsArg()}', '${resultMessage.toJsArg()}', '${productCode.toJsArg()}')"
        Log.d(TAG, "webview sendPurchaseResult $jsString")
        viewManager.webView?.loadUrl(jsString)
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private fun String?.toJsArg(): String {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added for a quote would be doubled too and the quote would end the string.
        return toString().replace("\\", "\\\\").replace("'", "\\'")
    }

    override fun doNotShowToday() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, PromotionLog.CLOSE_TYPE_NOT_SHOW_TODAY)
        WebViewPreference
                .with(activity, contents.globalInternal.preferenceConfigInternal)
                .saveNotShowToday(currentPromotion?.url)
        closePromotion()
    }

    private fun isCurrentWebView(view: WebView?): Boolean {
        // The overrides below use this check to ignore callbacks from any web view other than the
        // manager's current one.
        return view == viewManager.webView
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (isCurrentWebView(view)) {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        // This runs before the current-view check, but showDialogWhenPageFinished makes the same
        // check itself.
        showDialogWhenPageFinished(view, url)
        if (isCurrentWebView(view)) {
            Log.d(TAG, "isWebViewVisible onPageFinished")

            (viewManager as? PromotionViewManager)?.syncScrollArrow()
            fixKitkatBug(url)
            super.onPageFinished(view, url, isError)
        }
    }

    private fun showDialogDelayed() {
        // When the contents are not shown invisibly, delayedShowHandler stays null and
        // showDialogWhenPageFinished does nothing.
        if (!contents.isShowInvisiblyInternal) {
            return
        }

        Handler(Looper.getMainLooper()).let {
            it.postDelayed({
                // The timeout shows the dialog only while the first promotion is still current.
                if (promotionIndex == 0) {
                    Log.d(TAG, "showDialogDelayed")
                    dialog.show()
                    delayedShowHandler = null
                }
            }, SHOW_DIALOG_TIMEOUT)
            // The handler is stored after posting so that showDialogWhenPageFinished can cancel
            // this pending timeout.
            delayedShowHandler = it
        }
    }

    private fun showDialogWhenPageFinished(view: WebView?, url: String?) {
        delayedShowHandler?.let {
            if (isCurrentWebView(view)) {
                Log.d(TAG, "showDialogWhenPageFinished")
                // The pending timeout is cancelled so that dialog.show is not called a second time
                // after 2 seconds.
                delayedShowHandler?.removeCallbacksAndMessages(null)
                delayedShowHandler = null
                dialog.show()
            }
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (isCurrentWebView(view)) {
            super.onReceivedTitle(view, title)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (isCurrentWebView(view)) {
            super.onProgressChanged(view, newProgress)
        }
    }

    // On KitKat, calls the page's callLoadDeeplink() when the current promotion's page is shown.
    private fun fixKitkatBug(url: String?) {
        // Returns unless the device runs KitKat and the current promotion has the purchase
        // contents type.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT ||
                currentPromotion == null ||
                currentPromotion?.contentsType != PromotionData.CONTENTS_TYPE_PURCHASE) {
            return
        }

        // The url comparison ignores case, and a null current url never matches.
        if (currentPromotion?.url.equals(url, true)) {
            Log.d(TAG, "call callLoadDeeplink() for KITKAT")
            viewManager.webView?.loadUrl("javascript:callLoadDeeplink()")
        }
    }

    companion object {
        private val TAG = PromotionController::class.java.name
        /**
         * 2000 ms, which is 2 seconds.
         */
        private const val SHOW_DIALOG_TIMEOUT = 2000L
    }
}
