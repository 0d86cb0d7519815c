/*
 * Stand-in for the log servers: the log collector (POST {logUrl}/, gzip form "body=<envelope JSON>", answers OK, or
 * RETRY while overloaded), the log-context registry ({logContextUrl}/logcontext and /logcontextOne; the keys come back
 * AES/CBC-encrypted with the key and IV it hands out as the constants logKey1/logIv1) and the monitoring-log intake
 * (HTTPS POST {monitoringLogUrl}, NDJSON, Authorization "BASIC <monitoringLogAuth>"). Part of PlatformServer.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LogEndpoints implements PlatformServer.Endpoints {
  private static final Map<PlatformServer, LogEndpoints> BY_SERVER = new ConcurrentHashMap<>();
  private static final int POSTFIX = 1;

  /** The log envelopes stored, in the order received. */
  public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
  /** The log contexts registered, by context key. */
  public final Map<String, JSONObject> contexts = new ConcurrentHashMap<>();
  /** The monitoring log lines received. */
  public final List<JSONObject> monitoringLogs = new CopyOnWriteArrayList<>();
  /** While positive the collector is overloaded: each envelope is answered RETRY, unstored, and counts it down. */
  public final AtomicInteger busy = new AtomicInteger();

  private final byte[] key = random(16);
  private final byte[] iv = random(16);
  private final String monitoringAuth = Base64.getEncoder().encodeToString(("nml:" + PlatformServer.newToken()).getBytes(StandardCharsets.UTF_8));

  /** This server's log endpoints. */
  public static LogEndpoints of(PlatformServer server) {
    return BY_SERVER.get(server);
  }

  @Override
  public void register(PlatformServer server) {
    BY_SERVER.put(server, this);
    server.constants.put("logUrl", server.url() + "/log");
    server.constants.put("logContextUrl", server.url() + "/log");
    server.constants.put("logKey" + POSTFIX, Base64.getEncoder().encodeToString(key));
    server.constants.put("logIv" + POSTFIX, Base64.getEncoder().encodeToString(iv));
    server.constants.put("monitoringLogUrl", server.httpsUrl() + "/monitoring/log");
    server.constants.put("monitoringLogAuth", monitoringAuth);
    server.route("POST", "/log/", this::collect);
    server.route("POST", "/log/logcontext", this::logContexts);
    server.route("POST", "/log/logcontextOne", this::logContext);
    server.route("POST", "/monitoring/log", this::monitoring);
  }

  private Reply collect(Request r) throws Exception {
    String text = r.text();
    if (!text.startsWith("body=")) {
      return Reply.text(400, "no body field");
    }
    // The SDK does not URL-encode the JSON, so it is read as it stands.
    JSONObject envelope = new JSONObject(text.substring("body=".length()));
    JSONArray entries = envelope.getJSONArray("I_LogDes");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (!entry.has("I_LogId") || !entry.has("I_LogDetailId")) {
        return Reply.text(400, "log without I_LogId/I_LogDetailId");
      }
    }
    if (busy.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
      return Reply.text(200, "RETRY");
    }
    logs.add(envelope);
    return Reply.text(200, "OK");
  }

  /** Both contexts: 1 both stored, -1 only the game one, -2 only the platform one, -3 neither. */
  private Reply logContexts(Request r) throws Exception {
    JSONObject body = r.json();
    boolean game = store(body, "logContextGameKey", "logContextGameValue");
    boolean platform = store(body, "logContextPlatformKey", "logContextPlatformValue");
    JSONObject reply = new JSONObject().put("resultCode", game ? (platform ? 1 : -1) : (platform ? -2 : -3)).put("postfix", POSTFIX);
    if (game) {
      reply.put("logContextGameKey", encrypt(body.getString("logContextGameKey")));
    }
    if (platform) {
      reply.put("logContextPlatformKey", encrypt(body.getString("logContextPlatformKey")));
    }
    return Reply.json(200, reply);
  }

  /** One context: 1 stored, -4 refused. */
  private Reply logContext(Request r) throws Exception {
    JSONObject body = r.json();
    if (!store(body, "logContextKey", "logContextValue")) {
      return Reply.json(200, new JSONObject().put("resultCode", -4));
    }
    return Reply.json(200, new JSONObject().put("resultCode", 1).put("postfix", POSTFIX)
        .put("logContextKey", encrypt(body.getString("logContextKey"))));
  }

  private boolean store(JSONObject body, String keyName, String valueName) {
    String contextKey = body.optString(keyName, "");
    JSONObject value = body.optJSONObject(valueName);
    if (contextKey.isEmpty() || value == null || !body.has("sdkVersion")) {
      return false;
    }
    contexts.put(contextKey, value);
    return true;
  }

  private String encrypt(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private Reply monitoring(Request r) throws Exception {
    if (!("BASIC " + monitoringAuth).equals(r.header("Authorization"))) {
      return Reply.text(401, "unauthorized");
    }
    int count = 0;
    for (String line : r.text().split("\n")) {
      if (!line.isBlank()) {
        monitoringLogs.add(new JSONObject(line));
        count++;
      }
    }
    return Reply.json(200, new JSONObject().put("received", count));
  }

  private static byte[] random(int size) {
    byte[] bytes = new byte[size];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }
}
