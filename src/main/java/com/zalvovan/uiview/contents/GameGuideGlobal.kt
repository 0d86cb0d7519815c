/*
 * Describes the game guide contents: code 3, name "gameguide" and its own preference store. For a
 * deep link, it creates a GameGuide with the "menuid" query value only when the link's location is
 * LOCATION_GAME_GUIDE.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

object GameGuideGlobal : Contents.Global() {
    private val TAG: String = GameGuideGlobal::class.java.name

    const val LOCATION_GAME_GUIDE = 19001

    override val contentsCode: Int = 3
    override val contentsName: String = "gameguide"
    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.GameGuide")

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val location = getLocation(showPathUri)
        // Any other location is passed to onInvalidLocation and yields null, so nothing opens.
        if (location != LOCATION_GAME_GUIDE) {
            onInvalidLocation(activity, location)
            return null
        }

        return GameGuide(showPathUri.getQueryParameter("menuid"))
    }
}
