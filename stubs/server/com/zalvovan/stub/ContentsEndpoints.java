/*
 * Stand-in for the servers of the web-view screens that make their own calls: the notice list and count, the promotion
 * list, the forum (official cafe id, notice-exist, the oven and forum pages) and the channel-connect reward page and
 * status. Part of PlatformServer. It keeps the notices, promotions, cafe, forum notices and rewards in memory and
 * computes each answer from them and from the request (its cookies, game code, player token and exposure history).
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContentsEndpoints implements PlatformServer.Endpoints {
  private static final Map<PlatformServer, ContentsEndpoints> BY_SERVER = new ConcurrentHashMap<>();
  private static final long DAY = 24 * 60 * 60 * 1000L;

  /** A notice; market null is shown in every market. */
  public static final class Notice {
    public final String title;
    public final String market;

    public Notice(String title, String market) {
      this.title = title;
      this.market = market;
    }
  }

  /** A promotion as the promotion server keeps it; type is IMAGE, HTML, LINK or PURCHASE. */
  public static final class Promotion {
    public final int seq;
    public final int location;
    public final int priority;
    public final String type;
    public volatile String exposureType = "PID";
    public volatile boolean todayEnable = true;
    public volatile long endDateTime = System.currentTimeMillis() + 7 * DAY;
    /** Shown at most this many times a day to one player (0: no limit), counted from the exposure history sent. */
    public volatile int dailyLimit;
    public volatile String productCode;

    public Promotion(int seq, int location, int priority, String type) {
      this.seq = seq;
      this.location = location;
      this.priority = priority;
      this.type = type;
    }
  }

  private PlatformServer server;
  public final List<Notice> notices = new CopyOnWriteArrayList<>();
  public final List<Promotion> promotions = new CopyOnWriteArrayList<>();
  public volatile String strokeColor = "#FF3366CC";
  public volatile boolean useDim = true;
  /** The game's official forum cafe, or null when it has none. */
  public volatile String officialCafeId = "1001";
  /** Notices posted in the official cafe; the intro forum shows while there is one. */
  public final List<String> forumNotices = new CopyOnWriteArrayList<>();
  /** Channel (e.g. "twitter") to its code in the connect link, for each channel that gives a reward. */
  public final Map<String, String> rewardChannels = new ConcurrentHashMap<>();
  /** Player id to channel to "R" (received) or "E" (expired). */
  public final Map<String, Map<String, String>> rewardStatus = new ConcurrentHashMap<>();

  public static ContentsEndpoints of(PlatformServer server) {
    return BY_SERVER.get(server);
  }

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    BY_SERVER.put(server, this);
    String url = server.url();
    server.constants.put("noticeUrl", url + "/notice");
    server.constants.put("webviewUrl", url + "/webview");
    server.constants.put("promotionUrl", url + "/promotion");
    server.constants.put("forumServerUrl", url + "/forumserver");
    server.constants.put("forumApiUrl", url + "/forumapi");
    server.constants.put("forumWebViewUrl", url + "/forum");
    server.constants.put("ovenUrl", url + "/oven");
    server.constants.put("forumIntroEnable", "true");
    server.constants.put("channel_connect_url", url + "/channelconnect");
    server.constants.put("channelViewConf",
        "{\"defaultPopupEnable\":true,\"guestPopupEnable\":true,\"maxDefaultPopupCount\":3}");
    server.route("GET", "/notice/([^/]+)/list", this::noticeList);
    server.route("POST", "/webview/mobileNotice/([^/]+)/getNoticeCount", this::noticeCount);
    server.route("POST", "/promotion/v1", this::promotionList);
    server.route("GET", "/promotion/page/(\\d+)", this::promotionPage);
    server.route("GET", "/forumserver/cafe/officialCafeId", this::cafeId);
    server.route("GET", "/forumapi/api/game/([^/]+)/information/exist", this::noticeExist);
    server.route("GET", "/oven", this::oven);
    server.route("GET", "/forum/([^/]+)", this::forumPage);
    server.route("GET", "/channelconnect/channelreward", this::rewardPage);
    server.route("GET", "/channelconnect/channelreward/status", this::rewardStatus);
    server.route("POST", "/channelconnect/channelreward/receive", this::receiveReward);
  }

  private String scheme() {
    return "nm" + server.gameCode + "://";
  }

  private Reply noticeList(Request r) {
    Map<String, String> cookies = WebViewEndpoints.cookies(r.header("Cookie"));
    StringBuilder body = new StringBuilder("<p>for " + cookies.getOrDefault("NS_PlayerID", "a guest") + "</p>");
    for (Notice notice : notices) {
      body.append("<p>").append(notice.title).append("</p>");
    }
    body.append("<a href=\"run://partnergame?packageName=com.zalvovan.partnergame\">Play the other game</a>");
    return WebViewEndpoints.page("Notices of " + r.group(1), body.toString());
  }

  /** {rtnCode, totalCount}: the notices of the form's marketType; an unknown game or no market is an error code. */
  private Reply noticeCount(Request r) throws Exception {
    String market = r.form().getOrDefault("marketType", "");
    int rtnCode = !server.gameCode.equals(r.group(1)) ? 404 : market.isEmpty() ? 400 : 0;
    long count = rtnCode != 0 ? 0 : notices.stream().filter(n -> n.market == null || n.market.equals(market)).count();
    return Reply.json(200, new JSONObject().put("rtnCode", rtnCode).put("totalCount", count));
  }

  /** The promotions of the request's location (all without one), ended ones and those over their daily limit left out. */
  private Reply promotionList(Request r) throws Exception {
    if (!server.gameCode.equals(r.header("GameCode"))) {
      return Reply.error(400, 4004, "unknown game " + r.header("GameCode"));
    }
    JSONObject request = r.json();
    long now = System.currentTimeMillis();
    JSONArray webviews = new JSONArray();
    for (Promotion p : promotions) {
      if (request.has("location") && request.getInt("location") != p.location || p.endDateTime < now
          || p.dailyLimit > 0 && shownToday(request.optJSONArray("exposureData"), p, now) >= p.dailyLimit) {
        continue;
      }
      webviews.put(new JSONObject().put("seq", p.seq).put("location", p.location).put("priority", p.priority)
          .put("type", p.type).put("exposureType", p.exposureType).put("todayEnable", p.todayEnable)
          .put("endDateTime", p.endDateTime).put("url", server.url() + "/promotion/page/" + p.seq));
    }
    JSONObject promotion = new JSONObject().put("webviews", webviews).put("exposedDate", now)
        .put("strokeColor", strokeColor).put("useDim", useDim);
    return Reply.json(200, new JSONObject().put("errorCode", 0).put("promotion", promotion));
  }

  /** How many of the dates the client sent for this promotion, under its exposure type's id, fall on today. */
  private static int shownToday(JSONArray exposureData, Promotion p, long now) throws Exception {
    String idKey = "CID".equals(p.exposureType) ? "characterId" : "playerId";
    LocalDate today = day(now);
    int count = 0;
    for (int i = 0; exposureData != null && i < exposureData.length(); i++) {
      JSONObject entry = exposureData.getJSONObject(i);
      JSONArray exposures = entry.has(idKey) ? entry.optJSONArray("exposures") : null;
      for (int j = 0; exposures != null && j < exposures.length(); j++) {
        JSONObject exposure = exposures.getJSONObject(j);
        JSONArray dates = exposure.optInt("seq") == p.seq ? exposure.optJSONArray("dates") : null;
        for (int k = 0; dates != null && k < dates.length(); k++) {
          count += day(dates.getLong(k)).equals(today) ? 1 : 0;
        }
      }
    }
    return count;
  }

  private static LocalDate day(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  private Reply promotionPage(Request r) {
    int seq = Integer.parseInt(r.group(1));
    Promotion p = promotions.stream().filter(x -> x.seq == seq).findFirst().orElse(null);
    if (p == null) {
      return Reply.text(404, "no promotion " + seq);
    }
    String body = "<p>" + p.type + " promotion " + seq + "</p>"
        + (p.productCode == null ? "" : "<a href=\"" + scheme() + "nmwebview/purchase?productCode=" + p.productCode
            + "&callback=onPurchase\">Buy</a><script>function onPurchase(code, message, product) {"
            + " document.title = code + ' ' + product; }</script>")
        + "<button onclick=\"window.native.doNotShowToday()\">Not today</button>"
        + "<button onclick=\"window.native.close()\">Close</button>";
    return WebViewEndpoints.page("Promotion " + seq, body);
  }

  /** The official cafe of the game, for a signed-in player (the cookie the forum kit sends). */
  private Reply cafeId(Request r) throws Exception {
    Map<String, String> c = WebViewEndpoints.cookies(r.header("Cookie"));
    JSONObject answer = new JSONObject();
    if (!server.gameCode.equals(c.get("NMGameCode")) || !isSignedIn(c.get("NMPlayerID"), c.get("NMGameToken"))) {
      answer.put("resultCode", "UNAUTHORIZED").put("resultMessage", "not signed in");
    } else if (officialCafeId == null) {
      answer.put("resultCode", "NOT_FOUND").put("resultMessage", "no official cafe of " + server.gameCode);
    } else {
      answer.put("resultCode", "SUCCESS").put("cafeId", officialCafeId);
    }
    return Reply.json(200, answer);
  }

  /** {code, exist, cafeId}: whether the official cafe has a notice; code 401 without a signed-in player, 404 for another game. */
  private Reply noticeExist(Request r) throws Exception {
    Map<String, String> c = WebViewEndpoints.cookies(r.header("Cookie"));
    int code = !server.gameCode.equals(r.group(1)) ? 404
        : !isSignedIn(c.get("NMPlayerID"), c.get("NMGameToken")) ? 401 : 0;
    JSONObject answer = new JSONObject().put("code", code);
    if (code == 0) {
      answer.put("exist", officialCafeId != null && !forumNotices.isEmpty()).put("cafeId", officialCafeId);
    }
    return Reply.json(200, answer);
  }

  /** The sign-in hop before the forum: a player whose token is right is sent on to redirect_url. */
  private Reply oven(Request r) {
    String target = r.query.getOrDefault("redirect_url", "");
    if (!isSignedIn(r.query.get("NS_PlayerID"), r.query.get("NS_GameToken"))) {
      return WebViewEndpoints.page("Forum sign-in", "<p>not signed in</p>");
    }
    return WebViewEndpoints.page("Forum sign-in", "<script>location.replace('" + target + "')</script><a href=\"" + target + "\">forum</a>");
  }

  private Reply forumPage(Request r) {
    String name = r.group(1);
    String log = scheme() + "nmwebview/sendlog?logId=600&logDetailId=6&logDes=%7B%22cafe%22%3A%22" + name + "%22%7D";
    StringBuilder body = new StringBuilder("<a id=\"opened\" href=\"" + log + "\">log</a>");
    for (String notice : name.equals(officialCafeId) ? forumNotices : List.<String>of()) {
      body.append("<p>").append(notice).append("</p>");
    }
    return WebViewEndpoints.page("Forum " + name, body.toString());
  }

  private Reply rewardPage(Request r) {
    String playerId = r.query.getOrDefault("playerId", "");
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : rewardChannels.entrySet()) {
      String status = status(playerId, e.getKey(), r.query.getOrDefault("channels", ""));
      body.append("<p>").append(e.getKey()).append(": ").append(status).append(" ");
      body.append("N".equals(status) ? "<a href=\"" + scheme() + "nmwebview/connect?channelcode=" + e.getValue() + "\">Connect</a>"
          : "C".equals(status) ? "<form method=\"post\" action=\"channelreward/receive?playerId=" + playerId + "&channel="
              + e.getKey() + "\"><button>Receive</button></form>" : "");
      body.append("</p>");
    }
    return WebViewEndpoints.page("Channel rewards", body.toString());
  }

  /** Each reward channel's status for the player: R received, E expired, C connected (to receive), N not connected. */
  private Reply rewardStatus(Request r) throws Exception {
    String playerId = r.query.getOrDefault("playerId", "");
    if (!server.gameCode.equals(r.query.get("gameCode")) || !server.players.containsKey(playerId)) {
      return Reply.error(400, 400, "unknown game or player");
    }
    JSONArray rewards = new JSONArray();
    for (String channel : rewardChannels.keySet()) {
      rewards.put(new JSONObject().put("channel", channel)
          .put("status", status(playerId, channel, r.query.getOrDefault("channels", ""))));
    }
    return Reply.ok(new JSONObject().put("channelRewards", rewards));
  }

  private Reply receiveReward(Request r) throws Exception {
    String playerId = r.query.getOrDefault("playerId", "");
    if (!server.players.containsKey(playerId) || !rewardChannels.containsKey(r.query.getOrDefault("channel", ""))) {
      return Reply.error(400, 400, "unknown player or channel");
    }
    rewardStatus.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(r.query.get("channel"), "R");
    return Reply.ok(new JSONObject().put("channel", r.query.get("channel")).put("status", "R"));
  }

  /** The channels list holds names as the auth server keeps them ("twitterKey") or as connected here ("twitter"). */
  private String status(String playerId, String channel, String channels) {
    String done = rewardStatus.getOrDefault(playerId, Map.of()).get(channel);
    if (done != null) {
      return done;
    }
    for (String c : channels.split(",")) {
      if (c.replace("Key", "").equals(channel)) {
        return "C";
      }
    }
    return "N";
  }

  private boolean isSignedIn(String playerId, String token) {
    Player player = playerId == null ? null : server.players.get(playerId);
    return player != null && player.accessToken != null && player.accessToken.equals(token);
  }
}
