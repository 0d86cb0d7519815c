package net.zalvovan.crash.impl;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests the crash reporter makes to its server. HTTP calls return at once and answer
 * through the callback; console lines go out as UDP datagrams.
 */
class CrashApi {

    static void send(String url, String method, byte[] data, Map<String, String> headers, HttpClient.HttpCallback callback) {
        HttpClient.request(url, method, data, headers, callback);
    }

    /**
     * Crash reports are sent as they are stored; the content type follows the format unless the
     * headers already name one.
     */
    static void send(String url, boolean isFlatbuffers, byte[] data, Map<String, String> headers, HttpClient.HttpCallback callback) {
        Map<String, String> all = new HashMap<>(headers);
        if (!all.containsKey("Content-Type")) {
            all.put("Content-Type", isFlatbuffers ? "application/x-flatbuffers" : "application/json");
        }
        send(url, "POST", data, all, callback);
    }

    /**
     * Uploads a stored console log file as plain text.
     */
    static void send(String url, File file) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        headers.put("X-Crash-File-Name", file.getName());
        send(url, "POST", CrashUtils.FileUtils.readBytes(file), headers, null);
    }

    /**
     * One logcat line as the datagram [gameCode, "android", userId, line].
     */
    static void sendConsoleLog(String host, int port, String line, String gameCode, String userId) {
        try {
            byte[] payload = new JSONArray().put(gameCode).put("android").put(userId).put(line).toString().getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName(host), port);
            ConsoleLogSender.send(new DatagramSocket(), packet, true);
        } catch (IOException e) {
            CrashLogger.error("Failed to send console log. Exception message : " + e.getMessage());
        }
    }

    /**
     * Asks whether the user agreed to crash reporting; the answer is {"errorCode": 0} when agreed
     * and 30001 when not.
     */
    static void getAgreement(String url, String userNo, String gameCode, HttpClient.HttpCallback callback) {
        String query = Uri.parse(url).buildUpon()
                .appendQueryParameter("gameCode", gameCode)
                .appendQueryParameter("userNo", userNo)
                .build().toString();
        send(query, "GET", null, null, callback);
    }

    static void updateAgreement(String url, String userNo, String gameCode, boolean agree, HttpClient.HttpCallback callback) {
        try {
            JSONObject body = new JSONObject().put("gameCode", gameCode).put("userNo", userNo).put("agree", agree);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            send(url, "POST", body.toString().getBytes("UTF-8"), headers, callback);
        } catch (JSONException | IOException e) {
            CrashLogger.error("Failed to build agreement request. Exception message : " + e.getMessage());
        }
    }
}
