/*
 * Stand-in for the game's process: Robolectric gives the Android runtime; this starts the stand-in platform server, then
 * the host Activity, and waits until the SDK has signed in. Run by HostMain.
 */
package com.zalvovan.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stub.LogEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.stub.crash.CrashServer;
import com.zalvovan.stub.StubTls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
  public static final String GAME_CODE = "bnsmasia";

  @Test
  public void run() throws Exception {
    PlatformServer server = PlatformServer.start(GAME_CODE);
    System.out.println("stand-in platform server: " + server.url());
    CrashServer crashServer = new CrashServer().start();
    StubTls.trust();
    // The app's main process is named after the package (WorkManager runs its work only there).
    RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
    // The system creates the manifest's providers at process start; androidx.startup then initialises WorkManager.
    Robolectric.setupContentProvider(InitializationProvider.class);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
        .putExtra(HostActivity.EXTRA_GAME_CODE, GAME_CODE)
        .putExtra(HostActivity.EXTRA_GATEWAY_URL, server.url())
        .putExtra(HostActivity.EXTRA_CRASH_SERVER_URL, crashServer.url());
    HostActivity activity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
    for (int i = 0; i < 1000 && activity.signInResult == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    System.out.println("session status: " + SessionImpl.getInstance().getStatus());
    System.out.println("server knows players: " + server.players.keySet());
    System.out.println("log server stored envelopes: " + LogEndpoints.of(server).logs.size());
    server.stop();
    crashServer.stop();
    if (activity.signInResult == null || !activity.signInResult.isSuccess()) {
      throw new AssertionError("sign-in did not succeed: " + activity.signInResult);
    }
  }
}
