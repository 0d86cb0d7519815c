package com.zalvovan.uiview.tos;

import com.zalvovan.core.LogImpl;

import java.util.Map;

/**
 * The terms-of-service kit's platform logs, sent through the log kit.
 */
public class TosLog {
    public static void send(int logId, int logDetailId, Map<String, Object> logDescription) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDescription);
    }
}
