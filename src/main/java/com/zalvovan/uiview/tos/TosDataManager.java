/*
 * Stores terms, age and purchase-limit settings as key-value pairs in Android SharedPreferences.
 * Version, buy-limit and Coppa values live in one private file whose handle is cached in a static
 * field by createPreference, which each accessor of those keys calls first; per-player values use
 * the base key plus an underscore and the player number. Agreement flags go to the app's default
 * preferences under a prefix plus the company id, and the web view version is read from another
 * file. Getters return fixed defaults when a key was never written.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class TosDataManager {
    static final String TAG = TosDataManager.class.getSimpleName();

    public static final String SETTING_FILENAME = "ZalvovanS.Tos";
    public static final String KEY_VERSION = "ZalvovanS.TosVersion";
    public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";
    public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";
    public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
    public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";
    /**
     * Shared by all the static accessors. It is null until the first createPreference call and is
     * never reset by this class, so the file opened with the first Context passed in is the one
     * reused afterwards.
     */
    private static SharedPreferences preferences;

    /**
     * Opens the settings file only once; later calls are no-ops whatever Context they pass.
     * Callers must invoke it before reading preferences, which is null until then.
     */
    static void createPreference(@NonNull Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(
                    SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(@NonNull Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor edit = preferences.edit();
        // A null or empty version removes the key, so getVersion falls back to its default instead
        // of returning an empty string.
        if (TextUtils.isEmpty(version)) {
            edit.remove(KEY_VERSION);
        } else {
            edit.putString(KEY_VERSION, version);
        }
        // commit writes synchronously and blocks the caller until the write finishes, unlike the
        // apply calls used for per-player values.
        edit.commit();
    }

    public static String getVersion(@NonNull Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Returns "1.0.0.4000" when no version is stored, including after setVersion cleared it.
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    public static boolean setCoppaStatus(@NonNull Context context, String playerNo, int status) {
        createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();
        // Key example: playerNo "42" gives "ZalvovanS.Tos.Coppa.Status_42"; a null playerNo gives
        // the suffix "_null" by string concatenation.
        edit.putInt(KEY_COPPA_STATUS + "_" + playerNo, status);
        // apply writes asynchronously and reports no failure, so the true return does not confirm
        // that the value reached disk.
        edit.apply();
        return true;
    }
    public static int getCoppaStatus(@NonNull Context context, String playerNo) {
        createPreference(context);

        // Defaults to 1 when the player has no stored status.
        return preferences.getInt(KEY_COPPA_STATUS + "_" + playerNo, 1);
    }

    public static boolean setCoppaAge(@NonNull Context context, String playerNo, int age) {
        createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(KEY_COPPA_AGE + "_" + playerNo, age);
        edit.apply();

        return true;
    }
    public static int getCoppaAge(@NonNull Context context, String playerNo) {
        createPreference(context);

        // Defaults to 16 when the player has no stored age.
        return preferences.getInt(KEY_COPPA_AGE + "_" + playerNo, 16);
    }

    public static String getCommonWebViewVersion(@NonNull Context context) {
        if (context == null) {
            return null;
        }

        // Read the key named "ZalvovanS.CommonWebViewVersion" in the "ZalvovanS.CommonWebView" preference.
        SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        // Gives an empty string, not null, when the key is absent; null comes back only for a null
        // context.
        return preferences.getString("ZalvovanS.CommonWebViewVersion", "");
    }

    /**
     * Stores true under the prefix plus compId and returns commit's success flag; no method here
     * ever sets the flag back to false.
     */
    public static boolean setLocalLBSAgreement(@NonNull Context context, String compId) {
        // The agreement flags live in the default preferences, not the "ZalvovanS.Tos" file.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // compId is appended with no separator, so "7" gives "LOCAL_LBS_AGREEMENT7".
        String prefKey = "LOCAL_LBS_AGREEMENT" + compId;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(prefKey, true);
        return edit.commit();
    }

    public static boolean getLocalLBSAgreement(@NonNull Context context, String compId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "LOCAL_LBS_AGREEMENT" + compId;
        return preferences.getBoolean(prefKey, false);
    }

    /**
     * Same pattern as the local flag under a different prefix, so local and server agreements are
     * tracked independently.
     */
    public static boolean setServerLBSAgreement(@NonNull Context context, String compId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "SERVER_LBS_AGREEMENT" + compId;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(prefKey, true);
        return edit.commit();
    }

    public static boolean getServerLBSAgreement(@NonNull Context context, String compId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "SERVER_LBS_AGREEMENT" + compId;
        return preferences.getBoolean(prefKey, false);
    }

    public static boolean setAgreeTermsOfServicePermission(@NonNull Context context, String compId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "TERMS_OF_SERVICE_PERMISSION" + compId;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(prefKey, true);
        return edit.commit();
    }

    public static boolean getAgreeTermsOfServicePermission(@NonNull Context context, String compId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "TERMS_OF_SERVICE_PERMISSION" + compId;
        return preferences.getBoolean(prefKey, false);
    }

    public static int getBuyLimitLevel(@NonNull Context context, String playerNo) {
        createPreference(context);

        // Returns -1 when no level is stored for the player.
        return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + playerNo, -1);
    }

    public static void setBuyLimitLevel(@NonNull Context context, String playerNo, int level) {
        createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(KEY_BUY_LIMIT_LEVEL + "_" + playerNo, level);
        edit.apply();
    }

    public static long getBuyLimitExpire(@NonNull Context context, String playerNo) {
        createPreference(context);

        // Likewise returns -1 when no expiry is stored for the player.
        return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerNo, -1);
    }

    public static void setBuyLimitExpire(@NonNull Context context, String playerNo, long expire) {
        createPreference(context);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerNo, expire);
        edit.apply();
    }
}
