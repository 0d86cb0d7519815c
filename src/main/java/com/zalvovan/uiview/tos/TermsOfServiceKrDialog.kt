/*
 * Shows a consent dialog with required terms and personal-information checkboxes, an optional push
 * checkbox and a select-all row; the agree button is enabled only while both required boxes are
 * checked. The init block styles the window and copies the activity's system UI flags, then
 * onCreate inflates the layout through adjustLayout, which wires every listener. Checkbox
 * listeners call checkAgreeButtonEnable and checkAllSelected so the agree button and select-all
 * row follow the boxes. Agreeing runs agree, which records that the terms were shown for the
 * player and applies the push choice through setPushAllow, then sets isAgree and dismisses. Views
 * are looked up by resource name on each use, so no view references are kept as fields.
 */
package com.zalvovan.uiview.tos

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.zalvovan.Log
import com.zalvovan.Push
import com.zalvovan.Push.AllowPushNotification
import com.zalvovan.Push.SetAllowPushNotificationListener
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.UIView
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.push.impl.PushDataManager
import com.zalvovan.uiview.CommonWebView
import com.zalvovan.uiview.CommonWebViewConfiguration
import com.zalvovan.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * termsUrl and personalUrl are only used by the two detail buttons, which open them in a
 * CommonWebView; theme is passed straight to Dialog.
 */
class TermsOfServiceKrDialog(val activity: Activity, val termsUrl:String, val personalUrl:String, theme:Int) : Dialog(activity, theme) {
    /**
     * Set to true only by the agree button, just before dismiss, so it stays false when the dialog
     * is closed any other way.
     */
    var isAgree = false

    init {
        // requestFeature must run before any content is set; setContentView only happens later in
        // onCreate, so doing it here is early enough.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#7F000000")))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Mirror the activity's system UI visibility (e.g. immersive mode)
        val systemUiVisibility = activity.window?.decorView?.systemUiVisibility
        // If the activity has no window or decor view, the dialog keeps its own default system UI
        // flags.
        if (systemUiVisibility != null) {
            window?.decorView?.systemUiVisibility = systemUiVisibility
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before adjustLayout inflates the content.
        window?.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        adjustLayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Re-copied on every focus gain, so the dialog matches any system UI flags the
            // activity changed while the dialog was shown.
            val systemUiVisibility = activity.window?.decorView?.systemUiVisibility ?: return
            window?.decorView?.systemUiVisibility = systemUiVisibility
        }
    }

    /**
     * Not a Dialog override, so nothing calls it automatically; the owner must call it after a
     * configuration change to reload the background width from the per-configuration dimension
     * resource.
     */
    fun onConfigurationChanged() {
        val backgroundView = findViewById<View>(Utils.getViewId(context, "nm_toskr_background_view"))
        val layoutParams = backgroundView?.layoutParams ?: return

        layoutParams.width = context.resources.getDimensionPixelSize(Utils.getResourceId(context, "dimen", "nm_tos_background_width"))
    }

    private fun adjustLayout() {
        setContentView(Utils.getLayoutId(context, "nm_tos_kr"))

        val selectAllSubView = findViewById<LinearLayout>(Utils.getViewId(context, "nm_toskr_select_all_detail"))
        // The detail row under select-all is shown only when the session URL entry tosSubTitle is
        // exactly the string "true".
        if (hasSubTitle()) {
            selectAllSubView?.visibility = View.VISIBLE
        } else {
            selectAllSubView?.visibility = View.GONE
        }

        val selectAllBtn = findViewById<RelativeLayout>(Utils.getViewId(context, "nm_toskr_select_all_checkbox"))
        selectAllBtn?.setOnClickListener {
            // The container's selected state is the select-all toggle, so a click inverts it: when
            // it is selected, every box is cleared. The box listeners fire during selectAll as
            // each box changes, and the explicit checkAgreeButtonEnable afterwards confirms the
            // final button state.
            val isSelected = selectAllBtn.isSelected
            if (isSelected) {
                selectAll(false)
                checkAgreeButtonEnable()
            } else {
                selectAll(true)
                checkAgreeButtonEnable()
            }
        }

        val termsCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_terms_checkbox"))
        // Terms and personal boxes decide both the agree button and the select-all row.
        termsCheckBox?.setOnCheckedChangeListener {
            _, _ ->
            checkAgreeButtonEnable()
            checkAllSelected()
        }

        val personalCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_personal_checkbox"))
        personalCheckBox?.setOnCheckedChangeListener {
            _, _ ->
            checkAgreeButtonEnable()
            checkAllSelected()
        }

        val pushCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_push_checkbox"))
        // Push consent is optional, so it only updates the select-all row and never the agree
        // button.
        pushCheckBox?.setOnCheckedChangeListener {
            _, _ ->
            checkAllSelected()
        }

        val agreeButton = findViewById<Button>(Utils.getViewId(context, "nm_toskr_agree_button"))
        agreeButton?.setOnClickListener {
            // agree runs while the dialog is still showing because it reads the push checkbox
            // through findViewById.
            agree()
            this@TermsOfServiceKrDialog.isAgree = true
            dismiss()
        }

        val termsDetailButton = findViewById<ImageButton>(Utils.getViewId(context, "nm_toskr_terms_detail_button"))
        termsDetailButton?.setOnClickListener {
            showWebView(this@TermsOfServiceKrDialog.termsUrl)
        }

        val personalDetailButton = findViewById<ImageButton>(Utils.getViewId(context, "nm_toskr_personal_detail_button"))
        personalDetailButton?.setOnClickListener {
            showWebView(this@TermsOfServiceKrDialog.personalUrl)
        }
    }

    private fun agree() {
        // The terms are marked as shown for the current player before the push choice is handled,
        // whichever way that goes.
        AuthDataManager.setShownTermsOfService(context, SessionImpl.getInstance().playerID)

        val pushCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_push_checkbox"))
        if (pushCheckBox != null) {
            if (pushCheckBox.isChecked) {
                setPushAllow(true)
                // The confirmation toast is shown only when the session country code is KR; it
                // contains the app label and the date from currentTime.
                if (SessionImpl.getInstance().countryCode == "KR") {
                    val info = activity.applicationInfo
                    val appName = activity.getString(info.labelRes)
                    val toastMsg = "[ " + appName + " ] " + this@TermsOfServiceKrDialog.currentTime + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다."
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show()
                }
                // The logged value is 1 when push was accepted; the other two branches log 2.
                val map: MutableMap<String, Any> = HashMap()
                map["serviceGroupCode"] = "TERMS_OF_SERVICE"
                map["serviceCode"] = "TermsOfServiceKit"
                map["eventType"] = "AGREE"
                map["value"] = 1
                TosLog.send(401, 1, map)
            } else {
                setPushAllow(false)
                val map: MutableMap<String, Any> = HashMap()
                map["serviceGroupCode"] = "TERMS_OF_SERVICE"
                map["serviceCode"] = "TermsOfServiceKit"
                map["eventType"] = "AGREE"
                map["value"] = 2
                TosLog.send(401, 1, map)
            }
        } else {
            setPushAllow(false)
            val map: MutableMap<String, Any> = HashMap()
            map["serviceGroupCode"] = "TERMS_OF_SERVICE"
            map["serviceCode"] = "TermsOfServiceKit"
            map["eventType"] = "AGREE"
            map["value"] = 2
            TosLog.send(401, 1, map)
        }
    }

    /**
     * When a session exists with a non-empty game token, the choice goes to
     * Push.setAllowPushNotification; otherwise it is stored locally through PushDataManager under
     * the current player ID.
     */
    private fun setPushAllow(isAllow: Boolean) {
        val pushAllowNotification = if (isAllow) AllowPushNotification.ON else AllowPushNotification.OFF
        // This flag is only used on the local-storage paths; the remote path uses
        // pushAllowNotification instead.
        val pushAllowFlag = if (isAllow) 1000110 else 1000010
        val pushDataManager = PushDataManager(context)
        if (Session.getInstance() != null) {
            if (!TextUtils.isEmpty(Session.getInstance()?.gameToken)) {
                // The listener only logs the result; a failed or null result is neither retried
                // nor reverted, and the dialog has already been dismissed by then.
                Push.setAllowPushNotification(pushAllowNotification, AllowPushNotification.ON, AllowPushNotification.OFF, object : SetAllowPushNotificationListener{
                    override fun onSet(result: Result?) {
                        if (result != null) {
                            if (result!!.isSuccess) {
                                Log.i("TOSKrDialog", "push set allow success")
                            } else {
                                Log.e("TOSKrDialog", "push set allow failed: " + result.code + ", detail: " + result.detailCode + ", message: " + result.message)
                            }
                        } else {
                            Log.e("TOSKrDialog", "push set allow failed: result is null")
                        }
                    }
                })
            } else {
                // Not signed in yet: store the choice locally
                pushDataManager.savePushInfo("")
                pushDataManager.savePushAllowFlag(SessionImpl.getInstance().playerID, pushAllowFlag)
            }
        } else {
            // No Session instance at all takes the same local path as a missing game token.
            pushDataManager.savePushInfo("")
            pushDataManager.savePushAllowFlag(SessionImpl.getInstance().playerID, pushAllowFlag)
        }
    }

    /**
     * Both the select-all image and its container get the selected state, because checkAllSelected
     * later reads and sets them together.
     */
    private fun selectAll(isSelected: Boolean) {
        val selectAllImage = findViewById<View>(Utils.getViewId(context, "nm_toskr_select_all_checkbox_image"))
        val selectAllBtn = findViewById<RelativeLayout>(Utils.getViewId(context, "nm_toskr_select_all_checkbox"))
        val termsCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_terms_checkbox"))
        val personalCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_personal_checkbox"))
        val pushCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_push_checkbox"))

        selectAllImage?.isSelected = isSelected
        selectAllBtn?.isSelected = isSelected
        termsCheckBox?.isChecked = isSelected
        personalCheckBox?.isChecked = isSelected
        pushCheckBox?.isChecked = isSelected
    }

    /**
     * The button is enabled only when both required boxes are found and checked; if either box is
     * missing from the layout, it stays disabled.
     */
    private fun checkAgreeButtonEnable() {
        val termsCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_terms_checkbox"))
        val personalCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_personal_checkbox"))
        val agreeButton = findViewById<Button>(Utils.getViewId(context, "nm_toskr_agree_button"))
        if (termsCheckBox != null && personalCheckBox != null) {
            agreeButton?.isEnabled = termsCheckBox.isChecked && personalCheckBox.isChecked
        } else {
            agreeButton?.isEnabled = false
        }
    }

    /**
     * Select-all is shown as selected only when all three boxes are checked. For example, with
     * terms and personal checked but push unchecked, select-all is off while the agree button is
     * still enabled. If any box is missing, it is off.
     */
    private fun checkAllSelected() {
        val selectAllImage = findViewById<View>(Utils.getViewId(context, "nm_toskr_select_all_checkbox_image"))
        val selectAllBtn = findViewById<RelativeLayout>(Utils.getViewId(context, "nm_toskr_select_all_checkbox"))
        val termsCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_terms_checkbox"))
        val personalCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_personal_checkbox"))
        val pushCheckBox = findViewById<CheckBox>(Utils.getViewId(context, "nm_toskr_select_push_checkbox"))

        if (termsCheckBox != null && personalCheckBox != null && pushCheckBox != null) {
            selectAllImage?.isSelected = termsCheckBox.isChecked && personalCheckBox.isChecked && pushCheckBox.isChecked
            selectAllBtn?.isSelected = termsCheckBox.isChecked && personalCheckBox.isChecked && pushCheckBox.isChecked
        } else {
            selectAllImage?.isSelected = false
            selectAllBtn?.isSelected = false
        }
    }

    /**
     * Opens the URL in a dimmed CommonWebView with a progress bar and no title, controller or
     * back-button chrome; the listener callbacks are empty, so open failures are ignored.
     */
    private fun showWebView(url:String) {
        val builder = CommonWebViewConfiguration.Builder()
                .setUseDim(true)
                .setUseTitleBar(false)
                .setUseFloatingBackButton(false)
                .setUseControllerBar(false)
                .setUseProgressBar(true)
                .setUseNotShowToday(false)
        CommonWebView.show(url, builder.build(), object : UIView.UIViewListener {
            override fun onOpened() {
            }

            override fun onFailed() {
            }

            override fun onClosed() {
            }
        })
    }

    private fun hasSubTitle(): Boolean {
        val subTitleUrl = SessionImpl.getInstance().getUrl("tosSubTitle")
        // Any other value, including null, returns false.
        if (subTitleUrl == "true")
            return true

        return false
    }

    /**
     * Built on each read from Utils.getCurrentTimeMillis, formatted as a four-digit year, a
     * two-digit month and a two-digit day, each followed or separated by ". ", in the Korean
     * locale, for the KR consent toast.
     */
    private val currentTime: String
        get() {
            val curTime = Utils.getCurrentTimeMillis()
            val dateTime = Date(curTime)
            val sdf = SimpleDateFormat("yyyy. MM. dd", Locale.KOREAN)
            return sdf.format(dateTime)
        }

}
