/*
 * Stores each value in the app-private preferences file named SETTING_FILENAME. Every public
 * accessor goes through preferences(), so the null-context rule is decided in one place. Absent
 * entries read as "" for strings, 0 for longs and false for flags. Writes use commit(), which
 * blocks the calling thread until the file is written. Per-user entries append the user key to a
 * fixed prefix, so several accounts on one device keep separate flags and timestamps. The common
 * web-view version is the only value read from another file, and this class never writes it.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Keeps the email-auth account on the device: the token, the refresh token and the mail address,
 * and per user key whether a recovery email is registered and when its prompt was last shown.
 * A null context reads the defaults and writes nothing.
 */
public class EmailAuthDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.EmailAuth";
    private static final String KEY_ACCESS_TOKEN = "ZalvovanS.EmailAuth.AccessToken";
    private static final String KEY_USER_KEY = "ZalvovanS.EmailAuth.UserKey";
    private static final String KEY_EXPIRES_IN = "ZalvovanS.EmailAuth.ExpiresIn";
    private static final String KEY_EMAIL_ADDRESS = "ZalvovanS.EmailAuth.EmailAddress";
    private static final String KEY_REFRESH_TOKEN = "ZalvovanS.EmailAuth.RefreshToken";
    /**
     * Only a prefix: the user key is appended, so userKey "u1" is stored under
     * "ZalvovanS.EmailAuth.RecoveryEmail_u1"; a null user key appends the text "null".
     */
    private static final String KEY_RECOVERY_EMAIL = "ZalvovanS.EmailAuth.RecoveryEmail_";
    /**
     * Also a prefix joined with the user key, in the same way as KEY_RECOVERY_EMAIL.
     */
    private static final String KEY_LAST_SHOWN_RECOVERY_EMAIL = "ZalvovanS.EmailAuth.LastShownRecoveryEmail_";

    @Nullable
    private static SharedPreferences preferences(@Nullable Context context) {
        // Returns null rather than throwing, so each caller below checks for null and falls back
        // to a default or skips the write.
        return context == null ? null : context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    private static String getString(@Nullable Context context, String key) {
        SharedPreferences preferences = preferences(context);
        // A missing key and a null context both give "", so callers cannot tell an unset value
        // from an absent context.
        return preferences == null ? "" : preferences.getString(key, "");
    }

    private static void putString(@Nullable Context context, String key, String value) {
        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            // commit() writes to disk before returning, so this runs synchronously on the calling
            // thread.
            preferences.edit().putString(key, value).commit();
        }
    }

    private static long getLong(@Nullable Context context, String key) {
        SharedPreferences preferences = preferences(context);
        // The default 0 makes a token with no stored expiry count as expired in
        // EmailAuthToken.isSessionValid, since the current time in seconds is never below 0.
        return preferences == null ? 0L : preferences.getLong(key, 0L);
    }

    private static void putLong(@Nullable Context context, String key, long value) {
        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            preferences.edit().putLong(key, value).commit();
        }
    }

    public static String getAccessToken(@Nullable Context context) {
        return getString(context, KEY_ACCESS_TOKEN);
    }

    public static void setAccessToken(@Nullable Context context, String accessToken) {
        putString(context, KEY_ACCESS_TOKEN, accessToken);
    }

    public static String getUserKey(@Nullable Context context) {
        return getString(context, KEY_USER_KEY);
    }

    public static void setUserKey(@Nullable Context context, String userKey) {
        putString(context, KEY_USER_KEY, userKey);
    }

    public static long getExpiresIn(@Nullable Context context) {
        return getLong(context, KEY_EXPIRES_IN);
    }

    /**
     * Stored exactly as given; EmailAuthToken treats it as an absolute expiry time in seconds, not
     * as a duration.
     */
    public static void setExpiresIn(@Nullable Context context, long expiresIn) {
        putLong(context, KEY_EXPIRES_IN, expiresIn);
    }

    public static String getEmailAddress(@Nullable Context context) {
        return getString(context, KEY_EMAIL_ADDRESS);
    }

    public static void setEmailAddress(@Nullable Context context, String emailAddress) {
        putString(context, KEY_EMAIL_ADDRESS, emailAddress);
    }

    public static String getRefreshToken(@Nullable Context context) {
        return getString(context, KEY_REFRESH_TOKEN);
    }

    public static void setRefreshToken(@Nullable Context context, String refreshToken) {
        putString(context, KEY_REFRESH_TOKEN, refreshToken);
    }

    public static boolean getRecoveryEmailStatus(@Nullable Context context, String userKey) {
        SharedPreferences preferences = preferences(context);
        // The && short-circuits, so a null context gives false without opening the file.
        return preferences != null && preferences.getBoolean(KEY_RECOVERY_EMAIL + userKey, false);
    }

    public static void setRecoveryEmailStatus(@Nullable Context context, String userKey, boolean registered) {
        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_RECOVERY_EMAIL + userKey, registered).commit();
        }
    }

    /**
     * When the recovery-email prompt was last shown to that user, in seconds since the epoch (0: never).
     */
    public static long getLastShownRecoveryEmail(@Nullable Context context, String userKey) {
        // Gives 0 both for a user never prompted and for a null context.
        return getLong(context, KEY_LAST_SHOWN_RECOVERY_EMAIL + userKey);
    }

    public static void setLastShownRecoveryEmail(@Nullable Context context, String userKey, long timeStamp) {
        putLong(context, KEY_LAST_SHOWN_RECOVERY_EMAIL + userKey, timeStamp);
    }

    /**
     * The common web view's version that the web-view kit keeps, or "".
     */
    public static String getCommonWebViewVersion(@Nullable Context context) {
        // Checked here directly because this reads another file and does not go through
        // preferences().
        if (context == null) {
            return "";
        }
        // Opens the web-view kit's own preferences file rather than SETTING_FILENAME, and reads
        // one string from it.
        return context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE)
                .getString("ZalvovanS.CommonWebViewVersion", "");
    }
}
