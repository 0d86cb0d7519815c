/*
 * Builds a web view screen from one of two layouts, chosen by config.useDim, and wires each of its
 * nullable views to the WebView or the controller. Every view property runs findViewById again on
 * each access. Each init method therefore works on whatever the inflated layout holds, and its ?.
 * calls skip any id that is absent. In dim mode, orientation and keyboard changes rewrite the
 * margins of the close button, safe area and dimmed frame, record and restore them through
 * MarginHelper, and re-tint the dimmed frame's border with the stroke color. Subclasses can take
 * over close and error-view clicks through two hooks that return true to suppress the default
 * action.
 */
package com.zalvovan.uiview.internal.manager

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.RoundRelativeLayout
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {
    companion object {
        private val TAG = ViewManager::class.java.name
    }

    override fun inflate(): View {
        // The dimmed layout is used only when useDim is true. No getter below branches on useDim,
        // so an id missing from the chosen layout yields null and the matching setup step does
        // nothing.
        return inflate(when (config.useDim) {
            true -> R.layout.nm_webview_dimmed
            else -> R.layout.nm_webview
        })
    }

    /**
     * Custom getters rather than stored fields: each read repeats the lookup, so no view reference
     * is cached in this class.
     */
    override val mainFrame: ViewGroup? get() = findViewById(R.id.nm_webview_frame)

    override val safeArea: ViewGroup? get() = findViewById(R.id.nm_webview_safe_area)

    override val dimmedLayout: ViewGroup? get() = findViewById(R.id.nm_webview_dimmed_area)

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        // Only the border tint is applied here; it does nothing when there is no dimmed frame or
        // when that frame has no background drawable.
        syncBorderColor()
    }

    override val closeButton: Button? get() = findViewById(R.id.nm_webview_close)

    override fun initClose(closeButton: Button?) {
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "User Click : closeButton")

                // The hook returns true to consume the click. With the default false,
                // controller.close() runs.
                if (onClickClose()) {
                    return
                }

                controller.close()
            }
        })
    }

    override val titleBar: ViewGroup? get() = findViewById(R.id.nm_webview_titlebar)

    override val titleText: TextView? get() = findViewById(R.id.nm_webview_title)

    override val titleUnderline: View? get() = findViewById(R.id.nm_webview_title_stroke_view)

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        // Color.parseColor throws IllegalArgumentException on an unparseable string, so
        // strokeColor must hold a valid color such as "#RRGGBB". The same value is parsed again in
        // syncBorderColor.
        titleUnderline?.setBackgroundColor(Color.parseColor(config.strokeColor))
    }

    override val floatingBackButton: Button? get() = findViewById(R.id.nm_webview_floating_back)

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.also {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Log.v(TAG, "User Click : floatingBackButton")
                    // Going back is tried only when the WebView has history; otherwise the tap
                    // does nothing.
                    if (webView?.canGoBack() == true) {
                        webView?.goBack()
                    }
                }
            })

            // The margin is adjusted only when the button exists, but syncFloatingBack runs either
            // way.
            adjustFloatingBackMargin()
        }
        syncFloatingBack()
    }

    /**
     * The bottom margin is picked by priority: useNotShowToday wins over useDim. For example, with
     * both flags true the margin is 6dp converted to pixels, not the dimmed dimen value. If the
     * button's params are not MarginLayoutParams, nothing changes.
     */
    protected fun adjustFloatingBackMargin() {
        val appContext = activity.applicationContext
        val layoutParams = floatingBackButton?.getLayoutParams()
        val marginLayoutParams = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null

        if (useNotShowToday) {
            marginLayoutParams?.bottomMargin = Utils.dpToPixel(6.0f, appContext)
        }
        else if (config.useDim) {
            marginLayoutParams?.bottomMargin = WebViewUtil.getDimensionPx(appContext,
                R.dimen.nm_webview_dimmed_floating_back_margin)
        } else {
            marginLayoutParams?.bottomMargin = WebViewUtil.getDimensionPx(appContext,
                R.dimen.nm_webview_floating_back_margin)
        }

        floatingBackButton?.apply {
            // The params object is assigned back because setLayoutParams is what requests a new
            // layout; mutating the margins alone would not be applied right away.
            marginLayoutParams?.let {
                floatingBackButton?.layoutParams = it
            }
        }
    }

    override val controllerBar: ViewGroup? get() = findViewById(R.id.nm_webview_controller)

    override val controllerBarBack: View? get() = findViewById(R.id.nm_webview_backpressed)

    override val controllerBarForward: View? get() = findViewById(R.id.nm_webview_forward)

    override val controllerBarRefresh: View? get() = findViewById(R.id.nm_webview_refresh)

    override val controllerBarStop: View? get() = findViewById(R.id.nm_webview_stop)

    override val controllerBarBrowser: View? get() = findViewById(R.id.nm_webview_browser)

    override val controllerBarShare: View? get() = findViewById(R.id.nm_webview_share)

    override fun initControllerBar(controllerBar: ViewGroup?, controllerBarBack: View?, controllerBarForward: View?,
                                   controllerBarRefresh: View?, controllerBarStop: View?,
                                   controllerBarBrowser: View?, controllerBarShare: View?) {
        // The listeners below are attached even when the bar is hidden by config, so clicks are
        // handled whenever the views are reachable.
        controllerBarBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "User Click : backButton")
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }
        })

        controllerBarForward?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "User Click : forwardButton")
                if (webView?.canGoForward() == true) {
                    webView?.goForward()
                }
            }
        })

        controllerBarRefresh?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "User Click : refreshButton")
                webView?.reload()
                // Refresh and stop swap visibility so that only one of the two shows at a time;
                // the click on stop reverses this swap.
                controllerBarRefresh.visibility = View.GONE
                controllerBarStop?.visibility = View.VISIBLE
            }
        })

        controllerBarStop?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "User Click : stopButton")
                webView?.stopLoading()
                controllerBarStop.visibility = View.GONE
                controllerBarRefresh?.visibility = View.VISIBLE
            }
        })

        controllerBarBrowser?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "User Click : browserButton")
                // The current url is passed through as is, including null when no page is loaded.
                WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
            }
        })

        controllerBarShare?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "User Click : shareButton")
                val currentUrl = webView?.url
                // A null or empty url is logged and the share is skipped, so WebViewUtil.share
                // only ever receives a non-empty string.
                if (currentUrl.isNullOrEmpty()) {
                    Log.w(TAG, "share: currentUrl is null")
                    return
                }
                WebViewUtil.share(activity, currentUrl)
            }
        })

        // When the bar is shown, the browser and share buttons are enabled from
        // controllerBarConfig, and the initial refresh/stop state is set through
        // toggleRefreshStop(false).
        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            syncControllerBarBackForward()
            controllerBarBrowser?.isEnabled = config.controllerBarConfig.useBrowser
            controllerBarShare?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)
        } else {
            controllerBar?.visibility = View.GONE
        }
    }

    override val progressBar: ProgressBar? get() = findViewById(R.id.nm_webview_progressbar)

    override fun initProgressBar(progressBar: ProgressBar?) {
        progressBar?.visibility = View.GONE
    }

    override val notShowToday: ViewGroup? get() = findViewById(R.id.nm_webview_not_show_today)

    override val notShowTodayCheckBox: CheckBox? get() = findViewById(R.id.nm_webview_not_show_today_checkbox)

    override val notShowTodayText: TextView? get() = findViewById(R.id.nm_webview_not_show_today_text)

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?,
                                  notShowTodayCheckBox: CheckBox?,
                                  notShowTodayText: TextView?) {
        // The row's visibility follows useNotShowToday, the same flag that chooses the 6dp
        // floating-back margin above.
        notShowTodayLayout?.visibility = if (useNotShowToday) View.VISIBLE else View.GONE

        notShowTodayCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                controller.doNotShowToday()
            }
        })

        notShowTodayText?.also {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // CheckBox.performClick toggles the box and fires the listener above, so
                    // tapping the text also reaches controller.doNotShowToday().
                    notShowTodayCheckBox?.performClick()
                }
            })

            // The localized string replaces the text only when it is non-empty; otherwise the text
            // from the layout stays.
            localeContext.getString(R.string.nm_webview_not_show_today).takeUnless { s -> s.isNullOrEmpty() }?.also { s ->
                it.text = s
            }
        }
    }

    override val errorLayout: ViewGroup? get() = findViewById(R.id.nm_webview_error_layout)

    /**
     * The error view is found by position: the image must be child 0 and the text child 1. A
     * different view type at either index gives null through the as? cast.
     */
    override val errorImage: ImageView? get() = errorLayout?.getChildAt(0) as? ImageView

    override val errorText: TextView? get() = errorLayout?.getChildAt(1) as? TextView

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        localeContext.getString(R.string.nm_uiview_network_error).takeUnless { s -> s.isNullOrEmpty() }?.also { s ->
            errorText?.text = s
        }

        errorLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.v(TAG, "errorView click")
                // If the hook returns false, a tap on the error view reloads the page.
                if (onClickErrorView(errorLayout, errorImage, errorText)) {
                    return
                }

                webView?.reload()
            }
        })
    }

    override val webView: WebView? get() = findViewById(R.id.nm_webview_webview)

    override fun initWebView(webView: WebView?) {
        // Both clients come from the controller, so page events for this WebView are handled
        // there.
        webView?.webViewClient = controller.getWebViewClient()
        webView?.webChromeClient = controller.getWebChromeClient()
    }

    /**
     * This layout defines no custom views, so initCustomViews receives null and does nothing.
     */
    override val customViews: Map<String, View>?
        get() = null

    override fun initCustomViews(customViews: Map<String, View>?) {
        // do nothing
    }

    /**
     * Runs only in dim mode. It resets the close button's top/right margins and all four
     * dimmed-frame margins from dimens, then calls saveOriginMargin on each view after the new
     * values are set.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (!config.useDim) return

        val templateResources = activity.resources ?: run {
            Log.w(TAG, "resources is null")
            return
        }

        closeButton?.also { closeButton ->
            val layoutParams = closeButton.layoutParams
            // Views whose params are not MarginLayoutParams keep their margins, but
            // saveOriginMargin is still called on them.
            val closeButtonMarginParams = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null
            closeButtonMarginParams?.also {
                it.topMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                it.rightMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)

                closeButton.layoutParams = it
            }

            MarginHelper.with(closeButton).saveOriginMargin()
        }

        dimmedLayout?.also { dimmedLayout ->
            val layoutParams = dimmedLayout.layoutParams
            val dimmedMarginParams = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null
            dimmedMarginParams?.also {
                it.topMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                it.bottomMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                it.leftMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                it.rightMargin = templateResources.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)

                dimmedLayout.layoutParams = it
            }

            MarginHelper.with(dimmedLayout).saveOriginMargin()
        }
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        if (!config.useDim) {
            Log.v(TAG, "not use dim")
            return
        }

        // While the keyboard shows, the safe area and dimmed frame lose their top and bottom
        // margins. Restore runs before save, so the saved state is read after MarginHelper's
        // restore rather than from the zeros this branch sets. When the keyboard hides,
        // restoreCurrentMargin is applied on its own.
        arrayOf(safeArea, dimmedLayout).forEach {
            it?.also { child ->
                if (isKeyboardShowing) {
                    val margin = MarginHelper.with(child)
                    margin.restoreCurrentMargin()
                    margin.saveCurrentMargin()

                    val marginLayoutParams = child.layoutParams as? ViewGroup.MarginLayoutParams
                    marginLayoutParams?.also {
                        it.topMargin = 0
                        it.bottomMargin = 0

                        child.layoutParams = it
                    }
                } else {
                    MarginHelper.with(child).restoreCurrentMargin()
                }
            }
        }

        titleBar?.also {
            // The title and controller bars show only when the keyboard is hidden and config
            // enables them. The close button shows whenever the keyboard is hidden.
            it.visibility = if (!isKeyboardShowing && config.useTitleBar) View.VISIBLE else View.GONE
        }

        closeButton?.also {
            it.visibility = if (isKeyboardShowing) View.GONE else View.VISIBLE
        }

        controllerBar?.also {
            it.visibility = if (!isKeyboardShowing && config.useControllerBar) View.VISIBLE else View.GONE
        }

        dimmedLayout?.also {
            (it as? RoundRelativeLayout)?.apply {
                setRound(!isKeyboardShowing)

                if (!isKeyboardShowing) {
                    setBackgroundResource(R.drawable.nm_webview_border_full)
                } else {
                    setBackgroundResource(R.drawable.nm_webview_border_leftright)
                }

                // setBackgroundResource installs a new drawable without the earlier color filter,
                // so the stroke color must be applied again after each swap.
                syncBorderColor()
            }
        }
    }

    private fun syncBorderColor() {
        dimmedLayout?.also { dimmedLayout ->
            val borderDrawable = dimmedLayout.background
            // A frame with no background is skipped, so no tint is applied.
            if (borderDrawable != null) {
                borderDrawable.setColorFilter(
                        Color.parseColor(config.strokeColor),
                        PorterDuff.Mode.SRC_ATOP
                )
            }
        }
    }

    /**
     * The manager is created on the first read of cutoutManager, and the same instance is returned
     * on later reads.
     */
    private val cutoutManagerHolder: CutoutManager by lazy {
        CutoutManager(activity, this, config)
    }

    override val cutoutManager: BaseCutoutManager?
        get() = cutoutManagerHolder

    /**
     * Override to handle the error-view tap and return true to stop the default reload.
     */
    protected open fun onClickErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?): Boolean {
        return false // false: additional action, true: no additional action
    }

    /**
     * Override to handle the close tap and return true to stop controller.close().
     */
    protected open fun onClickClose(): Boolean {
        return false // false: additional action, true: no additional action
    }
}
