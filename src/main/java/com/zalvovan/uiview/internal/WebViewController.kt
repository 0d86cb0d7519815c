/*
 * Connects a dialog-hosted web view to a Contents object, a listener and a config. The web view
 * clients call the page callbacks, such as start, finish, title and progress, and these update the
 * UI held by a lazily built view manager. Back presses, broadcasts and "do not show today" all end
 * in close(). close() gets the final result from contents, tells the listener, then dismisses the
 * dialog. onDismiss then releases the resize listener stored by initSoftInputMode and destroys the
 * web view, so initSoftInputMode has to run before dismissal for that listener to be released.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.CallSuper
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * 웹뷰 dialog 정책에 대해 관리하는 클래스<br>
 * 웹뷰를 제어하나, 웹뷰에 대한 정책은 ViewManager에게 위임하도록 구현<br>
 */
open class WebViewController(
    override val activity: Activity,
    val dialog: Dialog,
    override val contents: Contents,
    val listener: OnWebViewEventListener,
    val config: WebViewConfig.Value
) : BaseWebViewController {
    /**
     * Set only by initSoftInputMode when adjust-resize is requested; onDismiss hands it, possibly
     * null, to ViewUtil.releaseForcedAdjustSize.
     */
    private var forcedAdjustSizeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override val contentsName: String = contents.globalInternal.contentsName
    /**
     * A null or empty callbackKitName falls back to the global contents name, so "" becomes
     * contentsName.
     */
    override val callbackKitName: String = contents.callbackKitName.let { name ->
        if (name.isNullOrEmpty()) contents.globalInternal.contentsName else name
    }
    val softInputMode: Int = contents.softInputModeInternal
    /**
     * Built on first access instead of in the constructor, because getViewManagerInternal receives
     * this controller; every UI call below goes through this one instance.
     */
    val viewManager: BaseViewManager by lazy {
        contents.getViewManagerInternal(this, config)
    }

    val url: String = contents.url
    /**
     * These getters read from contents and config on each access instead of caching a copy.
     */
    override val trackingId: String
        get() = contents.trackingId
    override val userData: HashMap<String, String>
        get() = config.userData

    fun getContentView(): View {
        return viewManager.contentView
    }

    /**
     * In immersive mode, the dialog window and the owner activity window both get both bar flags
     * set to false. Otherwise, only the dialog window takes the activity's pair as given.
     */
    fun initSystemBarsVisibility(activitySystemBarsVisibility: Pair<Boolean, Boolean>) {
        if (config.useImmersiveSticky === WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.setSystemBarsVisibility(dialog.getWindow(), Pair(false, false))
            ViewUtil.setSystemBarsVisibility(
                dialog.ownerActivity?.window,
                Pair(
                    false,
                    false
                )
            )
        } else {
            ViewUtil.setSystemBarsVisibility(dialog.getWindow(), activitySystemBarsVisibility)
        }
    }

    fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        viewManager.onKeyboardVisibilityChanged(isKeyboardShowing)
    }

    /**
     * Without post data the URL is loaded with a plain load; with post data it is posted with that
     * body.
     */
    open fun loadUrlOnCreate() {
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: ByteArray(0))
        }
    }

    /**
     * Mirrors onPageFinished: the progress bar is shown, and toggleRefreshStop gets false here and
     * true there. Back and forward controls are re-synced in both because page navigation can
     * change the history.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        viewManager.setProgressBarVisible(true)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(false)
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        viewManager.setProgressBarVisible(false)
        viewManager.syncFloatingBack()
        viewManager.syncControllerBarBackForward()
        viewManager.toggleRefreshStop(true)
        // The error view follows the finished page's error flag, so a successful reload hides an
        // earlier error view.
        viewManager.setErrorViewVisible(isError)
        // Cutout info is sent to the page only when dim is off.
        if (!config.useDim) {
            viewManager.cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (title.isNullOrEmpty() || title.contains("://") || title.length > 50) {
            viewManager.titleText?.text = ""
        } else {
            viewManager.titleText?.text = title
        }
    }

    /**
     * The callback is not used here; the full-screen view is simply added to the main frame.
     */
    override fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?) {
        viewManager.mainFrame?.addView(fullScreenView)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.progress = newProgress
    }

    fun getWebViewClient(): NMWebViewClient {
        return contents.getWebViewClientInternal(this)
    }

    fun getWebChromeClient(): NMWebChromeClient {
        return contents.getWebChromeClientInternal(this)
    }

    open fun setContentView() {
        dialog.setContentView(viewManager.contentView)
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        viewManager.onConfigurationChanged(newConfig)
    }

    /**
     * Order matters. A full-screen custom view is exited first and uses up the press. Next comes
     * history back. Only when there is no history does onBackPressedClose run, and subclasses may
     * override it.
     */
    open fun onBackPressed() {
        if (viewManager.webView is NMWebView) {
            val nmWebView = viewManager.webView as NMWebView
            if (nmWebView.isFullScreen()) {
                nmWebView.onHideCustomView()
                return
            }
        }
        if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    open fun onBackPressedClose() {
        close()
    }

    open fun onOpened() {
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    /**
     * contents decides the final result, possibly replacing the one passed in. A null result skips
     * the listener, but the dialog is dismissed in every case.
     */
    override fun close(onClosedResult: WebViewResult?) {
        val result = contents.onClosedInternal(activity, this, onClosedResult)
        if (null != result) {
            listener.onEvent(WebViewState.CLOSED, result)
        }
        dialog.dismiss()
    }

    /**
     * The key is saved before closing, through the same close path as any other close.
     */
    override fun doNotShowToday() {
        WebViewPreference.with(activity, contents.globalInternal.preferenceConfigInternal)
            .saveNotShowToday(contents.doNotShowTodayKey)
        close()
    }

    /**
     * Overrides must call super so the layout listener is released and the web view's onDestroy
     * runs.
     */
    @CallSuper
    open fun onDismiss() {
        ViewUtil.releaseForcedAdjustSize(dialog, forcedAdjustSizeListener)
        (viewManager.webView as? NMWebView)?.onDestroy()
    }

    /**
     * Adjust-resize goes through ViewUtil and keeps a listener for later release instead of
     * setting the window mode. Every other mode is set on the window directly.
     */
    fun initSoftInputMode(dialog: Dialog) {
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            forcedAdjustSizeListener = ViewUtil.applyAdjustResize(dialog)
        } else {
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    /**
     * A new receiver object is built on each read of this property. If the intent has no extras,
     * it is logged and ignored. A missing action becomes "", which only contents can handle;
     * otherwise it reaches the unknown branch. When contents returns true, none of the built-in
     * branches run.
     */
    internal val broadcastReceiver: WebViewBroadcast.WebViewBroadcastReceiver
        get() = object : WebViewBroadcast.WebViewBroadcastReceiver {
            public override fun onReceive(context: Context?, intent: Intent) {
                val extras = intent.extras
                extras ?: run {
                    Log.w(TAG, "extras is null")
                    return
                }
                Log.d(TAG, extras.toString())
                val action = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
                if (contents.onReceivedBroadcastInternal(
                        activity,
                        action,
                        extras,
                        this@WebViewController
                    )
                ) {
                    // 아래 피드백을 작업을 추가하지 않는다.
                } else if (WebViewBroadcast.ACTION_CALL_ON_CLOSED == action) {
                    listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                } else if (WebViewBroadcast.ACTION_CALL_ON_REWARDED == action) {
                    listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK)
                } else if (WebViewBroadcast.ACTION_CLOSE == action) {
                    // A close id that is present but differs from this trackingId means the close
                    // is meant for another controller, so it is ignored. When there is no id, any
                    // receiver closes.
                    if (null != extras[WebViewBroadcast.EXTRA_CLOSE_ID] &&
                        extras[WebViewBroadcast.EXTRA_CLOSE_ID] != contents.trackingId
                    ) {
                        return
                    }
                    // Int.MIN_VALUE marks a missing result code and turns into a null result. Code
                    // 0 with no message gives WebViewResult(0, "", data).
                    val intResultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val strMessage = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val strData = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    val result: WebViewResult?
                    result = if (intResultCode == Int.MIN_VALUE) {
                        null
                    } else {
                        WebViewResult(
                            intResultCode,
                            strMessage ?: "",
                            strData
                        )
                    }
                    close(result)
                } else if (WebViewBroadcast.ACTION_ON_RESUME == action) {
                    // Clearing pending callbacks first keeps repeated resumes from stacking. Stop
                    // and destroy clear them too, so a pending 300 ms show cannot bring back a
                    // hidden or closing dialog.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300)
                } else if (WebViewBroadcast.ACTION_ON_PAUSE == action) {
                    viewManager.webView?.onPause()
                } else if (WebViewBroadcast.ACTION_ON_STOP == action) {
                    handler.removeCallbacksAndMessages(null)
                    dialog.hide()
                } else if (WebViewBroadcast.ACTION_ON_DESTROY == action) {
                    handler.removeCallbacksAndMessages(null)
                    close()
                } else if (WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED == action) {
                    // Only the orientation is copied into a fresh Configuration; every other field
                    // keeps its default.
                    val newConfig = Configuration()
                    newConfig.orientation = extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    onConfigurationChanged(newConfig)
                } else if (WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION == action ||
                    WebViewBroadcast.ACTION_ON_SIGNED_SESSION == action
                ) {
                    // session events need no handling here
                } else if (WebViewBroadcast.ACTION_ON_UPDATED_SESSION == action) {
                    extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                } else if (WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT == action) {
                    (viewManager.webView as? NMWebView)?.onActivityResult(extras)
                } else if (WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT == action) {
                    extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                } else {
                    Log.w(TAG, "unknown action")
                }
            }

            // Posts to the main looper, so the delayed show and onResume run on the UI thread.
            private val handler: Handler = Handler(Looper.getMainLooper())
        }

    companion object {
        /**
         * The log tag is the fully qualified class name.
         */
        private val TAG = WebViewController::class.java.name
    }
}
