/*
 * Checks that setting the language through ConfigurationImpl reaches GameDetails listeners only
 * when the value changes, with null as the previous value on the first set.
 * PlatformDetails.Configuration then reports that language as its locale code.
 */
package com.zalvovan.base;

import static org.junit.Assert.assertEquals;

import com.zalvovan.TestSdk;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
  private PlatformServer server;

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void languageChangeReachesItsListenersOnceAndTheConstantsLocale() throws Exception {
    TestSdk.start();
    List<String> heard = new CopyOnWriteArrayList<>();
    GameDetails.INSTANCE.addListener((context, key, value, previous) -> {
      heard.add(key + "=" + value + " was " + previous);
      return Unit.INSTANCE;
    });
    ConfigurationImpl.getInstance().setLanguage("ko_KR");
    // The repeated identical set must not fire again, so heard holds one entry.
    ConfigurationImpl.getInstance().setLanguage("ko_KR");
    assertEquals(List.of("language=ko_KR was null"), heard);
    // None of the constructor arguments is the language, so the locale code comes from the
    // language set above.
    assertEquals("ko_KR", new PlatformDetails.Configuration(TestSdk.GAME_CODE, null, "4.7.1", null).getLocaleCode());
  }
}
