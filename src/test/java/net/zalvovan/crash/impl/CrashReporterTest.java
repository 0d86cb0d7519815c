/*
 * End-to-end Robolectric tests of the crash reporter against a local CrashServer. They cover
 * initialization, uncaught crashes stored and sent at the next start, cached retries, the consent
 * dialog, handled exceptions, ANR, native dumps, breadcrumbs, and app-load, latency, console and
 * heartbeat uploads, plus the Unity entry points. Each test builds a fresh config that points at
 * the server and a set-up activity, and installs a recording default handler so that chaining to
 * it can be seen. restart() stands for a new process: it stops the watchdog and heartbeat and
 * clears the manager singleton before initializing again, while files on disk stay. tearDown puts
 * back the static state the tests change.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zalvovan.stub.crash.CrashServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * Captured when the test instance is built, so it can be restored in tearDown. Otherwise the
     * reporter's handler would stay installed for later tests.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Filled by the recording default handler when the reporter passes a crash on to the handler
     * that was installed before it.
     */
    private final AtomicReference<Throwable> chained = new AtomicReference<>();
    private CrashServer server;
    private CrashReportConfig cfg;
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new CrashServer().start();
        cfg = new CrashReportConfig();
        cfg.setServerUrl(server.url());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Installed before initialize runs, so it is the previous handler that the reporter finds
        // and chains to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.set(e));
    }

    @After
    public void tearDown() throws Exception {
        shutDown();
        // The ANR test lowers this static timeout, so it is put back to 5000 ms for the tests that
        // follow.
        AnrWatchdog.timeoutMs = 5000;
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    private CrashReportManager manager() {
        return CrashReportManager.getInstance();
    }

    private void start() {
        CrashReporter.initialize(activity, "G1", cfg);
    }

    /**
     * Stops the ANR watchdog and the heartbeat when they exist. It then nulls the private static
     * instance by reflection, so the next getInstance call builds a new manager. Files under
     * nmscrash are left in place for that next start.
     */
    private void shutDown() throws Exception {
        if (manager().anr != null) manager().anr.stop();
        if (manager().heartbeat != null) manager().heartbeat.stop();
        Field instance = CrashReportManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void restart() throws Exception {
        shutDown();
        start();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 seconds in all, and fails with "timed
     * out" if the condition never holds. The main looper is drained on each round only when idle
     * is true; the ANR and background-heartbeat tests pass false.
     */
    private static void await(BooleanSupplier done, boolean idle) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            if (idle) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits for at least count requests on the path and returns the body of the count-th one, so a
     * count of 2 reads the second request.
     */
    private JSONObject awaitJson(String path, int count) throws Exception {
        await(() -> server.at(path).size() >= count, true);
        return server.at(path).get(count - 1).json();
    }

    private File file(String path) {
        // Paths are relative to the nmscrash folder under the app's files directory.
        return new File(activity.getFilesDir(), "nmscrash/" + path);
    }

    private int id(String name) {
        // getIdentifier returns 0 when no id of that name exists in the app package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Binds port 0 so the operating system picks a free port, then closes the socket. The port is
     * then free but nothing listens on it, so a server URL on that port makes every send fail.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void crash() {
        // Calls the reporter's handler directly on the test thread instead of throwing, so the
        // test keeps running after the crash.
        manager().exceptionHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    /** A crash, then a start where the server answers that the user has not agreed. */
    private AlertDialog consentAfterCrash() throws Exception {
        start();
        crash();
        restart();
        // The consent dialog is not yet showing when restart returns, so it is polled for with the
        // main looper drained.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void initializeBuildsEveryComponentWithoutTheNativeLibraries() {
        start();
        // Every storage folder must exist right after initialize, even before anything has been
        // written to it.
        for (String dir : new String[]{"dump_current", "dump_cached", "dump_last", "bc_current", "bc_last", "load", "network", "console_current", "console_last", "ndk_crashes", "lib"}) {
            assertTrue(dir, file(dir).isDirectory());
        }
        // Both native checks report not installed, while every Java-side component checked below
        // is enabled.
        assertFalse(manager().ndkSupport.isNmCrashInstalled());
        assertFalse(manager().ndkSupport.isFlatbuffersInstalled());
        assertTrue(manager().breadcrumbs.isEnabled() && manager().logHandler.isEnabled() && manager().exceptionHandler.isEnabled());
        assertTrue(manager().anr.isEnabled() && manager().systemMonitoring.isEnabled());
        // initialize replaces the recording handler from setUp with the reporter's own handler.
        assertSame(manager().exceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void uncaughtCrashIsStoredThenSentAtNextStart() throws Exception {
        // With the agreement popup off, the stored crash is sent at the next start without a
        // consent dialog.
        cfg.setAgreementPopupEnabled(false);
        start();
        crash();
        String sid = ComponentBase.getSessionId();
        // The dump is named by session id with the suffix .absent.stacktrace, and the session's
        // preferences record the game code.
        assertTrue(file("dump_current/" + sid + ".absent.stacktrace").exists());
        assertTrue(manager().config.getPref(sid).contains("\"gameCd\":\"G1\""));
        // The crash also reached the handler that was installed before the reporter.
        assertEquals("boom", chained.get().getMessage());

        restart();
        JSONObject report = awaitJson("/crash/report", 1);
        assertTrue(report.getString("exceptionName").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("1", report.getString("type"));
        // A successful send leaves dump_current empty.
        await(() -> file("dump_current").list().length == 0, true);
    }

    @Test
    public void failedSendIsCachedAndRetriedAtTheFollowingStart() throws Exception {
        cfg.setAgreementPopupEnabled(false);
        start();
        crash();
        // The following start points at a port with no listener, so its send fails and the report
        // is expected in dump_cached under the session id read after that restart.
        cfg.setServerUrl("http://127.0.0.1:" + freePort());
        restart();
        String sid = ComponentBase.getSessionId();
        await(() -> file("dump_cached/" + sid + ".stacktrace").exists(), true);

        // Once the real URL is restored, the next start sends the cached report and empties
        // dump_cached.
        cfg.setServerUrl(server.url());
        restart();
        assertEquals("1", awaitJson("/crash/report", 1).getString("type"));
        await(() -> file("dump_cached").list().length == 0, true);
    }

    @Test
    public void refusedAgreementSendsTheMinimalReport() throws Exception {
        // Refusing consent sends only the minimal report, which carries the type and game code.
        // The full report endpoint gets no request.
        consentAfterCrash().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JSONObject minimal = awaitJson("/crash/minimal", 1);
        assertEquals("1", minimal.getString("type"));
        assertEquals("G1", minimal.getString("gameCd"));
        assertTrue(server.at("/crash/report").isEmpty());
    }

    @Test
    public void anAnsweredConsentNoLongerFollowsNewActivities() throws Exception {
        start();
        // The agreement dialog is shown directly here, without a crash first.
        manager().agreementManager.showAgreement();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the dialog has been answered, building another activity must leave no receiver for
        // configuration-change broadcasts on the application.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
    }

    @Test
    public void consentDialogSendsTheFullReportShowsTheInfoPageAndStoresAlwaysAgree() throws Exception {
        AlertDialog dialog = consentAfterCrash();
        // The privacy link opens a CrashWebDialog. The web view is the first child of that
        // dialog's container and loads the info page with the locale "en".
        dialog.findViewById(id("nm_crash_alert_privacy")).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof CrashWebDialog, true);
        ViewGroup page = ShadowDialog.getLatestDialog().findViewById(id("nm_crash_webview_webview"));
        assertTrue(shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl().endsWith("/crash/info?lcLocale=en"));

        ((CheckBox) dialog.findViewById(id("nm_crash_alert_checkbox"))).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitJson("/crash/report", 1).getString("exceptionName").contains("boom"));
        assertEquals("Crash report sent. Thank you.", ShadowToast.getTextOfLatestToast());
        AtomicReference<Boolean> agreed = new AtomicReference<>();
        // The callback gets two flags, and the test records true only when both are true.
        CrashReporter.getAgreementFlag((ok, available) -> agreed.set(ok && available));
        await(() -> agreed.get() != null, true);
        assertTrue(agreed.get());
        assertTrue(manager().config.isAlwaysAgreement());
    }

    @Test
    public void handledExceptionIsSentOnceWithTheSessionBreadcrumbs() throws Exception {
        start();
        CrashReporter.leaveBreadcrumb("opened shop");
        CrashReporter.logHandledException(new IllegalArgumentException("bad item"));
        JSONObject report = awaitJson("/crash/report", 1);
        assertEquals("2", report.getString("type"));
        assertTrue(report.getString("exceptionName").contains("bad item"));
        // The breadcrumb left before the handled exception travels in the report's breadcrumbs
        // array.
        assertTrue(report.getJSONArray("breadcrumbs").toString().contains("\"content\":\"opened shop\""));

        // Of the next three calls, the repeat of "bad item" and the exception without a message
        // add no request. Only "other" is sent, which makes two reports in all.
        CrashReporter.logHandledException(new IllegalArgumentException("bad item"));
        CrashReporter.logHandledException(new RuntimeException());
        CrashReporter.logHandledException(new IllegalArgumentException("other"));
        assertTrue(awaitJson("/crash/report", 2).getString("exceptionName").contains("other"));
        assertEquals(2, server.at("/crash/report").size());
    }

    @Test
    public void platformLogFromReflectionIsSentAfterTheAppLoadReply() throws Exception {
        start();
        // Waits until logHandler has its reply before the platform log is reported.
        await(() -> manager().logHandler.getResponseReceived(), true);
        // reportPlatformLog is looked up by its exact name and parameter types. A change to its
        // signature therefore breaks this test at run time, not at compile time.
        Method report = Class.forName("net.zalvovan.crash.CrashReporter")
                .getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
        report.invoke(null, "signIn", "EMAILAUTH_DOMAIN", -100, "token expired");
        JSONObject log = awaitJson("/crash/report", 1);
        assertEquals("8", log.getString("type"));
        assertEquals(-100, log.getInt("platformErrorCode"));
        assertEquals("signIn", log.getString("platformErrorApiName"));
        assertEquals("EMAILAUTH_DOMAIN", log.getString("platformErrorLocation"));
    }

    @Test
    public void stalledMainThreadIsReportedAsAnr() throws Exception {
        // The main looper is never drained while waiting, so nothing posted to it runs, and the
        // 200 ms watchdog timeout can expire.
        AnrWatchdog.timeoutMs = 200;
        start();
        await(() -> !server.at("/crash/report").isEmpty(), false);
        JSONObject report = server.at("/crash/report").get(0).json();
        assertEquals("6", report.getString("type"));
        assertTrue(report.getString("exceptionDetail").startsWith("Application Not Responding"));
    }

    @Test
    public void nativeCrashDumpIsSentEncodedAtNextStart() throws Exception {
        cfg.setAgreementPopupEnabled(false);
        start();
        // Five bytes are written as a dump and reported with the arguments 11 and "main". The next
        // start must send them Base64-encoded with the DEFAULT flags and delete the file.
        File dump = file("ndk_crashes/1.dmp");
        byte[] bytes = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write(bytes);
        }
        manager().ndkSupport.onNativeCrashReport(dump.getPath(), 11, "main");
        restart();
        JSONObject report = awaitJson("/crash/report", 1);
        assertEquals("5", report.getString("type"));
        assertEquals(Base64.encodeToString(bytes, Base64.DEFAULT), report.getString("ndkDump"));
        assertFalse(dump.exists());
    }

    @Test
    public void breadcrumbRulesCollapseRepeatsAndStopAfterACrash() throws Exception {
        start();
        BreadcrumbComponent bc = manager().breadcrumbs;
        // Three identical system events must collapse into one "low memory : occurred 3 times"
        // entry with no plain quoted copy. Both user "tap" breadcrumbs are kept.
        for (int i = 0; i < 3; i++) {
            bc.recordBreadcrumb("low memory", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
        }
        CrashReporter.leaveBreadcrumb("tap");
        CrashReporter.leaveBreadcrumb("tap");
        CrashReporter.leaveBreadcrumb(null);
        bc.recordBreadcrumb("CRASH", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_CRASH, null);
        // Once the crash breadcrumb has been recorded, recordBreadcrumb returns false and stores
        // nothing more.
        assertFalse(bc.recordBreadcrumb("after", BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null));
        String all = "";
        for (byte[] b : bc.loadBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB)) {
            all += new String(b) + "\n";
        }
        assertTrue(all.contains("low memory : occurred 3 times"));
        assertFalse(all.contains("\"low memory\""));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences, which here is 2.
        assertEquals(2, all.split("\"tap\"", -1).length - 1);
        assertFalse(all.contains("after"));
    }

    @Test
    public void appLoadLogIsUploadedGzippedAndItsCopyRemoved() throws Exception {
        start();
        JSONObject load = awaitJson("/crash/appload", 1);
        assertEquals("G1", load.getString("gameCd"));
        assertEquals(ComponentBase.getSessionId(), load.getString("sessionKey"));
        // The app-load body is sent gzipped, and the copy kept in load is deleted after the
        // upload.
        assertEquals("gzip", server.at("/crash/appload").get(0).headers.get("content-encoding"));
        await(() -> file("load").list().length == 0, true);
    }

    @Test
    public void networkBreadcrumbBecomesALatencyLogButOwnHostsAreSkipped() throws Exception {
        start();
        await(() -> manager().logHandler.getResponseReceived(), true);
        // A failure to the reporter's own server is not logged. The game host's timeout gives
        // exactly one latency entry, with the method at index 0, the host at 2, the path with its
        // query at 3 and the value 6 at index 4.
        NetworkBreadcrumb own = new NetworkBreadcrumb(manager().config, manager().logHandler);
        own.setUrl(server.url() + "/crash/report");
        own.setMethod("POST");
        own.recordFailure(null);
        NetworkBreadcrumb call = new NetworkBreadcrumb(manager().config, manager().logHandler);
        call.setUrl("http://game.test/api/items?page=2");
        call.setMethod("GET");
        call.recordFailure(new SocketTimeoutException());
        JSONArray entry = awaitJson("/crash/latency", 1).getJSONArray("data").getJSONArray(0);
        assertEquals("GET", entry.getString(0));
        assertEquals("game.test", entry.getString(2));
        assertEquals("/api/items?page=2", entry.getString(3));
        assertEquals(6, entry.getInt(4));
        assertEquals(1, server.at("/crash/latency").size());
    }

    @Test
    public void consoleFileTrackingIsSwitchedOnByTheServerAndUploadedAtNextStart() throws Exception {
        // The server's reply turns file console tracking on for G1, and console_file names the
        // upload endpoint.
        server.setConsoleTracking("G1", "file");
        cfg.setParam("console_file", server.url() + "/crash/console");
        start();
        File log = file("console_current/" + ComponentBase.getSessionId() + ".console");
        await(log::exists, true);
        restart();
        await(() -> !server.at("/crash/console/G1/android/").isEmpty(), true);
        // After the upload at the next start, the file has moved to console_last under the same
        // name.
        assertTrue(file("console_last/" + log.getName()).exists());
    }

    @Test
    public void heartbeatStartsOnceTheUserIsKnown() throws Exception {
        // The parameter is a host, the server's UDP port and a third value, separated by commas.
        cfg.setParam("heartbeat_url", "127.0.0.1," + server.udpPort() + ",50");
        start();
        // The heartbeat stays off until a user key is set. Its first datagram is then a JSON array
        // of the game code, "android" and the user key.
        assertFalse(manager().heartbeat.isEnabled());
        CrashReporter.setUserKey("user-7");
        await(() -> !server.datagrams().isEmpty(), true);
        JSONArray beat = new JSONArray(server.datagrams().get(0));
        assertEquals("G1", beat.getString(0));
        assertEquals("android", beat.getString(1));
        assertEquals("user-7", beat.getString(2));
    }

    @Test
    public void heartbeatKeepsBeatingWhileAnotherActivityIsInFront() throws Exception {
        cfg.setParam("heartbeat_url", "127.0.0.1," + server.udpPort() + ",50");
        start();
        CrashReporter.setUserKey("user-7");
        // The first activity is paused and stopped while another is set up in front of it.
        // Datagrams must keep arriving after that, and the looper is not drained while waiting.
        controller.pause();
        Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        Thread.sleep(200);
        int sent = server.datagrams().size();
        await(() -> server.datagrams().size() > sent, false);
    }

    @Test
    public void lifecycleAndConnectivityAreBreadcrumbsAndAFailedAppLoadIsResent() throws Exception {
        // With nothing listening on the chosen port, the first app-load send fails and leaves one
        // file in load.
        server.stop();
        int port = freePort();
        cfg.setServerUrl("http://127.0.0.1:" + port);
        start();
        await(() -> manager().logHandler.getResponseReceived(), true);
        assertEquals(1, file("load").list().length);
        // A server on that same port then receives the resend that follows the connectivity
        // broadcast.
        server = new CrashServer().start(port);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals("G1", awaitJson("/crash/appload", 1).getString("gameCd"));
        controller.pause();
        String all = "";
        for (byte[] b : manager().breadcrumbs.loadBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB)) {
            all += new String(b);
        }
        // Pausing the activity and the network change each leave a breadcrumb in the current
        // session.
        assertTrue(all.contains("Activity > onPause State"));
        assertTrue(all.contains("Network State Changed : "));
    }

    @Test
    public void unityEntriesReportHandledExceptionsAndCustomLogs() throws Exception {
        cfg.setUnityScriptingBackend("mono");
        CrashReportUnityPlugin.initialize(activity, "G1", cfg);
        // With the mono backend, Unity initialization leaves NDK support off.
        assertFalse(cfg.isNdkSupport());
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "oops", "Shop.Buy ()\nShop.Update ()");
        JSONObject handled = awaitJson("/crash/report", 1);
        assertEquals("4", handled.getString("type"));
        // The Unity exception is sent as type "4". Its detail starts with the name, the message,
        // and then the first stack line after a tab and "at".
        assertTrue(handled.getString("exceptionDetail").startsWith("NullReferenceException: oops\n\tat Shop.Buy ()"));
        await(() -> manager().logHandler.getResponseReceived(), true);
        // The custom log is reported after the app-load reply and goes out as type "7" with the
        // message as its detail.
        CrashReportUnityPlugin.reportCustomLog("level", "7-2 failed");
        JSONObject custom = awaitJson("/crash/report", 2);
        assertEquals("7", custom.getString("type"));
        assertEquals("7-2 failed", custom.getString("exceptionDetail"));
    }
}
