/*
 * Wraps a log entry as JSON in a Bundle and hands it to TransferManager, addressed from "Core" to
 * the kit named "Log". The action tells platform logs from game logs. Both public methods go
 * through send and differ only in that action.
 */
package com.zalvovan.core;

import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.plugin.Transfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends platform logs to the log kit (kit name "Log") through TransferManager.
 */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final String LOG_KIT_NAME = "Log";
    private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";
    private static final String ACTION_SEND_GAME_LOG = "log/send/game";

    /**
     * Created eagerly at class load, so getInstance needs no lock.
     */
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    private LogImpl() {
    }

    /**
     * Sends the game's log to the log kit, as sendPlatformLog does a platform log.
     */
    public void sendGameLog(int logId, int logDetailId, Map<String, ?> logDes) {
        send(ACTION_SEND_GAME_LOG, logId, logDetailId, logDes);
    }

    /**
     * Sends {"I_LogId":logId,"I_LogDetailId":detailId,"I_LogDes":{desc}} as the bundle value
     * "logDataJSON".
     */
    public void sendPlatformLog(int logId, int logDetailId, Map<String, ?> logDes) {
        send(ACTION_SEND_PLATFORM_LOG, logId, logDetailId, logDes);
    }

    private void send(String action, int logId, int logDetailId, Map<String, ?> logDes) {
        JSONObject logData = new JSONObject();
        try {
            logData.put("I_LogId", logId);
            logData.put("I_LogDetailId", logDetailId);
            // A null description becomes an empty object, so I_LogDes is always present.
            logData.put("I_LogDes", logDes == null ? new JSONObject() : new JSONObject(logDes));
        } catch (JSONException e) {
            Log.e(TAG, "sendPlatformLog: " + e);
            // On a JSON error nothing is sent.
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", logData.toString());
        // Delivery depends on a transfer kit registered under "Log", and this method does not look
        // at any outcome.
        TransferManager.getInstance().send(
                new Transfer.TransferMessage("Core", LOG_KIT_NAME, action, bundle));
    }
}
