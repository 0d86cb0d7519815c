/*
 * Checks TCPSessionNetwork.sessionGroup against a route added to the PlatformServer. The route
 * answers a player's group only when the PlayerID, AccessToken and GameCode headers match the
 * server's record. It is added before signedIn, and the test then asks once with the session's
 * token and once with a stale one.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSdk;
import com.zalvovan.stub.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class TCPSessionNetworkTest {
  private PlatformServer server;

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    // The session service's group for a player whose token the request carries.
    server.route("GET", "/session/v2/sessionGroup", r -> {
      PlatformServer.Player p = server.players.get(r.header("PlayerID"));
      // Any mismatch, including an unknown player ID, answers 401.
      if (p == null || !p.accessToken.equals(r.header("AccessToken")) || !TestSdk.GAME_CODE.equals(r.header("GameCode"))) {
        return PlatformServer.Reply.error(401, 401, "access token does not match the player");
      }
      // The tls query value is echoed so the test can see that sessionGroup sent its flag as
      // "true".
      return PlatformServer.Reply.ok(new JSONObject().put("group", p.gameRegion).put("tls", r.query.get("tls")));
    });
    TestSdk.signedIn();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Object[] sessionGroup(String gameToken) throws Exception {
    AtomicReference<Object[]> got = new AtomicReference<>();
    new TCPSessionNetwork().sessionGroup(server.url(), true, Session.getInstance().getPlayerID(), gameToken, TestSdk.GAME_CODE,
        (r, json) -> {
          got.set(new Object[] {r, json});
          return Unit.INSTANCE;
        });
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  @Test
  public void sessionGroupIsAskedAsTheSignedInPlayer() throws Exception {
    Object[] got = sessionGroup(Session.getInstance().getGameToken());
    assertEquals(0, ((Result) got[0]).getCode());
    JSONObject data = ((JSONObject) got[1]).getJSONObject("resultData");
    assertEquals("asia", data.getString("group"));
    assertEquals("true", data.getString("tls"));

    // A stale token makes the route answer 401, which sessionGroup reports as Result 65538 while
    // passing on the error JSON with errorCode 401.
    got = sessionGroup("stale");
    assertEquals(65538, ((Result) got[0]).getCode());
    assertEquals(401, ((JSONObject) got[1]).getInt("errorCode"));
  }
}
