/*
 * Stand-in for the crash report server (test scope): the HTTP endpoints the crash reporter calls
 * (report, minimal report, app-load log, latency log, agreement, info page, console file) and one
 * UDP port for heartbeats and console lines, all on 127.0.0.1 with free ports. State lives in
 * memory; every answer is computed from the request and that state.
 */
package com.zalvovan.stub.crash;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each HTTP request under /crash/ is gunzipped when its content-encoding header is gzip, recorded,
 * and answered while holding the instance lock, so tests can read it back through at(). A body
 * that fails to parse, a missing game-code header or an unknown path gives status 400 with a JSON
 * error, and the request is still recorded whenever its body could be decoded. A daemon thread
 * appends each UDP datagram as UTF-8 text until stop() closes the socket. start() must run before
 * url(), udpPort() or stop(). setConsoleTracking() and agreement POSTs change what later app-load
 * and agreement requests get back.
 */
public class CrashServer {

    /** One request as the server took it: path, headers (names in lower case) and plain body. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String path, Map<String, String> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }

    private final List<Received> received = new ArrayList<>();
    private final List<String> datagrams = new ArrayList<>();
    private final Set<String> agreed = new HashSet<>();
    private final Map<String, String> consoleTracking = new HashMap<>();
    private HttpServer http;
    private DatagramSocket udp;

    public CrashServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given HTTP port, or on a free one for 0. */
    public CrashServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/crash/", this::handle);
        http.start();
        udp = new DatagramSocket(0, loopback);
        Thread receiver = new Thread(this::receive, "crash-server-udp");
        receiver.setDaemon(true);
        receiver.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Requests taken so far at the given path, oldest first. */
    public synchronized List<Received> at(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    public synchronized List<String> datagrams() {
        return new ArrayList<>(datagrams);
    }

    /** The mode ("realtime" or "file") that app-load answers for this game announce. */
    public synchronized void setConsoleTracking(String gameCode, String mode) {
        consoleTracking.put(gameCode, mode);
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                synchronized (this) {
                    datagrams.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        byte[] raw = readAll(exchange.getRequestBody());
        int status = 200;
        String answer;
        try {
            String body = "gzip".equals(headers.get("content-encoding"))
                    ? new String(readAll(new GZIPInputStream(new ByteArrayInputStream(raw))), StandardCharsets.UTF_8)
                    : new String(raw, StandardCharsets.UTF_8);
            synchronized (this) {
                received.add(new Received(path, headers, body));
                answer = answer(exchange, path, headers, body);
            }
        } catch (JSONException | IOException e) {
            status = 400;
            answer = "{\"errorCode\":400,\"errorMessage\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(HttpExchange exchange, String path, Map<String, String> headers, String body) throws JSONException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/crash/report":
            case "/crash/minimal":
                if (!headers.containsKey("x-crash-game-code")) {
                    throw new JSONException("no game code");
                }
                new JSONObject(body);
                return ok().toString();
            case "/crash/appload": {
                String mode = consoleTracking.get(new JSONObject(body).getString("gameCd"));
                if (mode != null) {
                    exchange.getResponseHeaders().add("Console-Tracking", mode);
                }
                return ok().toString();
            }
            case "/crash/latency":
                new JSONObject(body).getJSONArray("data");
                return ok().toString();
            case "/crash/agreement":
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject update = new JSONObject(body);
                    String key = update.getString("gameCode") + "/" + update.getString("userNo");
                    if (update.getBoolean("agree")) {
                        agreed.add(key);
                    } else {
                        agreed.remove(key);
                    }
                    return ok().toString();
                }
                if (agreed.contains(query.get("gameCode") + "/" + query.get("userNo"))) {
                    return ok().toString();
                }
                return new JSONObject().put("errorCode", 30001).put("errorMessage", "not agreed").toString();
            case "/crash/info":
                return "<html><body>Crash report contents (" + query.get("lcLocale") + ")</body></html>";
            default:
                if (path.startsWith("/crash/console/")) {
                    return ok().put("bytes", body.length()).toString();
                }
                throw new JSONException("unknown path " + path);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
