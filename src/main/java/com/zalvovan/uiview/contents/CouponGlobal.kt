/*
 * Describes coupon contents (code 8). A deep link gives a Coupon only for location 21001. Any
 * other location goes to onInvalidLocation and gives null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri

import com.zalvovan.uiview.internal.util.WebViewPreference

object CouponGlobal : Contents.Global() {
    private val TAG: String = javaClass.name
    private const val LOCATION_COUPON = 21001

    override val contentsName: String = "coupon"

    override val contentsCode: Int = 8

    override val preferenceConfig: WebViewPreference.Config =
        WebViewPreference.Config("ZalvovanS.Coupon")

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        return when (val location = getLocation(showPathUri)) {
            LOCATION_COUPON -> Coupon()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }
}
