/*
 * Mutable holder of reporter settings, with defaults set at the fields. The setters store values
 * as given, except setServerUrl, which turns null into "". Params form a string map read with a
 * default chosen by the caller, and clone gives a copy that has its own params map.
 */
package net.zalvovan.crash;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the host hands to CrashReporter.initialize. The server URL is the base of every upload
 * address; with none set, nothing is stored or sent. Params are the server-given switches
 * ("networklog_count", "console_udp", "console_file", "heartbeat_url").
 */
public class CrashReportConfig implements Cloneable {
    private String serverUrl = "";
    private boolean ndkSupport = true;
    private boolean logcatLogReporting = false;
    private int logcatLineLimit = 200;
    private boolean agreementApiEnabled = true;
    private boolean agreementPopupEnabled = true;
    private boolean agreementMoreInfo = true;
    private boolean minimalInfoSendUse = true;
    private String unityScriptingBackend = "";
    private HashMap<String, String> params = new HashMap<>();

    public CrashReportConfig() {
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        // Because null becomes "", getServerUrl never returns null, and an empty check alone shows
        // that no server is set.
        this.serverUrl = serverUrl == null ? "" : serverUrl;
    }

    public boolean isNdkSupport() {
        return ndkSupport;
    }

    public void setNdkSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    public void setLogcatLogReporting(boolean logcatLogReporting) {
        this.logcatLogReporting = logcatLogReporting;
    }

    public int getLogcatLineLimit() {
        return logcatLineLimit;
    }

    public void setLogcatLineLimit(int logcatLineLimit) {
        // Stored with no range check, so zero or a negative number is kept as given.
        this.logcatLineLimit = logcatLineLimit;
    }

    public boolean isAgreementApiEnabled() {
        return agreementApiEnabled;
    }

    public void setAgreementApiEnabled(boolean enabled) {
        this.agreementApiEnabled = enabled;
    }

    public boolean isAgreementPopupEnabled() {
        return agreementPopupEnabled;
    }

    public void setAgreementPopupEnabled(boolean enabled) {
        this.agreementPopupEnabled = enabled;
    }

    public boolean isAgreementMoreInfo() {
        return agreementMoreInfo;
    }

    public void setAgreementMoreInfo(boolean moreInfo) {
        this.agreementMoreInfo = moreInfo;
    }

    public boolean isMinimalInfoSendUse() {
        return minimalInfoSendUse;
    }

    public void setMinimalInfoSendUse(boolean use) {
        this.minimalInfoSendUse = use;
    }

    public String getUnityScriptingBackend() {
        return unityScriptingBackend;
    }

    public void setUnityScriptingBackend(String backend) {
        // Unlike setServerUrl, this setter stores null as it is.
        this.unityScriptingBackend = backend;
    }

    public String getParam(String key, String defaultValue) {
        String value = params.get(key);
        // A key stored with a null value also gives defaultValue, because HashMap.get returns null
        // in both cases.
        return value == null ? defaultValue : value;
    }

    public void setParam(String key, String value) {
        // Setting the same key again replaces the earlier value.
        params.put(key, value);
    }

    /**
     * A copy whose later changes do not reach the reporter, and the other way round.
     */
    @Override
    public CrashReportConfig clone() {
        try {
            // super.clone copies fields shallowly. The Strings and primitives can be shared, but
            // params is mutable, so the copy gets its own map and a later setParam on either
            // object does not reach the other.
            CrashReportConfig copy = (CrashReportConfig) super.clone();
            copy.params = new HashMap<>(params);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable, and AssertionError marks it
            // as unreachable.
            throw new AssertionError(e);
        }
    }
}
