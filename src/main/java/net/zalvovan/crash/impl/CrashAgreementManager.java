/*
 * Shows a crash-report consent dialog, plus an optional web page with more information, and keeps
 * them on screen across rotations and activity recreation. generateSessionId prepares the dialog
 * theme, the localized status URL and the starting orientation, then registers a
 * configuration-change receiver and, when the context allows it, activity lifecycle callbacks.
 * showAgreement and showPopup read those fields, so they are meant to run after it. The two
 * pending flags are false while a dialog is meant to be open, which is how the receiver and
 * onActivityCreated know what to rebuild. Answers go to the ResultListener, and a checked box also
 * posts consent to the server through CrashApi.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor turns on the enabled flag inherited from ComponentBase; as lifecycle callbacks,
 * the instance is attached to the Application rather than to one activity.
 */
class CrashAgreementManager extends ComponentBase
            implements Application.ActivityLifecycleCallbacks
{
    /**
     * isCanceled is true for a cancel or for "do not send", and false for "send".
     */
    interface ResultListener {
        void onResult(boolean isCanceled);
    }

    /**
     * Rotations 0 and 180 count as PORTRAIT and every other rotation as LANDSCAPE, so a turn
     * between 0 and 180 does not count as a change.
     */
    private enum Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    private Context currentContext;
    private CrashWebDialog popupDialog;
    private AlertDialog agreementDialog;
    private BroadcastReceiver receiver;
    /**
     * Rotation is reported through configuration-change broadcasts, so this single action is
     * enough to notice it.
     */
    private IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private ResultListener listener;
    private CrashReportComponent config;
    /**
     * False from the moment the consent dialog is shown until the user answers; every answer sets
     * it back to true.
     */
    private AtomicBoolean agreementPending = new AtomicBoolean(true);
    /**
     * False once the info page has been shown; only cancelling that page sets it back to true.
     */
    private AtomicBoolean popupPending = new AtomicBoolean(true);
    /**
     * Holds 0 until generateSessionId fills in a real theme resource.
     */
    private int fullscreenTheme = 0;
    private String statusUrl = "";
    /**
     * The last orientation seen; the receiver compares new broadcasts against it.
     */
    private Orientation orientation;

    /**
     * Throws a plain Exception for a null context or a config that CrashUtils.Validator does not
     * report ready. Nothing is registered here; that waits for generateSessionId.
     */
    CrashAgreementManager(Context context, CrashReportComponent config) throws Exception
    {
        if (context == null || !CrashUtils.Validator.isReady(config)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.currentContext = context;
        this.config = config;
        this.enabled.set(true);
    }

    /**
     * Does nothing when the config turns off the agreement popup; otherwise it runs the
     * preparation every later show depends on.
     */
    public void generateSessionId()
    {
        if (!this.config.isAgreementPopupEnabled()) {
            return;
        }

        // Application.registerActivityLifecycleCallbacks exists only from API 14, so older devices
        // skip activity following.
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            if (this.currentContext instanceof Activity) {
                Application app = ((Activity)this.currentContext).getApplication();
                app.registerActivityLifecycleCallbacks(this);
            } else if (this.currentContext instanceof Application) {
                ((Application)this.currentContext).registerActivityLifecycleCallbacks(this);
            } else {
                CrashLogger.debug("context is not instance of Activity(Application). System Monitoring is not supported.");
            }
        }

        // If currentContext is an Application, getFullscreenTheme falls back to the non-fullscreen
        // theme.
        this.fullscreenTheme = getFullscreenTheme();
        this.statusUrl = buildStatusUrl();
        this.orientation = currentOrientation();
        // Runs last, after the orientation is known, so the first broadcast is compared against a
        // real value rather than null.
        registerReceiver();
    }

    /**
     * A null listener is ignored and the previous one is kept.
     */
    void setListener(ResultListener listener)
    {
        if (listener != null) {
            this.listener = listener;
        }
    }

    private void registerReceiver()
    {
        // Registration is posted to the main thread. The receiver object is created once and
        // reused, so later calls, for example from onActivityCreated, register the same instance
        // on whatever currentContext is at that moment.
        CrashUtils.ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            // The rotation is read from the broadcast's context, not from
                            // currentContext.
                            int currentRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                            Orientation currentOrientation = orientationFor(currentRotation);
                            // Only a switch between PORTRAIT and LANDSCAPE re-shows dialogs; a
                            // move from rotation 90 to 270 stays LANDSCAPE and is ignored.
                            if (orientation != currentOrientation) {
                                orientation = currentOrientation;
                                onOrientationChanged();
                            }
                        }
                    };
                }
                currentContext.registerReceiver(receiver, receiverFilter);
            }
        });
    }

    private void unregisterReceiver()
    {
        // Captured before posting, so the receiver is removed from the context that was current at
        // the call, even if currentContext changes before the runnable runs.
        final Context owner = currentContext;
        CrashUtils.ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver not
                    // registered on that context; ignoring it makes repeated calls harmless.
                    owner.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) { }
            }
        });
    }

    /**
     * Returns Theme_NoTitleBar unless the context is an Activity whose window has FLAG_FULLSCREEN,
     * so the info page matches the host window.
     */
    private int getFullscreenTheme()
    {
        int theme = android.R.style.Theme_NoTitleBar;
        if (!(currentContext instanceof Activity)) {
            return theme;
        }
        WindowManager.LayoutParams attrs = ((Activity) currentContext).getWindow().getAttributes();
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            theme = android.R.style.Theme_NoTitleBar_Fullscreen;
        }
        return theme;
    }

    /**
     * Appends the default locale as an lcLocale query to the send-info URL. For example, zh_CN
     * gives "zh-cn", zh_TW or zh_HK give "zh-tw", and en_US gives just "en". Uri.encode leaves the
     * hyphen as it is.
     */
    private String buildStatusUrl()
    {
        String url;
        String language;
        String country;

        Locale locale = Locale.getDefault();
        url = this.config.getSendInfoUrl();
        language = locale.getLanguage();
        country = "";

        // Chinese gets a region suffix, legacy "in" becomes "id"
        if (language.contains("zh")) {
            // Locale.SIMPLIFIED_CHINESE has country "CN", so only mainland China keeps its own
            // lowercased code and every other Chinese region maps to "tw".
            if (locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                country = locale.getCountry().toLowerCase();
            } else {
                country = "tw";
            }
        } else if (language.contains("in")) {
            language = "id";
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(country)) {
            sb.append(language).append("-").append(country);
        } else {
            sb.append(language);
        }

        url += "?lcLocale=" + Uri.encode(sb.toString());

        return url;
    }

    /**
     * Reads the default display's rotation at call time and passes it through the same mapping the
     * receiver uses.
     */
    private Orientation currentOrientation()
    {
        WindowManager wm = (WindowManager) this.currentContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        return orientationFor(rotation);
    }

    private Orientation orientationFor(int rotation)
    {
        if (rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) {
            return Orientation.PORTRAIT;
        } else {
            return Orientation.LANDSCAPE;
        }
    }

    /**
     * Re-shows each dialog whose pending flag is false, meaning it was shown and not yet answered.
     * Each show method first dismisses the old instance, then builds a new one on currentContext,
     * so the layout fits the new orientation.
     */
    private void onOrientationChanged()
    {
        if (!this.agreementPending.get()) {
            showAgreement();
        }

        if (!this.popupPending.get()) {
            showPopup();
        }
    }

    /**
     * Registers this manager for activity lifecycle callbacks while a dialog may be shown, and takes
     * it off once the user has answered, so later activities are no longer followed.
     */
    private void followActivities(boolean follow)
    {
        // Goes through the application context, so this works whether currentContext is an
        // Activity or the Application.
        Context app = this.currentContext.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).unregisterActivityLifecycleCallbacks(this);
            if (follow) {
                ((Application) app).registerActivityLifecycleCallbacks(this);
            }
        }
    }

    /**
     * Closes both dialogs and stops watching for rotation and for activities. It runs after any
     * final answer in the consent dialog.
     */
    private void dismissAll()
    {
        if (this.agreementDialog != null) {
            if (this.agreementDialog.isShowing()) {
                this.agreementDialog.dismiss();
            }
            // Clearing the field also stops onActivityCreated from rebuilding the dialog.
            this.agreementDialog = null;
        }

        if (this.popupDialog != null) {
            if (this.popupDialog.isShowing()) {
                this.popupDialog.dismiss();
            }
            this.popupDialog = null;
        }

        unregisterReceiver();
        followActivities(false);
    }

    /**
     * When an activity is recreated, for example after a configuration change, the receiver is
     * registered again and any dialog that was open is shown again. If a dialog is open, currentContext
     * is switched to the new activity so the dialogs are rebuilt on it.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if (!this.agreementPending.get() || !this.popupPending.get()) {
            this.currentContext = activity;
        }
        // The receiver goes onto currentContext, which stays the earlier context when no dialog is
        // pending.
        registerReceiver();

        // A rebuild needs both a dialog built earlier and a pending flag that is still false.
        if (this.agreementDialog != null && !this.agreementPending.get()) {
            showAgreement();
        }

        if (this.popupDialog != null && !this.popupPending.get()) {
            showPopup();
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Dialogs are dismissed but their fields and pending flags are kept, so the next
        // onActivityCreated can rebuild them on the new activity.
        unregisterReceiver();

        if (this.popupDialog != null) {
            this.popupDialog.dismiss();
        }

        if (this.agreementDialog != null) {
            this.agreementDialog.dismiss();
        }
    }

    /**
     * Builds and shows the consent dialog on the main thread. Send, do not send and cancel each
     * report to the listener, reset agreementPending and call dismissAll, which closes both
     * dialogs and stops watching. Send with the checkbox ticked also records consent locally and
     * on the server.
     */
    void showAgreement()
    {
        CrashUtils.ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read once per build and captured for the onShow listener.
                final boolean isMoreInfo = config.isAgreementMoreInfo();
                followActivities(true);

                // Replaces any consent dialog already on screen, for example when rebuilding after
                // a rotation.
                if (agreementDialog != null && agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout, strings and view ids are looked up by resource name at runtime
                // through CrashUtils.ResourceUtils.
                final View layout = inflater.inflate(CrashUtils.ResourceUtils.getLayoutId(currentContext, "nm_crash_agreement_dialog"), null);

                builder.setView(layout);
                // A cancel, such as back or a tap outside since the dialog is cancelable, is
                // treated like "do not send".
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        agreementPending.set(true);
                        dismissAll();
                    }
                });
                builder.setPositiveButton(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_send"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Looks up the checkbox in the captured inflated layout. A ticked box
                        // stores consent locally right away; the server callback in
                        // updateAgreementStatus stores it again once the server accepts it.
                        CheckBox checkBox = (CheckBox) layout.findViewById(CrashUtils.ResourceUtils.getViewId(currentContext, "nm_crash_alert_checkbox"));
                        if (checkBox != null && checkBox.isChecked()) {
                            updateAgreementStatus(true);
                            config.setAlwaysAgreement(true);
                        }

                        if (listener != null) {
                            listener.onResult(false);
                        }
                        agreementPending.set(true);
                        dismissAll();
                    }
                });
                builder.setNegativeButton(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_do_not_send"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        agreementPending.set(true);
                        dismissAll();
                    }
                });

                agreementDialog = builder.create();
                // Texts are filled in once the dialog is shown, when its views can be found. Any
                // view that is not found is skipped.
                agreementDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        TextView title = (TextView) agreementDialog.findViewById(CrashUtils.ResourceUtils.getViewId(currentContext, "nm_crash_alert_title"));
                        if (title != null) {
                            title.setText(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_title"));
                        }
                        TextView message = (TextView) agreementDialog.findViewById(CrashUtils.ResourceUtils.getViewId(currentContext, "nm_crash_alert_content"));
                        if (message != null) {
                            message.setText(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_message"));
                        }
                        TextView privacy = (TextView) agreementDialog.findViewById(CrashUtils.ResourceUtils.getViewId(currentContext, "nm_crash_alert_privacy"));
                        if (privacy != null) {
                            privacy.setText(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_privacy"));
                            // With more info on, tapping the privacy line opens the web page on
                            // top of the consent dialog; with it off, the line is hidden.
                            if (isMoreInfo) {
                                privacy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        CrashLogger.error("show more clicked");
                                        showPopup();
                                    }
                                });
                            } else {
                                privacy.setVisibility(View.GONE);
                            }
                        }
                        CheckBox checkBox = (CheckBox) agreementDialog.findViewById(CrashUtils.ResourceUtils.getViewId(currentContext, "nm_crash_alert_checkbox"));
                        if (checkBox != null) {
                            checkBox.setText(CrashUtils.ResourceUtils.getStringId(currentContext, "crash_popup_checkbox"));
                        }
                    }
                });
                agreementDialog.setCancelable(true);
                agreementDialog.show();
                // Set only after show(), which marks the dialog as open so that rotation or
                // recreation will rebuild it.
                agreementPending.set(false);
            }
        });
    }

    /**
     * Shows the status URL in a CrashWebDialog using the prepared theme, first replacing any
     * instance already on screen. Only its cancel listener sets popupPending back to true, which
     * stops further rebuilds.
     */
    private void showPopup()
    {
        CrashUtils.ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (popupDialog != null && popupDialog.isShowing()) {
                    popupDialog.dismiss();
                }

                popupDialog = new CrashWebDialog(currentContext, fullscreenTheme, statusUrl);
                popupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        popupPending.set(true);
                    }
                });
                popupDialog.show();
                popupPending.set(false);
            }
        });
    }

    /**
     * Returns early when the config is not ready. Otherwise it posts the agree value with the user
     * id and game code. On HTTP success with errorCode 0 the value is stored locally; any other
     * code is logged as a warning. A body that is not JSON is ignored.
     */
    void updateAgreementStatus(final boolean agree)
    {
        if (!CrashUtils.Validator.isReady(this.config)) {
            return ;
        }

        String url = "";
        String userNo = "";
        String gameCode = "";
        if (CrashUtils.Validator.isReady(this.config)) {
            url = this.config.getAgreementUrl();
            userNo = this.config.getUserId();
            gameCode = this.config.getGameCode();
        }

        CrashApi.updateAgreement(url, userNo, gameCode, agree, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> header, String data) {
                CrashLogger.info("updateAgreementStatus onReceive, header : " + header + ", response : " + data);
                try {
                    if (response.isSuccess()) {
                        JSONObject json = new JSONObject(data);
                        // A missing errorCode defaults to -1, so it takes the warning path instead
                        // of storing consent.
                        int errorCode = json.optInt("errorCode", -1);
                        if (errorCode != 0) {
                            CrashLogger.warn("Server error(" + errorCode + ") : " + json.optString("errorMessage"));
                        } else {
                            config.setAlwaysAgreement(agree);
                        }
                    }
                } catch (JSONException ignored) { }
            }
        });
    }

    /**
     * Calls listener.onGet once per response. isSuccess follows the HTTP result, and
     * agreementAvailable needs a parsable body with errorCode 0. For example, an HTTP success with
     * body {"errorCode":3} reports (true, false), and an HTTP failure reports (false, false).
     */
    void fetchServerStatus(final CrashReporter.OnGetListener listener)
    {
        HttpClient.HttpCallback cb = new HttpClient.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response, Map<String, List<String>> header, String data) {
                boolean isSuccess = false;
                boolean agreementAvailable = false;

                if (response.isSuccess()) {
                    isSuccess = true;
                    try {
                        JSONObject json = new JSONObject(data);
                        if (json.optInt("errorCode", -1) == 0) {
                            agreementAvailable = true;
                        }
                    } catch (JSONException ignored) { }
                }

                listener.onGet(isSuccess, agreementAvailable);
            }
        };

        String url = config.getAgreementUrl();
        String userNo = config.getUserId();
        String gameCode = config.getGameCode();

        CrashApi.getAgreement(url, userNo, gameCode, cb);
    }

    /**
     * Sends the same request as fetchServerStatus but hands the raw response to the caller's
     * callback.
     */
    void requestServerStatus(HttpClient.HttpCallback cb)
    {
        String url = config.getAgreementUrl();
        String userNo = config.getUserId();
        String gameCode = config.getGameCode();

        CrashApi.getAgreement(url, userNo, gameCode, cb);
    }
}
