/*
 * Builds the forum popup: a web view inside a frame of the inflated layout, sized as a 16:9 box
 * within the safe area, with a close button placed beside or above it. The box size is measured
 * after layout, once per orientation, and kept in a map so later orientation changes and keyboard
 * toggles reuse it. initMain and onOrientationChanged call applyRatio, and initClose and
 * onOrientationChanged call moveCloseButton. Display cutout insets from the cutout manager widen
 * the margins and shrink the box. The floating back button steps back through web history before
 * it closes the controller.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R

internal class ForumViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {

    override val webView: WebView? by lazy {
        NMWebView(activity)
    }

    override val cutoutManager: BaseCutoutManager? by lazy {
        // Its change callback does nothing; only its cutoutInfo is read, by getCutoutLongShortMax.
        object : CutoutManager(activity, this@ForumViewManager, config) {
            override fun onChangedCutout(cutout: DisplayCutout) {
            }
        }
    }

    /**
     * Keyed by orientation constant and filled by applyRatio once a size is measured; nothing here
     * clears it, so a size measured for one orientation is reused every time that orientation
     * returns.
     */
    private val dimmedLayoutSize = HashMap<Int, Pair<Int, Int>>() // width, height

    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Falls back to landscape when resources or configuration is null.
     */
    private val orientation: Int
        get() = activity.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE

    override fun inflate(): View {
        return super.inflate(R.layout.nm_forum)
    }

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        super.initMain(mainFrame, safeArea, dimmedLayout)
        applyRatio(orientation)
    }

    override fun initWebView(view: WebView?) {
        super.initWebView(view)
        (view?.parent as? ViewGroup)?.removeView(view)
        val viewGroup = findViewById<ViewGroup>(R.id.nm_webview_webview_frame)
        viewGroup?.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayCheckBox: CheckBox?, notShowTodayText: TextView?) {
        super.initNotShowToday(notShowTodayLayout, notShowTodayCheckBox, notShowTodayText)
        // Only Forum.Intro contents keep the not-show-today row visible.
        if (controller.contents is Forum.Intro == false) {
            notShowTodayLayout?.visibility = View.GONE
        }
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener {
            Log.v(TAG, "User Click : floatingBackButton")
            // Goes back in web history while there is history; only at the first page does the
            // click close the controller.
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                controller.close()
            }
        }
    }

    override fun initClose(closeButton: Button?) {
        super.initClose(closeButton)
        moveCloseButton(orientation)
    }

    override fun onOrientationChanged(orientation: Int) {
        // Ratio and close-button rules are applied after setContentView, so they act on the views
        // present after it runs.
        setContentView()
        applyRatio(orientation)
        moveCloseButton(orientation)
    }

    override fun onKeyboardVisibilityChanged(isKeyboardShowing: Boolean) {
        this.dimmedLayout?.let { dimmedLayout ->
            val layoutParams = dimmedLayout.layoutParams?.apply {
                // While the keyboard shows, the box stretches to full height. Otherwise it takes
                // the cached height for the current orientation, or WRAP_CONTENT if none was
                // measured yet.
                height = when {
                    isKeyboardShowing -> ViewGroup.LayoutParams.MATCH_PARENT
                    else -> this@ForumViewManager.dimmedLayoutSize[this@ForumViewManager.orientation]?.second
                            ?: ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            dimmedLayout.layoutParams = layoutParams
        }
    }

    private fun applyRatio(orientation: Int) {
        this.safeArea?.let { safeArea ->
            this.dimmedLayout?.let { dimmedLayout ->
                (dimmedLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                    Log.d(TAG, "orientation : $orientation")
                    // A cached size is applied at once, with no wait for layout.
                    this.dimmedLayoutSize[orientation]?.let {
                        Log.d(TAG, "savedSize : $it")
                        layoutParams.width = it.first
                        layoutParams.height = it.second
                        dimmedLayout.layoutParams = layoutParams
                        safeArea.visibility = View.VISIBLE
                    } ?: let {
                        // If the percent resource is missing, the exception is only printed and
                        // the TypedValue stays empty, so ratio reads as 0 and the short side
                        // starts at 0.
                        val ratio = TypedValue().apply {
                            try {
                                activity.resources?.getValue(R.dimen.nm_forum_popup_percent, this, true)
                            } catch (e: Resources.NotFoundException) {
                                e.printStackTrace()
                            }
                        }.float
                        // Measuring is asynchronous: the sizing below runs after the safe area's
                        // next global layout.
                        this.getSize(safeArea) { width, height ->
                            val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
                            val (cutoutLongMax: Int, cutoutShortMax: Int) = getCutoutLongShortMax(orientation)
                            val (max, min) = Math.max(width, height) to Math.min(width, height)
                            Log.d(TAG, "parentSize : $max, $min")
                            // Worked example: min 1080 and ratio 0.8 give 864, and then a long
                            // side of 864 * 16 / 9 = 1536.
                            var childShortSize = (min * ratio).toInt()
                            // Caps the short side so the short-axis cutout inset fits on both
                            // sides.
                            childShortSize = Math.min(childShortSize, min - cutoutShortMax * 2)
                            // keep a 16:9 aspect ratio
                            var childLongSize = childShortSize * 16 / 9
                            var margin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_margin)
                            val titleSize = cutoutLongMax + WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_size)
                            val titleMargin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_margin)
                            // The margin is at least the close button size plus its margin plus
                            // the long-axis cutout, so the button has room beside the box.
                            val defaultMargin = titleSize + titleMargin
                            if (defaultMargin > margin) {
                                margin = defaultMargin
                                Log.d(TAG, "margin(cutout) : $defaultMargin")
                            } else {
                                Log.d(TAG, "margin : $margin")
                            }
                            // With max 2400 and margin 100, minSize is 2200 and a long side of
                            // 1536 stays. With max 1600, minSize is 1400, the long side becomes
                            // 1400, and the short side becomes 1400 * 9 / 16 = 787 after integer
                            // division.
                            val minSize = max - margin * 2
                            if (childLongSize > minSize) {
                                Log.d(TAG, "childSize is over")
                                childLongSize = max - margin * 2
                                childShortSize = childLongSize * 9 / 16
                            }
                            Log.d(TAG, "childSize : $childLongSize, $childShortSize")

                            layoutParams.apply {
                                // In portrait the long side runs vertically, so width and height
                                // swap.
                                this.width = if (isPortrait) childShortSize else childLongSize
                                this.height = if (isPortrait) childLongSize else childShortSize
                                this@ForumViewManager.dimmedLayoutSize[orientation] = Pair(this.width, this.height)
                            }
                            dimmedLayout.layoutParams = layoutParams
                            safeArea.visibility = View.VISIBLE
                        }
                    }
                } ?: let {
                    Log.e(TAG, "dimmedLayout layoutParams is null")
                }
            } ?: let {
                Log.e(TAG, "dimmedLayout is null")
            }
        } ?: let {
            Log.e(TAG, "safeArea is null")
        }
    }

    /**
     * Returns the long-axis inset and then the short-axis inset: the larger of left/right and the
     * larger of top/bottom, swapped in portrait where the long axis is vertical. For example,
     * portrait with top 80 and the rest 0 gives (80, 0). The result is (0, 0) when there is no
     * manager or no cutout info.
     */
    private fun getCutoutLongShortMax(orientation: Int): Pair<Int, Int> = when (cutoutManager) {
        null -> 0 to 0
        else -> cutoutManager?.cutoutInfo?.let { info ->
            val lr = Math.max(info.safeInsetLeft, info.safeInsetRight)
            val tb = Math.max(info.safeInsetTop, info.safeInsetBottom)
            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> tb to lr
                else -> lr to tb
            }
        } ?: (0 to 0)
    }.also {
        // Logs only when both insets are nonzero.
        if (it.first != 0 && it.second != 0) {
            Log.d(TAG, "cutout : $it")
        }
    }

    private fun moveCloseButton(orientation: Int) {
        this.closeButton?.let { closeButton ->
            val layoutParams = closeButton.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.apply {
                // Portrait puts the button above the box, aligned to its right edge; landscape
                // puts it right of the box, aligned to its top. The other pair of rules is removed
                // because rules stay on the same params object.
                when (orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        addRule(RelativeLayout.ABOVE, R.id.nm_webview_dimmed_area)
                        addRule(RelativeLayout.ALIGN_RIGHT, R.id.nm_webview_dimmed_area)
                        removeRule(RelativeLayout.RIGHT_OF)
                        removeRule(RelativeLayout.ALIGN_TOP)
                    }
                    else -> {
                        addRule(RelativeLayout.RIGHT_OF, R.id.nm_webview_dimmed_area)
                        addRule(RelativeLayout.ALIGN_TOP, R.id.nm_webview_dimmed_area)
                        removeRule(RelativeLayout.ABOVE)
                        removeRule(RelativeLayout.ALIGN_RIGHT)
                    }
                }
            }
            closeButton.layoutParams = layoutParams
        } ?: let {
            Log.e(TAG, "closeButton is null")
        }
    }

    private fun getSize(view: View, onGetSize: (width: Int, height: Int) -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the callback fires once per getSize call.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onGetSize(view.width, view.height)
            }
        })
    }

    companion object {
        private val TAG = ForumViewManager::class.java.name
    }
}
