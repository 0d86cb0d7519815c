/*
 * Stand-in for the platform's mobileauth channel service: which player owns which channel account, and linking a channel
 * account to a player. Part of PlatformServer; the links live in PlatformServer.players (Player.channels). It does not
 * ask the channel's own sign-in service: the channel's user id is taken from the request's "<channel>UserId" field.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONObject;

import java.util.Map;

final class AuthEndpoints implements PlatformServer.Endpoints {
  /** The channels the platform knows: channel code to the player's channel key (12 is the Twitter kit's). */
  private static final Map<String, String> CHANNEL_KEYS = Map.of("12", "twitterKey");

  private PlatformServer server;

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    server.route("GET", "/mobileauth/v2/channels/([^/]+)/channelKeys/([^/]+)", this::owner);
    server.route("POST", "/mobileauth/v2/players/([^/]+)/channels/([^/]+)", this::link);
  }

  /** The player (by id) whose AccessToken the request carries, or null. */
  private Player caller(Request r, String playerId) {
    Player p = playerId == null ? null : server.players.get(playerId);
    return p != null && p.accessToken != null && p.accessToken.equals(r.header("AccessToken")) ? p : null;
  }

  private Player ownerOf(String channelKey, String userId) {
    for (Player p : server.players.values()) {
      if (userId.equals(p.channels.get(channelKey))) {
        return p;
      }
    }
    return null;
  }

  private Reply owner(Request r) throws Exception {
    if (!server.gameCode.equals(r.header("GameCode"))) {
      return Reply.error(400, 4004, "unknown game " + r.header("GameCode"));
    }
    if (caller(r, r.query.get("playerId")) == null) {
      return Reply.error(401, 401, "access token does not match the player");
    }
    String key = CHANNEL_KEYS.get(r.group(1));
    if (key == null) {
      return Reply.error(400, 400, "unknown channel " + r.group(1));
    }
    Player owner = ownerOf(key, r.group(2));
    if (owner == null) {
      return Reply.error(404, 404, "no player owns " + key + " " + r.group(2));
    }
    return Reply.ok(new JSONObject().put("playerId", owner.playerId).put("gameRegion", owner.gameRegion)
        .put("joinedCountryCode", owner.joinedCountryCode));
  }

  /**
   * Links the channel account to the player in the path when nobody owns it (target = that player); when the target
   * already owns it, the request's device key moves to the target, so that the device signs in as that player.
   */
  private Reply link(Request r) throws Exception {
    if (!server.gameCode.equals(r.header("GameCode"))) {
      return Reply.error(400, 4004, "unknown game " + r.header("GameCode"));
    }
    Player player = caller(r, r.group(1));
    JSONObject body = r.json();
    String deviceKey = body.optString("deviceKey");
    if (player == null || !deviceKey.equals(player.deviceKey)) {
      return Reply.error(401, 401, "access token or device key does not match the player");
    }
    String key = CHANNEL_KEYS.get(r.group(2));
    if (key == null) {
      return Reply.error(400, 400, "unknown channel " + r.group(2));
    }
    String userId = body.optString(key.replace("Key", "UserId"));
    String target = body.optString("targetPlayerId");
    if (userId.isEmpty() || target.isEmpty()) {
      return Reply.error(400, 400, "targetPlayerId and " + key.replace("Key", "UserId") + " are required");
    }
    Player owner = ownerOf(key, userId);
    if (owner != null) {
      if (!owner.playerId.equals(target)) {
        return Reply.error(409, 409, key + " " + userId + " is linked to another player");
      }
      owner.deviceKey = deviceKey;
      return Reply.ok(new JSONObject().put("playerId", owner.playerId));
    }
    Player linked = server.players.get(target);
    if (linked != player) {
      return Reply.error(400, 400, "a free channel links only to the player itself");
    }
    if (player.channels.containsKey(key)) {
      return Reply.error(409, 409, "player " + player.playerId + " has another " + key);
    }
    player.channels.put(key, userId);
    return Reply.ok(new JSONObject().put("playerId", player.playerId));
  }
}
