/*
 * Connects a WebView to native Android behaviour for a BaseWebViewController: JavaScript alert and
 * confirm calls become native dialogs, file inputs open a system image picker, fullscreen video
 * goes to the controller, and new-window requests load in the current WebView. Progress and title
 * changes are forwarded to the controller. State carries across calls in two places: valueCallback
 * lasts from onShowFileChooser until the host activity passes the picker result to
 * onActivityResult, and customView lasts from onShowCustomView until onHideCustomView.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.CookieUtil
import com.zalvovan.uiview.internal.util.DialogUtil

open class NMWebChromeClient(protected val controller: BaseWebViewController) : WebChromeClient() {
    protected var customView: View? = null
    protected var customViewCallback: CustomViewCallback? = null
    private var valueCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Returning true claims the dialog, so the page waits until result is confirmed or cancelled.
     * If there is no Activity, or it is finishing, the result is cancelled at once; otherwise the
     * dialog cannot be dismissed, so OK is the only way to release it.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = (if ((view != null)) view.context else null) as? Activity
        if (activity == null) {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }
        if (activity.isFinishing) {
            Log.w(TAG, "onJsAlert. activity is finishing")
            result?.cancel()
            return true
        }
        DialogUtil.showDialog(activity) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                .setCancelable(false)
        }
        return true
    }

    /**
     * Uses the same guards as onJsAlert. OK maps to confirm and Cancel to cancel, and the dialog
     * cannot be dismissed any other way.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = (if ((view != null)) view.context else null) as? Activity
        if (activity == null) {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }
        if (activity.isFinishing) {
            Log.w(TAG, "onJsConfirm. activity is finishing")
            result?.cancel()
            return true
        }
        DialogUtil.showDialog(activity) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                .setCancelable(false)
        }
        return true
    }

    /**
     * Logs each console message at warn level with its source and line number. Returning true
     * marks the message as handled.
     */
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        Log.w("Console Webview", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId())
        return true
    }

    /**
     * Keeps the callback for onActivityResult. From API 33 the photo picker opens, and below that
     * the document picker. Both ask only for images, whatever accept types the page gave.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        Log.v(TAG, "onShowFileChooser")
        valueCallback = filePathCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startPickImagesActivity(fileChooserParams)
        } else {
            startOpenDocumentActivity(fileChooserParams)
        }
        return true
    }

    private fun startPickImagesActivity(fileChooserParams: FileChooserParams?) {
        val intent = Intent()
        intent.setAction(MediaStore.ACTION_PICK_IMAGES)
        intent.setType("image/*")

        // In multiple mode the pick limit is raised to the platform maximum; otherwise only one
        // image can be picked.
        if (fileChooserParams != null && fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit())
        }

        controller.activity.startActivityForResult(intent, REQUEST_CODE_FILE_UPLOADER)
    }

    private fun startOpenDocumentActivity(fileChooserParams: FileChooserParams? = null) {
        val intent = Intent()
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT)
        intent.setType("image/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // With EXTRA_ALLOW_MULTIPLE, the picker reports its selections through ClipData, which
        // onActivityResult reads first.
        if (fileChooserParams != null && fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        controller.activity.startActivityForResult(intent, REQUEST_CODE_FILE_UPLOADER)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        controller.onProgressChanged(view, newProgress)
    }

    // Video 지원.
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        Log.v(TAG, "onShowCustomView")
        customView = view
        customViewCallback = callback
        // A view can have only one parent, so it is removed from its current one before the
        // controller adds it.
        if (customView != null) {
            val viewParent = customView!!.parent
            if (viewParent != null) {
                (viewParent as ViewGroup).removeView(customView)
            }
        }
        controller.addFullScreenView(view, callback)
    }

    /**
     * The requested orientation is ignored.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        onShowCustomView(view, callback)
    }

    /**
     * Removes the fullscreen view and signals through the stored callback that it is hidden, then
     * clears both fields.
     */
    override fun onHideCustomView() {
        val viewParent = if ((customView != null)) customView!!.parent else null
        val parent = if ((viewParent != null)) viewParent as? ViewGroup else null
        if (parent != null) {
            parent.removeView(customView)
        }
        if (customViewCallback != null) {
            customViewCallback!!.onCustomViewHidden()
        }
        customView = null
        customViewCallback = null
    }

    /**
     * True only while a custom view is held and still attached to a parent.
     */
    val isFullScreen: Boolean
        get() = if ((customView != null)) customView!!.parent != null else false

    /**
     * The new WebView is never shown. Once sendToTarget hands it back through the transport, its
     * client catches the first URL and returns true, so the temporary view itself loads nothing.
     */
    override fun onCreateWindow(currentWebView: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        Log.v(TAG, "onCreateWindow")
        if (currentWebView == null || currentWebView.context == null) {
            Log.w(TAG, "context is null")
            return true
        }
        val webView = WebView(currentWebView.context)
        // Pages requested for the new window are loaded in the current WebView.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    currentWebView.loadUrl(url)
                }
                return true
            }
        })
        val transportObject = if ((resultMsg == null)) null else (resultMsg.obj as? WebView.WebViewTransport)
        transportObject?.setWebView(webView)
        resultMsg?.sendToTarget()
        return true
    }


    override fun onReceivedTitle(view: WebView?, title: String?) {
        Log.v(TAG, "onReceivedTitle. title: " + title)
        controller.onReceivedTitle(view, title)
        // Cookies are synced through CookieUtil each time a title arrives.
        CookieUtil.sync()
    }

    /**
     * Ignores other request codes. A null intent or a non-OK result is only logged, so a cancelled
     * pick still reaches the callback as an empty array.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_UPLOADER) {
            return
        }
        if (data == null) {
            Log.w(TAG, "data is null")
        }
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "resultCode != RESULT_OK")
        }

        val imageUri = data?.data
        val clipData = data?.clipData

        var results: MutableList<Uri> = ArrayList()
        Log.d(TAG, "uri : $imageUri")
        Log.d(TAG, "clipData : " + data?.clipData)

        // ClipData is read first because multiple selections arrive there. Three picks give a
        // three-element array, and a single pick without ClipData gives one element from data.
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                results.add(item.uri)
            }
        } else if (imageUri != null && imageUri.toString().isNotEmpty()) {
            results.add(imageUri)
        }

        // The callback is used once and then cleared, so a later result with this request code
        // delivers nothing.
        if (valueCallback != null) {
            val array = results.toTypedArray()
            valueCallback!!.onReceiveValue(array)
            valueCallback = null
        }
    }

    companion object {
        private val TAG = WebChromeClient::class.java.name

        private const val REQUEST_CODE_FILE_UPLOADER = 40828
    }
}
