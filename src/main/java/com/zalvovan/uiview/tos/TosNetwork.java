/*
 * Sends one agreement request through HttpAsyncTask. The agreement is stored on the device only
 * when the request succeeds and the server answers errorCode 0; every other outcome is only
 * logged.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The terms-of-service kit's server calls.
 */
public class TosNetwork {
    private static final String TAG = TosNetwork.class.getSimpleName();

    /**
     * Registers the player's location-info (LBS) agreement: POST agreementUrl with the form fields playerId, gameCode
     * and agreementType=LBS and the player's game token. On the answer errorCode 0 the server's agreement is kept
     * (TosDataManager.setServerLBSAgreement).
     */
    public static void registerLBSAgreement(String agreementUrl, final String playerID, String gameCode, String gameToken) {
        HttpAsyncTask task = new HttpAsyncTask(agreementUrl, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("GameCode", gameCode);
        task.addHeader("AccessToken", gameToken);
        Map<String, String> params = new HashMap<>();
        params.put("playerId", playerID);
        params.put("gameCode", gameCode);
        params.put("agreementType", "LBS");
        // The listener runs when the answer arrives. playerID is final so that the callback can
        // store it.
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                Log.d(TAG, "registerLBSAgreement: " + result + " " + content);
                try {
                    // A null body becomes the empty string, which makes the JSONObject constructor
                    // throw, so that answer reaches the failure log below.
                    JSONObject answer = new JSONObject(content == null ? "" : content);
                    // The default -1 means an answer with no errorCode counts as a failure, just
                    // like a nonzero one.
                    if (result.isSuccess() && answer.optInt("errorCode", -1) == 0) {
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        TosDataManager.setServerLBSAgreement(context, playerID);
                        // The return skips the failure log. A JSON error and a rejected answer
                        // both fall through to it.
                        return;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "registerLBSAgreement: " + e);
                }
                Log.w(TAG, "registerLBSAgreement failed: " + result + " " + content);
            }
        });
    }
}
