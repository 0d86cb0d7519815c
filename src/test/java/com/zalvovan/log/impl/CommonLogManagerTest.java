/*
 * Checks CommonLogManager's shared log fields and log-context handling under Robolectric against a
 * local PlatformServer, whose LogEndpoints view holds the envelopes and contexts the SDK posted.
 * Each test starts from LogManagerTest.newProcess, so both log states are back at STATE_INIT, and
 * stops the server afterwards. Server constants set before TestSdk.start steer the SDK: the device
 * data interval, the session-id timeout, the diet log ids and the log-context URL. Main-looper
 * idling moves scheduled timers forward, while a real sleep covers the session-id timeout that a
 * host stop must outlast.
 */
package com.zalvovan.log.impl;

import static com.zalvovan.log.impl.LogManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.zalvovan.Session;
import com.zalvovan.TestSdk;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.LogImpl;
import com.zalvovan.host.HostActivity;
import com.zalvovan.stub.LogEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.stub.crash.CrashServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CommonLogManagerTest {
  private PlatformServer server;
  /**
   * Read by the await and entries helpers, and by the context lookups in the diet test.
   */
  private LogEndpoints logs;

  @Before
  public void setUp() throws Exception {
    // LogManager state survives between tests in one JVM, so it is reset here before any test can
    // inherit DIET or ORIGIN.
    server = LogManagerTest.newProcess();
    logs = LogEndpoints.of(server);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * getElements answers through a callback, so the AtomicReference carries the string out and the
   * wait polls until it is set. Each call asks anew, which lets the rotation helper compare two
   * readings.
   */
  private JSONObject elements() throws Exception {
    AtomicReference<String> elements = new AtomicReference<>();
    CommonLogManager.getInstance().getElements(elements::set);
    TestSdk.await(() -> elements.get() != null);
    return new JSONObject(elements.get());
  }

  @Test
  public void keepsCommonFieldsFromTheSessionAndTheExtensionCache() throws Exception {
    TestSdk.signedIn();
    AtomicInteger updates = new AtomicInteger();
    // The listener counts common-field updates; waiting for a count above zero after the put
    // ensures an update has happened before the elements are read.
    CommonLogManager.getInstance().setCommonLogEventListener(updates::incrementAndGet);
    LogExtensionCache.getInstance().put("I_NMCharacterID", "hero-7");
    TestSdk.await(() -> updates.get() > 0);

    JSONObject elements = elements();
    assertEquals(Session.getInstance().getPlayerID(), elements.getString("I_PID"));
    assertEquals("0123456789abcdef", elements.getString("I_UDID"));
    assertEquals(TestSdk.GAME_CODE, elements.getString("I_GameCode"));
    assertEquals("hero-7", elements.getString("I_NMCharacterID"));
  }

  @Test
  public void sendsDeviceDataOnceThenEveryInterval() throws Exception {
    // An interval of 61 matches the two 61-second idle steps below: start sends 7/1 once, and each
    // step should add one 7/2.
    server.constants.put("deviceDataTimeInterval", "61");
    TestSdk.start();
    // Index 1 of the {envelope, entry} pair is the entry, and its I_LogDes holds the device
    // fields.
    JSONObject device = await(logs, 7, 1)[1].getJSONObject("I_LogDes");
    assertEquals("com.zalvovan.bnsmasia", device.getString("packageName"));
    assertTrue(device.has("textAutoCaps") && device.has("availMem"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    await(logs, 7, 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    // After two intervals exactly two 7/2 entries carry availMem, and the next check finds no
    // other 7/2, so no send was skipped or doubled.
    TestSdk.await(() -> LogManagerTest.entries(logs, 7, 2, d -> d.has("availMem")).size() == 2);
    assertEquals(2, LogManagerTest.entries(logs, 7, 2, d -> true).size());
  }

  /** Signs in through the host, lets {@code leave} send the app to the background, and stops the host for longer than the timeout. */
  private void rotatesTheSessionIdAfterALongStop(Consumer<android.app.ActivityManager> leave) throws Exception {
    // A timeout of 1 is small enough that the 2100 ms sleep between stop and restart expires it.
    server.constants.put("sessionIdTimeout", "1");
    CrashServer crashServer = new CrashServer().start();
    Context context = RuntimeEnvironment.getApplication();
    // Fixes ANDROID_ID so the device id the SDK reads is known.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, new Intent(context, HostActivity.class)
        .putExtra(HostActivity.EXTRA_GAME_CODE, TestSdk.GAME_CODE).putExtra(HostActivity.EXTRA_GATEWAY_URL, server.url())
        .putExtra(HostActivity.EXTRA_CRASH_SERVER_URL, crashServer.url())).setup();
    // setup() creates, starts and resumes the host; the wait holds until its sign-in has a result,
    // so a session id exists.
    TestSdk.await(() -> host.get().signInResult != null);
    String sessionId = elements().getString("I_NMSessionID");
    // The callback edits what the shadow ActivityManager reports before the stop; this is the only
    // difference between the two tests.
    leave.accept((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

    host.pause().stop();
    Thread.sleep(2100);
    host.restart().resume();
    // The new id must differ and keep the 32-character form.
    assertNotEquals(sessionId, elements().getString("I_NMSessionID"));
    assertEquals(32, elements().getString("I_NMSessionID").length());
    crashServer.stop();
  }

  @Test
  public void rotatesTheSessionIdAfterALongStayInTheBackgroundOfTheHost() throws Exception {
    rotatesTheSessionIdAfterALongStop(activityManager -> {
      RunningTaskInfo other = new RunningTaskInfo();
      // The only task listed belongs to another app, so the host is not on top.
      other.topActivity = new ComponentName("com.other.game", "com.other.game.Main");
      shadowOf(activityManager).setTasks(Collections.singletonList(other));
    });
  }

  @Test
  public void rotatesTheSessionIdAfterTheProcessLeavesTheForegroundForLong() throws Exception {
    rotatesTheSessionIdAfterALongStop(activityManager -> {
      RunningAppProcessInfo background = new RunningAppProcessInfo();
      background.pid = Process.myPid();
      // The current process is listed with IMPORTANCE_CACHED, a background importance.
      background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
      shadowOf(activityManager).setProcesses(Collections.singletonList(background));
    });
  }

  @Test
  public void registersLogContextsAndSendsDietLogs() throws Exception {
    // These name platform and game log/detail ids sent in diet form; both states reaching
    // STATE_DIET is the signal to read the registered context keys.
    server.constants.put("dietGameLog", "1-1");
    server.constants.put("dietPlatformLog", "5-1");
    TestSdk.start();
    TestSdk.await(() -> LogManager.getInstance().getGameLogState() == LogManager.STATE_DIET
        && LogManager.getInstance().getPlatformLogState() == LogManager.STATE_DIET);
    String gameKey = CommonLogManager.getInstance().getGameLogContextKey();
    String platformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
    // The server stores each registered context by key; the game context carries the test's game
    // code.
    assertEquals(TestSdk.GAME_CODE, logs.contexts.get(gameKey).getString("I_GameCode"));
    assertEquals("netmarbles", logs.contexts.get(platformKey).getString("I_GameCode"));

    LogImpl.getInstance().sendGameLog(1, 1, null);
    LogImpl.getInstance().sendPlatformLog(5, 1, null);
    JSONObject[] game = await(logs, 1, 1);
    JSONObject[] platform = await(logs, 5, 1);
    // Index 0 is the envelope, which names the context its entries belong to.
    assertEquals(gameKey, game[0].getString("I_NMLogContextKey"));
    assertEquals(platformKey, platform[0].getString("I_NMLogContextKey"));
    // A diet log leaves the common fields to the registered context.
    assertFalse(game[1].has("I_UDID"));
    assertEquals(32, game[1].getString("I_LogKey").length());
  }

  @Test
  public void keepsOriginLogsWhenTheContextReplyDoesNotDecrypt() throws Exception {
    // Asks for 5/2 in diet form but sends context registration to the /bad route.
    server.constants.put("dietPlatformLog", "5-2");
    server.constants.put("logContextUrl", server.url() + "/bad");
    // The reply has the fields of a context answer, yet its key must not decrypt, so registration
    // fails.
    server.route("POST", "/bad/logcontextOne", r -> PlatformServer.Reply.json(200, new JSONObject().put("resultCode", 1)
        .put("postfix", 1).put("logContextKey", Base64.getEncoder().encodeToString(new byte[32]))));
    TestSdk.start();
    // Seeing the request only proves it was sent; the idle loop (30 rounds of 10 ms) and the drain
    // let the reply's handling finish before the log goes out.
    TestSdk.await(() -> server.received.contains("POST /bad/logcontextOne"));
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    LogManagerTest.drainLogThread();

    LogImpl.getInstance().sendPlatformLog(5, 2, null);
    JSONObject[] platform = await(logs, 5, 2);
    // The platform log stays in STATE_ORIGIN, so the envelope lacks a context key and the entry
    // keeps the common fields.
    assertEquals(LogManager.STATE_ORIGIN, LogManager.getInstance().getPlatformLogState());
    assertFalse(platform[0].has("I_NMLogContextKey"));
    assertTrue(platform[1].has("I_UDID"));
  }
}
