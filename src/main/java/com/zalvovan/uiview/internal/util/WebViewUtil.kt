/*
 * Holds small helpers for the web view layer: blocking on a callback-style call, matching a
 * context's resources to the default locale, a plain-text share chooser, dimension lookup,
 * choosing the gateway URL and normalizing URLs. The helpers keep no shared state, and each one
 * works only from its arguments, apart from the gateway URL, which reads the session and platform
 * settings.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.zalvovan.Log
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object WebViewUtil {
    private val TAG = WebViewUtil::class.java.name

    /**
     * Passes the callback a Continuation built on a deque and a one-count latch, then blocks the
     * calling thread for up to awaitSeconds (15 in the overload below). The result is whatever is
     * at the head of the deque at that point, so if nothing has arrived, or the wait is
     * interrupted, the result is null.
     */
    fun <T> toSync(asyncMethod: (k: Continuation<T>) -> Unit, awaitSeconds: Long): T? {
        val deque = ArrayDeque<T>()
        val latch = CountDownLatch(1)
        asyncMethod.invoke(Continuation(deque, latch))
        return try {
            latch.await(awaitSeconds, TimeUnit.SECONDS)
            deque.peek()
        } catch (ignored: InterruptedException) {
            null
        }
    }

    fun <T> toSync(asyncMethod: (k: Continuation<T>) -> Unit): T? {
        return toSync(asyncMethod, 15)
    }

    /**
     * Brings the application configuration's first locale into line with Locale.getDefault() and
     * returns a context built from it. If either the default locale or the configuration is
     * missing, the base context is returned unchanged.
     */
    fun getLocaleContext(activity: Activity): Context {
        val defaultLocale = Locale.getDefault()
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null")
            return activity.getBaseContext()
        }
        val configuration: Configuration? = activity.getApplicationContext().getResources()
            ?.getConfiguration()
        if (configuration == null) {
            Log.w(TAG, "android.contents.res.Configuration is null")
            return activity.getBaseContext()
        }
        var configurationLocale: Locale? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales: LocaleList = configuration.getLocales()
            if (locales.size() > 0) {
                configurationLocale = locales.get(0)
            }
        } else {
            configurationLocale = configuration.locale
        }
        // A null configuration locale is compared as an empty name. For example, a default of
        // ko_KR against a configuration of en_US differs, so the configuration is rewritten to
        // ko_KR.
        val configurationLocaleName = (if (configurationLocale != null) configurationLocale else "").toString()
        Log.d(TAG, "Locale.getDefault(): " + defaultLocale + ", Configuration.locale: " + configurationLocaleName)
        if (!defaultLocale.toString().equals(configurationLocaleName)) {
            Log.d(TAG, "Set Default Locale.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(LocaleList(defaultLocale))
            } else {
                configuration.locale = defaultLocale
            }
            activity.getBaseContext().getResources()
                .updateConfiguration(configuration, activity.getResources().getDisplayMetrics())
        }
        // createConfigurationContext is used only from API 25 up. Below that, the base context is
        // returned, and its resources were already updated above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            activity.getBaseContext().createConfigurationContext(configuration)
        else
            activity.getBaseContext()
    }

    fun share(context: Context, text: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.type = "text/plain"
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            // If no app can handle the chooser, the exception is only printed.
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(Intent.createChooser(intent, null))
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns 0 when the resource is missing or resources are null.
     */
    fun getDimensionPx(context: Context, dimenRes: Int): Int {
        var dimensionPx = 0
        try {
            val res: Resources? = context.getResources()
            dimensionPx = res?.getDimensionPixelSize(dimenRes) ?: 0
        } catch (ex: Resources.NotFoundException) {
            ex.printStackTrace()
        }
        return dimensionPx
    }

    /**
     * Read on every access. The session's gatewayUrl_webview value is used unless it is null or
     * empty, in which case the platform gateway URL is used instead.
     */
    val gatewayUrl: String
        get() {
            val gatewayUrl = SessionImpl.getInstance().getUrl("gatewayUrl_webview")
            return if (gatewayUrl.isNullOrEmpty()) PlatformDetails.getGateWayUrl() else gatewayUrl
        }

    fun normalizeUrl(url: String): String {
        var normalizedUrl = url
        try {
            normalizedUrl = URI(url).normalize().toString()
        } catch (ex: URISyntaxException) {
            ex.printStackTrace()
        }
        return normalizedUrl
    }
}
