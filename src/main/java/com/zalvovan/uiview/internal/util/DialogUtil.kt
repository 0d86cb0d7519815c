/*
 * Shows the library's dialogs and toasts, and sends the user either to an installed game or to a
 * store page for it. The volatile flag isShowPopup lets only one game prompt or alert show at a
 * time: each public entry point sets it first and each branch shown clears it once its dialog
 * closes or its intent is sent. isPositive records which custom-dialog button was pressed so that
 * the dismiss listener can call the matching callback. Game details either come from a package
 * name the caller supplies or are fetched over HTTP and parsed before the same start-or-install
 * choice is made.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.analytics.ReferralReceiver
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.util.Utils
import com.zalvovan.webview.R
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

object DialogUtil {
    private val TAG = DialogUtil::class.java.name
    private const val GOOGLE_MARKET_BASE_URL = "market://details?id="

    /**
     * Marked volatile because it is set and read both inside UI-thread callbacks and inside the
     * HTTP listener, so each writer's change must be seen by the others.
     */
    @Volatile
    var isShowPopup: Boolean = false
    /**
     * Shared by every custom dialog; each one resets it to false just before it shows, so a value
     * left from an earlier dialog cannot leak in.
     */
    @Volatile
    var isPositive: Boolean = false

    /**
     * If a resource lookup throws, the strings keep the values already assigned. With a null
     * activity the text becomes " [404]" for detailCode 404, and showDialog then only logs and
     * returns.
     */
    fun showErrorDialog(activity: Activity?, detailCode: Int) {
        var error: String? = ""
        var ok: String? = ""
        try {
            error = activity?.getString(R.string.nm_webview_unexpected_error)
            if (error == null) {
                error = ""
            }
            error = "$error [$detailCode]"
            ok = activity?.getString(R.string.nm_webview_confirm)
            if (ok == null) {
                ok = ""
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        showDialog(activity) { builder ->
            builder
                .setMessage(error)
                .setPositiveButton(ok) { dialog, _ -> dialog?.dismiss() }
        }

    }

    /**
     * The caller only fills in the builder; creating and showing it happens on the UI thread and
     * is skipped if the activity finished after the task was posted.
     */
    fun showDialog(activity: Activity?, makeBuilder: (AlertDialog.Builder) -> AlertDialog.Builder) {
        runOnUiThread(activity) {
            // it is the same activity passed to runOnUiThread, wrapped in the WebViewDialog theme.
            makeBuilder(AlertDialog.Builder(ContextThemeWrapper(it, WebViewDialog.THEME)))
                .also { builder ->
                    if (activity != null && !activity.isFinishing) {
                        builder.create().show()
                    }
                }
        }
    }

    /**
     * Checks the activity before posting, so a null or finishing activity never reaches
     * Activity.runOnUiThread.
     */
    private fun runOnUiThread(activity: Activity?, runnable: (activity: Activity) -> Unit) {
        if (activity == null || activity.isFinishing) {
            Log.w(TAG, "activity is null or finishing")
            return
        }
        activity.runOnUiThread {
            runnable(activity)
        }
    }


    internal fun showErrorToast(activity: Activity) {
        activity.runOnUiThread {
            val nameId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_network_error")
            val content = activity.applicationContext.resources.getString(nameId)
            Toast.makeText(activity, content, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Must run on the UI thread, as it is when called from showStartGameDialog. It does not touch
     * isShowPopup, so callers must clear it themselves in their listeners.
     */
    internal fun showAskDialog(activity: Activity, content: String, positive: String, negative: String, rightClickListener: DialogInterface.OnClickListener, leftClickListener: DialogInterface.OnClickListener) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layoutId = Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar")
        dialog.setContentView(layoutId)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0x00FF00))

        val messageTextView = dialog.findViewById<View>(Utils.getViewId(activity.applicationContext, "dialog_message_text")) as TextView
        messageTextView.text = content

        val rightButton = dialog.findViewById<View>(Utils.getViewId(activity, "dialog_right_button")) as Button
        rightButton.text = positive
        rightButton.setOnClickListener {
            isPositive = true
            dialog.dismiss()
        }

        val leftButton = dialog.findViewById<View>(Utils.getViewId(activity, "dialog_left_button")) as Button
        leftButton.text = negative
        leftButton.setOnClickListener {
            isPositive = false
            dialog.dismiss()
        }

        // the listener of the pressed button runs once the dialog is gone
        dialog.setOnDismissListener {
            if (isPositive) {
                rightClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            } else {
                leftClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
            }
        }

        isPositive = false
        dialog.show()

    }


    /**
     * isShowPopup is set again after the dialog is shown and is cleared only by one of the two
     * listeners. The positive listener starts the package's launch intent if there is one and
     * skips runnable. The negative listener runs runnable instead.
     */
    internal fun showStartGameDialog(activity: Activity, packageName: String?, runnable: Runnable?) {
        val positiveListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            val pm = activity.applicationContext.packageManager
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // and in that case nothing is started.
            val launchIntent = pm.getLaunchIntentForPackage(packageName!!)
            if (launchIntent != null) activity.startActivity(launchIntent)
            isShowPopup = false
        }
        val negativeListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            runnable?.run()
            isShowPopup = false
        }

        activity.runOnUiThread {
            val contentId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_desc")
            val content = activity.applicationContext.resources.getString(contentId)
            val positiveId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_confirm")
            val positive = activity.applicationContext.resources.getString(positiveId)
            val negativeId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_cancle")
            val negative = activity.applicationContext.resources.getString(negativeId)

            showAskDialog(activity, content, positive, negative, positiveListener, negativeListener)
            isShowPopup = true
        }

    }

    fun showRunOrInstallGame(activity: Activity, packageName: String, adKey: Int) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true
        val context = activity.applicationContext
        if (isInstalledPackage(context, packageName)) {
            showStartGameDialog(activity, packageName, null)
        } else {
            try {
                val marketPath = "$GOOGLE_MARKET_BASE_URL$packageName"
                val url = ReferralReceiver.makeReferralUrl(marketPath, adKey)
                // Any exception from starting the view intent is caught, so the flag below is
                // still cleared.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isShowPopup = false
        }

    }

    /**
     * The flag is set before the request goes out, so a second call made while the HTTP request is
     * still pending returns early.
     */
    fun showRunOrInstallGame(activity: Activity, url: String, gameCode: String, adKey: Int, runnable: Runnable?) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        requestGameInfo(url, gameCode, HttpAsyncTask.HttpAsyncTaskListener { result, response ->
            if (!result.isSuccess) {
                showErrorToast(activity)
                isShowPopup = false
                return@HttpAsyncTaskListener
            }
            try {
                // An empty "games" array or a missing key throws JSONException, which ends in the
                // error toast and clears the flag.
                val games = JSONObject(response).getJSONArray("games")
                val data = games.getJSONObject(0)
                val packageName = data.getJSONObject("packageName")
                var appStore = Configuration.getMarket()
                // The key is the configured market name plus "Package", so "google" gives
                // "googlePackage". If that key is absent or empty, the code falls back to
                // "googlePackage".
                val marketPackageKey = appStore + "Package"

                var targetPackageName: String? = null
                if (packageName.has(marketPackageKey)) {
                    targetPackageName = packageName.getString(marketPackageKey)
                }
                if (TextUtils.isEmpty(targetPackageName)) {
                    targetPackageName = packageName.getString("googlePackage")
                }

                val isInstalled = isInstalledPackage(activity.applicationContext, targetPackageName!!)

                // Only the market name used to match appStoreType is lowercased. The package key
                // above was already built from the unchanged name.
                if (!TextUtils.isEmpty(appStore) && appStore == "tStore") {
                    appStore = "tstore"
                }
                var appStoreUrl: String? = null
                val appStores = data.getJSONArray("appStores")


                // The first entry whose type contains both the market name and "Mobile" wins. For
                // example, with market "tstore", a type of "tstoreMobile" matches.
                for (i in 0 until appStores.length()) {
                    val appStoreObejct = appStores.getJSONObject(i)
                    val appStoreType = appStoreObejct.getString("appStoreType")
                    val url = appStoreObejct.getString("appStoreUrl")
                    if (appStoreType.contains(appStore) && appStoreType.contains("Mobile")) {
                        appStoreUrl = url
                        break
                    }
                }

                if (TextUtils.isEmpty(targetPackageName)) {
                    showErrorToast(activity)
                    isShowPopup = false
                } else {
                    if (isInstalled) {
                        showStartGameDialog(activity, targetPackageName, runnable)
                    } else {
                        // With no matching store entry, the Google Play URL for the package is
                        // used instead.
                        if (TextUtils.isEmpty(appStoreUrl)) {
                            appStoreUrl = "$GOOGLE_MARKET_BASE_URL$targetPackageName"
                        }
                        try {
                            val referralUrl = ReferralReceiver.makeReferralUrl(appStoreUrl, adKey)
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl)))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        isShowPopup = false
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                showErrorToast(activity)
                isShowPopup = false
            }
        })
    }

    /**
     * For base B and gameCode G1 the request is GET "B/extend?gameCode=G1", sent with an empty
     * parameter map. The listener receives the result and the response body.
     */
    private fun requestGameInfo(gameInfoAPIUrl: String, gameCode: String, listener: HttpAsyncTask.HttpAsyncTaskListener) {
        val buffer = StringBuffer()
        buffer.append(gameInfoAPIUrl).append("/extend?gameCode=").append(gameCode)
        val params = HashMap<String, String>()

        val gameInfoTask = HttpAsyncTask(buffer.toString(), "GET")
        Log.d(TAG, "requestGameInfo")
        gameInfoTask.execute(params, listener)
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the PackageManager does not know,
     * and that case is reported as not installed.
     */
    internal fun isInstalledPackage(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        var installed: Boolean
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            installed = false
        }

        return installed
    }

    /**
     * Does the same layout and button wiring as showAskDialog, but also honours the single-popup
     * guard. It clears the flag in the dismiss listener after the chosen callback has run.
     */
    fun showAlertDialog(activity: Activity, content: String, positive: String, negative: String, positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }
        isShowPopup = true

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layoutId = Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar")
        dialog.setContentView(layoutId)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0x00FF00))

        val messageTextView = dialog.findViewById<View>(Utils.getViewId(activity.applicationContext, "dialog_message_text")) as TextView
        messageTextView.text = content

        val rightButton = dialog.findViewById<View>(Utils.getViewId(activity, "dialog_right_button")) as Button

        rightButton.text = positive
        rightButton.setOnClickListener {
            isPositive = true
            dialog.dismiss()
        }

        val leftButton = dialog.findViewById<View>(Utils.getViewId(activity, "dialog_left_button")) as Button
        leftButton.text = negative
        leftButton.setOnClickListener {
            isPositive = false
            dialog.dismiss()
        }

        // the listener of the pressed button runs once the dialog is gone
        dialog.setOnDismissListener {
            if (isPositive) {
                positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            } else {
                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
            }
            // The flag is cleared after the callback, so the callback itself cannot open another
            // guarded popup straight away.
            isShowPopup = false
        }

        isPositive = false
        dialog.show()

    }

}
