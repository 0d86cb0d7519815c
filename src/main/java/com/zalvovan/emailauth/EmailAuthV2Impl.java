/*
 * Keeps one process-wide instance; each game request enters through execute, which wraps the
 * Request in its own Executor and keeps it in a set until finish removes it. Each Executor is
 * given this instance as its ExecutorProtocol, whose methods supply settings (getValues), the
 * stored account (getToken) and the application context. The dialog and view listener set from
 * outside are read only by onDeepLink, which pairs a /close with a later /callback. The token is
 * loaded from EmailAuthDataManager on first use and then kept in memory.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The email-auth kit: runs the game's requests through Executor and hands it the values it asks
 * for (the gateway's constants, the game's settings, the client id resource and the device key).
 * Deep-link host "emailauth": another kit opened from the email-auth screen closes the screen
 * (/close) and, when it closes itself, reports the screen's result as cancelled (/callback).
 */
public class EmailAuthV2Impl implements IDeepLink, Executor.ExecutorProtocol {
    private static final String TAG = EmailAuthV2Impl.class.getName();
    /**
     * Put for any key that resolves to null or to an empty device id, so the map returned by
     * getValues never holds a null value.
     */
    private static final String NOT_FOUND = "NotFound";
    /**
     * Used when the recoveryEmailIntervalHour constant is missing or is not an integer.
     */
    private static final int DEFAULT_RECOVERY_EMAIL_INTERVAL_HOUR = 24;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static EmailAuthV2Impl instance;

    /**
     * Executors still running. Guarded by synchronizing on the set itself, since execute and
     * finish may be called from different threads.
     */
    private final Set<Executor> executors = new HashSet<>();
    /**
     * Null until the first getToken call. Only getToken assigns it, so later changes to the stored
     * values are not reread here.
     */
    private EmailAuthToken token;
    private EmailAuthDialog emailAuthDialog;
    private Executor.EmailAuthViewListener emailAuthViewListener;
    /**
     * The listener of a screen dismissed by /close, held until a /callback delivers the cancel
     * result to it.
     */
    private Executor.EmailAuthViewListener closedViewListener;

    public static synchronized EmailAuthV2Impl getInstance() {
        if (instance == null) {
            instance = new EmailAuthV2Impl();
        }
        return instance;
    }

    private EmailAuthV2Impl() {
    }

    /**
     * Runs request.action; its Response reaches request.callback.
     *
     * @return 1 when it runs, a negative value for an unknown action
     */
    public int execute(@NonNull Request request) {
        // Added to the set before execute runs, so a finish call made during execute removes an
        // entry that is already present.
        Executor executor = new Executor(request, this);
        synchronized (executors) {
            executors.add(executor);
        }
        return executor.execute();
    }

    public void setEmailAuthDialog(EmailAuthDialog dialog) {
        emailAuthDialog = dialog;
    }

    public void setEmailAuthViewListener(Executor.EmailAuthViewListener listener) {
        emailAuthViewListener = listener;
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        String path = uri.getPath();
        // Acts only while the dialog is showing; the listener is captured before dismiss so that a
        // later /callback can still report to it.
        if ("/close".equals(path)) {
            if (emailAuthDialog != null && emailAuthDialog.isShowing()) {
                closedViewListener = emailAuthViewListener;
                emailAuthDialog.dismiss();
            }
        } else if ("/callback".equals(path)) {
            // A /callback with no preceding /close does nothing. The field is cleared before the
            // listener runs, so a repeated or re-entrant /callback reports only once.
            if (closedViewListener != null) {
                Response response = new Response();
                response.resultCode = -1;
                response.resultMessage = "user cancel";
                Executor.EmailAuthViewListener listener = closedViewListener;
                closedViewListener = null;
                listener.onResult(response);
            }
        } else {
            // Any other path, including a null one, is only logged.
            Log.w(TAG, "undefined path: " + path);
        }
    }

    @NonNull
    @Override
    public Map<String, Object> getValues(Set<String> resKeys) {
        Context context = getApplicationContext();
        Map<String, Object> values = new HashMap<>();
        for (String key : resKeys) {
            Object value;
            // Each requested key gets exactly one entry in the result.
            switch (key) {
                case "serviceCode":
                case "gameCode":
                    value = Configuration.getGameCode();
                    break;
                case "emailAuthClientId": {
                    // Resolves the string resource by name at run time; an id of 0 means no
                    // context or no resource, and the key then maps to NOT_FOUND.
                    int id = context == null ? 0 : Utils.getStringId(context, "emailauth_client_id");
                    value = id == 0 ? null : context.getString(id);
                    break;
                }
                case "version":
                    value = Configuration.getSDKVersion();
                    break;
                case "zone":
                    value = Configuration.getZone();
                    break;
                case "countryCode":
                    value = SessionImpl.getInstance().getCountryCode();
                    break;
                case "nmDeviceKey": {
                    String androidId = Utils.getAndroidID(context);
                    // An empty device id is turned into null, so it is reported as NOT_FOUND.
                    value = androidId.isEmpty() ? null : androidId;
                    break;
                }
                case "showRecoveryEmail":
                    // parseBoolean gives true only for "true" in any case, so null or anything
                    // else gives false, and this key is never NOT_FOUND.
                    value = Boolean.parseBoolean(SessionImpl.getInstance().getUrl(key));
                    break;
                case "recoveryEmailIntervalHour":
                    try {
                        // parseInt(null) also throws NumberFormatException, so "48" gives 48,
                        // while a missing value, "" or "2.5" gives 24.
                        value = Integer.parseInt(SessionImpl.getInstance().getUrl(key));
                    } catch (NumberFormatException e) {
                        value = DEFAULT_RECOVERY_EMAIL_INTERVAL_HOUR;
                    }
                    break;
                default:
                    // the gateway's constants: emailAuthUrl, emailAuthViewUrl, emailAuthTokenUrl, aesKey, aesIV
                    value = SessionImpl.getInstance().getUrl(key);
                    break;
            }
            // Values are Strings, a Boolean, an Integer or the NOT_FOUND text.
            values.put(key, value == null ? NOT_FOUND : value);
        }
        return values;
    }

    @Nullable
    @Override
    public Context getApplicationContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * The account's token, first read from what EmailAuthDataManager keeps.
     */
    @NonNull
    @Override
    public synchronized EmailAuthToken getToken() {
        // Synchronized, so concurrent first calls build only one token. With nothing stored the
        // token is "", "" and 0, and isSessionValid returns false.
        if (token == null) {
            Context context = getApplicationContext();
            token = new EmailAuthToken();
            token.accessToken = EmailAuthDataManager.getAccessToken(context);
            token.userKey = EmailAuthDataManager.getUserKey(context);
            token.expiresIn = EmailAuthDataManager.getExpiresIn(context);
        }
        return token;
    }

    @Override
    public int finish(Executor executor) {
        // Returns the number of requests still running; 0 means none remain.
        synchronized (executors) {
            executors.remove(executor);
            return executors.size();
        }
    }
}
