/*
 * Assembles the request headers for one upload. A Builder collects string values and a content
 * type, and build wraps it. buildHeaders then emits a fixed OS header and each value that is set,
 * adding the crash type and time for crash logs or a gzip encoding for common logs.
 */
package net.zalvovan.crash.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers of an upload. Crash logs carry the crash type and time; common logs (app load,
 * latency) carry gzip bodies. Values that were never set are left out.
 */
class ReportHeaders {

    /**
     * Each constant's MIME string becomes the Content-Type header.
     */
    enum ContentType {
        Json("application/json"),
        FlatbuffersV1("application/x-flatbuffers; version=1"),
        FlatbuffersV2("application/x-flatbuffers; version=2");

        private final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    enum LogType {
        CrashLog,
        CommonLog
    }

    /**
     * The Builder itself, not a copy: setting values on it after build changes the headers this
     * object produces.
     */
    private final Builder values;

    private ReportHeaders(Builder values) {
        this.values = values;
    }

    Map<String, String> buildHeaders(LogType logType) {
        // Insertion order is kept, so X-Crash-Os always comes first, then game code, app version,
        // session key, content type, and the log-type headers last.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Crash-Os", "android");
        putIfSet(headers, "X-Crash-Game-Code", values.gameCode);
        putIfSet(headers, "X-Crash-App-Version", values.appVersion);
        putIfSet(headers, "X-Crash-Session-Key", values.sessionKey);
        putIfSet(headers, "Content-Type", values.contentType == null ? null : values.contentType.mimeType);
        if (logType == LogType.CrashLog) {
            putIfSet(headers, "X-Crash-Type", values.crashType);
            putIfSet(headers, "X-Crash-Time", values.reportTime);
        } else {
            // Every common log is declared gzip-encoded, so its body must already be compressed.
            headers.put("Content-Encoding", "gzip");
        }
        return headers;
    }

    /**
     * Both null and "" count as not set.
     */
    private static void putIfSet(Map<String, String> headers, String name, String value) {
        if (value != null && !value.isEmpty()) {
            headers.put(name, value);
        }
    }

    static class Builder {
        private String gameCode;
        private String appVersion;
        private String crashType;
        private String reportTime;
        private String sessionKey;
        private ContentType contentType;

        Builder setGameCode(String gameCode) {
            this.gameCode = gameCode;
            return this;
        }

        Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        Builder setCrashTypeEnum(CrashConstants.CrashKind kind) {
            // The code is the ordinal plus one, so JAVA_UNCHECKED sends "1" and NDK sends "5".
            return setCrashTypeCode(CrashConstants.CrashKind.toCode(kind));
        }

        Builder setCrashTypeCode(int code) {
            return setCrashType(String.valueOf(code));
        }

        Builder setCrashType(String crashType) {
            this.crashType = crashType;
            return this;
        }

        Builder setReportTimeMillis(long time) {
            // The time is sent as a plain decimal count of milliseconds.
            return setReportDatetime(String.valueOf(time));
        }

        Builder setReportDatetime(String time) {
            this.reportTime = time;
            return this;
        }

        Builder setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        Builder setContentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        ReportHeaders build() {
            return new ReportHeaders(this);
        }
    }
}
