/*
 * Stand-in for the servers of the stand-alone kits: the exit popup's promotion (marblePopUrl), the game review's information
 * and opinion page (reviewInfoUrl, reviewConsultUrl), and the game catalogue (gameInfoUrl). Part of PlatformServer.
 * State: the catalogue of games, each player's turn in the exit promotion, the review's open flag, access count and
 * version, and the opinions received.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Serves the exit promotion, the review pages and the game catalogue from in-memory state that
 * tests change through current; each register() replaces current, so that field reaches only the
 * last server's instance. The exit promotion rotates per player through the other games in code
 * order, images are generated single-colour PNGs, review texts are fixed English strings, and
 * posting the opinion form records the opinion and redirects to a fixed URL.
 */
public final class KitEndpoints implements PlatformServer.Endpoints {
  /** The endpoints of the server started last (tests change its state). */
  public static volatile KitEndpoints current;

  /** Game code to its Android package name. */
  public final Map<String, String> games = new ConcurrentHashMap<>();
  public volatile boolean reviewOpen = true;
  public volatile int reviewAccessCount = 3;
  public volatile long reviewVersion = 1;
  /** "gameCode pinId: opinion" of each opinion sent. */
  public final List<String> opinions = new CopyOnWriteArrayList<>();
  private final Map<String, Integer> exitTurns = new ConcurrentHashMap<>();
  private PlatformServer server;

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    current = this;
    games.put(server.gameCode, "com.zalvovan." + server.gameCode);
    games.put("partnergame", "com.zalvovan.partnergame");
    server.constants.put("marblePopUrl", server.url() + "/marblepop");
    server.constants.put("gameInfoUrl", server.url() + "/gameinfo");
    server.constants.put("reviewInfoUrl", server.url() + "/review/info");
    server.constants.put("reviewConsultUrl", server.url() + "/review/consult");
    server.route("GET", "/marblepop/exitView", this::exitView);
    server.route("GET", "/marblepop/images/([^/]+)\\.png", this::image);
    server.route("GET", "/gameinfo/extend", this::gameInfo);
    server.route("GET", "/review/info", this::reviewInfo);
    server.route("GET", "/review/consult/game/([^/]+)/reply", r -> page("<form method='post'><textarea name='opinion'></textarea>"
        + "<input type='hidden' name='pinId' value='" + r.query.getOrDefault("pinId", "") + "'><button>Send</button></form>"));
    server.route("POST", "/review/consult/game/([^/]+)/reply", r -> {
      opinions.add(r.group(1) + " " + r.form().get("pinId") + ": " + r.form().get("opinion"));
      return page("<script>location.href='http://receiveRewardOk';</script>");
    });
  }

  /** The next other game of the catalogue for this player, in turn; {"exitView":{}} when there is none. */
  private Reply exitView(Request r) throws Exception {
    String gameCode = r.query.get("gameCode");
    if (!games.containsKey(String.valueOf(gameCode))) {
      return Reply.error(404, 4004, "unknown game " + gameCode);
    }
    List<String> others = new java.util.ArrayList<>(new TreeMap<>(games).keySet());
    others.remove(gameCode);
    JSONObject view = new JSONObject();
    if (!others.isEmpty()) {
      int turn = exitTurns.merge(r.query.getOrDefault("playerId", ""), 1, Integer::sum) - 1;
      String game = others.get(turn % others.size());
      view.put("game", new JSONObject().put("gameCode", game).put("imgUrl", server.url() + "/marblepop/images/" + game + ".png"));
    }
    return Reply.json(200, new JSONObject().put("exitView", view));
  }

  /** A PNG of one colour, taken from the name. */
  private Reply image(Request r) throws Exception {
    BufferedImage image = new BufferedImage(32, 20, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.HSBtoRGB((r.group(1).hashCode() & 0xff) / 255f, 0.6f, 0.8f);
    for (int x = 0; x < 32; x++) {
      for (int y = 0; y < 20; y++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return new Reply(200, "image/png", out.toByteArray());
  }

  private Reply gameInfo(Request r) throws Exception {
    String gameCode = r.query.get("gameCode");
    String pkg = gameCode == null ? null : games.get(gameCode);
    if (pkg == null) {
      return Reply.error(404, 4004, "unknown game " + gameCode);
    }
    JSONObject game = new JSONObject().put("gameCode", gameCode).put("packageName", new JSONObject().put("googlePackage", pkg))
        .put("appStores", new JSONArray().put(new JSONObject().put("appStoreType", "googleMobile")
            .put("appStoreUrl", "market://details?id=" + pkg)));
    return Reply.json(200, new JSONObject().put("games", new JSONArray().put(game)));
  }

  /** The review's texts for the signed-in player (AccessToken) of a known game. */
  private Reply reviewInfo(Request r) throws Exception {
    String gameCode = r.query.get("gameCode");
    Player player = server.players.get(r.query.getOrDefault("playerId", ""));
    if (!games.containsKey(String.valueOf(gameCode))) {
      return Reply.error(404, 4004, "unknown game " + gameCode);
    }
    if (player == null || player.accessToken == null || !player.accessToken.equals(r.header("AccessToken"))) {
      return Reply.error(403, 403, "access token does not match");
    }
    return Reply.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "")
        .put("title", "Enjoying " + gameCode + "?").put("description", "Tell us what you think.")
        .put("buttonMarket", "Rate it").put("buttonOpinion", "Send an opinion")
        .put("buttonLater1", "Later").put("buttonLater2", "Don't ask again")
        .put("rewardTitle", "Thank you").put("rewardDesc", "Your reward is on its way.").put("buttonClose", "Close")
        .put("marketUrl", new JSONObject().put("googlePackage", games.get(gameCode)))
        .put("bgImgUrl", server.url() + "/marblepop/images/review-" + gameCode + ".png")
        .put("version", reviewVersion).put("locale", "en_US").put("accessCount", reviewAccessCount).put("open", reviewOpen));
  }

  private static Reply page(String body) {
    return new Reply(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }
}
