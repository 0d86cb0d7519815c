/*
 * Adjusts the on-screen views held by viewManager when the display cutout changes, and in one mode
 * also sends the cutout shape to the web page. onChangedCutout has two branches chosen by
 * config.useDim. With dim on, the safe area gets one combined margin built from the dimmed layout
 * and close button margins. With dim off, each view gets the cutout with the edges it should
 * avoid, and then sendCutoutInfoToWeb runs. jsCutoutFunctionParam turns the inherited cutoutInfo
 * into the JSON payload for the JS function named by jsCutoutFunctionName.
 */
package com.zalvovan.uiview.internal.manager

import android.annotation.TargetApi
import android.app.Activity
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Webview safeArea처리해주는 Cutout Manager
 */
open class CutoutManager(
    activity: Activity,
    protected val viewManager: BaseViewManager,
    protected val config: WebViewConfig.Value
) : BaseCutoutManager(activity) {
    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    /**
     * JS Cutout Function 이름
     *
     * @return Function Name
     */
    override val jsCutoutFunctionName: String? = "setCutout"

    /**
     * JS Cutout Function parameter
     *
     * @return Cutout Json String
     */
    override val jsCutoutFunctionParam: String?
        get() {
            // The inherited property is copied into a local val so the null check smart-casts it;
            // when it is null the getter returns null and no JSON is built.
            val cutoutInfo = cutoutInfo
            var jsonString: String? = null
            if (cutoutInfo != null) {
                val jsonObject = JSONObject()
                jsonObject.put("rotation", cutoutInfo.screenOrientation.toString())
                // The value uses CSS shorthand order (top right bottom left), with top and bottom
                // fixed at 0. For example, if pixelToDp gives 30 for the right inset and 0 for the
                // left, the value is "0px 30px 0px 0px".
                jsonObject.put(
                    "margin",
                    "0px " + ViewUtil.pixelToDp(cutoutInfo.safeInsetRight) + "px 0px " + ViewUtil.pixelToDp(
                        cutoutInfo.safeInsetLeft
                    ) + "px"
                )

                val cutoutBoundRectList = JSONArray()
                // Each bounding rectangle becomes one string in the same top right bottom left
                // order; with no rectangles, "area" is an empty array.
                for (boundRect in cutoutInfo.boundingRect) {
                    cutoutBoundRectList.put(
                        "${ViewUtil.pixelToDp(boundRect.top)}px " +
                                "${ViewUtil.pixelToDp(boundRect.right)}px " +
                                "${ViewUtil.pixelToDp(boundRect.bottom)}px " +
                                "${ViewUtil.pixelToDp(boundRect.left)}px"
                    )
                }
                jsonObject.put("area", cutoutBoundRectList)

                Log.d(TAG, "Cutout JsonString : $jsonObject")
                jsonString = jsonObject.toString()
            }
            return jsonString
        }

    /**
     * Activity에서 Cutout이 감지가 되면 호출되는 콜백함수
     *
     * (예제)
     * <pre>
     * <code>
     * Callback function 선언
     *
     * ...
     *
     * val displayCutout = WindowInsetsCompat.toWindowInsetsCompat(window.decorView.rootWindowInsets).displayCutout
     * if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && displayCutout != null) {
     *     onChangedCutout(displayCutout)
     * }
     *
     * ...
     *
     * </code>
     * </pre>
     *
     * @param cutout DisplayCutout instance
     */
    @TargetApi(28)
    override fun onChangedCutout(cutout: DisplayCutout) {
        Log.d(TAG, "onChangedCutout")
        // These are raw pixel insets, unlike the dp values used in the JSON.
        val top = cutout.safeInsetTop
        val bottom = cutout.safeInsetBottom
        val left = cutout.safeInsetLeft
        val right = cutout.safeInsetRight
        if (config.useDim) {
            val dimmedLayoutLayoutParams =
                viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams
            // The margin the dimmed layout already has is subtracted, so that space is not counted
            // twice, and the result is clamped at 0. A left inset of 100 with a leftMargin of 40
            // gives 60; with a leftMargin of 120 it gives 0. Missing layout params count as 0.
            val dimmedLayoutMarginLeft = Math.max(left - (dimmedLayoutLayoutParams?.leftMargin ?: 0), 0)
            val dimmedLayoutMarginBottom = Math.max(bottom - (dimmedLayoutLayoutParams?.bottomMargin ?: 0), 0)

            val closeButtonLayoutParams =
                viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams
            // The close button supplies the top and right offsets, and the dimmed layout supplies
            // the left and bottom.
            val closeButtonMarginTop = Math.max(top - (closeButtonLayoutParams?.topMargin ?: 0), 0)
            val closeButtonMarginRight = Math.max(right - (closeButtonLayoutParams?.rightMargin ?: 0), 0)

            viewManager.safeArea?.let { safeArea ->
                val marginHelper = MarginHelper.with(safeArea)
                // The order is restore, add, then save, so the offsets are added to the restored
                // margin.
                marginHelper.restoreOriginMargin()
                marginHelper.addMargin(
                    dimmedLayoutMarginLeft,
                    closeButtonMarginTop,
                    closeButtonMarginRight,
                    dimmedLayoutMarginBottom
                )
                marginHelper.saveCurrentMargin()
            }

        } else {
            // Each view is passed only the gravities of the edges it must keep clear of the
            // cutout: top and bottom for the safe area, right for the close button.
            viewManager.safeArea?.let {
                MarginHelper.with(it).onChangedCutout(
                    cutout,
                    Gravity.TOP,
                    Gravity.BOTTOM
                )
            }
            viewManager.closeButton?.let {
                MarginHelper.with(it).onChangedCutout(
                    cutout,
                    Gravity.RIGHT
                )
            }
            // Optional views are adjusted only when their config flag is on, even if the view
            // exists.
            if (config.useTitleBar) {
                viewManager.titleText?.let {
                    MarginHelper.with(it).onChangedCutout(
                        cutout,
                        Gravity.LEFT,
                        Gravity.RIGHT
                    )
                }
            }
            if (config.useFloatingBackButton) {
                viewManager.floatingBackButton?.let {
                    MarginHelper.with(it).onChangedCutout(
                        cutout,
                        Gravity.LEFT
                    )
                }
            }
            if (config.useNotShowToday) {
                viewManager.notShowToday?.let {
                    MarginHelper.with(it).onChangedCutout(
                        cutout,
                        Gravity.LEFT
                    )
                }
            }
            if (config.useControllerBar) {
                // The controller bar gets horizontal padding instead of a margin, and its top and
                // bottom padding are reset to 0.
                viewManager.controllerBar?.setPadding(left, 0, right, 0)
            }
        }
        // The web page gets cutout info only in the non-dim mode.
        if (!config.useDim) {
            sendCutoutInfoToWeb(viewManager.webView)
        }
    }
}
