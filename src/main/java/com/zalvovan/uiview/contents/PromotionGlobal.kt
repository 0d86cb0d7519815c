/*
 * Supplies the shared settings for promotion content and acts as its factory for controllers and
 * deep links. When a session initializes, the base setup runs and then the stored promotion
 * history is migrated. A show deep link becomes a Promotion only when its location falls in
 * 1..1000. Any other location goes to onInvalidLocation and yields no content. A "/purchaseResult"
 * deep link is logged and rebroadcast under the key "purchaseResult" with its three query values.
 * Every other path falls back to the base handling.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.internal.promotion.PromotionController
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object PromotionGlobal : Contents.Global() {
    /**
     * The object's JVM class name, used as the log tag for the purchase-result message.
     */
    private val TAG = javaClass.name

    const val LOCATION_MAIN = 1
    const val LOCATION_EVENT = 2
    const val LOCATION_ETC = 3

    /**
     * This value lies inside the 1..1000 range checked in getContentsForShowDeepLink, so a deep
     * link with this location also builds a Promotion.
     */
    const val LOCATION_MONITORING = 801

    override val contentsCode = 9
    override val contentsName = "promotion"

    override val preferenceConfig = WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount")

    /**
     * Fixed getter that always reports true, whatever the session state.
     */
    override val waitForGMC2Loaded: Boolean
        get() = true

    override fun onInitializedSession() {
        // The base initialization runs first, so history migration starts only after it.
        super.onInitializedSession()

        PromotionHistoryManager.migrateHistory()
    }

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        // The cast to Promotion happens while the arguments are evaluated. A non-Promotion
        // contents throws ClassCastException, which is printed and then falls through to a plain
        // WebViewController built from the same arguments. Either way the caller always receives a
        // controller.
        try {
            return PromotionController(
                activity,
                dialog,
                contents as Promotion,
                listener,
                config
            )
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return WebViewController(activity, dialog, contents, listener, config)
    }

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val loc = getLocation(showPathUri)

        // The range is inclusive at both ends. Location 2 gives Promotion(2) and 801 gives
        // Promotion(801). Location 0 or 1001 is passed to onInvalidLocation, and null is returned.
        return when(loc) {
            in LOCATION_MAIN .. 1000 -> Promotion(loc)
            else -> {
                onInvalidLocation(activity, loc)
                null
            }
        }
    }

    override fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
        // Only an exact, case-sensitive path match is handled here.
        if (uri.path == "/purchaseResult") {
            // A missing query parameter comes back as null. It is logged as "null" and stored as a
            // null value in the bundle rather than being left out.
            val code = uri.getQueryParameter("resultCode")
            val message = uri.getQueryParameter("resultMessage")
            val productCode = uri.getQueryParameter("productCode")

            Log.d(TAG, "/purchaseResult resultCode: $code, resultMessage: $message, productCode: $productCode")

            val bundle = Bundle().apply {
                putString("resultCode", code)
                putString("resultMessage", message)
                putString("productCode", productCode)
            }

            WebViewBroadcast.send(
                activity.applicationContext,
                "purchaseResult",
                bundle
            )

            // Returning true marks the link as handled, so the base implementation is never
            // reached for this path.
            return true
        }

        return super.onOtherDeepLink(activity, uri)
    }
}
