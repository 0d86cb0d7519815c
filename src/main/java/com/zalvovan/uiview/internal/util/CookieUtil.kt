/*
 * Writes one set of cookies into the WebView cookie store for a fixed list of domains, plus any
 * custom domains listed in a string-array resource whose id comes from app metadata. The map and
 * vararg entry points both lead to the per-domain setter. It writes each entry, adds an NS_Lang
 * locale cookie and then persists the store.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.zalvovan.Log
import com.zalvovan.util.Utils
import java.net.URLEncoder
import java.util.Locale

object CookieUtil {
    private val TAG = CookieUtil::class.java.name

    fun setZalvovanCookies(context: Context, values: Map<String, String?>) {
        setCookie("zalvovan.net", values)
        setCookie(".zalvovan.net", values)
        setCookie("zalvovan.com", values)
        setCookie(".zalvovan.com", values)
        setCookie("zalvovan.com.cn", values)
        setCookie(".zalvovan.com.cn", values)
        val customDomainArrayId =
            Utils.getMetaDataInteger(context, "zalvovan.custom.domain")
        // If the metadata id does not name a string array, the lookup throws, and no custom
        // domains get cookies.
        var customDomains: Array<String>?
        try {
            customDomains = context.resources.getStringArray(customDomainArrayId)
        } catch (e: Resources.NotFoundException) {
            customDomains = null
        }
        if (customDomains == null) {
            customDomains = emptyArray()
        }
        for (customDomain in customDomains) {
            setCookie(customDomain, values)
        }
    }

    fun setCookie(domain: String, values: Map<String, String?>) {
        for ((key, value) in values) {
            setCookie(domain, key, value)
        }
        // NS_Lang is written after the caller's entries, so it replaces a same-named key; an en_US
        // locale gives NS_Lang=en_US.
        setCookie(domain, "NS_Lang", Locale.getDefault().toString())

        // Sync runs once per domain, so setZalvovanCookies persists at least six times.
        sync()
    }

    fun setCookie(domain: String, vararg values: Pair<String, String?>) {
        // When pairs share a key, the later pair's value wins in the map.
        setCookie(domain, hashMapOf(*values))
    }

    private fun setCookie(domain: String, key: String?, value: String?) {
        var cookieValue: String? = null
        val hostName = domain.substringAfter("://")
        try {
            if (value == null) {
                Log.d(TAG, "$key | value is null : remove cookie")
                // A null value writes an empty cookie that expired in the past, which deletes it.
                cookieValue = String.format(
                    "%s=; path=/; domain=%s; expires=Sat, 1 Jan 2000 00:00:01 UTC",
                    key,
                    hostName
                )
            } else {
                // Encoding keeps ';' and '=' from splitting the cookie; "a b" becomes "a+b".
                cookieValue = String.format(
                    "%s=%s; path=/; domain=%s; sessionOnly=TRUE;",
                    key,
                    URLEncoder.encode(value, "UTF-8"),
                    hostName
                )
            }
        } catch (e: Exception) {
            Log.w(
                TAG,
                """${e.message}
key : $key, value : $value, domain: $hostName"""
            )
        }
        // If formatting or encoding threw, cookieValue stays null and this key is skipped.
        if (cookieValue != null) {
            CookieManager.getInstance().setCookie(hostName, cookieValue)
        }
    }

    fun sync() {
        // Failures are printed and not rethrown.
        try {
            // Remove all expired cookies
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeExpiredCookie()
            }

            // Persist the current cookies
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
