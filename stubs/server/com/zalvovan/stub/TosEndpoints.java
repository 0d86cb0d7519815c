/*
 * Stand-in for the terms-of-service kit's servers: the location-info (LBS) agreement at agreementUrl, the terms pages
 * under termsOfServiceUrl, the children's privacy page and the buy-limit page at buyLimitUrl, which keeps each player's
 * buy-limit level. Part of PlatformServer. A page answers the kit by navigating to nm<gameCode>://nmwebview/...
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TosEndpoints implements PlatformServer.Endpoints {
  /** How long a buy-limit level holds after the player answers the page. */
  private static final long BUY_LIMIT_TERM_MS = 30L * 24 * 60 * 60 * 1000;

  private PlatformServer server;
  /** "gameCode/playerId" to the time of the player's LBS agreement. */
  private final Map<String, Long> lbsAgreements = new ConcurrentHashMap<>();
  /** "gameCode/playerId" to the parent's address of the children's privacy consent. */
  private final Map<String, String> parentConsents = new ConcurrentHashMap<>();
  /** "gameCode/playerId" to {level, expire (ms)}. */
  private final Map<String, long[]> buyLimits = new ConcurrentHashMap<>();

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    server.constants.put("agreementUrl", server.url() + "/tos/agreement");
    server.constants.put("termsOfServiceUrl", server.url() + "/tos");
    server.constants.put("buyLimitUrl", server.url() + "/tos/buylimit");
    server.route("POST", "/tos/agreement", this::agreement);
    server.route("GET", "/tos/(terms|personal|lbs/terms|lbs/personal)", this::terms);
    server.route("GET", "/tos/coppa", r -> parentConsents.containsKey(r.query.get("gameCode") + "/" + r.query.get("playerId"))
        ? next("coppa?status=4") : coppaPage(r.query, ""));
    server.route("POST", "/tos/coppa", this::coppa);
    server.route("GET", "/tos/buylimit", this::buyLimitPage);
    server.route("POST", "/tos/buylimit", this::buyLimit);
  }

  private Reply agreement(Request r) throws Exception {
    Map<String, String> form = r.form();
    Player player = server.players.get(form.getOrDefault("playerId", ""));
    if (!server.gameCode.equals(r.header("GameCode")) || !server.gameCode.equals(form.get("gameCode"))) {
      return Reply.error(400, 4004, "unknown game " + r.header("GameCode"));
    }
    if (player == null || player.accessToken == null || !player.accessToken.equals(r.header("AccessToken"))) {
      return Reply.error(403, 403, "access token does not match the player");
    }
    if (!"LBS".equals(form.get("agreementType"))) {
      return Reply.error(400, 400, "unknown agreement " + form.get("agreementType"));
    }
    long agreedAt = lbsAgreements.computeIfAbsent(server.gameCode + "/" + player.playerId, k -> System.currentTimeMillis());
    return Reply.ok(new JSONObject().put("playerId", player.playerId).put("agreementType", "LBS").put("agreedAt", agreedAt));
  }

  private Reply terms(Request r) {
    String what = r.group(1);
    String title = what.startsWith("lbs/") ? "Location information " + what.substring(4) : what;
    return html("Terms of " + r.query.getOrDefault("gameCode", ""), "<h1>" + title + "</h1><p>The " + title
        + " terms of the game " + r.query.getOrDefault("gameCode", "") + ".</p>");
  }

  private Reply coppaPage(Map<String, String> query, String error) {
    return html("Children's privacy", "<p>Players under 13 need a parent's consent.</p><p>" + error + "</p>"
        + "<form method=\"post\" action=\"/tos/coppa\">" + hidden(query, "gameCode") + hidden(query, "playerId")
        + "<input name=\"parentEmail\" type=\"email\"><button>Send</button></form>");
  }

  /** The parent's consent: status 4 (child and agreed) once a parent's address is given. */
  private Reply coppa(Request r) {
    Map<String, String> form = r.form();
    String email = form.getOrDefault("parentEmail", "");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      return coppaPage(form, "Enter the parent's e-mail address.");
    }
    parentConsents.put(form.get("gameCode") + "/" + form.get("playerId"), email);
    return next("coppa?status=4");
  }

  private Reply buyLimitPage(Request r) {
    long[] kept = buyLimits.get(r.query.get("gameCode") + "/" + r.query.get("playerId"));
    String current = kept == null ? "" : "<p>Your level: " + kept[0] + "</p>";
    return html("Purchase limit", current + "<form method=\"post\" action=\"/tos/buylimit\">" + hidden(r.query, "gameCode")
        + hidden(r.query, "playerId") + "<p>Your age: <input name=\"age\" type=\"number\"></p><button>OK</button></form>");
  }

  /** Keeps the level of the player's age (1: under 16, 2: under 20, 3: adult) for 30 days. */
  private Reply buyLimit(Request r) {
    Map<String, String> form = r.form();
    String playerId = form.getOrDefault("playerId", "");
    int age;
    try {
      age = Integer.parseInt(form.getOrDefault("age", ""));
    } catch (NumberFormatException e) {
      return html("Purchase limit", "<p>Enter your age.</p>");
    }
    if (!server.gameCode.equals(form.get("gameCode")) || !server.players.containsKey(playerId) || age < 0) {
      return html("Purchase limit", "<p>Unknown player or age.</p>");
    }
    long level = age < 16 ? 1 : age < 20 ? 2 : 3;
    long expire = System.currentTimeMillis() + BUY_LIMIT_TERM_MS;
    buyLimits.put(server.gameCode + "/" + playerId, new long[] {level, expire});
    return next("buylimit?level=" + level + "&expire=" + expire);
  }

  private static String hidden(Map<String, String> values, String name) {
    return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + values.getOrDefault(name, "").replace("\"", "") + "\">";
  }

  /** A page that goes on to nm<gameCode>://nmwebview/{path}. */
  private Reply next(String path) {
    String link = "nm" + server.gameCode + "://nmwebview/" + path;
    return html("Done", "<a id=\"next\" href=\"" + link + "\">Continue</a><script>location.href='" + link + "';</script>");
  }

  private static Reply html(String title, String body) {
    String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
        + "</body></html>";
    return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
  }
}
