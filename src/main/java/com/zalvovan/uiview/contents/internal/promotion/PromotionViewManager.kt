/*
 * Shows a promotion popup that holds one web view per promotion, all created lazily from the
 * controller's list size. The web views are stacked in one frame and only the first is visible at
 * the start. The controller's promotionIndex selects the current web view. nextWebView destroys
 * the current one, advances the index, reveals the next, and resyncs the shared chrome: title,
 * back/forward, the not-show-today control, the error view and the scroll arrow. A bottom scroll
 * arrow appears in landscape while the current page can scroll but is still at the top, and it
 * hides once the user scrolls down.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

internal class PromotionViewManager(
    val promotionController: PromotionController
    , config: WebViewConfig.Value
    ) : ViewManager(promotionController, config) {

    companion object {
        private val TAG = PromotionViewManager::class.java.name
    }

    private val promotionList: List<PromotionData>?
        get() = promotionController.promotionList

    private val currentPromotion: PromotionData?
        get() = promotionController.currentPromotion

    /**
     * Returns null once the index passes the end. With 2 promotions, the index becomes 2 after the
     * last nextWebView and this yields null.
     */
    override val webView: WebView?
        get() =  if (promotionController.promotionIndex < webViewList.size) {
            webViewList[promotionController.promotionIndex]
        } else {
            null
        }
    private val nmWebView: NMWebView?
        get() = webView as? NMWebView


    /**
     * Sized once, on first access, from the list size at that moment, so later changes to
     * promotionList are not reflected. A null list gives an empty list.
     */
    private val webViewList by lazy {
        val iterator = 0.until(promotionList?.size ?: 0).iterator()
        iterator.asSequence().map { NMWebView(controller.activity) }.toCollection(ArrayList<NMWebView>())
    }

    private val scrollArrow by lazy { ImageView(activity) }

    override fun onClickErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?): Boolean {
        return promotionController.onClickErrorView()
    }

    override val useNotShowToday: Boolean
        get() = currentPromotion?.useNotShowToday ?: false


    /**
     * customViews is ignored. The web views are set up before the scroll arrow.
     */
    override fun initCustomViews(customViews: Map<String, View>?) {
        initWebViews()
        initScrollArrow()
    }

    private fun initScrollArrow() {
        val params = FrameLayout.LayoutParams(
            Utils.dpToPixel(45f, activity)
            , Utils.dpToPixel(45f, activity)
        ).apply {
            bottomMargin = Utils.dpToPixel(6f, activity)
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }

        scrollArrow.apply {
            layoutParams = params
            setImageResource(R.drawable.nm_webview_scroll_arrow)
            visibility = View.GONE
            contentDescription = localeContext.getString(R.string.nm_webview_scrollable_down)
        }
        (findViewById(R.id.nm_webview_bottom_top) as ViewGroup?)?.apply {
            scrollArrow.parent?.let { it as? ViewGroup }?.removeView(scrollArrow)
            addView(scrollArrow)
        }
    }

    private fun initWebViews() {
        (findViewById(R.id.nm_webview_webview_frame) as FrameLayout?)?.apply {
            // Clearing the frame first keeps repeated setup from stacking duplicate web views.
            removeAllViews()
            (0.until(promotionList?.size ?: 0)).forEach {

                val promotion = promotionList?.get(it)
                val wv = webViewList[it]
                // Inserting at index 0 puts each later web view beneath the earlier ones.
                // Promotion 0 therefore stays on top and is the only one visible.
                addView(wv, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                if (it != 0) wv.visibility = View.INVISIBLE

                wv.setOnScrollChangeListenerCompat(object : NMWebView.OnScrollChangeListener {
                    override fun onScrollChange(v: NMWebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                        Log.d(TAG, "onScrollChange : $scrollX, $scrollY, $oldScrollX, $oldScrollY")

                        // Only a downward scroll hides the arrow. Scrolling back up does not show
                        // it again; only syncScrollArrow can.
                        if (scrollY > oldScrollY) {
                            Log.d(TAG, "onScrollChange hideScrollArrow")
                            hideScrollArrow()
                        }
                    }
                })
                with(wv) { setWebViewClient(controller.getWebViewClient()) }
                with(wv) { setWebChromeClient(controller.getWebChromeClient()) }
                // Exposed to page scripts as "native". Each interface gets its own web view's
                // index and promotion.
                wv.addJavascriptInterface(
                    PromotionJavascriptInterface(
                        wv
                        , wv as WebView
                        , promotionController
                        , this@PromotionViewManager
                        , it
                        , wv
                        , promotion
                    ), "native"
                )
                // The extra agent is appended to each web view's existing user agent string.
                config.extraUserAgent?.let {
                    val userAgentString = wv.settings?.userAgentString
                    wv.settings?.userAgentString = "$userAgentString $it"
                }
                val url = promotion?.url.orEmpty()
                wv.loadUrl(url)
            }
            Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
        }
    }

    override fun onClickClose(): Boolean {
        return promotionController.onClickClose()
    }

    private fun removeCurrentWebView() {
        nmWebView?.onDestroy()
    }

    /**
     * Destroys the current web view even when no later one exists. It returns false past the end;
     * for example, with 2 promotions, moving from index 1 to 2 returns false.
     */
    fun nextWebView(): Boolean {
        removeCurrentWebView()
        promotionController.promotionIndex++
        nmWebView?.apply {
            visibility = View.VISIBLE
            syncViews()
            return true
        }
        return false
    }


    /**
     * The visible web view has changed, so title, navigation, refresh state, progress,
     * not-show-today and the error view are all reset from the new one.
     */
    private fun syncViews() {
        controller.onReceivedTitle(webView, webView?.title)

        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        progressBar?.visibility = View.GONE
        notShowToday?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE

        adjustFloatingBackMargin()
        syncScrollArrow()

        // A ClassCastException from the error check is only printed, so the sync finishes without
        // throwing.
        with(nmWebView) {
            try {
                setErrorViewVisible(this?.isError() ?: false)
            } catch (ex: ClassCastException) {
                ex.printStackTrace()
            }
        }
    }

    fun syncScrollArrow() {
        if (isEnabledScrollArrow(nmWebView)) {
            showScrollArrow()
        } else {
            hideScrollArrow()
        }
    }

    /**
     * All four conditions must hold: landscape, a content type other than purchase, a vertical
     * offset of 0, and a scrollable page. Only isScrollable reads the parameter; the other checks
     * read nmWebView.
     */
    private fun isEnabledScrollArrow(webView: NMWebView?): Boolean {
        if (nmWebView?.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            promotionController.currentPromotion?.contentsType != PromotionData.CONTENTS_TYPE_PURCHASE &&
                (nmWebView?.verticalScrollOffset ?: 0) == 0 &&
                    webView?.isScrollable == true) {
            return true
        }
        return false
    }

    private fun showScrollArrow() {
        scrollArrow.apply {
            // Slides in from 30 pixels above over 500 ms. A repeatCount of 1 makes it play twice.
            val ta = TranslateAnimation(0f, 0f, -30f, 0f).apply {
                repeatCount = 1
                duration = 500
            }
            startAnimation(ta)
            visibility = View.VISIBLE
        }
    }

    private fun hideScrollArrow() {
        scrollArrow.apply {
            visibility = View.GONE
            clearAnimation()
        }
    }

    /**
     * Landscape is one of the arrow's conditions, so the arrow is re-evaluated after each
     * orientation change.
     */
    override fun onOrientationChanged(orientation: Int) {
        super.onOrientationChanged(orientation)
        syncScrollArrow()
    }
}
