package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

/**
 * Callbacks and data that view managers use to drive the hosting WebView screen.
 */
interface BaseWebViewController {
    /**
     * 현재 activity.
     * */
    val activity: Activity

    /**
     * 전달받은 view를 full screen으로 표시한다.
     */
    fun addFullScreenView(fullScreenView: View?, callback: WebChromeClient.CustomViewCallback?)

    /**
     * Called when the page is finished loading.
     */
    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)

    /**
     * Called when the page is started loading.
     */
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)


    /**
     * Called when the progress of a page is changed.
     */
    fun onProgressChanged(view: WebView?, newProgress: Int)

    /**
     * Called when the title of a page is changed.
     */
    fun onReceivedTitle(view: WebView?, title: String?)


    /**
     * Closes the contents with the given result.
     */
    fun close(onClosedResult: WebViewResult? = WebViewResult.RESULT_OK)

    /**
     * Handles the not show today option.
     */
    fun doNotShowToday()

    /**
     * These identify the contents and carry user data for callbacks and tracking.
     */
    val trackingId: String

    val userData: HashMap<String, String>

    val callbackKitName: String
    val contents: Contents

    val contentsName: String

}
