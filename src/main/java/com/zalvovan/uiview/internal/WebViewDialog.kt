/*
 * Shows web contents in a full-screen dialog and hands the view, URL loading, back presses and
 * keyboard events to a controller that the contents supply. The constructor styles the window and
 * copies the activity's system bar and display cutout settings. onCreate sets up the WebView data
 * directory, content view, broadcast receiver and keyboard listener, then loads the URL. dismiss
 * undoes these steps and restores the activity's bars. A companion map shared by every instance
 * records the open tracking ids for each contents name, which lets isShowing answer across
 * dialogs.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.manager.KeyboardManager
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast

class WebViewDialog(private val activity: Activity,
                    contents: Contents,
                    listener: OnWebViewEventListener,
                    config: WebViewConfig.Value): Dialog(activity,
                                                         THEME) {
    companion object {
        private val TAG: String = WebViewDialog::class.java.name

        /**
         * On Lollipop and later the Material no-action-bar theme is used; older devices get the
         * device default one.
         */
        val THEME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.R.style.Theme_Material_NoActionBar
        } else {
            android.R.style.Theme_DeviceDefault_NoActionBar
        }

        /**
         * Keys are contents names and values are tracking ids, added in onCreate and removed in
         * dismiss. Emptied lists stay in the map, so checks must go by size. remove drops only one
         * occurrence of a duplicate id.
         */
        private val showingMap: MutableMap<String, MutableList<String>> = mutableMapOf()

        internal fun isShowing(contents: Contents): Boolean {
            // A name that was never shown has no key, which gives 0 and so false.
            return (showingMap[contents.globalInternal.contentsName]?.size ?: 0) > 0
        }

        private fun addShowing(contents: Contents) {
            showingMap.getOrPut(contents.globalInternal.contentsName, { mutableListOf() }).add(contents.trackingId)
        }

        private fun removeShowing(contents: Contents) {
            showingMap[contents.globalInternal.contentsName]?.remove(contents.trackingId)
        }
    }

    /**
     * First created in init by initSystemBarsVisibility, so every later lazy that reads the
     * controller finds it ready.
     */
    private val controller: WebViewController by lazy {
        contents.globalInternal.getWebViewControllerInternal(activity,
                                                     this,
                                                     contents,
                                                     listener,
                                                     config)
    }
    private val keyboardManager: KeyboardManager by lazy { KeyboardManager(this) }
    private val receiver: WebViewBroadcast.WebViewBroadcastReceiver by lazy { controller.broadcastReceiver }
    /**
     * Read once in init before this dialog changes anything, then reused in dismiss to put the
     * activity's bars back.
     */
    private val activitySystemBarsVisibility: Pair<Boolean, Boolean> by lazy { ViewUtil.getSystemBarsVisibility(activity.window) }

    init {
        setOwnerActivity(activity)
        window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            if (config.useDim) {
                // The background drawable is replaced only when config.useDim is set; otherwise
                // the theme's background stays.
                setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            }
            addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The translucent status and navigation flags are cleared only from Lollipop up
                // to, but not including, R.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
            }
        }

        controller.initSystemBarsVisibility(activitySystemBarsVisibility)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The dialog takes the activity's cutout mode, or falls back to the default when the
            // activity window or its attributes are null.
            window?.attributes?.layoutInDisplayCutoutMode = activity.window?.attributes?.let { it.layoutInDisplayCutoutMode } ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }

        // Forum contents skip the common session cookies; all other contents get them before any
        // page loads.
        if (contents !is Forum) {
            CookieUtil.setZalvovanCookies(activity, SessionImpl.getInstance().getCommonCookies())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        controller.onOpened()

        Log.d(TAG, "onCreate")
        // Paired with removeShowing in dismiss; if dismiss never runs, the id stays counted as
        // showing.
        addShowing(controller.contents)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The data directory suffix must be set before any WebView is created in this process,
            // which is why it comes before setContentView builds the controller's view. Once WebView
            // or the cookie manager has started in this process, as for a second dialog, the suffix
            // in use stays and setting it again throws.
            val processName: String? = Application.getProcessName()

            // WebView needs a separate data directory outside the main process
            if (activity.packageName != processName) {
                try {
                    WebView.setDataDirectorySuffix(processName ?: "")
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "data directory suffix already fixed: ${e.message}")
                }
            }
        }

        super.onCreate(savedInstanceState)

        setContentView(controller.getContentView())

        controller.initSoftInputMode(this)

        WebViewBroadcast.registerReceiver(receiver)
        keyboardManager.run {
            val (status, navigation) = ViewUtil.getSystemBarsVisibility(window)
            // Immersive mode is kept only when both bars are already hidden on this dialog's
            // window.
            if (!status && !navigation) {
                keepImmersiveMode = true
            }
            register {
                Log.d(TAG, "keyboard : $it")
                controller.onKeyboardVisibilityChanged(it)
            }
        }

        Log.d(TAG, "WebViewDialog url : ${controller.url}")
        Log.d(TAG, "cookie set : ${CookieManager.getInstance().getCookie(controller.url) != null}")

        controller.loadUrlOnCreate()
    }

    override fun show() {
        // The window is added while not focusable and becomes focusable only after super.show
        // returns.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun onBackPressed() {
        // super is not called, so Back does not cancel the dialog unless the controller dismisses
        // it.
        controller.onBackPressed()
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")
        WebViewBroadcast.unregisterReceiver(receiver)
        keyboardManager.unregister()
        // runOnUiThread runs the block at once on the UI thread; from other threads it is posted
        // and may run after super.dismiss.
        activity.runOnUiThread {
            ViewUtil.setSystemBarsVisibility(activity.window, activitySystemBarsVisibility)
            controller.onDismiss()
        }
        removeShowing(controller.contents)
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }
}
