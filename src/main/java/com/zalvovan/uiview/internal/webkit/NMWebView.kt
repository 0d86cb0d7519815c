/*
 * A WebView subclass that applies one fixed set of cookie, settings, layer and scrollbar choices
 * in every constructor, then forwards some calls to the chrome and view clients it has been given.
 * The setWebChromeClient and setWebViewClient overrides keep a typed reference only when the
 * client is this library's own subclass. The fullscreen, custom view, title, error and activity
 * result helpers read that reference, and log a warning or return false when it is absent. Below
 * Lollipop, cookie sync is started and stopped with the view's resume and pause. onDestroy
 * detaches, clears and destroys the view, then clears a static field that the companion found by
 * reflection.
 */
package com.zalvovan.uiview.internal.webkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import java.lang.reflect.Field

class NMWebView : WebView {

    /**
     * Null until an NMWebViewClient is passed to setWebViewClient; isError reports false while it
     * is null.
     */
    private var nmWebViewClient: NMWebViewClient? = null
    /**
     * Null until setWebChromeClient receives an NMWebChromeClient; the fullscreen, custom view,
     * title and activity result helpers all depend on it.
     */
    private var nmWebChromeClient: NMWebChromeClient? = null

    /**
     * Every constructor ends in initialize, so views built in code and views inflated from XML get
     * the same settings.
     */
    constructor(context: Context) : super(context) { initialize() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initialize() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initialize() }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { initialize() }

    @Deprecated(message = "")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) { initialize() }

    /**
     * True when the content's total scroll range is taller than the view: a 1000-pixel-high view
     * with a 2400-pixel range can scroll, while equal values cannot.
     */
    val isScrollable: Boolean
        get() = height < computeVerticalScrollRange()

    val verticalScrollOffset: Int
        get() = computeVerticalScrollOffset()

    @SuppressLint("SetJavaScriptEnabled")
    private fun initialize() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookie acceptance is set per WebView, which is why this view is
                // passed in; the method exists only from Lollipop.
                setAcceptThirdPartyCookies(this@NMWebView, true)
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, the getInstance calls in onResume and onPause need the instance
            // created here first.
            CookieSyncManager.createInstance(context)
        }

        settings.apply {
            // JavaScript 사용 설정
            javaScriptEnabled = true
            
            // Multiple Window (API 버전이 21보다 작으면 true, 21 이상이면 false로 처리)
            setSupportMultipleWindows(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            
            // JavaScript로 창 열기 허용
            javaScriptCanOpenWindowsAutomatically = true
            
            // User-Agent 설정(기존 값에 WebView 버전 정보를 추가)
            userAgentString = "$userAgentString WebView/4.7.1.3.3"
            textZoom = 100

            // Mixed Content 호환 모드 (API 21 이상)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets a secure page load some insecure content, such as
                // images, instead of blocking all of it.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // GeoLocation
            setGeolocationEnabled(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Below Nougat the geolocation database needs a path; the app's files directory is
                // used, and the call is skipped when no path is available.
                context?.filesDir?.path?.let { setGeolocationDatabasePath(it) }
            }

            // 화면 최적화 (Wide ViewPort)
            useWideViewPort = true
            // Together with the wide viewport, pages first load zoomed out so that their width
            // fits the screen.
            loadWithOverviewMode = true
            
            // 파일 및 컨텐트 접근
            allowFileAccess = true
            allowContentAccess = true
            
            // 캐시 설정
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // 데이터베이스(HTML5) 설정
            databaseEnabled = true
            
            // DOM Storage(HTML5) 설정
            domStorageEnabled = true
            
            // Form 데이터 저장 비활성화 (API < 26)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                saveFormData = false
            }
            
            // 줌 설정
            displayZoomControls = false
        }

        // 소프트웨어 레이어 설정 (API >= 20)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        // 스크롤 스타일 설정
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        isScrollbarFadingEnabled = true

        // 로그 사용 시 WebView 디버깅 활성화
        if (Configuration.getUseLog()) {
            // This is a static WebView setting, so enabling it affects every WebView in the
            // process, not only this one.
            setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Cookie sync runs only while the view is resumed, and it is started after the base
            // resume.
            CookieSyncManager.getInstance()?.startSync()
        }
    }

    override fun onPause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Sync is stopped before the base pause, the reverse of the order used in onResume.
            CookieSyncManager.getInstance()?.stopSync()
        }
        super.onPause()
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        // The base class always receives the client; only an NMWebChromeClient is also stored, and
        // any other client leaves the stored reference unchanged.
        super.setWebChromeClient(client)
        if (client is NMWebChromeClient) {
            nmWebChromeClient = client
        }
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        if (client is NMWebViewClient) {
            nmWebViewClient = client
        }
    }

    fun isFullScreen(): Boolean {
        val client = nmWebChromeClient
        return if (client == null) {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'isFullScreen()'")
            false
        } else {
            client.isFullScreen
        }
    }

    fun onHideCustomView() {
        nmWebChromeClient?.onHideCustomView() ?: Log.w(TAG, "'NMBWebChromeClient' is required to run 'onHideCustomView()'")
    }

    fun setTitle(title: String?) {
        // Delivers the title to the chrome client as if the page had reported it, passing this
        // view as the source.
        nmWebChromeClient?.onReceivedTitle(this, title) ?: Log.w(TAG, "'NMBWebChromeClient' is required to run 'setTitle()'")
    }

    /**
     * Teardown order: detach from the parent, remove child views, then clear the in-memory cache
     * (false keeps disk files) before destroy.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy")
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        clearCache(false)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            destroyDrawingCache()
        }
        destroy()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                // The field is static, so it is set with a null receiver; if the lookup in the
                // companion failed, the field is null and nothing happens, while a failing set is
                // rethrown as RuntimeException.
                sConfigCallback?.set(null, null)
            } catch (exception: Exception) {
                throw RuntimeException(exception)
            }
        }
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results reach only the stored chrome client; with none set, the call does nothing.
        nmWebChromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    @CallSuper
    fun onActivityResult(extras: Bundle) {
        // Rebuilds an activity result from a Bundle carried by WebViewBroadcast; missing codes
        // read as 0 and missing extras become an empty Bundle, then the rebuilt Intent goes
        // through the three-argument onActivityResult.
        val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
        val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE)
        val dataPath = extras.getString(WebViewBroadcast.EXTRA_DATA) ?: ""
        val dataExtras = extras.getBundle(WebViewBroadcast.EXTRA_EXTRAS) ?: Bundle()
        
        val resultIntent = Intent().apply {
            putExtras(dataExtras)
            data = Uri.parse(dataPath)
        }
        onActivityResult(requestCode, resultCode, resultIntent)
    }

    fun isError(): Boolean {
        // False when no NMWebViewClient was set, otherwise the client's own flag.
        return nmWebViewClient?.isError ?: false
    }

    /**
     * Only one listener is held: setting a new one replaces it, and null removes it.
     */
    private var onScrollListener: OnScrollChangeListener? = null

    fun setOnScrollChangeListenerCompat(l: OnScrollChangeListener?) {
        onScrollListener = l
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The listener hears of the change after the base class has handled it; l and t are the
        // new scroll x and y, and oldl and oldt are the previous ones.
        onScrollListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    interface OnScrollChangeListener {
        fun onScrollChange(view: NMWebView, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    companion object {
        private val TAG = NMWebView::class.java.name
        /**
         * Non-null only below Pie and only when the reflective lookup succeeded, so otherwise the
         * clearing in onDestroy is skipped.
         */
        private var sConfigCallback: Field? = null

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    // Runs once per process, when the companion is first used; any lookup failure
                    // is ignored and leaves the field null, and setting isAccessible allows
                    // writing the private field.
                    val field = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback")
                    field.isAccessible = true
                    sConfigCallback = field
                } catch (exception: Exception) {
                    // ignore
                }
            }
        }
    }
}
