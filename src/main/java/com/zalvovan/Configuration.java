/*
 * Static front for the SDK settings. Game code, zone, market, localized level and the log switch
 * are read from, or written to, the ConfigurationImpl singleton on every call. The SDK version,
 * major version and SDK type are fixed constants of this class.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The SDK's settings, read from res/xml/nmconfiguration.xml and the setters of ConfigurationImpl.
 */
public class Configuration {
    private static final String SDK_VERSION = "4.7.1.2";
    private static final String MAJOR_VERSION = "4.7.1";
    private static final String SDK_TYPE = "Android";

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    public static String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    /**
     * Log checks this on every message, so a setUseLog change applies from the next message on.
     */
    public static boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static String getSDKType() {
        return SDK_TYPE;
    }
}
