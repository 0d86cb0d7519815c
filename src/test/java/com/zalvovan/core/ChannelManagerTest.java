/*
 * Runs Session.connectToChannel and selectChannelConnectOption through ChannelManager with a proxy
 * channel kit named "Fake", added in setUp after the signed-in start. The proxy records each
 * called method name in calls. Its signIn stores the user ID held in userId and asks
 * ChannelManager for that ID's player, and its setChannel links through ChannelNetwork. Tests
 * compare the server's player records, the session's channel IDs and the options offered when
 * another player already owns the account.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelConnectOptionType;
import com.zalvovan.TestSdk;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
  private PlatformServer server;
  private Context ctx;
  private String userId;
  private final List<String> calls = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    ctx = TestSdk.signedIn().getApplicationContext();
    ChannelManager.getInstance().addChannel(channel());
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** A channel kit as the Twitter kit does it: its sign-in gives a user id, its link request goes through ChannelNetwork. */
  private IChannel channel() {
    return (IChannel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IChannel.class}, (p, m, a) -> {
      // Every call is recorded, getName and getCode included, so tests can only check whether a
      // name is present.
      calls.add(m.getName());
      switch (m.getName()) {
        case "getName": return "Fake";
        case "getCode": return "12";
        case "getIdKey": return "twitterKey";
        case "signIn":
          // signIn stores the connected ID and token for userId, then passes the game's
          // ConnectToChannelListener, its first argument, to requestPlayerInfoByChannelID, whose
          // answer reaches the test's listener.
          ChannelDataManager.setConnectedChannelID(ctx, "Fake", userId);
          ChannelDataManager.setChannelToken(ctx, "Fake", "token-" + userId);
          ChannelManager.getInstance().requestPlayerInfoByChannelID("Fake", userId, (Session.ConnectToChannelListener) a[0]);
          return null;
        case "signOut":
          // Clearing the ID is what makes getChannelID return null in cancelSignsOut; the success
          // answer is given at once.
          ChannelDataManager.setConnectedChannelID(ctx, "Fake", null);
          ((Session.DisconnectFromChannelListener) a[0]).onDisconnect(new Result(0, "Success"));
          return null;
        case "setChannel":
          // The listener is the fourth argument; the first three go unchanged into
          // ChannelNetwork.setChannel, together with the session's device key and the Android ID.
          Session.ConnectToChannelListener l = (Session.ConnectToChannelListener) a[3];
          ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), TestSdk.GAME_CODE, (String) a[0],
              SessionImpl.getInstance().getDeviceKey(), (String) a[2], 12, (String) a[1], Utils.getAndroidID(ctx),
              Map.of("channelAccessToken", "token-" + userId, "twitterUserId", userId), (r, json) -> {
                // optInt gives 0 for a missing errorCode, so a reply without one passes the
                // network Result through. Any other code becomes Result 65538, with that errorCode
                // as the detail and the JSON text as the message.
                l.onConnect(json.optInt("errorCode") == 0 ? r : new Result(65538, json.optInt("errorCode"), json.toString()), List.of());
                return Unit.INSTANCE;
              });
          return null;
        default:
          // Methods not handled above answer true when declared boolean and null otherwise.
          return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
      }
    });
  }

  private Object[] connect(String channelName, String channelUserId) throws Exception {
    // userId must be set before connecting, because the proxy's signIn reads it.
    userId = channelUserId;
    AtomicReference<Object[]> got = new AtomicReference<>();
    Session.getInstance().connectToChannel(channelName, (r, options) -> got.set(new Object[] {r, options}));
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  private Result select(ChannelConnectOption option) throws Exception {
    AtomicReference<Result> got = new AtomicReference<>();
    Session.getInstance().selectChannelConnectOption(option, got::set);
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  private List<?> otherPlayersChannelOffersOptions() throws Exception {
    // A second player with its own device key holds tw-2, so connecting as tw-2 answers 327682
    // with options in a fixed order. Cancel comes first and then the option naming that player,
    // which is why the tests select index 0 or 1.
    PlatformServer.Player b = server.player("B0000000000000000000000000000000");
    b.deviceKey = "another device";
    b.channels.put("twitterKey", "tw-2");
    Object[] got = connect("Fake", "tw-2");
    assertEquals(327682, ((Result) got[0]).getCode());
    List<?> options = (List<?>) got[1];
    assertEquals(ChannelConnectOptionType.Cancel, ((ChannelConnectOption) options.get(0)).getType());
    assertEquals(b.playerId, ((ChannelConnectOption) options.get(1)).getPlayerID());
    return options;
  }

  @Test
  public void connectToAFreeChannelLinksItToThePlayer() throws Exception {
    Object[] got = connect("Fake", "tw-1");
    assertTrue(got[0].toString(), ((Result) got[0]).isSuccess());
    assertEquals("tw-1", server.players.get(Session.getInstance().getPlayerID()).channels.get("twitterKey"));
    assertEquals("tw-1", Session.getInstance().getChannelID("Fake"));
    assertEquals("{\"twitterKey\":\"tw-1\"}", SessionImpl.getInstance().getConnectedChannelsByAuthServer());
    calls.clear();
    // The second connect of an account the player already holds succeeds, and because calls was
    // cleared first, the missing setChannel proves no new link was asked.
    assertTrue(((Result) connect("Fake", "tw-1")[0]).isSuccess());
    assertTrue("a channel of the player is not linked again", !calls.contains("setChannel"));
  }

  @Test
  public void loadingTheChannelsPlayerSwitchesToIt() throws Exception {
    List<?> options = otherPlayersChannelOffersOptions();
    String deviceKey = SessionImpl.getInstance().getDeviceKey();
    // Choosing the other player's option switches the session to it, and the server then holds
    // this device's key for that player.
    Result result = select((ChannelConnectOption) options.get(1));
    assertTrue(result.toString(), result.isSuccess());
    assertEquals("B0000000000000000000000000000000", Session.getInstance().getPlayerID());
    assertEquals(deviceKey, server.players.get("B0000000000000000000000000000000").deviceKey);
  }

  @Test
  public void cancelSignsOutOfTheChannel() throws Exception {
    String me = Session.getInstance().getPlayerID();
    List<?> options = otherPlayersChannelOffersOptions();
    // Cancel answers 131073, signs the kit out of the channel and keeps the current player.
    assertEquals(131073, select((ChannelConnectOption) options.get(0)).getCode());
    assertTrue(calls.contains("signOut"));
    assertEquals(null, Session.getInstance().getChannelID("Fake"));
    assertEquals(me, Session.getInstance().getPlayerID());
  }

  @Test
  public void unknownChannelIsRefused() throws Exception {
    // An unknown channel name gives 196610 from both connect and select, even when the option is a
    // Cancel.
    assertEquals(196610, ((Result) connect("Nothing", "tw-1")[0]).getCode());
    assertEquals(196610, select(new ChannelConnectOption(ChannelConnectOptionType.Cancel, null, "Nothing")).getCode());
  }
}
