/*
 * Defines the base class for each web content type shown in an in-app web view, plus a per-type
 * Global object that handles deep links and session events for that type. A subclass resolves its
 * URL off the main thread through onLoadUrl; loadUrl runs that through LoadUrlTask and, back on
 * the main thread, either stores url and postData and calls onLoadedUrl, or reports the failure.
 * Each protected hook has an internal twin so module code can call it while subclasses override
 * the protected one. The companion keeps a lazily built registry mapping each Contents class to
 * its Global, found by reflection. It fans session callbacks out to every registered Global and
 * offers each incoming deep link to the Globals until one claims it.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionCallback
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

abstract class Contents {
    // The *Internal members give module code access to the protected, overridable members
    protected abstract val global: Global
    /**
     * The JVM getter name is fixed so callers that link against this exact name keep resolving to
     * this internal accessor.
     */
    @get:JvmName("getGlobal\$webview_release")
    internal val globalInternal: Global get() = global
    /**
     * Called on a worker thread by loadUrl through LoadUrlTask, so it may block; it returns either
     * a failed URLResult or the URL and optional post body to load.
     */
    @WorkerThread
    protected abstract fun onLoadUrl(context: Context): URLResult
    protected open val forcedConfig: WebViewConfig? = null
    @get:JvmName("getForcedConfig\$webview_release")
    internal val forcedConfigInternal: WebViewConfig? get() = forcedConfig
    protected abstract val defaultConfig: WebViewConfig
    @get:JvmName("getDefaultConfig\$webview_release")
    internal val defaultConfigInternal: WebViewConfig get() = defaultConfig

    protected open val isShowInvisibly: Boolean = false
    @get:JvmName("isShowInvisibly\$webview_release")
    internal val isShowInvisiblyInternal: Boolean get() = isShowInvisibly
    @Deprecated("4.7.0.1" , replaceWith = ReplaceWith("softInputMode"))
    protected open val adjustResize: Boolean = true
    @get:Deprecated("4.7.0.1", replaceWith = ReplaceWith("getSoftInputMode()"))
    @get:JvmName("getAdjustResize\$webview_release")
    internal val adjustResizeInternal: Boolean get() = adjustResize
    /**
     * Defaults to the deprecated flag: true gives SOFT_INPUT_ADJUST_RESIZE and false gives
     * SOFT_INPUT_ADJUST_NOTHING. Overriding this property makes adjustResize irrelevant.
     */
    protected open val softInputMode: Int
        get() = if (adjustResize) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    @get:JvmName("getSoftInputMode\$webview_release")
    internal val softInputModeInternal: Int get() = softInputMode
    protected open val hardwareAcceleration: Boolean = true
    internal val isHardwareAcceleration: Boolean get() = hardwareAcceleration

    @Deprecated("4.7.0.1" , replaceWith = ReplaceWith("onOpened(activity: Activity, controller: BaseWebViewController)"))
    protected open fun onOpened(activity: Activity) {}
    /**
     * The default forwards to the deprecated single-argument overload, so a subclass that
     * overrides either signature still receives the open event.
     */
    protected open fun onOpened(activity: Activity, controller: BaseWebViewController) {
        @Suppress("DEPRECATION")
        onOpened(activity)
    }
    internal fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) {
        onOpened(activity, controller)
    }

    @Deprecated("4.7.0.1" , replaceWith = ReplaceWith("onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?)"))
    protected open fun onClosed(activity: Activity, eventResult: WebViewResult?): WebViewResult? {
        return eventResult
    }
    /**
     * The default forwards to the deprecated overload, which returns eventResult unchanged. An
     * override may return a different result, or null, in place of the incoming one.
     */
    protected open fun onClosed(
        activity: Activity,
        controller: BaseWebViewController,
        eventResult: WebViewResult?
    ): WebViewResult? {
        @Suppress("DEPRECATION")
        return onClosed(activity, eventResult)
    }
    internal fun onClosedInternal(
        activity: Activity,
        controller: BaseWebViewController,
        eventResult: WebViewResult?
    ): WebViewResult? {
        return onClosed(activity, controller, eventResult)
    }

    /**
     * Returning true means this contents handled the broadcast; the default handles none.
     */
    protected open fun onReceivedBroadcast(
        activity: Activity,
        action: String,
        extras: Bundle,
        controller: WebViewController
    ): Boolean = false
    internal fun onReceivedBroadcastInternal(
        activity: Activity,
        action: String,
        extras: Bundle,
        controller: WebViewController
    ): Boolean {
        return onReceivedBroadcast(activity, action, extras, controller)
    }

    /**
     * Subclasses can swap in their own view manager, web view client or chrome client; each
     * default builds the stock implementation around the given controller.
     */
    protected open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ViewManager(controller, config)
    }
    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return getViewManager(controller, config)
    }
    protected open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient
        = NMWebViewClient(controller)
    internal fun getWebViewClientInternal(controller: BaseWebViewController): NMWebViewClient {
        return getWebViewClient(controller)
    }
    protected open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient
        = NMWebChromeClient(controller)
    internal fun getWebChromeClientInternal(controller: BaseWebViewController): NMWebChromeClient {
        return getWebChromeClient(controller)
    }

    /**
     * Set either by a subclass or by Global.onShowDeepLink. When true, a load failure in loadUrl
     * also shows an error dialog.
     */
    internal var fromDeepLink = false
    protected fun setFromDeepLink(fromDeepLink: Boolean) {
        this.fromDeepLink = fromDeepLink
    }
    /**
     * Written only by checkDoNotShowToday, which records the key whether or not that check blocks
     * the load.
     */
    internal var doNotShowTodayKey: String? = null
        private set

    internal var callbackKitName: String? = null

    /**
     * Holds "" until loadUrl succeeds; it is then overwritten with the resolved URL, with a null
     * URL stored as "".
     */
    @VisibleForTesting
    internal var url: String = ""
    protected fun getUrl(): String = url
    /**
     * Assigned only by a successful loadUrl; it stays null when the URL result carries no body.
     */
    internal var postData: ByteArray? = null
        private set
    protected fun getPostData(): ByteArray? = postData

    /**
     * 32 uppercase hex characters: a random UUID with its hyphens removed. Locale.ENGLISH keeps
     * uppercasing independent of the device locale. closeThisWebView uses it as the close id.
     */
    internal val trackingId: String = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)
    protected fun getTrackingId(): String = trackingId

    /**
     * Lazy because global is abstract and is not yet readable while the base constructor runs.
     */
    protected val resultFactory by lazy {
        WebViewResult.Factory(global.contentsCodeInternal)
    }

    /**
     * Runs on the main thread before the default failure handling. Returning true consumes the
     * failure, so loadUrl then skips both the error dialog and the FAILED event.
     */
    @MainThread
    protected open fun onLoadUrlFailed(
        context: Context,
        result: URLResult,
        listener: OnWebViewEventListener?
    ): Boolean = false

    /**
     * Returns a not-signed-in failure when the session is missing or its game token is null or
     * empty; otherwise returns null, so onLoadUrl can go on to its next check.
     */
    protected fun checkSignIn(prefix: String = ""): URLResult? {
        val accessToken = SessionImpl.getInstance()?.gameToken
        if (accessToken.isNullOrEmpty()) {
            return resultFactory
                .create(
                    errorCode = WebViewResult.ERROR_CODE_NOT_SIGN_IN,
                    prefix = prefix
                ).toUrlResult()
        }
        return null
    }

    /**
     * Returns a failure when preferences mark this key as hidden for today, and null otherwise.
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        doNotShowTodayKey = key
        if (WebViewPreference.with(context, global.preferenceConfigInternal).isNotShowToday(key)) {
            return resultFactory
                .create(
                    errorCode = WebViewResult.ERROR_CODE_IS_NOT_SHOW_TODAY,
                    prefix = prefix
                ).toUrlResult()
        }
        return null
    }

    /**
     * Returns a skip failure while the player's stored skip count is at or below the threshold.
     * Example: with a threshold of 3 and a stored count of 2, the failure is created with format
     * "2"; with a stored count of 4 it returns null.
     */
    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val skipCount = WebViewPreference.with(context, global.preferenceConfigInternal)
            .getSkipCount(SessionImpl.getInstance().playerID)
        if (skipCount <= Global.gmc2SkipCount) {
            return resultFactory
                .create(
                    errorCode = WebViewResult.ERROR_CODE_SKIP,
                    format = skipCount.toString(),
                    prefix = prefix
                ).toUrlResult()
        }
        return null
    }

    /**
     * Broadcasts a close request tagged with this instance's trackingId, so the close can be
     * matched to this contents.
     */
    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        WebViewBroadcast.requestClose(result = result, closeId = trackingId)
    }

    protected fun WebViewResult.toUrlResult(): URLResult {
        return URLResult(this)
    }

    @JvmName("toUrlResultOf")
    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult(result)

    /**
     * Runs doInBackgroundTask on a new thread, then hands its result to onPostExecuteTask on the
     * main looper.
     */
    protected class LoadUrlTask(
        private val doInBackgroundTask: () -> URLResult,
        private val onPostExecuteTask: (URLResult) -> Unit
    ) : Runnable {

        // Written on the worker thread and read in handleMessage. The message is sent only after
        // the write, so the read sees a value.
        private var mResult: URLResult? = null

        // Bound to the main looper, so onPostExecuteTask always runs on the UI thread, whichever
        // thread called execute.
        private val mResultHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                onPostExecuteTask(mResult!!)
            }
        }

        // Starts a fresh thread on every call. Calling it twice runs the background task twice and
        // posts two results.
        fun execute() {
            Thread(this).start()
        }

        override fun run() {
            mResult = doInBackgroundTask()
            mResultHandler.sendEmptyMessage(0)
        }
    }

    /**
     * Exactly one of the two shapes is meant to be used: a failure with no URL, or a URL with
     * optional post data. As a data class holding a ByteArray, equality compares the array by
     * reference, not by content.
     */
    protected data class URLResult(val failedResult: WebViewResult?, val url: String?, val postData: ByteArray?) {
        constructor(failedResult: WebViewResult) : this(failedResult, null, null)

        constructor(url: String?, postData: ByteArray?) : this(null, url, postData)
    }

    /**
     * Callers supply onLoadedUrl to continue once url and postData are set. The failure path never
     * calls it.
     */
    internal open fun loadUrl(context: Context, listener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        LoadUrlTask({ onLoadUrl(context) }) { result: URLResult ->
            when {
                result.failedResult != null -> {
                    // Every failure is logged, including ones a subclass later consumes in
                    // onLoadUrlFailed.
                    Log.w(TAG, result.failedResult.message)
                    if (onLoadUrlFailed(context, result, listener)) {
                        return@LoadUrlTask
                    }
                    if (fromDeepLink) {
                        // The context is cast to Activity only when it is one; a non-Activity
                        // context is passed on as null.
                        DialogUtil.showErrorDialog(context as? Activity, result.failedResult.resultCode)
                    }
                    listener?.onEvent(
                        WebViewState.FAILED,
                        result.failedResult
                    )
                }
                else -> {
                    url = result.url ?: ""
                    postData = result.postData
                    onLoadedUrl()
                }
            }
        }.execute()
    }

    /**
     * Each Contents type has one Global, a Kotlin object named after the class with a Global
     * suffix. It also receives session callbacks through SessionCallback.
     */
    abstract class Global : SessionCallback {
        abstract val contentsName: String
        protected abstract val contentsCode: Int
        @get:JvmName("getContentsCode\$webview_release")
        internal val contentsCodeInternal: Int get() = contentsCode
        protected abstract val preferenceConfig: WebViewPreference.Config
        @get:JvmName("getPreferenceConfig\$webview_release")
        internal val preferenceConfigInternal: WebViewPreference.Config get() = preferenceConfig
        /**
         * The remaining flags and codes are read by module code through their internal twins.
         */
        protected open val disableSetConfig: Boolean = false
        @get:JvmName("getDisableSetConfig\$webview_release")
        internal val disableSetConfigInternal: Boolean get() = disableSetConfig
        protected open val waitForGMC2Loaded: Boolean = false
        @get:JvmName("getWaitForGMC2Loaded\$webview_release")
        internal val waitForGMC2LoadedInternal: Boolean get() = waitForGMC2Loaded

        /**
         * Lazy so the abstract contentsCode is read only after the subclass object has been
         * constructed.
         */
        protected val resultFactory by lazy {
            WebViewResult.Factory(contentsCode)
        }

        /**
         * The hook a Global can override to supply its own controller; the default builds the
         * stock WebViewController.
         */
        protected open fun getWebViewController(
            activity: Activity,
            dialog: Dialog,
            contents: Contents,
            listener: OnWebViewEventListener,
            config: WebViewConfig.Value
        ): WebViewController = WebViewController(activity, dialog, contents, listener, config)

        internal fun getWebViewControllerInternal(
            activity: Activity,
            dialog: Dialog,
            contents: Contents,
            listener: OnWebViewEventListener,
            config: WebViewConfig.Value
        ): WebViewController {
            return getWebViewController(activity, dialog, contents, listener, config)
        }

        /**
         * The return value tells Contents.onDeepLink whether to stop offering the link to other
         * Globals. Only a host that does not match contentsName returns false. Null input also
         * returns true, so the loop stops at the first Global it reaches.
         */
        protected open fun onDeepLink(activity: Activity?, uri: Uri?): Boolean = when {
            activity == null -> {
                Log.w(TAG, "activity is null")
                true
            }
            uri == null -> {
                Log.w(TAG, "onDeepLink: uri is null")
                true
            }
            contentsName != uri.host -> false
            // A matching host with no path is reported as an error and still counts as handled.
            uri.path.isNullOrEmpty() -> {
                val errorResult = resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_DEEPLINK_PATH, fromDeepLink = true)
                Log.w(TAG, errorResult.message)
                DialogUtil.showErrorDialog(activity, errorResult.resultCode)
                true
            }
            else -> when (uri.path) {
                "/show" -> {
                    onShowDeepLink(activity, uri)
                    true
                }
                "/close" -> {
                    // The close id comes from the query and may be null; the result passed is
                    // null, not RESULT_OK.
                    WebViewBroadcast.requestClose(result = null, closeId = uri.getQueryParameter("closeId"))
                    true
                }
                "/callback" -> {
                    // Notifies the pending deep-link listener once, then clears it, so a repeated
                    // callback link reaches no one.
                    WebViewPlugin.onDeepLinkListener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                    WebViewPlugin.onDeepLinkListener = null
                    true
                }
                else -> {
                    // Paths other than /show, /close and /callback go to onOtherDeepLink. If that
                    // declines, an error dialog is shown, but the link is still reported as
                    // handled.
                    if (onOtherDeepLink(activity, uri).not()) {
                        val errorResult = resultFactory.create(WebViewResult.ERROR_CODE_UNDEFINED_DEEPLINK_PATH, fromDeepLink = true)
                        Log.w(TAG, errorResult.message)
                        DialogUtil.showErrorDialog(activity, errorResult.resultCode)
                    }
                    true
                }
            }
        }

        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?): Boolean {
            return onDeepLink(activity, uri)
        }

        /**
         * Reads the callback, close and closeId query values before building the contents, then
         * shows that contents with a listener that fires follow-up deep links as its state
         * changes.
         */
        protected open fun onShowDeepLink(activity: Activity, showPathUri: Uri) {
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeKitName = showPathUri.getQueryParameter("close")
            val closeId = showPathUri.getQueryParameter("closeId")
            // With the default getContentsForShowDeepLink returning null, nothing is shown.
            getContentsForShowDeepLink(activity, showPathUri)?.apply {
                fromDeepLink = true
                this.callbackKitName = callbackKitName
                WebView.contents(this)
                    .listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                WebViewState.OPENED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Opened")
                                    // The close deep link is started once the view opens, and only
                                    // when a close value was given; it carries the closeId from
                                    // the show link.
                                    if (!closeKitName.isNullOrEmpty()) {
                                        Log.d(TAG, "start close $closeKitName deeplink.")
                                        WebViewDeepLinkUtil.startDeepLink(
                                            activity.applicationContext,
                                            WebViewDeepLinkUtil.getCloseUri(closeKitName, closeId)
                                        )
                                    }
                                }
                                WebViewState.FAILED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Failed")
                                }
                                WebViewState.CLOSED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Closed")
                                    // On close, a callback deep link is started only when the show
                                    // link named a callback.
                                    if (!callbackKitName.isNullOrEmpty()) {
                                        Log.d(TAG, "start callback deeplink.")
                                        WebViewDeepLinkUtil.startDeepLink(
                                            activity,
                                            WebViewDeepLinkUtil.getCallbackUri(callbackKitName)
                                        )
                                    }
                                }
                                WebViewState.REWARDED -> {
                                    Log.d(TAG, "onDeepLink $contentsName Rewarded")
                                    // Every rewarded event starts the rewarded deep link; no query
                                    // value is checked.
                                    WebViewDeepLinkUtil.startDeepLink(
                                        activity,
                                        WebViewDeepLinkUtil.getRewardedUri()
                                    )
                                }
                                else -> {}
                            }
                        }
                    })
                    .show()
            }
        }

        protected open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? = null

        override fun onCreatedSession() {
        }

        override fun onInitializedSession() {
        }

        /**
         * Bumps the signed-in player's stored skip count by one, but only for Globals whose
         * preference config defines a skip-count key.
         */
        @CallSuper
        override fun onSignedSession() {
            if (null == preferenceConfig.skipCountKey) return

            val prefs: WebViewPreference = WebViewPreference.with(
                ActivityManager.getInstance().applicationContext,
                preferenceConfig
            )
            // Example: a stored count of 2 becomes 3.
            val skipCount: Long = (prefs.getSkipCount(SessionImpl.getInstance()?.playerID)+1).toLong()
            WebViewPreference.with(ActivityManager.getInstance().applicationContext, preferenceConfig)
                .setSkipCount(SessionImpl.getInstance()?.playerID, skipCount)
        }

        /**
         * Subclasses overriding this must call super so the skip-count update still happens.
         */
        @CallSuper
        override fun onUpdatedSession(actionCode: Int) {
            if (null == preferenceConfig.skipCountKey) return
            // Only action codes 3 and 4 change the skip count; every other code returns early.
            if (actionCode != 4 && actionCode != 3) {
                return
            }

            val prefs: WebViewPreference = WebViewPreference.with(
                ActivityManager.getInstance().applicationContext,
                preferenceConfig
            )
            val skipCount = prefs.getSkipCount(SessionImpl.getInstance().playerID)
            // Lifts the count past the threshold. Example: with a threshold of 3, a stored count
            // of 1 becomes 4 and a stored count of 5 becomes 6, so checkSkipCount no longer
            // returns a skip failure.
            val count = if (skipCount <= gmc2SkipCount) (gmc2SkipCount + 1).toLong() else (skipCount + 1).toLong()
            prefs.setSkipCount(SessionImpl.getInstance().playerID, count)
        }

        protected open fun onOtherDeepLink(
            activity: Activity,
            uri: Uri
        ): Boolean = false

        /**
         * A missing location becomes "", which fails toInt just as a non-numeric value does. In
         * both cases the result is -9999.
         */
        protected fun getLocation(uri: Uri): Int {
            return try {
                uri.getQueryParameter("location").orEmpty().toInt()
            } catch (e: NumberFormatException) {
                -9999
            }
        }

        /**
         * Shows and logs an invalid-location error that includes the offending value in its
         * message.
         */
        protected fun onInvalidLocation(activity: Activity, location: Int) {
            val errorResult = resultFactory.create(
                errorCode = WebViewResult.ERROR_CODE_INVALID_LOCATION,
                fromDeepLink = true,
                format = location.toString()
            )
            Log.w(TAG, "[$contentsName] ${errorResult.message}")
            DialogUtil.showErrorDialog(activity, errorResult.resultCode)
        }

        companion object {
            private val TAG = Global::class.java.name

            /**
             * Read from the session on each access, not cached. It falls back to 3 when the value
             * is missing, empty, negative or not an integer, so the threshold is never below 0.
             */
            val gmc2SkipCount: Int
                get() {
                    val skipCount = SessionImpl.getInstance()?.getUrl("skipCount")
                    return if (skipCount.isNullOrEmpty()) 3 else
                        try {
                            val value = skipCount.toInt()
                            if (value < 0) 3 else value
                        } catch (e: NumberFormatException) {
                            Log.w(TAG, "Invalid skipCount : $skipCount")
                            3
                        }
                }
        }
    }

    companion object {
        private val TAG = Contents::class.java.name

        /**
         * Built on first access by looking up each built-in type's Global through reflection. If
         * any lookup fails, the exception surfaces at that first access.
         */
        internal val GLOBALS: HashMap<KClass<out Contents>, Global> by lazy {
            hashMapOf(
                getGlobalContentsPair(CommonWebView::class),
                getGlobalContentsPair(Notice::class),
                getGlobalContentsPair(GameGuide::class),
                getGlobalContentsPair(SelfCertification::class),
                getGlobalContentsPair(ChannelConnect::class),
                getGlobalContentsPair(Coupon::class),
                getGlobalContentsPair(CustomerSupport::class),
                getGlobalContentsPair(Forum::class),
                getGlobalContentsPair(Promotion::class)
            )
        }

        /**
         * Replaces any Global already stored for the class. Touching GLOBALS here first builds the
         * built-in entries.
         */
        fun registerContents(contentsCls: KClass<out Contents>, contentsGlobal: Global) {
            GLOBALS[contentsCls] = contentsGlobal
        }

        /**
         * Expects a Kotlin object named after the class with a Global suffix, whose static
         * INSTANCE field holds a Global. Each failure is rethrown with a message describing that
         * requirement.
         */
        private fun getGlobalContentsPair(contentsCls: KClass<out Contents>): Pair<KClass<out Contents>, Global> {
            val objectName = "${contentsCls.java.name}Global"
            val global = try {
                Class.forName(objectName).getField("INSTANCE").get(null) as? Global
                    ?: throw NullPointerException("${objectName}는 Contents.Global을 상속받아야합니다. ex. object NewContentsObject: Contents.Global()")
            } catch (e: ClassNotFoundException) {
                throw ClassNotFoundException("${objectName}를 구현해주세요. ex. object NewContentsObject: Contents.Global()")
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException("${objectName}는  object 클래스여야 합니다. ex. object NewContentsObject: Contents.Global()")
            }
            return contentsCls to global
        }

        internal fun onDeepLink(activity: Activity?, uri: Uri?) {
            // HashMap iteration order is unspecified, so which Global sees a link first is not
            // fixed; the loop stops at the first one that returns true.
            for ((_, global) in GLOBALS) {
                if (global.onDeepLinkInternal(activity, uri)) {
                    break
                }
            }
        }

        /**
         * Each of these forwards a session event to every registered Global, including ones added
         * through registerContents.
         */
        internal fun onCreatedSession() {
            GLOBALS.forEach { (_, global) -> global.onCreatedSession() }
        }

        internal fun onInitializedSession() {
            GLOBALS.forEach { (_, global) -> global.onInitializedSession() }
        }

        internal fun onSignedSession() {
            GLOBALS.forEach { (_, global) -> global.onSignedSession() }
        }

        internal fun onUpdatedSession(actionCode: Int) {
            GLOBALS.forEach { (_, global) -> global.onUpdatedSession(actionCode) }
        }
    }
}
