/*
 * Covers LogManager sending through LogImpl: envelope versus entry fields, kit version logs sent
 * once per version, resends after a busy reply and after a refused connection. It also holds
 * static helpers that CommonLogManagerTest imports: newProcess resets state and starts a server,
 * entries and await search LogEndpoints for {envelope, entry} pairs, and drainLogThread waits on
 * LogThread. Each envelope's I_LogDes is an array of entries, each with I_LogId, I_LogDetailId and
 * its own I_LogDes object. The private PlatformDetails constants are read and edited by reflection
 * to redirect logUrl mid-test.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;
import com.zalvovan.TestSdk;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.LogImpl;
import com.zalvovan.stub.LogEndpoints;
import com.zalvovan.stub.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
  private PlatformServer server;
  private LogEndpoints logs;

  @Before
  public void setUp() throws Exception {
    server = newProcess();
    logs = LogEndpoints.of(server);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** A fresh SDK and stand-in server, with both logs in STATE_INIT as in a new process. */
  static PlatformServer newProcess() throws Exception {
    // Both states go back to STATE_INIT before the server starts, since LogManager keeps its state
    // between tests.
    LogManager.getInstance().changeGameLogState(LogManager.STATE_INIT);
    LogManager.getInstance().changePlatformLogState(LogManager.STATE_INIT);
    return TestSdk.server();
  }

  /** The stored entries {envelope, entry} of that log id whose I_LogDes passes the filter. */
  static List<JSONObject[]> entries(LogEndpoints logs, int logId, int detailId, Predicate<JSONObject> des) {
    List<JSONObject[]> found = new ArrayList<>();
    // Scans every entry of every envelope; one envelope can yield several matches.
    for (JSONObject envelope : logs.logs) {
      JSONArray list = envelope.optJSONArray("I_LogDes");
      for (int i = 0; i < list.length(); i++) {
        JSONObject entry = list.optJSONObject(i);
        // An entry matches only on both ids and the filter, which receives the entry's own
        // I_LogDes object.
        if (entry.optInt("I_LogId") == logId && entry.optInt("I_LogDetailId") == detailId
            && des.test(entry.optJSONObject("I_LogDes"))) {
          found.add(new JSONObject[] {envelope, entry});
        }
      }
    }
    return found;
  }

  /** Waits for the first such entry: {envelope, entry}. */
  static JSONObject[] await(LogEndpoints logs, int logId, int detailId, Predicate<JSONObject> des) throws Exception {
    // Polls until a match exists, then searches again and returns the first; assertFalse names the
    // missing ids if the wait returned without one.
    TestSdk.await(() -> !entries(logs, logId, detailId, des).isEmpty());
    List<JSONObject[]> found = entries(logs, logId, detailId, des);
    assertFalse("no log " + logId + "/" + detailId, found.isEmpty());
    return found.get(0);
  }

  static JSONObject[] await(LogEndpoints logs, int logId, int detailId) throws Exception {
    // Accepts any I_LogDes.
    return await(logs, logId, detailId, des -> true);
  }

  /** Runs what LogThread holds now. */
  static void drainLogThread() throws InterruptedException {
    // The latch task is queued behind what LogThread already holds; the wait returns after at most
    // five seconds whether or not it ran, and its result is ignored.
    CountDownLatch done = new CountDownLatch(1);
    LogThread.getInstance().put(done::countDown);
    done.await(5, TimeUnit.SECONDS);
  }

  static JSONObject constants() throws Exception {
    // constants is a private static field, hence get(null); the returned object is the one the SDK
    // reads, so put changes what it sees.
    Field field = PlatformDetails.class.getDeclaredField("constants");
    field.setAccessible(true);
    return (JSONObject) field.get(null);
  }

  @Test
  public void sendsGameAndPlatformLogsInEnvelopes() throws Exception {
    TestSdk.signedIn();
    LogImpl.getInstance().sendGameLog(1, 2, Collections.singletonMap("stage", "3"));
    JSONObject[] game = await(logs, 1, 2);
    LogImpl.getInstance().sendPlatformLog(3, 1, Collections.<String, Object>emptyMap());
    JSONObject[] platform = await(logs, 3, 1);

    // Envelope fields come from the platform side, while the entry carries the game code,
    // description and device id; with no registered context the envelope has no context key.
    assertEquals("netmarbles", game[0].getString("I_GameCode"));
    assertEquals(Session.getInstance().getPlayerID(), game[0].getString("I_PID"));
    assertFalse(game[0].has("I_NMLogContextKey"));
    assertEquals(TestSdk.GAME_CODE, game[1].getString("I_GameCode"));
    assertEquals("3", game[1].getJSONObject("I_LogDes").getString("stage"));
    assertEquals("0123456789abcdef", game[1].getString("I_UDID"));
    assertEquals("netmarbles", platform[1].getString("I_GameCode"));
    // Log 3/1 carries the number of game logs since the last 3/1.
    assertEquals(1, platform[1].getJSONObject("I_LogDes").getInt("gameLogCount"));
  }

  @Test
  public void reportsTheKitVersionOncePerVersion() throws Exception {
    TestSdk.start();
    // Several kits can send 6/1, so the filter keeps only the one named Log.
    JSONObject des = await(logs, 6, 1, d -> "Log".equals(d.optString("kitName")))[1].getJSONObject("I_LogDes");
    assertEquals("1.2.1.4102.1", des.getString("version"));
    assertEquals(TestSdk.GAME_CODE, des.getString("gameCode"));

    // Reset and start again in the same test, setting game code and gateway by hand; the version
    // is already reported, so the second start must not send 6/1 again.
    TestSdk.reset();
    com.zalvovan.core.ConfigurationImpl.getInstance().setGameCode(TestSdk.GAME_CODE);
    com.zalvovan.core.ConfigurationImpl.getInstance().setGatewayUrl(server.url());
    TestSdk.start();
    // The 2/1 log shows the second start is sending before the 6/1 count is checked.
    LogImpl.getInstance().sendGameLog(2, 1, null);
    await(logs, 2, 1);
    assertEquals(1, entries(logs, 6, 1, d -> "Log".equals(d.optString("kitName"))).size());
  }

  @Test
  public void resendsABatchAnsweredRetry() throws Exception {
    TestSdk.start();
    await(logs, 7, 1);
    // The test later waits for busy to read 0, showing the overloaded answer was given.
    logs.busy.set(1);
    LogImpl.getInstance().sendGameLog(9, 1, null);
    await(logs, 9, 1);
    // Whichever batch met the overloaded server comes again, marked as a retry.
    TestSdk.await(() -> logs.busy.get() == 0 && !retried("responseRetry").isEmpty());
    // The first resend carries retry count 1 (a batch that met the server busy twice would carry 2).
    assertTrue(retried("responseRetry").stream().anyMatch(entry -> entry.optInt("I_RetryCount") == 1));
  }

  /**
   * Entries without I_RetryReason give an empty string and so never match a nonempty reason.
   */
  private List<JSONObject> retried(String reason) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject envelope : logs.logs) {
      JSONArray list = envelope.optJSONArray("I_LogDes");
      for (int i = 0; i < list.length(); i++) {
        if (reason.equals(list.optJSONObject(i).optString("I_RetryReason"))) {
          found.add(list.optJSONObject(i));
        }
      }
    }
    return found;
  }

  @Test
  public void keepsLogsWhileTheServerIsDown() throws Exception {
    TestSdk.start();
    await(logs, 7, 1);
    drainLogThread(); // what the start queued (kit version logs) goes out to the running server first
    String logUrl = constants().getString("logUrl");
    // Port 0 binds a free local port; closing the socket leaves it with nothing listening, so the
    // next batch is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      constants().put("logUrl", "http://127.0.0.1:" + socket.getLocalPort());
    }
    LogImpl.getInstance().sendGameLog(4, 1, null);
    // Pushes the 4/1 batch through LogThread toward the closed port.
    drainLogThread();
    Thread.sleep(500); // the refused connection fails at once
    // The failed batch waits in the reprocessing thread (earlier tests' threads idle in WAITING); the server comes back meanwhile.
    TestSdk.await(() -> Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> "LogReprocessingThread".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING));
    // Restoring logUrl lets the waiting reprocessing thread deliver the batch, now marked
    // unavailableNetwork with count 1.
    constants().put("logUrl", logUrl);
    JSONObject entry = await(logs, 4, 1)[1];
    assertEquals("unavailableNetwork", entry.getString("I_RetryReason"));
    assertEquals(1, entry.getInt("I_RetryCount"));
  }
}
