package com.zalvovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.stub.PlatformServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test support: a fresh SDK started and signed in against the stand-in platform server, as the host game does it. */
public final class TestSdk {
  public static final String GAME_CODE = "bnsmasia";

  private TestSdk() {
  }

  /** Idles the main looper until the condition holds (Volley and the kits post their answers to it). */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Forgets the SDK's singletons and in-memory state, so that each test starts as a new process does. */
  public static void reset(Class<?>... more) throws Exception {
    String[] singletons = {"com.zalvovan.core.SessionImpl", "com.zalvovan.core.ConfigurationImpl",
        "com.zalvovan.core.ActivityManager", "com.zalvovan.core.ClassLoader", "com.zalvovan.core.ChannelManager",
        "com.zalvovan.network.ZalvovanRequestQueue"};
    for (String name : singletons) {
      setStatic(Class.forName(name), "instance", null);
    }
    for (Class<?> c : more) {
      setStatic(c, "instance", null);
    }
    setStatic(Class.forName("com.zalvovan.base.PlatformDetails"), "constants", null);
    for (String field : new String[] {"gameToken", "cipherKeyList", "connectedChannelsByAuthServer", "sessionEventListener"}) {
      setStatic(AuthDataManager.class, field, null);
    }
  }

  public static void setStatic(Class<?> c, String field, Object value) throws Exception {
    Field f = c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Resets the SDK, starts a stand-in server and points the SDK's settings at it. */
  public static PlatformServer server() throws Exception {
    reset();
    PlatformServer server = PlatformServer.start(GAME_CODE);
    com.zalvovan.core.ConfigurationImpl.getInstance().setGameCode(GAME_CODE);
    com.zalvovan.core.ConfigurationImpl.getInstance().setGatewayUrl(server.url());
    return server;
  }

  /** Session.createSession on a new activity, then waits for INITIALIZED. */
  public static Activity start() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    if (!Session.createSession(activity)) {
      throw new AssertionError("createSession refused");
    }
    await(() -> SessionImpl.getInstance().getStatus() == SessionStatus.INITIALIZED);
    return activity;
  }

  /** Session.getInstance().signIn, waiting for its answer. */
  public static Result signIn() throws Exception {
    AtomicReference<Result> result = new AtomicReference<>();
    Session.getInstance().signIn(result::set);
    await(() -> result.get() != null);
    return result.get();
  }

  /** A started and signed-in SDK; fails the test when sign-in fails. */
  public static Activity signedIn() throws Exception {
    Activity activity = start();
    Result result = signIn();
    if (!result.isSuccess()) {
      throw new AssertionError("signIn failed: " + result);
    }
    return activity;
  }
}
