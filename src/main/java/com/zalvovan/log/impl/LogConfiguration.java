package com.zalvovan.log.impl;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;
import java.util.List;

/**
 * The Log kit's settings, read from the gateway constants: the log and log-context server URLs
 * ("logUrl", "logContextUrl"), the logs that are sent in diet form ("dietGameLog",
 * "dietPlatformLog": comma-separated "logId-logDetailId" pairs, none by default), and the Base64
 * AES key and IV pairs that the log-context server encrypts its answers with, chosen by the
 * answer's postfix ("logKey<postfix>", "logIv<postfix>").
 */
class LogConfiguration {
    private static String get(String key) {
        return SessionImpl.getInstance().getUrl(key);
    }

    static String getLogUrl() {
        return get("logUrl");
    }

    static String getLogContextUrl() {
        return get("logContextUrl");
    }

    private static List<String> dietLogs(String key) {
        String value = get(key);
        return TextUtils.isEmpty(value) ? Arrays.<String>asList() : Arrays.asList(value.replace(" ", "").split(","));
    }

    static boolean isDietGameLog() {
        return !dietLogs("dietGameLog").isEmpty();
    }

    static boolean isDietPlatformLog() {
        return !dietLogs("dietPlatformLog").isEmpty();
    }

    static boolean isDietGameLog(int logId, int logDetailId) {
        return dietLogs("dietGameLog").contains(logId + "-" + logDetailId);
    }

    static boolean isDietPlatformLog(int logId, int logDetailId) {
        return dietLogs("dietPlatformLog").contains(logId + "-" + logDetailId);
    }

    /** The Base64 IV for this postfix, "" if unknown. */
    static String getIV(int postfix) {
        String iv = get("logIv" + postfix);
        return iv == null ? "" : iv;
    }

    /** The Base64 key for this postfix, "" if unknown. */
    static String getKey(int postfix) {
        String key = get("logKey" + postfix);
        return key == null ? "" : key;
    }
}
