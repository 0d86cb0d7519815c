/*
 * Routes the host SDK's session, lifecycle and deep-link callbacks into the web view module.
 * Session events go to Contents, and all except creation are also broadcast through
 * WebViewBroadcast.sendWithMethodName. Lifecycle events are only broadcast, with their arguments
 * packed into a Bundle. The Activity and application context are looked up from ActivityManager on
 * every access, so each callback uses whichever activity is current at that moment. On session
 * creation, the stored kit version is compared with the running one so the new-version log is sent
 * only once.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

/**
 * plugin
 *
 *
 * SDK Plugin 구조에 따라 WebView Plugin 구현부가 정의되어 있습니다.<br></br>
 *
 *
 * @see IUIView
 */
class WebViewPlugin : IUIView, IDeepLink {

    companion object {

        private val TAG = WebViewPlugin::class.java.name

        /**
         * Built on first access and shared by all callers; the init block's log line therefore
         * appears once per process.
         */
        @JvmStatic
        val instance: WebViewPlugin by lazy {
            WebViewPlugin()
        }

        var onDeepLinkListener: OnWebViewEventListener? = null
    }

    init {
        Log.i(TAG, "[Plug-in Version] WebView : 4.7.1.3.3")
    }

    /**
     * Not cached: each read asks ActivityManager again, so the value can differ between two calls
     * in the same method.
     */
    private val activity: Activity?
        get() = ActivityManager.getInstance().activity

    /**
     * Null whenever there is no current activity, and that null is passed straight on to the
     * broadcast helper.
     */
    private val appContext: Context?
        get() = activity?.applicationContext

    /////////////////////////////////////////////////////////
    // Session

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")

        // isNewVersion also saves the current version as a side effect, so only the first session
        // after a version change sends the log.
        if (isNewVersion(appContext)) {
            // log
            val gameCode = ConfigurationImpl.getInstance().gameCode
            WebViewLog.sendNewVersion("WebView", "4.7.1.3.3", gameCode)
        }

        // Contents is notified even when the context is null and the version check was skipped.
        Contents.onCreatedSession()
    }

    /**
     * 새로운 버전이 배포 인지 확인한다.
     *
     * @param ctx 사용되는 Context
     *
     * @return 새 버전이면 true, 이전 버전이면 false
     */
    private fun isNewVersion(ctx: Context?): Boolean {
        // Without a context nothing is saved, so the comparison is retried on a later session that
        // has one.
        if (ctx != null) {
            val prevVersion = WebViewPreference.getKitVersion(ctx)
            // Example: a stored value of "4.7.1.3.2", or nothing stored, differs, so the new value
            // is saved and true is returned; at the next launch the stored value matches and the
            // result is false.
            if (prevVersion != "4.7.1.3.3") {
                WebViewPreference.saveKitVersion(ctx, "4.7.1.3.3")
                return true
            }

            return false
        }

        return false
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        Contents.onInitializedSession()

        // broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        // Contents receives the action code first, and only then are broadcast receivers given the
        // same code under EXTRA_ACTION_CODE.
        Contents.onUpdatedSession(actionCode)

        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)

        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()

        // broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    ////////////////////////////////////////////////////////////////////
    // LifeCycle

    override fun onResume() {
        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onPause() {
        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // setup bundle
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        bundle.putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
        // A null intent or data URI becomes an empty string rather than null, whereas the extras
        // bundle may be null.
        bundle.putString(WebViewBroadcast.EXTRA_DATA, data?.data?.toString() ?: "")
        bundle.putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)

        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        // setup bundle
        val bundle = Bundle()
        bundle.putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
        // Either array may be null; the Bundle then holds null under that key.
        bundle.putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
        bundle.putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)

        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    override fun onStop() {
        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onDestroy() {
        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // setup bundle
        val bundle = Bundle()
        // A null configuration maps to 0, the value of Configuration.ORIENTATION_UNDEFINED.
        bundle.putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: 0)

        // send Broadcast
        WebViewBroadcast.sendWithMethodName(appContext, bundle)
    }

    ////////////////////////////////////////////////////////////////////
    // IDeepLink

    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        // The activity may be null here; Contents receives whatever ActivityManager currently
        // holds.
        Contents.onDeepLink(activity, uri)
    }

    ////////////////////////////////////////////////////////////////////
    // unused APIs

    @Deprecated("This method not working", level = DeprecationLevel.HIDDEN)
    override fun show(location: Int, listener: UIView.UIViewListener?) {
        // Contents에서 url을 지정하여 사용하시기 바랍니다.

        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        // No page is loaded because no URL is given; calling the listener's onFailed keeps callers
        // from waiting for a result.
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")

        //첫 번째 인자는 불필요.
        listener?.onFailed()
    }

    /**
     * Both setLocation and close do nothing, so calls to them have no effect on any web view.
     */
    override fun setLocation(top: Int, left: Int) {}

    override fun close() {}
}
