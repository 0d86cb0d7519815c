package com.zalvovan.twitter;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The Twitter kit's platform logs: the kit version log (log 6/1) once per new version.
 */
public class TwitterLog {
    private static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, String> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, params);
    }
}
