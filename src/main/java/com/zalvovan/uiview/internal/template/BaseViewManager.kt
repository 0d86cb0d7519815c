/*
 * Builds and holds the content view of a web view screen for a WebViewController, and keeps its
 * child views set up. The view is inflated lazily when contentView is first read. Whenever the
 * held view's hash code differs from the last recorded one, the view cache is cleared and
 * initViews runs. initViews first does the JavaScript interface and user agent setup, then calls
 * one abstract init hook per view group, and the cutout manager is then initialized on mainFrame.
 * Subclasses supply the layout and the views, and may look views up through findViewById, whose
 * cache lasts only for one content view. The sync, toggle and set-visible methods then adjust
 * those views from config and the WebView's navigation state.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

abstract class BaseViewManager(
    protected val controller: WebViewController,
    protected val config: WebViewConfig.Value
) {

    companion object {
        /**
         * Uses the base class name, so log lines from every subclass share one tag.
         */
        private val TAG: String = BaseViewManager::class.java.name
    }

    /**
     * Captured once from the controller when the manager is constructed.
     */
    val activity: Activity = controller.activity

    private var inflatedView: View? = null
    /**
     * Zero also stands for a null view through the ?: 0 fallback, so a freshly inflated view
     * normally differs and triggers initialization.
     */
    private var contentViewHashCode = 0

    val contentView: View
        get() {
            if (inflatedView == null) {
                Log.d(TAG, "contentView first inflate")
                inflatedView = inflate()
            }
            // Runs only when the held view was just inflated or replaced by setContentView;
            // reading contentView again with the same view skips this block, so the init hooks run
            // once per view.
            if (contentViewHashCode != (inflatedView?.hashCode() ?: 0)) {
                Log.d(TAG, "contentViewHashCode not matched")
                contentViewHashCode = inflatedView?.hashCode() ?: 0
                // Cleared before initViews so lookups during init search the new view instead of
                // returning children of the old one.
                foundViews.clear()
                initViews()
                cutoutManager?.init(mainFrame)
            }
            return inflatedView!!
        }

    protected open val useNotShowToday: Boolean = config.useNotShowToday

    private val foundViews = hashMapOf<Int, View>()

    protected abstract fun inflate(): View

    /**
     * Inflates with no parent, so the returned view is detached and its root layout parameters are
     * not resolved against a container.
     */
    protected fun inflate(@LayoutRes layoutId: Int): View {
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    @Deprecated(
        replaceWith = ReplaceWith("setContentView(@LayoutRes layoutId: Int)"),
        message = "4.7.1.0"
    )
    /**
     * Only forwards to setContentView(layoutId).
     */
    protected fun reinflate(@LayoutRes layoutId: Int) {
        setContentView(layoutId)
    }

    /**
     * layoutId로 inflate한 view로 contentView를 변경한다.
     *
     * @param layoutId XML layout resource ID
     */
    fun setContentView(@LayoutRes layoutId: Int) {
        val contentView = inflate(layoutId)
        this.setContentView(contentView)
    }

    /**
     * contentView를 변경하고 view들을 초기화한다.
     *
     * @param view WebViewManager contentView.
     */
    fun setContentView(view: View = inflate()) {
        // Order matters: the new view is stored first, then the controller is told, then reading
        // contentView runs the reinitialization because the hash no longer matches; passing the
        // view already held changes nothing, since the hashes match.
        this.inflatedView = view
        controller.setContentView()
        contentView // 초기화.
    }

    @CallSuper
    open fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration reports orientation 0, the undefined orientation value of
        // Configuration.
        onOrientationChanged(newConfig?.orientation ?: 0)
    }

    // 화면 회전시 필요한 설정(margin, size, visibility..)를 넣는다.
    abstract fun onOrientationChanged(orientation: Int)
    abstract fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean)

    private fun initViews() {
        // Runs before any subclass hook, so the WebView already has the JavaScript interface and
        // user agent when initWebView receives it.
        initDefault()

        // Main
        initMain(mainFrame, safeArea, dimmedLayout)

        // Close
        initClose(closeButton)

        // Title bar
        initTitleBar(titleBar, titleText, titleUnderline)

        // Progress bar
        initProgressBar(progressBar)

        // WebView
        initWebView(webView)

        // Error view
        initErrorView(errorLayout, errorImage, errorText)

        // Floating back
        initFloatingBack(floatingBackButton)

        // Not show today
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)

        // Controller bar
        initControllerBar(controllerBar, controllerBarBack, controllerBarForward,
            controllerBarRefresh, controllerBarStop, controllerBarBrowser, controllerBarShare)

        // Custom views
        initCustomViews(customViews)
    }

    /**
     * Call when view manager is changed
     */
    private fun initDefault() {
        // Exposes the interface to page scripts under the name native; skipped when the subclass
        // provides no WebView.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        // extraUserAgent
        val extraUserAgent = config.extraUserAgent

        if (extraUserAgent != null) {
            webView?.settings?.let {
                // Appends with a single space, e.g. a current agent "A" and extra value "B" give
                // "A B".
                it.userAgentString = it.userAgentString + " " + extraUserAgent
            }
        }

        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    // Found views are cached until the contentView changes.
    @Suppress("UNCHECKED_CAST")
    protected fun <T : View> findViewById(@IdRes resId: Int): T? {
        // Only views that were found are cached, so an id missing from the layout is searched
        // again on every call.
        val cached = foundViews[resId] as? T
        if (cached != null) return cached
        val view = contentView.findViewById<View>(resId) as? T
        if (view != null) foundViews[resId] = view
        return view
    }

    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)

    abstract fun initClose(closeButton: Button?)

    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initWebView(webView: WebView?)

    abstract fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?)

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?)

    abstract fun initControllerBar(controllerBarLayout: ViewGroup?, controllerBarBack: View?,
                                   controllerBarForward: View?, controllerBarRefresh: View?,
                                   controllerBarStop: View?, controllerBarBrowser: View?,
                                   controllerBarShare: View?)

    abstract fun initCustomViews(customViews: Map<String, View>?)

    /**
     * Built on first access and kept for the object's lifetime, even if the content view is later
     * replaced.
     */
    protected val localeContext: Context by lazy {
        WebViewUtil.getLocaleContext(controller.activity)
    }

    /**
     * When null, no cutout setup happens on content view changes.
     */
    abstract val cutoutManager: BaseCutoutManager?

    abstract val mainFrame: ViewGroup?
    abstract val safeArea: ViewGroup?
    abstract val dimmedLayout: ViewGroup?
    abstract val closeButton: Button?
    abstract val titleBar: ViewGroup?
    abstract val titleText: TextView?
    abstract val titleUnderline: View?
    abstract val progressBar: ProgressBar?
    abstract val webView: WebView?
    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?
    abstract val floatingBackButton: Button?
    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?
    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?
    abstract val customViews: Map<String, View>?

    fun syncFloatingBack() {
        // The button is shown only when the controller bar is off, the floating back button is
        // enabled and the WebView can go back, e.g. useControllerBar false, useFloatingBackButton
        // true and canGoBack true give VISIBLE; a missing WebView counts as unable to go back.
        if (config.useControllerBar || !config.useFloatingBackButton || webView?.canGoBack() != true) {
            floatingBackButton?.visibility = GONE
        } else {
            floatingBackButton?.visibility = VISIBLE
        }
    }

    fun syncControllerBarBackForward() {
        // Each button is enabled only if its config flag is set and the WebView reports history in
        // that direction; with no WebView both are disabled.
        controllerBarBack?.isEnabled = (config.controllerBarConfig.useBack && webView?.canGoBack() == true)
        controllerBarForward?.isEnabled = (config.controllerBarConfig.useForward && webView?.canGoForward() == true)
    }

    // refresh를 사용하지 않으면 비활성화된 stop 버튼만 표시한다.
    fun toggleRefreshStop(showRefresh: Boolean) {
        // With useRefresh false, showRefresh is ignored; with useRefresh true and showRefresh
        // false, stop is shown enabled and refresh is hidden.
        if (!config.controllerBarConfig.useRefresh) {
            controllerBarStop?.visibility = VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = GONE
            controllerBarRefresh?.isEnabled = false
        } else {
            controllerBarStop?.isEnabled = true
            controllerBarRefresh?.isEnabled = true
            if (showRefresh) {
                controllerBarRefresh?.visibility = VISIBLE
                controllerBarStop?.visibility = GONE
            } else {
                controllerBarStop?.visibility = VISIBLE
                controllerBarRefresh?.visibility = GONE
            }
        }
    }

    fun setProgressBarVisible(visible: Boolean) {
        // With config.useProgressBar false the bar stays hidden, whatever visible says.
        if (visible && config.useProgressBar) {
            progressBar?.visibility = VISIBLE
        } else {
            progressBar?.visibility = GONE
        }
    }

    fun setErrorViewVisible(visible: Boolean) {
        if (visible) {
            webView?.visibility = GONE
            // INVISIBLE rather than GONE keeps the title's space in the layout while the error is
            // shown.
            titleText?.visibility = INVISIBLE

            errorLayout?.visibility = VISIBLE

            // Loading is stopped only when the error is shown; hiding the error view does not
            // reload the page.
            webView?.stopLoading()
        } else {
            webView?.visibility = VISIBLE
            titleText?.visibility = VISIBLE

            errorLayout?.visibility = GONE
        }
    }
}
