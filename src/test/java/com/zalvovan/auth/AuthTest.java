/*
 * Exercises the Auth kit's fetch, link and load of channel credentials against the PlatformServer.
 * Before each test body runs, TestSdk.server starts a new server and signedIn signs a player in.
 * setUp also registers a session callback that records each onUpdatedSession argument in events,
 * which tests compare with AuthDataManager's session event constants. The fetch, link and load
 * helpers each start one Auth call with ctx, the signed-in application context, idle the main
 * looper until its callback fires and return what it answered.
 */
package com.zalvovan.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.Result;
import com.zalvovan.TestSdk;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  /**
   * Player ID of the second player made by other(); it has 32 characters, the length SessionTest
   * expects of the SDK's own player IDs.
   */
  private static final String OTHER = "B0000000000000000000000000000000";
  private PlatformServer server;
  private Context ctx;
  private final List<Object> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    ctx = TestSdk.signedIn().getApplicationContext();
    Method add = SessionImpl.class.getDeclaredMethod("addSessionCallback", SessionCallback.class);
    add.setAccessible(true);
    // The callback is a dynamic proxy that keeps only the first argument of onUpdatedSession;
    // every other SessionCallback method is answered without recording anything.
    add.invoke(SessionImpl.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SessionCallback.class}, (p, m, a) -> {
          if (m.getName().equals("onUpdatedSession")) events.add(a[0]);
          // equals is answered by identity, as a list's contains or remove would need; any other
          // method returns null.
          return m.getName().equals("equals") ? p == a[0] : null;
        }));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private static Credential twitter(String userId) {
    // Channel code 12 under key twitterKey, with the user ID used both as the credential's ID and
    // as its twitterUserId field; no test here checks the token "t".
    return new Credential(12, "twitterKey", userId, Map.of("twitterUserId", userId, "channelAccessToken", "t"));
  }

  /** Another player that owns the Twitter account tw-2 on the server. */
  private PlatformServer.Player other() {
    // The second player gets its own device key and region so that a load onto it can be told
    // apart: loadSwitches checks that the server then holds this device's key for it and that the
    // local region becomes europe.
    PlatformServer.Player b = server.player(OTHER);
    b.deviceKey = "another device";
    b.gameRegion = "europe";
    b.channels.put("twitterKey", "tw-2");
    return b;
  }

  private PlatformServer.Player me() {
    // Looks up the server's record for whoever the device is signed in as now, so after a load it
    // follows the new player.
    return server.players.get(AuthDataManager.INSTANCE.getPlayerID(ctx));
  }

  private Object[] fetch(Credential credential) throws Exception {
    AtomicReference<Object[]> got = new AtomicReference<>();
    // The three callback arguments are packed in order as result, linked state and player; tests
    // read them as [0], [1] and [2].
    new Auth().fetchLinkedStateWithCredential(ctx, credential, (r, s, p) -> got.set(new Object[] {r, s, p}));
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  private Result link(Credential credential) throws Exception {
    AtomicReference<Result> got = new AtomicReference<>();
    new Auth().linkWithCredential(ctx, credential, got::set);
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  private Result load(Credential credential) throws Exception {
    AtomicReference<Result> got = new AtomicReference<>();
    new Auth().loadWithCredential(ctx, credential, got::set);
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  @Test
  public void fetchAnswersEachLinkedState() throws Exception {
    other();
    String me = AuthDataManager.INSTANCE.getPlayerID(ctx);
    // tw-1 belongs to nobody, tw-2 to OTHER and tw-5 to this player, giving LINK_CURRENT_PLAYER,
    // LOAD_EXIST_PLAYER with OTHER's ID and region but no token, and PRESERVE_CURRENT_PLAYER.
    assertEquals(LinkedState.LINK_CURRENT_PLAYER, fetch(twitter("tw-1"))[1]);
    Object[] exist = fetch(twitter("tw-2"));
    assertEquals(LinkedState.LOAD_EXIST_PLAYER, exist[1]);
    assertEquals(new Player(OTHER, null, "europe", "", null), exist[2]);
    me().channels.put("twitterKey", "tw-5");
    Object[] preserve = fetch(twitter("tw-5"));
    assertEquals(LinkedState.PRESERVE_CURRENT_PLAYER, preserve[1]);
    assertEquals(me, ((Player) preserve[2]).getPlayerID());

    // With tw-1 recorded on the device as linked under twitterKey, another account of that channel
    // (tw-3) answers LOAD_NEW_PLAYER. tw-1 itself is answered from the local record, which the
    // unchanged size of server.received proves.
    AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(ctx, "twitterKey", "tw-1");
    assertEquals(LinkedState.LOAD_NEW_PLAYER, fetch(twitter("tw-3"))[1]);
    int requests = server.received.size();
    assertEquals(LinkedState.PRESERVE_CURRENT_PLAYER, fetch(twitter("tw-1"))[1]);
    assertEquals("a locally known link asks no server", requests, server.received.size());

    Object[] none = fetch(new Credential(7, "otherKey", "x", Map.of()));
    assertEquals(LinkedState.NONE, none[1]);
    // This failure carries code 1048579, unlike the 1048578 of the input checks in the next test,
    // so the two kinds can be told apart.
    assertEquals(1048579, ((Result) none[0]).getCode());
    assertEquals(400, ((Result) none[0]).getDetailCode());
  }

  @Test
  public void fetchChecksItsInputsInOrder() throws Exception {
    // The game token is removed first, and each later case removes one more input without
    // restoring any, so a case's expected code appears only if fetch checks that input before the
    // ones already missing.
    AuthDataManager.INSTANCE.setGameToken(ctx, null);
    int[] expected = {-2001003, -2001002, -2001001, -2001004, -2001103, -2001102, -2001101};
    Credential[] credentials = {twitter("tw-1"), twitter("tw-1"), twitter("tw-1"), twitter("tw-1"),
        new Credential(12, "twitterKey", " ", Map.of()), new Credential(12, "", "tw-1", Map.of()),
        new Credential(-1, "twitterKey", "tw-1", Map.of())};
    // Trace: token only gives -2001003, plus device key -2001002, plus player ID -2001001, plus
    // game code -2001004. The game code stays empty for the last three cases, yet their credential
    // codes appear, so the order is credential, game code, player ID, device key, game token.
    for (int i = 0; i < expected.length; i++) {
      if (i == 1) AuthDataManager.INSTANCE.setDeviceKey(ctx, null);
      if (i == 2) AuthDataManager.INSTANCE.setPlayerID(ctx, null);
      if (i == 3) ConfigurationImpl.getInstance().setGameCode("");
      Object[] got = fetch(credentials[i]);
      assertEquals(1048578, ((Result) got[0]).getCode());
      assertEquals(expected[i], ((Result) got[0]).getDetailCode());
      assertEquals(LinkedState.NONE, got[1]);
    }
  }

  @Test
  public void linkLinksAFreeChannelToThePlayerAndTellsTheKits() throws Exception {
    other();
    // A successful link is seen on the server's record, in the device's map and in SessionImpl's
    // JSON. The CONNECT event arrives later through the looper, hence the await.
    assertTrue(link(twitter("tw-1")).isSuccess());
    assertEquals("tw-1", me().channels.get("twitterKey"));
    assertEquals(Map.of("twitterKey", "tw-1"), AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(ctx));
    assertEquals("{\"twitterKey\":\"tw-1\"}", SessionImpl.getInstance().getConnectedChannelsByAuthServer());
    TestSdk.await(() -> !events.isEmpty());
    assertEquals(List.of(AuthDataManager.SESSION_EVENT_CONNECT), events);

    // Linking tw-2, which other() gave to OTHER, fails with code 1048577, not the 1048579 of the
    // server refusal in the next test.
    Result taken = link(twitter("tw-2"));
    assertEquals(1048577, taken.getCode());
    assertEquals(-2002203, taken.getDetailCode());
  }

  @Test
  public void linkRefusedByTheServerKeepsTheDeviceState() throws Exception {
    // The player already holds tw-9 under twitterKey, so linking tw-1 under the same key is
    // refused, and the device's map must still have no twitterKey entry.
    me().channels.put("twitterKey", "tw-9");
    Result result = link(twitter("tw-1"));
    assertEquals(1048579, result.getCode());
    assertEquals(409, result.getDetailCode());
    assertNull(AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(ctx).get("twitterKey"));
  }

  @Test
  public void loadSwitchesToThePlayerThatOwnsTheChannel() throws Exception {
    PlatformServer.Player b = other();
    String deviceKey = AuthDataManager.INSTANCE.getDeviceKey(ctx);
    // After the load the session carries OTHER's ID, token and region, and the server now holds
    // this device's key for OTHER in place of "another device". The terms-of-service flag is
    // marked shown for OTHER, and two events arrive: SIGNIN, then LOAD.
    assertTrue(load(twitter("tw-2")).isSuccess());
    assertEquals(OTHER, SessionImpl.getInstance().getPlayerID());
    assertEquals(b.accessToken, SessionImpl.getInstance().getGameToken());
    assertEquals("europe", AuthDataManager.INSTANCE.getRegion(ctx));
    assertEquals(deviceKey, b.deviceKey);
    assertTrue(AuthDataManager.INSTANCE.getShownTermsOfService(ctx, OTHER));
    TestSdk.await(() -> events.size() == 2);
    assertEquals(List.of(AuthDataManager.SESSION_EVENT_SIGNIN, AuthDataManager.SESSION_EVENT_LOAD), events);
  }

  @Test
  public void loadOfAnotherAccountOfTheLinkedChannelCreatesANewPlayer() throws Exception {
    String me = AuthDataManager.INSTANCE.getPlayerID(ctx);
    // Because tw-1 is now linked on the device, loading tw-3 creates a new player that holds tw-3
    // and this device's key, and the local map then holds only tw-3. events is cleared so that
    // only the load's CREATE event remains to compare.
    assertTrue(link(twitter("tw-1")).isSuccess());
    events.clear();
    assertTrue(load(twitter("tw-3")).isSuccess());
    String created = SessionImpl.getInstance().getPlayerID();
    assertNotEquals(me, created);
    assertEquals("tw-3", server.players.get(created).channels.get("twitterKey"));
    assertEquals(server.players.get(created).deviceKey, AuthDataManager.INSTANCE.getDeviceKey(ctx));
    assertEquals(Map.of("twitterKey", "tw-3"), AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(ctx));
    TestSdk.await(() -> !events.isEmpty());
    assertEquals(List.of(AuthDataManager.SESSION_EVENT_CREATE), events);
  }

  @Test
  public void loadOfAWithdrawnPlayerFailsAndKeepsTheCurrentOne() throws Exception {
    // With OTHER marked withdrawn, the load fails with -2003205 and the session stays on the
    // current player.
    other().withdrawn = true;
    String me = AuthDataManager.INSTANCE.getPlayerID(ctx);
    Result result = load(twitter("tw-2"));
    assertEquals(1048577, result.getCode());
    assertEquals(-2003205, result.getDetailCode());
    assertEquals(me, SessionImpl.getInstance().getPlayerID());
  }

  @Test
  public void currentPlayerIsTheSignedInOne() {
    PlatformServer.Player me = me();
    // Region asia is the region this player has after signedIn, which TCPSessionNetworkTest also
    // reads back as the session group.
    assertEquals(new Player(me.playerId, me.accessToken, "asia", me.joinedCountryCode, Map.of()),
        new Auth().getCurrentPlayer(ctx));
  }
}
