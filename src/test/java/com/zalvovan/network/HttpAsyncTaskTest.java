/*
 * Checks HttpAsyncTask against routes on a local server: GET, three POST body kinds, result codes
 * for server, refused and timed-out requests, and that the listener runs on the main looper. run
 * hands a listener to the request, records the code, body and looper check as strings, and polls
 * until that record exists. Retry count 0 keeps each failure to one report.
 */
package com.zalvovan.network;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.zalvovan.Result;
import com.zalvovan.TestSdk;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.stub.PlatformServer.Reply;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
  private PlatformServer server;

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    TestSdk.start();
    // echoes what it got: method, content type, query and body
    server.route("GET", "/echo", r -> Reply.text(200, "GET " + r.query));
    server.route("POST", "/echo", r -> Reply.text(200, r.header("Content-Type") + "|" + r.text()));
    server.route("GET", "/broken", r -> Reply.text(500, "broken"));
    // Sleeps 2500 ms, longer than the one-second timeout the failure test sets.
    server.route("GET", "/slow", r -> {
      Thread.sleep(2500);
      return Reply.text(200, "late");
    });
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * url and method are not used here; only the execute callback decides the request.
   */
  private String[] run(String url, String method, Consumer<HttpAsyncTask.HttpAsyncTaskListener> execute) throws Exception {
    AtomicReference<String[]> got = new AtomicReference<>();
    execute.accept((result, body) -> {
      got.set(new String[] {String.valueOf(result.getCode()), body, String.valueOf(Looper.myLooper() == Looper.getMainLooper())});
    });
    TestSdk.await(() -> got.get() != null);
    return got.get();
  }

  private HttpAsyncTask task(String path, String method) {
    HttpAsyncTask task = new HttpAsyncTask(server.url() + path, method);
    task.setRetryCount(0);
    return task;
  }

  @Test
  public void getAndPostsAnswerOnTheMainThread() throws Exception {
    // A Map on GET becomes the query, echoed as the map's toString, hence {q=1}; code 0 marks
    // success.
    String[] get = run("/echo", "GET", l -> task("/echo", "GET").execute(Map.of("q", "1"), l));
    assertEquals("0", get[0]);
    assertEquals("GET {q=1}", get[1]);
    assertEquals("true", get[2]);
    // The echo prefixes Content-Type and a bar, which the substring drops to leave the JSON body.
    String[] json = run("/echo", "POST", l -> task("/echo", "POST").execute(new JSONObject(Map.of("a", 1)), l));
    assertEquals("0", json[0]);
    assertEquals("{\"a\":1}", json[1].substring(json[1].indexOf('|') + 1));
    // A Map on POST goes form-encoded, so parseQuery must give back "x y" with its space.
    String[] form = run("/echo", "POST", l -> task("/echo", "POST").execute(Map.of("f", "x y"), l));
    assertEquals("x y", PlatformServer.parseQuery(form[1].substring(form[1].indexOf('|') + 1)).get("f"));
    String[] bytes = run("/echo", "POST", l -> task("/echo", "POST").execute("raw".getBytes(), l));
    assertEquals("raw", bytes[1].substring(bytes[1].indexOf('|') + 1));
  }

  @Test
  public void serverNetworkAndTimeoutFailuresHaveTheirCodes() throws Exception {
    // The 500 reply must map to 65538, a refused connection to 65539 and a timeout to 65540.
    assertEquals("65538", run("/broken", "GET", l -> task("/broken", "GET").execute(l))[0]);
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    HttpAsyncTask refused = new HttpAsyncTask("http://127.0.0.1:" + closedPort + "/x", "GET");
    refused.setRetryCount(0);
    assertEquals("65539", run("", "GET", refused::execute)[0]);
    HttpAsyncTask slow = task("/slow", "GET");
    // A one-second timeout against the 2500 ms route.
    slow.setTimeoutSecond(1);
    assertEquals("65540", run("/slow", "GET", slow::execute)[0]);
  }
}
