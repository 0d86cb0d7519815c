/*
 * Holds the reporter's settings, identity values and saved state, built once by CrashReportManager
 * from the host's context and config. The constructor reads the previous session's crash flag into
 * a final field, then removes the stored flag, so each session reports only the session before it.
 * Upload addresses come from appending fixed paths to the config's server URL, and hosts are
 * parsed back out of those addresses. Every identity getter turns a missing platform value into
 * "". Preferences, the ignore list and the flags all share one private SharedPreferences file.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.zalvovan.crash.CrashReportConfig;

/**
 * The reporter's settings and identity: the host's CrashReportConfig, the upload addresses built
 * from its server URL, the values every report carries, and the state kept in SharedPreferences
 * between sessions. Identity values are never null.
 */
class CrashReportComponent extends ComponentBase {
    private static final String PREFS_NAME = "nmscrash";
    // Report headers are stored under their session id, which is all digits; these keys are not.
    private static final String KEY_DID_CRASH = "nmscrash.didCrash";
    private static final String KEY_IGNORED = "nmscrash.ignoredCrashes";
    private static final String KEY_SEND_BUTTON = "nmscrash.sendButton";
    private static final String KEY_ALWAYS_AGREE = "nmscrash.alwaysAgreement";
    private static final String KEY_NETWORK_INFO = "nmscrash.previousNetworkInfo";

    /**
     * Static so the static getNetworkType can reach the system without an instance; each
     * construction overwrites it, and it stays null until the first component is built.
     */
    private static Context appContext;

    private final CrashReportConfig config;
    private final String gameCode;
    private final SharedPreferences prefs;
    private final boolean crashedLastSession;
    /**
     * Volatile so a key stored by setUserId is seen by the next reader on any thread; it starts as
     * "" until the host sets one, and null is stored as "".
     */
    private volatile String userId = "";

    /**
     * Throws instead of returning a half-built object; CrashReportManager catches this and gives
     * up building the whole core.
     */
    CrashReportComponent(Context context, String gameCode, CrashReportConfig config) throws Exception {
        if (context == null || config == null) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        appContext = context.getApplicationContext();
        this.gameCode = gameCode == null ? "" : gameCode;
        this.config = config.clone();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored flag tells about the session before this one; this session starts clean.
        this.crashedLastSession = prefs.getBoolean(KEY_DID_CRASH, false);
        // Removing with the background apply is enough here, because the old value is already held
        // in crashedLastSession; setDidCrashOnLastSession writes the value the next session will
        // read.
        prefs.edit().remove(KEY_DID_CRASH).apply();
        // Set last, after every final field has been assigned.
        this.enabled.set(true);
    }

    String getGameCode() {
        return gameCode;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    String getDeviceId() {
        // ANDROID_ID can be null on some devices; the report then carries "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    String getAppVersion() {
        // A missing package record and a missing versionName both give "".
        PackageInfo info = CrashUtils.AddressResolver.getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    String getPackageName() {
        return context.getPackageName();
    }

    String getSessionKey() {
        return getSessionId();
    }

    String getCountryCode() {
        // The country of the default locale, which is "" when that locale has no region.
        return Locale.getDefault().getCountry();
    }

    /**
     * City and client address are known only to the platform's session, which this reporter does
     * not reach.
     */
    String getIsoCity() {
        return "";
    }

    String getClientIp() {
        return "";
    }

    String getOperatorCode() {
        // A device without a telephony service gives null here; both that and a null operator name
        // give "".
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = telephony == null ? null : telephony.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    String getUnityVersion() {
        return "";
    }

    String getUnrealVersion() {
        return "";
    }

    private String url(String path) {
        String base = config.getServerUrl();
        return base.isEmpty() ? "" : base + path;
    }

    String getReportUrl() {
        return url("/crash/report");
    }

    String getMinimalReportUrl() {
        return url("/crash/minimal");
    }

    String getAppLoadUrl() {
        return url("/crash/appload");
    }

    String getLatencyUrl() {
        return url("/crash/latency");
    }

    String getAgreementUrl() {
        return url("/crash/agreement");
    }

    String getSendInfoUrl() {
        return url("/crash/info");
    }

    private static String hostOf(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    String getReportHost() {
        return hostOf(getReportUrl());
    }

    String getAgreementHost() {
        return hostOf(getAgreementUrl());
    }

    boolean isNdkSupport() {
        return config.isNdkSupport();
    }

    boolean isAgreementApiEnabled() {
        return config.isAgreementApiEnabled();
    }

    boolean isAgreementPopupEnabled() {
        return config.isAgreementPopupEnabled();
    }

    boolean isAgreementMoreInfo() {
        return config.isAgreementMoreInfo();
    }

    boolean isMinimalInfoSendUse() {
        return config.isMinimalInfoSendUse();
    }

    int getLogcatLineLimit() {
        return config.getLogcatLineLimit();
    }

    CrashReportConfig getConfigCopy() {
        return config.clone();
    }

    String getParam(String key, String defaultValue) {
        return config.getParam(key, defaultValue);
    }

    /**
     * A key that was never stored reads as "".
     */
    String getPref(String key) {
        return prefs.getString(key, "");
    }

    /**
     * commit writes to disk before returning, so a value stored while a crash is being handled is
     * not lost if the process ends right after.
     */
    void putPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    void removePref(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * The empty default set is only read here, never changed.
     */
    boolean isIgnoreCrash(String fileName) {
        return prefs.getStringSet(KEY_IGNORED, new HashSet<String>()).contains(fileName);
    }

    void addIgnoreCrash(String fileName) {
        updateIgnoreCrash(fileName, true);
    }

    void removeIgnoreCrash(String fileName) {
        updateIgnoreCrash(fileName, false);
    }

    /**
     * Synchronized so two callers cannot both read the old set and overwrite each other's change;
     * the set is copied first because Android forbids changing the set returned by getStringSet.
     */
    private synchronized void updateIgnoreCrash(String fileName, boolean ignore) {
        Set<String> ignored = new HashSet<>(prefs.getStringSet(KEY_IGNORED, new HashSet<String>()));
        if (ignore) {
            ignored.add(fileName);
        } else {
            ignored.remove(fileName);
        }
        // Adding a name already present or removing one that is absent still rewrites the same
        // set.
        prefs.edit().putStringSet(KEY_IGNORED, ignored).commit();
    }

    boolean didCrashOnLastSession() {
        return crashedLastSession;
    }

    /**
     * Written at once, because the process may end right after a crash.
     */
    void setDidCrashOnLastSession(boolean crashed) {
        prefs.edit().putBoolean(KEY_DID_CRASH, crashed).commit();
    }

    boolean isSendButtonFlag() {
        return prefs.getBoolean(KEY_SEND_BUTTON, false);
    }

    void setSendButtonFlag(boolean flag) {
        // This flag and the two setters after it are written in the background with apply, unlike
        // the commit-based writes above.
        prefs.edit().putBoolean(KEY_SEND_BUTTON, flag).apply();
    }

    boolean isAlwaysAgreement() {
        return prefs.getBoolean(KEY_ALWAYS_AGREE, false);
    }

    void setAlwaysAgreement(boolean agree) {
        prefs.edit().putBoolean(KEY_ALWAYS_AGREE, agree).apply();
    }

    String getPreviousNetworkInfo() {
        return prefs.getString(KEY_NETWORK_INFO, "");
    }

    void setPreviousNetworkInfo(String info) {
        prefs.edit().putString(KEY_NETWORK_INFO, info).apply();
    }

    /**
     * "wifi", "mobile", "disconnected", or "unknown" for any other network or before the reporter
     * started.
     */
    static String getNetworkType() {
        if (appContext == null) {
            return "unknown";
        }
        try {
            // A RuntimeException here, such as a SecurityException when the app lacks
            // network-state permission, is logged and ends in "unknown".
            ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "disconnected";
            }
            // Any other connected type, such as ethernet, falls through to "unknown".
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
        } catch (RuntimeException e) {
            CrashLogger.error("Failed to read network state. Exception message : " + e.getMessage());
        }
        return "unknown";
    }
}
