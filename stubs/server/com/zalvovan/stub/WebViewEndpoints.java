/*
 * Stand-in for the web-view kit's servers: the pages its screens load (game guide, coupon events, customer support,
 * self-certification, real-name auth instructions and a common test page) and the real-name auth judge/report API
 * (the game-info lookup of the in-page "run" link is KitEndpoints'). Part of PlatformServer. Pages are plain HTML computed from the request.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class WebViewEndpoints implements PlatformServer.Endpoints {
  private PlatformServer server;
  /** Players whose real-name auth the report call has completed. */
  final Set<String> authenticated = ConcurrentHashMap.newKeySet();

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    String url = server.url();
    server.constants.put("gameGuideUrl", url + "/gameguide");
    server.constants.put("couponUrl", url + "/coupon");
    server.constants.put("consultUrl", url + "/consult");
    server.constants.put("selfCertificationUrl", url + "/selfcert");
    server.constants.put("china_rnauth_url", url + "/rnauth");
    server.constants.put("aos_rnauth", "true");
    server.route("GET", "/gameguide/([^/]+)", r -> page("Game guide", "game " + r.group(1)));
    server.route("GET", "/coupon/coupon/events", this::coupon);
    server.route("GET", "/consult", r -> page("Customer support",
        r.query.getOrDefault("urlparam", "") + " for " + r.query.getOrDefault("userId", "")));
    server.route("POST", "/selfcert/s3/mobileSelfAuth", this::selfCertification);
    server.route("GET", "/selfcert/(catchMobileSelfAuthComplete|catchMobileSelfAuthError)", r -> page("Self-certification", r.group(1)));
    server.route("POST", "/rnauth/judge/login/([^/]+)", this::judge);
    server.route("POST", "/rnauth/report/execute/([^/]+)", this::report);
    server.route("GET", "/rnauth/page/([^/]+)", r -> page("Real-name auth", "player " + r.group(1)));
    server.route("GET", "/page/([^/]+)", this::commonPage);
  }

  private Reply coupon(Request r) {
    Map<String, String> cookies = cookies(r.header("Cookie"));
    return page("Coupon", "coupons of " + cookies.getOrDefault("userId", "nobody"));
  }

  private Reply selfCertification(Request r) {
    Map<String, String> form = r.form();
    boolean ok = isSignedIn(form.get("playerId"), form.get("gameToken"));
    String next = server.url() + "/selfcert/" + (ok ? "catchMobileSelfAuthComplete" : "catchMobileSelfAuthError");
    return page("Self-certification", "<a id=\"done\" href=\"" + next + "\">" + form.get("playerId") + "</a>");
  }

  /** Instructions are pending until the player's auth was reported; the page of the first one is here. */
  private Reply judge(Request r) throws Exception {
    String playerId = r.group(1);
    if (!server.gameCode.equals(r.header("GameCode")) || !"user".equals(r.json().optString("userType"))) {
      return Reply.error(400, 400, "bad judge request");
    }
    JSONArray instructions = new JSONArray();
    if (!authenticated.contains(playerId)) {
      instructions.put(new JSONObject().put("ruleName", "realname").put("url", server.url() + "/rnauth/page/" + playerId));
    }
    return Reply.ok(new JSONObject().put("traceId", "trace-" + playerId).put("instructions", instructions));
  }

  private Reply report(Request r) throws Exception {
    JSONObject body = r.json();
    if (!("trace-" + r.group(1)).equals(body.optString("traceId"))) {
      return Reply.error(400, 400, "unknown trace " + body.optString("traceId"));
    }
    authenticated.add(r.group(1));
    return Reply.ok(new JSONObject().put("ruleName", body.optString("ruleName")));
  }

  /** A page with the in-page links and the "native" bridge calls the web view handles. */
  private Reply commonPage(Request r) {
    String scheme = "nm" + server.gameCode + "://nmwebview/";
    String name = r.group(1);
    return page(name, String.join("<br>",
        "<a href=\"" + scheme + "show?url=" + server.url() + "/page/shown\">show</a>",
        "<a href=\"" + scheme + "run?gamecode=" + name + "\">run</a>",
        "<a href=\"" + scheme + "purchase?productCode=" + name + "_item\">purchase</a>",
        "<a href=\"" + scheme + "reward?callback=rewarded\">reward</a>",
        "<a href=\"" + scheme + "copy?text=" + name + "\">copy</a>",
        "<a href=\"" + scheme + "paste?callback=pasted\">paste</a>",
        "<a href=\"market://details?id=com.zalvovan." + name + "\">market</a>",
        "<button onclick=\"alert(window.native.getUserData())\">data</button>",
        "<button onclick=\"window.native.close()\">close</button>"));
  }

  private boolean isSignedIn(String playerId, String token) {
    Player player = playerId == null ? null : server.players.get(playerId);
    return player != null && player.accessToken != null && player.accessToken.equals(token);
  }

  static Map<String, String> cookies(String header) {
    Map<String, String> map = new ConcurrentHashMap<>();
    if (header != null) {
      for (String part : header.split(";")) {
        int eq = part.indexOf('=');
        if (eq > 0) {
          map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
      }
    }
    return map;
  }

  static Reply page(String title, String body) {
    String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
        + "</body></html>";
    return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }
}
