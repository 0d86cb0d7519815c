/*
 * Checks that, once a session is signed in on the dev zone and IAP has been created,
 * setMarketContext adds the market label "GGL" to the shared logger's common parameters. It also
 * checks that a GooglePlayLogger's default context carries the player id, "cp-dev" as zone, the
 * game code and the kit name "IAP". The test server is stopped in finally even when an assertion
 * fails.
 */
package net.zalvovan.m.billing.raven.logger;

import static org.junit.Assert.assertEquals;

import com.zalvovan.TestSdk;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.stub.PlatformServer;

import net.zalvovan.m.billing.raven.refer.IAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayLoggerTest {
  @Test
  public void entriesCarryTheMarketAndTheSession() throws Exception {
    PlatformServer server = TestSdk.server();
    try {
      ConfigurationImpl.getInstance().setZone("dev");
      TestSdk.signedIn();
      IAP.getInstance();
      Logger.setMarketContext();
      assertEquals("GGL", com.zalvovan.logger.Logger.getCommonParams().get("labels.market"));
      Map<String, Object> context = new GooglePlayLogger().makeDefaultContext();
      assertEquals(SessionImpl.getInstance().getPlayerID(), context.get(LogConst.contextKey("playerId")));
      assertEquals("cp-dev", context.get(LogConst.contextKey("zone")));
      assertEquals("bnsmasia", context.get(LogConst.contextKey("gameCode")));
      assertEquals("IAP", new GooglePlayLogger().getContext().kitName());
    } finally {
      server.stop();
    }
  }
}
