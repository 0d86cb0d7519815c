/*
 * Builds a three-entry string map from the arguments and passes it to LogImpl's platform-log
 * sender under log id 6, detail 1; a null argument is stored as a null value.
 */
package com.zalvovan.log.impl;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a kit's new version as platform log 6/1 {kitName, version, gameCode}.
 */
public class CommonVersionLog {
    private static final int SDK_VERSION_LOG_ID = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, String> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION_LOG_ID, 1, params);
    }
}
