/*
 * Stand-in for the game's platform servers (the gateway and every kit's server): one local HTTP server on 127.0.0.1 with a
 * free port, for the tests and for the host stand-in. It is not the real service: it keeps its state in memory (players,
 * device keys, tokens, channel links, what the kits send) and computes each answer from the request and that state.
 *
 * Each area adds its endpoints in a class of its own that implements Endpoints, listed once in AREAS below. Its register()
 * adds routes with route(method, pathRegex, handler) and the constants it serves (every *Url key points back here).
 */
package com.zalvovan.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class PlatformServer {
  /** The areas' endpoints, registered in this order. */
  private static List<Endpoints> areas() {
    return List.of(new GatewayEndpoints(), new EmailAuthEndpoints(), new AuthEndpoints(), new LogEndpoints(),
        new KitEndpoints(), new WebViewEndpoints(), new TosEndpoints(), new TwitterEndpoints(), new IapEndpoints(),
        new ContentsEndpoints());
  }

  public interface Endpoints {
    void register(PlatformServer server);
  }

  public interface Handler {
    Reply handle(Request request) throws Exception;
  }

  /** A player as the auth server keeps it. */
  public static final class Player {
    public final String playerId;
    public volatile String deviceKey;
    public volatile String accessToken;
    public volatile String gameRegion = "asia";
    public volatile String joinedCountryCode;
    public volatile boolean withdrawn;
    /** Channel key name (such as "twitterKey") to the channel's user id. */
    public final Map<String, String> channels = new ConcurrentHashMap<>();

    Player(String playerId) {
      this.playerId = playerId;
    }

    public JSONObject toJson() throws Exception {
      JSONObject json = new JSONObject();
      json.put("playerId", playerId);
      json.put("deviceKey", deviceKey);
      json.put("gameRegion", gameRegion);
      json.put("joinedCountryCode", joinedCountryCode);
      for (Map.Entry<String, String> e : channels.entrySet()) {
        json.put(e.getKey(), e.getValue());
      }
      return json;
    }
  }

  public static final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Headers headers;
    public final byte[] body;
    public final Matcher match;

    Request(String method, String path, Map<String, String> query, Headers headers, byte[] body, Matcher match) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.headers = headers;
      this.body = body;
      this.match = match;
    }

    public String group(int i) {
      return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
    }

    public String header(String name) {
      return headers.getFirst(name);
    }

    public String text() {
      return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() throws Exception {
      return new JSONObject(text());
    }

    /** The body as application/x-www-form-urlencoded fields. */
    public Map<String, String> form() {
      return parseQuery(text());
    }
  }

  public static final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    public static Reply text(int status, String text) {
      return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(int status, JSONObject json) {
      return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The platform's answer shape: {"errorCode":0,"errorMessage":"","resultData":{...}}. */
    public static Reply ok(JSONObject resultData) throws Exception {
      return json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "").put("resultData", resultData));
    }

    public static Reply error(int status, int errorCode, String errorMessage) throws Exception {
      return json(status, new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage));
    }
  }

  private static final class Route {
    final String method;
    final Pattern path;
    final Handler handler;

    Route(String method, Pattern path, Handler handler) {
      this.method = method;
      this.path = path;
      this.handler = handler;
    }
  }

  private final HttpServer http;
  private HttpsServer https;
  private final List<Route> routes = new CopyOnWriteArrayList<>();
  /** The game this server knows; constants and sign-in refuse another game code. */
  public volatile String gameCode;
  /** What the gmc2 constants answer serves, besides the request's own values. */
  public final Map<String, String> constants = new ConcurrentHashMap<>();
  public final Map<String, Player> players = new ConcurrentHashMap<>();
  /** "METHOD /path?query" of each request received, in order. */
  public final List<String> received = new CopyOnWriteArrayList<>();

  private PlatformServer(String gameCode) throws IOException {
    this.gameCode = gameCode;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "platform-server");
      t.setDaemon(true);
      return t;
    }));
    http.createContext("/", this::serve);
    for (Endpoints area : areas()) {
      area.register(this);
    }
  }

  public static PlatformServer start(String gameCode) throws IOException {
    PlatformServer server = new PlatformServer(gameCode);
    server.http.start();
    return server;
  }

  /** http://127.0.0.1:port, the gateway and the root of every *Url constant. */
  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** https://127.0.0.1:port, the same routes over TLS with StubTls's certificate; started on the first call. */
  public synchronized String httpsUrl() {
    try {
      if (https == null) {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StubTls.context()));
        https.setExecutor(http.getExecutor());
        https.createContext("/", this::serve);
        https.start();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return "https://127.0.0.1:" + https.getAddress().getPort();
  }

  public synchronized void stop() {
    http.stop(0);
    if (https != null) {
      https.stop(0);
    }
  }

  public void route(String method, String pathRegex, Handler handler) {
    routes.add(new Route(method, Pattern.compile(pathRegex), handler));
  }

  public Player player(String playerId) {
    return players.computeIfAbsent(playerId, Player::new);
  }

  public static String newToken() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public static Map<String, String> parseQuery(String raw) {
    Map<String, String> map = new ConcurrentHashMap<>();
    if (raw == null || raw.isEmpty()) {
      return map;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      map.put(key, value);
    }
    return map;
  }

  private void serve(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getRawPath();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      received.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
      byte[] body = readAll(exchange.getRequestBody());
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
      }
      reply = Reply.error(404, 404, "no route for " + method + " " + path);
      for (Route route : routes) {
        Matcher m = route.path.matcher(path);
        if (route.method.equals(method) && m.matches()) {
          reply = route.handler.handle(new Request(method, path, parseQuery(rawQuery), exchange.getRequestHeaders(), body, m));
          break;
        }
      }
    } catch (Exception e) {
      reply = Reply.text(500, String.valueOf(e));
    }
    exchange.getResponseHeaders().set("Content-Type", reply.contentType);
    exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply.body);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
