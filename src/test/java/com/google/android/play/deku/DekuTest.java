/*
 * Exercises the Deku client in Robolectric. Before each test, a HostBroker is registered as the
 * service behind the broker intent, and the content provider is created. Creating the provider and
 * idling the main looper is enough for the binding to start and a controller to be registered. The
 * tests check that registration, rebinding after the binding dies, host calls reaching the
 * controller, and polling of a game state file. Outcomes are read from what the broker records,
 * from the "_deku_logger" preferences and from the provider's cursor.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DekuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HostBroker broker = new HostBroker();

    @Before
    public void start() {
        Intent intent = new Intent(DekuLifecycleManager.BROKER_ACTION).setPackage(DekuLifecycleManager.BROKER_PACKAGE);
        // Robolectric hands this broker to any bindService call whose intent matches, so no broker
        // package needs to be installed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(DekuLifecycleManager.BROKER_PACKAGE, "Broker"), broker);
        Robolectric.setupContentProvider(DekuContentProvider.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the message stored under one key of the logger's preferences file, which is named
     * after the package. Returns null when nothing was stored.
     */
    private String logged(String key) {
        return app.getSharedPreferences(app.getPackageName() + "_deku_logger", 0).getString(key, null);
    }

    @Test
    public void startBindsBrokerAndRegistersController() throws Exception {
        assertNotNull(broker.controller);
        assertEquals(app.getPackageName(), broker.packageName);
        // 13 is the version the client passes when it registers through the bound broker.
        assertEquals(13, broker.version);
        assertEquals("Success", logged("getDekuServiceControllerSuccess"));
        // A broker in another process is reached through the proxy, which sends the version it is given.
        new DekuBrokerServiceProxy(broker).registerSdkController(broker.controller, "other", 7, null);
        assertEquals(7, broker.version);
    }

    @Test
    public void rebindsWhenBindingDiesFiveBindsAtMost() {
        // Each binding death leads to a rebind while attempts remain. The first four deaths bring
        // a new controller and the fifth does not, which makes five binds in all, counting the
        // first one.
        for (int attempt = 1; attempt <= 5; attempt++) {
            // Clearing the controller first lets each pass see whether this particular death
            // produced a new registration.
            broker.controller = null;
            shadowOf(app).getBoundServiceConnections().get(0).onBindingDied(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(attempt < 5, broker.controller != null);
        }
        // After the last allowed attempt the connection is unbound and not retried.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals("Bind attempts exceeded.", logged("onBindingDiedBindAttemptsExceeded"));
    }

    @Test
    public void hostCallsReachController() throws Exception {
        // Codes 1 to 6 reach the controller in turn. Their effects are checked afterwards through
        // the logger keys and the cursor values.
        broker.call(1, null, new Binder());
        broker.call(2, null, 1);
        broker.call(3, new Bundle());
        broker.call(4, null);
        broker.call(5, null, 7);
        broker.call(6, null, true);
        broker.call(2, null, 9); // unknown state: the stored one stays
        // With no bundle, the listener reads "sidekick/current_game_state.json" under the app's
        // data directory, so the file has to exist first.
        File file = new File(app.getApplicationInfo().dataDir, "sidekick/current_game_state.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "{}");
        broker.call(7, null, broker.listener, "s1"); // no bundle: the default file
        // Polling runs off the test thread, so the test waits up to about three seconds for the
        // first state before checking.
        awaitStates(1);
        // Code 8 with the same listener and session id unregisters it, so only the one state above
        // is recorded.
        broker.call(8, null, broker.listener, "s1");
        assertEquals(List.of("s1:{}"), broker.gameStates);
        assertEquals(List.of("Success", "Game started.", "Game stopped.", "Status: 7"), List.of(logged("attachServiceController"),
                logged("notifyGameStarted"), logged("notifyGameStopped"), logged("notifyServiceStatus")));
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.zalvovan.bnsmasia.deku"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // With no projection, the default columns come back in the provider's own order.
        assertEquals(List.of(1, 0, 1), List.of(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
        cursor = app.getContentResolver().query(Uri.parse("content://com.zalvovan.bnsmasia.deku"),
                new String[]{"bogus_column", "in_treatment", "sidekick_rendered"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.isNull(0)); // an unknown column reads null, the known ones keep their own values
        assertEquals(List.of(1, 1), List.of(cursor.getInt(1), cursor.getInt(2)));
    }

    @Test
    public void pollsGameStateFileToListenerUntilUnregistered() throws Exception {
        File file = new File(app.getApplicationInfo().dataDir, "state.json");
        // 51201 bytes is one more than 50 × 1024 = 51200, so this file counts as too large and
        // must not be sent.
        Files.write(file.toPath(), new byte[51201]); // over 50 KiB: skipped
        Bundle bundle = new Bundle();
        bundle.putString("deku_game_state_file_path", "/state.json");
        bundle.putLong("deku_game_state_polling_interval_ms", 50);
        broker.call(7, bundle, broker.listener, "s1");
        // 1.3 s covers many 50 ms polls, so an empty list shows the large file was skipped every
        // time, not just missed once.
        Thread.sleep(1300);
        assertTrue(broker.gameStates.isEmpty());
        // Once the file fits, its contents arrive with the session id in front, as "s1:{...}".
        Files.writeString(file.toPath(), "{\"level\":3}");
        awaitStates(1);
        broker.call(8, null, broker.listener, "s1");
        Files.writeString(file.toPath(), "{\"level\":4}");
        // The rewrite also gets a later modification time, so the only thing that can keep it from
        // being seen is that the listener was unregistered.
        file.setLastModified(file.lastModified() + 5000);
        Thread.sleep(300);
        assertEquals(List.of("s1:{\"level\":3}"), broker.gameStates);
    }

    /**
     * Waits in 10 ms steps, at most 300 of them. It returns silently on timeout, so the next
     * assert reports the failure.
     */
    private void awaitStates(int count) throws InterruptedException {
        for (int i = 0; i < 300 && broker.gameStates.size() < count; i++) {
            Thread.sleep(10);
        }
    }
}
