/*
 * Registers the channelconnect contents under contents code 5 with the ChannelConnectPreference
 * config. It turns a deep link into contents only for the link location. Each time a session is
 * initialized or signed, it empties
 * ChannelConnectChannelManager.connectedChannelsByChannelConnect.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri

import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

object ChannelConnectGlobal : Contents.Global() {
    const val LOCATION_DEFAULT = 22001
    const val LOCATION_GUEST = 22002
    const val LOCATION_LINK = 22003

    private val TAG: String = javaClass.name

    override val contentsName: String = "channelconnect"

    override val contentsCode: Int = 5

    override val preferenceConfig: WebViewPreference.Config =
        ChannelConnectPreference.CONFIG

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // Only LOCATION_LINK yields contents. LOCATION_DEFAULT, LOCATION_GUEST and any other code
        // returned by getLocation go to onInvalidLocation and give null.
        return when (val location = getLocation(showPathUri)) {
            LOCATION_LINK -> ChannelConnect.Link()
            else -> {
                onInvalidLocation(activity, location)
                null
            }
        }
    }

    override fun onInitializedSession() {
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }

    override fun onSignedSession() {
        // The base handler runs before the clear, so the list is emptied after whatever the base
        // class does on signing.
        super.onSignedSession()
        ChannelConnectChannelManager.connectedChannelsByChannelConnect.clear()
    }
}
