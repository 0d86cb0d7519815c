/*
 * Covers session start, sign-in, deep links, UI views by ID and platform logs, each test starting
 * from TestSdk.server's fresh SDK and server. fake makes a proxy for any kit interface that
 * records each called method name, with its first argument when there is one, in events, so tests
 * can compare the exact order of calls. Tests that call createSession themselves instead of
 * TestSdk.start do so to act before the session reaches INITIALIZED.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSdk;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.stub.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private PlatformServer server;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private <T> T fake(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("equals")) {
        // equals is answered by identity and is not recorded; getKitName answers "Log", and every
        // other method returns null.
        return proxy == args[0];
      }
      // A recorded entry is either "name" or "name:arg0", for example "show:90005"; a call without
      // arguments has no colon.
      events.add(method.getName() + (args == null ? "" : ":" + args[0]));
      return method.getName().equals("getKitName") ? "Log" : null;
    }));
  }

  @Test
  public void startLoadsConstantsAndRunsQueuedWorkAndSessionEvents() throws Exception {
    // The constant points back at the server, and getUrl must return it once start has loaded the
    // constants.
    server.constants.put("noticeUrl", server.url() + "/notice");
    // The callback and the queued work are registered before start, so the expected order shows
    // that queued work runs after onInitializedSession.
    SessionImpl.getInstance().addSessionCallback(fake(SessionCallback.class));
    SessionImpl.getInstance().getQueue().add(() -> events.add("queued"));
    Activity activity = TestSdk.start();
    assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
    assertEquals(server.url() + "/notice", SessionImpl.getInstance().getUrl("noticeUrl"));
    assertEquals(List.of("onCreatedSession", "onInitializedSession", "queued"), events);
    assertEquals(activity, ActivityManager.getInstance().getActivity());
    // A 32-character player ID exists already after start, before any sign-in.
    assertEquals(32, SessionImpl.getInstance().getPlayerID().length());
  }

  @Test
  public void startWithoutGameCodeIsRefused() throws Exception {
    // With an empty game code, createSession returns false and the status stays NONE.
    ConfigurationImpl.getInstance().setGameCode("");
    assertFalse(Session.createSession(Robolectric.buildActivity(Activity.class).setup().get()));
    assertEquals(SessionStatus.NONE, SessionImpl.getInstance().getStatus());
  }

  @Test
  public void signInStoresTheServersPlayerAndTellsTheKits() throws Exception {
    TestSdk.start();
    // The callback is added after start, so only events from sign-in onward are recorded;
    // onSignedSession arrives later through the looper.
    SessionImpl.getInstance().addSessionCallback(fake(SessionCallback.class));
    Result result = TestSdk.signIn();
    assertTrue(result.toString(), result.isSuccess());
    PlatformServer.Player player = server.players.get(Session.getInstance().getPlayerID());
    assertEquals(player.accessToken, Session.getInstance().getGameToken());
    assertEquals(player.deviceKey, AuthDataManager.INSTANCE.getDeviceKey(ActivityManager.getInstance().getApplicationContext()));
    TestSdk.await(() -> events.contains("onSignedSession"));
    assertTrue(events.toString(), events.contains("onSignedSession"));
  }

  @Test
  public void signInAskedAtTheStartWaitsForTheGatewaysCountry() throws Exception {
    // signIn is called right after createSession, without waiting for INITIALIZED. It must still
    // succeed with the player joined in KR, and the common log elements must carry the gateway's
    // country, city and IP.
    assertTrue(Session.createSession(Robolectric.buildActivity(Activity.class).setup().get()));
    AtomicReference<Result> result = new AtomicReference<>();
    Session.getInstance().signIn(result::set);
    TestSdk.await(() -> result.get() != null);
    assertTrue(result.get().toString(), result.get().isSuccess());
    assertEquals("KR", server.players.get(Session.getInstance().getPlayerID()).joinedCountryCode);
    AtomicReference<String> elements = new AtomicReference<>();
    CommonLogManager.getInstance().getElements(elements::set);
    TestSdk.await(() -> elements.get() != null);
    JSONObject common = new JSONObject(elements.get());
    assertEquals("KR Loopback 127.0.0.1",
        common.getString("I_CountryCD") + " " + common.getString("I_City") + " " + common.getString("I_ConnectIP"));
  }

  @Test
  public void refusedSignInReachesTheListenerWithTheServersError() throws Exception {
    TestSdk.start();
    // Changing the device key in the server's record makes sign-in fail with the server's detail
    // code and message, and no game token is kept.
    server.player(Session.getInstance().getPlayerID()).deviceKey = "another device";
    Result result = TestSdk.signIn();
    assertEquals(1048577, result.getCode());
    assertEquals(-206, result.getDetailCode());
    assertEquals("device key does not match the player", result.getMessage());
    assertNull(Session.getInstance().getGameToken());
  }

  @Test
  public void deepLinkReachesTheKitOfItsHostOnly() throws Exception {
    TestSdk.start();
    AtomicReference<Uri> got = new AtomicReference<>();
    ActivityManager.getInstance().addDeepLink("fake", got::set);
    // Only the scheme made of "nm" and the game code is taken, and the host picks the kit. Another
    // scheme or an unregistered host gives false, while a match delivers the URI with its path and
    // query.
    assertFalse(ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://fake/show"))));
    assertFalse(ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://none/show"))));
    assertTrue(ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://fake/show?a=1"))));
    TestSdk.await(() -> got.get() != null);
    assertEquals("/show", got.get().getPath());
    assertEquals("1", got.get().getQueryParameter("a"));
  }

  @Test
  public void uiViewByIdReachesItsViewAndAnUnknownIdFails() throws Exception {
    TestSdk.start();
    // The view is registered for IDs 90001 to 90009, so 90005 reaches its show and 90010 calls the
    // listener's onFailed with no arguments.
    UIViewManager.getInstance().addUIView(90001, 90009, fake(IUIView.class));
    UIView.UIViewListener listener = fake(UIView.UIViewListener.class);
    UIView.show(90005, listener);
    UIView.show(90010, listener);
    assertEquals(List.of("show:90005", "onFailed"), events);
  }

  @Test
  public void platformLogReachesTheLogKit() throws Exception {
    TestSdk.start();
    AtomicReference<Transfer.TransferMessage> got = new AtomicReference<>();
    // A transfer named "Log" receives what sendPlatformLog sends: action log/send/platform with
    // the log's ID, detail ID and description map as JSON under logDataJSON.
    TransferManager.getInstance().addTransfer(new ITransfer() {
      @Override
      public String getKitName() {
        return "Log";
      }

      @Override
      public void onReceived(Transfer.TransferMessage message) {
        got.set(message);
      }
    });
    LogImpl.getInstance().sendPlatformLog(7, 2, Collections.singletonMap("k", "v"));
    TestSdk.await(() -> got.get() != null);
    assertEquals("log/send/platform", got.get().action);
    Bundle params = got.get().requestParams;
    JSONObject log = new JSONObject(params.getString("logDataJSON"));
    assertEquals(7, log.getInt("I_LogId"));
    assertEquals(2, log.getInt("I_LogDetailId"));
    assertEquals("v", log.getJSONObject("I_LogDes").getString("k"));
  }
}
