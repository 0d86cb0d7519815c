/*
 * Checks that a push arriving in a process with no activity and no signed-in session still brings
 * the SDK up far enough to send a push log. The test clears the configuration singleton, points
 * its gateway at the stub server, and sets the activity manager's application context by
 * reflection, since no activity is there to set it. It then reports a push through the push log.
 * Finally it checks the zone loaded from settings, that a terms-of-service deep link is handled,
 * that a session URL arrives from the server, and the fields of the first platform log.
 */
package com.zalvovan.pushnotification.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.TestSdk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TestKits;
import com.zalvovan.stub.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationLogTest {
  /** A process woken by a push: no activity and no session, only the application context. */
  @Test
  public void aPushWithoutActivityLoadsTheKitsTheSettingsAndTheConstantsThenLogs() throws Exception {
    PlatformServer server = TestSdk.server();
    // Clearing the static instance makes getInstance build a fresh configuration, so settings left
    // by earlier tests in the same JVM do not carry over.
    TestSdk.setStatic(ConfigurationImpl.class, "instance", null);
    ConfigurationImpl.getInstance().setGatewayUrl(server.url());
    java.lang.reflect.Field context = ActivityManager.class.getDeclaredField("applicationContext");
    context.setAccessible(true);
    context.set(ActivityManager.getInstance(), RuntimeEnvironment.getApplication());

    PushNotificationLog.INSTANCE.updatePush("bnsmasia");
    // Fetched between the two push calls; the assertions below expect its first entry to be the
    // log sent by receivePush.
    List<JSONObject> logs = TestKits.platformLogs();
    PushNotificationLog.INSTANCE.receivePush("bnsmasia", "push-1", 7);

    assertEquals("live", ConfigurationImpl.getInstance().getZone());
    assertTrue(ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://termsofservice/callback"))));
    // The session URL is filled in asynchronously, so the test polls for it before comparing.
    TestSdk.await(() -> SessionImpl.getInstance().getUrl("agreementUrl") != null);
    assertEquals(server.url() + "/tos/agreement", SessionImpl.getInstance().getUrl("agreementUrl"));
    JSONObject log = logs.get(0);
    assertEquals(401, log.getInt("I_LogId"));
    assertEquals(1, log.getInt("I_LogDetailId"));
    JSONObject desc = log.getJSONObject("I_LogDes");
    // The four description fields are joined with spaces so one assertion checks the game code,
    // the event type, the instance id and the value 7 together.
    assertEquals("bnsmasia RECEIVED push-1 7", desc.getString("GameCode") + " " + desc.getString("eventType") + " "
        + desc.getString("instanceId") + " " + desc.getInt("value"));
    server.stop();
  }
}
