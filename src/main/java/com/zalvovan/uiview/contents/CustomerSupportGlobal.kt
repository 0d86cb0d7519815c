/*
 * Describes customer support contents (code 2). It maps five deep-link location codes to the
 * matching CustomerSupport contents and keeps a table from code to name.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri

import com.zalvovan.uiview.internal.util.WebViewPreference

object CustomerSupportGlobal : Contents.Global() {
    private val TAG: String = javaClass.name

    const val LOCATION_HOME = 12001
    const val LOCATION_FAQ = 12002
    const val LOCATION_INQUIRY = 12003
    const val LOCATION_GUIDE = 12004
    const val LOCATION_INQUIRY_HISTORY = 12005
    /**
     * Two names differ from their constants: LOCATION_INQUIRY maps to "consult" and
     * LOCATION_INQUIRY_HISTORY maps to "myList".
     */
    internal val LOCATION_NAMES = hashMapOf(
        Pair(LOCATION_HOME, "home"),
        Pair(LOCATION_FAQ, "faq"),
        Pair(LOCATION_INQUIRY, "consult"),
        Pair(LOCATION_GUIDE, "guide"),
        Pair(LOCATION_INQUIRY_HISTORY, "myList")
    )

    override val contentsName: String = "customersupport"

    override val contentsCode: Int = 2

    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.CustomerSupport")

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return when (val location = getLocation(showPathUri)) {
            LOCATION_HOME -> CustomerSupport.Home()
            LOCATION_FAQ -> CustomerSupport.Faq()
            LOCATION_INQUIRY -> CustomerSupport.Inquiry()
            LOCATION_GUIDE -> CustomerSupport.Guide()
            LOCATION_INQUIRY_HISTORY -> CustomerSupport.InquiryHistory()
            else -> {
                onInvalidLocation(activity, location)
                // This returns from the function directly instead of yielding null from the when.
                // The caller sees the same null either way.
                return null
            }
        }
    }
}
