/*
 * Tracks display cutout safe insets for an activity running with both system bars hidden, and
 * passes them to a web page. init installs a window-insets listener on the root view. On each
 * insets pass, the listener calls the subclass hook onChangedCutout and stores a CutoutInfo
 * snapshot. The listener also runs once right away with the current insets. sendCutoutInfoToWeb
 * relies on that snapshot, so it must be called after init has seen a cutout; it calls a
 * JavaScript function named by the subclass only if the page defines it.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

@TargetApi(28)
abstract class BaseCutoutManager(protected val activity: Activity) {

    companion object {
        private val TAG = BaseCutoutManager::class.java.name
    }

    /**
     * Null until the listener first receives a non-null cutout; each later insets pass replaces
     * it.
     */
    var cutoutInfo: CutoutInfo? = null

    /**
     * Set only by init; while false, sendCutoutInfoToWeb sends nothing.
     */
    private var activityImmersiveMode = false

    abstract fun onChangedCutout(cutout: DisplayCutout)
    /**
     * When null, sendCutoutInfoToWeb returns without touching the page.
     */
    abstract val jsCutoutFunctionName: String?
    abstract val jsCutoutFunctionParam: String?

    data class CutoutInfo(
        val screenOrientation: Int,
        val safeInsetTop: Int,
        val safeInsetBottom: Int,
        val safeInsetLeft: Int,
        val safeInsetRight: Int,
        val boundingRect: ArrayList<Rect>
    )

    /**
     * Ignores rootView and webView; callers still have to call init and sendCutoutInfoToWeb
     * themselves.
     */
    @Deprecated("4.7.1.0")
    constructor (activity: Activity, rootView: View?, webView: WebView?) : this(activity)

    fun init(rootView: View?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        val (statusBarVisible, navigationBarVisible) = ViewUtil.getSystemBarsVisibility(activity.window)
        // Immersive only when both bars are hidden; if either bar is visible, no listener is
        // installed.
        activityImmersiveMode = !statusBarVisible && !navigationBarVisible

        if (!activityImmersiveMode) {
            Log.d(TAG, "init : not ImmersiveMode")
            return
        }

        if (rootView == null) {
            Log.d(TAG, "init : rootView is null")
            return
        }

        Log.d(TAG, "init")
        val listener = View.OnApplyWindowInsetsListener { v, insets: WindowInsets ->
            val displayCutout = insets.displayCutout
            if (displayCutout == null) {
                Log.d(TAG, "onApplyWindowInsets : displayCutout is null")
                return@OnApplyWindowInsetsListener insets
            }

            val safeInsetTop = displayCutout.safeInsetTop
            val safeInsetBottom = displayCutout.safeInsetBottom
            val safeInsetLeft = displayCutout.safeInsetLeft
            val safeInsetRight = displayCutout.safeInsetRight
            Log.d(TAG, "safeInsets(original): $safeInsetLeft, $safeInsetTop, $safeInsetRight, $safeInsetBottom")

            // Runs before cutoutInfo is reassigned, so the hook still sees the previous snapshot.
            this.onChangedCutout(displayCutout)

            // 실제 화면 크기 얻기
            val displayMetrics = DisplayMetrics()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.getRealMetrics(displayMetrics)
            } else {
                val windowManager = activity.windowManager
                windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            }

            // 노치 영역 Rect 얻기
            val rects = arrayListOf<Rect>()
            // Drops rects lying fully inside a nonzero top or bottom safe inset. Example: with
            // safeInsetTop 80, a rect with bottom 80 is skipped. With height 2400 and
            // safeInsetBottom 90, a rect with top 2310 is skipped, since 2310 <= 2310.
            displayCutout.boundingRects?.forEach { rect ->
                if (safeInsetTop != 0 && safeInsetTop >= rect.bottom) {
                    Log.d(TAG, "skip top bounding rect")
                    return@forEach
                }

                if (safeInsetBottom != 0 && displayMetrics.heightPixels - safeInsetBottom <= rect.top) {
                    Log.d(TAG, "skip bottom bounding rect")
                    return@forEach
                }

                rects.add(rect)
            }

            cutoutInfo = CutoutInfo(
                activity.resources.configuration.orientation,
                safeInsetTop,
                safeInsetBottom,
                safeInsetLeft,
                safeInsetRight,
                rects
            )
            // Returns the insets unconsumed, so they continue to the view's children.
            insets
        }

        // Fills cutoutInfo immediately instead of waiting for the next insets dispatch; skipped
        // when the decor view has no insets yet.
        activity.window?.decorView?.rootWindowInsets?.let {
            listener.onApplyWindowInsets(rootView, it)
        }
        rootView.setOnApplyWindowInsetsListener(listener)
    }

    fun sendCutoutInfoToWeb(webView: WebView?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        if (webView == null) {
            Log.d(TAG, "webview is null")
            return
        }

        if (!activityImmersiveMode) {
            Log.d(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
            return
        }

        if (cutoutInfo == null) {
            Log.d(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
            return
        }

        if (jsCutoutFunctionName == null) {
            Log.d(TAG, "jsCutoutFunctionName is null")
            return
        }

        // typeof comes back JSON-encoded, so a defined function yields "function" including the
        // quotes; the callback runs asynchronously.
        webView.evaluateJavascript("typeof $jsCutoutFunctionName", object: ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                if (value.isNullOrEmpty() || true != value.equals("\"function\"", true)) {
                    Log.d(TAG, "not defined Cutout function")
                    return
                }

                // The parameter text is inserted verbatim as the argument list, and a null
                // parameter produces an empty call.
                webView.evaluateJavascript("$jsCutoutFunctionName(${jsCutoutFunctionParam ?: ""})", null)
            }
        })
    }
}
