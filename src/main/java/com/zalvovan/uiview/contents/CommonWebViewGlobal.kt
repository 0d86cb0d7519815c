/*
 * Describes commonwebview contents (code 0) and stores their preferences under
 * "ZalvovanS.CommonWebView". A deep link becomes a CommonWebView built from its url query
 * parameter. If that parameter is missing, an error is reported instead.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object CommonWebViewGlobal : Contents.Global() {
    private val TAG: String = javaClass.name

    override val contentsName: String = "commonwebview"

    override val contentsCode: Int = 0

    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.CommonWebView")

    override val disableSetConfig: Boolean = true

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val urlString = showPathUri.getQueryParameter("url")
        // This catches both a missing parameter (null) and one present with no value, such as
        // "?url=".
        if (urlString.isNullOrEmpty()) {
            // The empty-url result is built with fromDeepLink set. Its message is logged as a
            // warning and its result code is shown in an error dialog, and then null is returned.
            resultFactory.create(WebViewResult.ERROR_CODE_EMPTY_URL, fromDeepLink = true).let {
                Log.w(TAG, it.message)
                DialogUtil.showErrorDialog(activity, it.resultCode)
            }
            return null
        }
        return CommonWebView(urlString)
    }
}
