package com.zalvovan.uiview

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.WebViewState.CLOSED
import com.zalvovan.uiview.WebViewState.FAILED
import com.zalvovan.uiview.WebViewState.OPENED
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

/**
 * Contents를 WebView로 열기 위한 Class입니다.
 */
class WebView(internal val contents: Contents) {

    private var listener: OnWebViewEventListener? = null
    /**
     * Captured at construction, so a setConfig call made after this object is created does not
     * affect it.
     */
    private var preConfig = contentsPreConfig[getContentsName(contents.javaClass)]
    private var config: WebViewConfig? = null

    internal val resultFactory by lazy { WebViewResult.Factory(contents.globalInternal.contentsCodeInternal) }

    /**
     * Contents 오픈에 대한 콜백을 설정합니다.
     *
     * @see com.zalvovan.uiview.OnWebViewEventListener
     *
     * @param onWebViewEventListener 콜백
     *
     * @return WebView 객체
     */
    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // Each call replaces the previous listener; only the last one receives events.
        listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Log.d(TAG, "WebView.show_callback ${state.name}")
                Log.APICallback("void WebView.show()", state.name)
                onWebViewEventListener.onEvent(state, result)
            }
        }
        return this
    }

    /**
     * Contents 설정을 커스텀하게 지정해줍니다.
     *
     * @param config WebView에 전달할 커스텀 설정 값들입니다. 커스텀 설정 값 가이드는 [WebViewConfig] 참조
     *
     * @return WebView 객체
     */
    fun config(config: WebViewConfig): WebView {
        this.config = config
        return this
    }

    /**
     * 해당 Contents를 오픈합니다.
     *
     * 콜백을 처리합니다.
     */
    fun show() {
        val description = "Parameters\nContents : ${contents.globalInternal.contentsName}"

        Log.APICalled("void WebView.show()", description)
        Log.d(TAG, description)

        showWhenLoadedGMC2()
    }

    /**
     * 세션이 아직 초기화되지 않았으면 초기화 이후로 오픈을 미루거나 실패를 알린다.
     */
    private fun showWhenLoadedGMC2() {

        // 동일 Contents에 대한 중복 요청을 방지한다.
        if (isWaitingForShow[contents.javaClass.name] == true) {
            // A second show() for the same Contents class fails while the first is queued or not
            // yet opened, closed or failed.
            val result = resultFactory.create(WebViewResult.ERROR_CODE_ALREADY_CALLED_SHOW)
            Log.e(TAG, result.message)
            listener?.onEvent(FAILED, result)
            return
        }

        val session = SessionImpl.getInstance()
        when (session.status) {
            SessionStatus.NONE,
            SessionStatus.INITIALIZING -> {
                if (contents.globalInternal.waitForGMC2LoadedInternal) {

                    Log.d(TAG, "session not initialized. waiting...")
                    Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")

                    // The flag is set before queuing, so repeated calls during session
                    // initialization fail instead of queuing duplicate opens.
                    isWaitingForShow[contents.javaClass.name] = true
                    SessionImpl.getInstance().queue.add(Runnable {
                        Log.d(TAG, "reserved show start")
                        showImmediately()
                    })
                } else {
                    // Without waitForGMC2Loaded, an uninitialized session fails immediately
                    // instead of deferring the open.
                    val result = resultFactory.create(WebViewResult.ERROR_CODE_NOT_CREATE_SESSION)
                    Log.e(TAG, result.message)
                    listener?.onEvent(FAILED, result)
                }
            }
            else -> {
                showImmediately()
            }
        }
    }

    private fun showImmediately() {

        // 콜백에 대한 처리 관련하여 플래그 처리가 필요해 래핑된 콜백을 생성한다.
        val wrappedListener = OnWebViewEventListener.addCallback(
            listener,
            hashMapOf(
                CLOSED to { isWaitingForShow[contents.javaClass.name] = false },
                FAILED to { isWaitingForShow[contents.javaClass.name] = false },
                OPENED to {
                    isWaitingForShow[contents.javaClass.name] = false

                    if (!contents.fromDeepLink) {
                        // Deep-link opens keep the existing deep-link listener; only a normal open
                        // replaces it with this caller's listener.
                        WebViewPlugin.onDeepLinkListener = listener
                    }
                }
            )
        )


        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            val result = resultFactory.create(WebViewResult.ERROR_CODE_NOT_CREATE_SESSION)
            Log.w(TAG, result.message)
            // The wrapped listener is used here so the waiting flag is cleared even when no
            // activity is available.
            wrappedListener.onEvent(FAILED, result)
            return
        }

        contents.loadUrl(activity, wrappedListener) {
            WebViewActivity.start(activity, this, wrappedListener)
        }
    }

    internal fun buildConfig(): WebViewConfig.Value {
        val value = contents.defaultConfigInternal
        // A per-call view config set on this instance takes priority over one stored earlier by
        // setConfig.
        if (config != null && config!!.isSetViewConfig()) {
            Log.d(TAG, "buildConfig : viewConfig $config")
            value.updateViewConfig(config)
        } else {
            Log.d(TAG, "buildConfig: preViewConfig $preConfig")
            value.updateViewConfig(preConfig)
        }

        // Web config comes only from the per-call config, never from the stored one.
        value.updateWebConfig(config)
        value.setByGMC2()

        // Forced config is applied last so it overrides defaults, stored and per-call values.
        val forcedConfig = contents.forcedConfigInternal
        if (forcedConfig != null) {
            Log.d(TAG, "buildConfig: forcedConfig $forcedConfig")
            value.update(forcedConfig)
        }

        // DeepLink에서 호출된 경우에는 설정값을 저장하지 않는다.
        if (!contents.fromDeepLink) {
            // Storing the merged value means the next WebView of this Contents class starts from
            // these settings.
            setConfig(contents.javaClass, value)
        }

        return value.build()
    }

    companion object {
        internal val TAG: String = WebView::class.java.name

        const val VERSION = "4.7.1.3.3"

        /**
         * Keyed by the Contents class name, so different instances of the same Contents share one
         * waiting flag.
         */
        private var isWaitingForShow = HashMap<String, Boolean>()

        /**
         * Contents에 적용할 설정값들을 전달할 지정 Contents class 정보를 받아 해당 Contents의 웹뷰에 설정값들을 적용합니다.
         * 장점은 한번만 전달하면 설정값들이 해당 Contents에서 오랫동안 적용됩니다.
         * 이때 설정값을 전달하고 오픈하는 시점이 다른 경우 설정값들이 적용되지 않을 수 있으므로, 주의해서 사용해야 합니다.
         * 만약, 설정값을 전달하고 Contents를 오픈하고자 한다면 [WebView.config]와 WebView.show() 함수를 사용합니다.
         *
         * @param contentsCls 설정값을 적용할 Contents class 정보
         * @param webViewConfig WebView에 적용할 설정값들 [WebViewConfig]
         */
        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) {
            setConfig(contentsCls.java, webViewConfig)
        }

        /**
         * Contents에 적용할 설정값들을 전달할 지정 Contents class 정보를 받아 해당 Contents의 웹뷰에 설정값들을 적용합니다.
         * 장점은 한번만 전달하면 설정값들이 해당 Contents에서 오랫동안 적용됩니다.
         * 이때 설정값을 전달하고 오픈하는 시점이 다른 경우 설정값들이 적용되지 않을 수 있으므로, 주의해서 사용해야 합니다.
         * 만약, 설정값을 전달하고 Contents를 오픈하고자 한다면 [WebView.config]와 WebView.show() 함수를 사용합니다.
         *
         * @param contentsCls 설정값을 적용할 Contents class 정보
         * @param webViewConfig WebView에 적용할 설정값들 [WebViewConfig]
         */
        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            val description =
                "Parameters\nContents : ${contentsCls.simpleName}, " +
                        "WebViewConfig : $webViewConfig"

            Log.APICalled("void WebView.setConfig()", description)
            Log.d(TAG, description)

            val contents = Contents.GLOBALS[contentsCls.kotlin]
            // Contents flagged with disableSetConfig ignore stored configs entirely, including the
            // one buildConfig saves.
            if (contents?.disableSetConfigInternal == true) {
                Log.d(TAG, "DisableSetConfig")
                return
            }

            contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
        }

        /**
         * 상위 클래스 이름에 "Contents"가 없으면 상위 클래스 이름을, 아니면 자신의 이름을 설정 키로 사용한다.
         */
        private fun <T : Contents> getContentsName(contentsCls: Class<out T>): String {
            // For example, a class whose superclass is named without "Contents" shares its config
            // key with that superclass and its sibling subclasses.
            val superclassName = contentsCls.superclass?.name
            if (superclassName != null && !superclassName.contains("Contents")) {
                return contentsCls.superclass!!.name
            }
            return contentsCls.name
        }

        private val contentsPreConfig = HashMap<String, WebViewConfig>()

        @JvmStatic
        /**
         * Contents를 전달하면 성공 시 WebView를 반환합니다.
         * Contents에 이미 설정되어 있는 값들이 WebViewConfig에 담겨있습니다.
         *
         * @param contents Contents 객체
         *
         * @return WebView 객체
         */
        fun contents(contents: Contents) = WebView(contents)

        /**
         * URL 주소를 전달하면 성공 시 WebView를 반환합니다.
         * 해당 Contents를 사용할 때의 결과는 콜백으로 알려줍니다.
         *
         * > 기본 설정된 Contents가 없으므로 모든 설정을 커스텀하게 해야 합니다.
         * >  - UI 설정은 [com.zalvovan.uiview.config.ViewConfig] 참고
         * >  - 그 외 설정은 [com.zalvovan.uiview.config.WebConfig] 참고
         *
         * @param url web에서 Contents로 보여줄 URL
         *
         * @return WebView 객체
         */
        @JvmStatic
        fun contents(url: String?): WebView {
            return WebView(CommonWebView(url))
        }

        /**
         *  현재 오픈된 WebView를 닫는 함수입니다.
         */
        @JvmStatic
        fun close() {
            Log.APICalled("void WebView.close()", null)

            WebViewBroadcast.requestClose()
        }
    }
}
