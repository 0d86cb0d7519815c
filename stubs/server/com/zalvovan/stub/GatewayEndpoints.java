/*
 * Stand-in for the platform gateway: gmc2 constants and mobileauth sign-in / token refresh. Part of PlatformServer.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class GatewayEndpoints implements PlatformServer.Endpoints {
  private PlatformServer server;

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    server.constants.put("city", "Loopback");
    server.constants.put("gatewayUrl_webview", server.url());
    server.route("GET", "/gmc2/v4/constants/([^/]+)/versions/([^/]+)", this::constants);
    server.route("GET", "/mobileauth/v2/players/([^/]+)/deviceKeys/([^/]+)/accessToken", this::signIn);
    server.route("PUT", "/mobileauth/v2/players/([^/]+)/deviceKeys/([^/]+)/accessToken", this::refresh);
  }

  private Reply constants(Request r) throws Exception {
    if (!r.group(1).equals(server.gameCode) || !server.gameCode.equals(r.header("GameCode"))) {
      return Reply.error(404, 4004, "unknown game " + r.group(1));
    }
    JSONObject data = new JSONObject();
    for (Map.Entry<String, String> e : server.constants.entrySet()) {
      data.put(e.getKey(), e.getValue());
    }
    String locale = r.query.getOrDefault("localeCode", "");
    data.put("countryCode", locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "KR");
    data.put("clientIP", "127.0.0.1");
    data.put("version", r.group(2));
    return Reply.ok(data);
  }

  private Reply signIn(Request r) throws Exception {
    if (!server.gameCode.equals(r.header("GameCode"))) {
      return Reply.error(400, 4004, "unknown game " + r.header("GameCode"));
    }
    Player player = server.players.get(r.group(1));
    if (player == null) {
      player = server.player(r.group(1));
      player.deviceKey = r.group(2);
      player.joinedCountryCode = r.query.getOrDefault("countryCode", "");
    }
    if (player.withdrawn) {
      return Reply.error(410, 410, "player " + player.playerId + " is withdrawn");
    }
    if (!player.deviceKey.equals(r.group(2))) {
      return Reply.json(403, new JSONObject().put("errorCode", 403).put("errorCause", "device key does not match the player"));
    }
    player.accessToken = PlatformServer.newToken();
    return Reply.ok(new JSONObject().put("accessToken", player.accessToken).put("player", player.toJson())
        .put("cipherKeyList", new JSONArray()));
  }

  private Reply refresh(Request r) throws Exception {
    Player player = server.players.get(r.group(1));
    if (player == null || player.accessToken == null || !player.accessToken.equals(r.header("AccessToken"))
        || !player.deviceKey.equals(r.group(2))) {
      return Reply.json(403, new JSONObject().put("errorCode", 403).put("errorCause", "access token does not match"));
    }
    player.accessToken = PlatformServer.newToken();
    return Reply.ok(new JSONObject().put("accessToken", player.accessToken).put("player", player.toJson()));
  }
}
