/*
 * Checks the monitoring logger: CoreLog.e writes an AES256-encrypted JSON file under
 * _monitoringLog in the app files dir and schedules WorkManager work tagged NML to upload it. The
 * test WorkManager's TestDriver releases that work by marking its constraints and initial delay
 * met, and the upload goes over TLS to the local server after StubTls.trust. A successful upload
 * removes the files; a failed one leaves them.
 */
package com.zalvovan.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zalvovan.TestSdk;
import com.zalvovan.log.CoreLog;
import com.zalvovan.stub.LogEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.stub.StubTls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  private PlatformServer server;
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    StubTls.trust();
    WorkManagerTestInitHelper.initializeTestWorkManager(context);
    TestSdk.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * listFiles gives null while the directory does not exist, so callers get an empty array
   * instead.
   */
  private File[] files() {
    File[] files = new File(context.getFilesDir(), "_monitoringLog").listFiles();
    return files == null ? new File[0] : files;
  }

  /** Logs one error and waits for the upload work that it schedules. */
  private UUID loggedAndScheduled() throws Exception {
    new CoreLog().e("checkout failed", "CORE_TEST");
    WorkManager workManager = WorkManager.getInstance(context);
    TestSdk.await(() -> {
      try {
        // get() blocks on the future; any failure counts as not yet scheduled, so polling goes on.
        return !workManager.getWorkInfosByTag("NML").get().isEmpty();
      } catch (Exception e) {
        return false;
      }
    });
    // The TestDriver calls below need this work id.
    return workManager.getWorkInfosByTag("NML").get().get(0).getId();
  }

  @Test
  public void writesEncryptedLogFiles() throws Exception {
    new CoreLog().e("checkout failed", "CORE_TEST");
    TestSdk.await(() -> files().length > 0);
    String text = new String(Files.readAllBytes(files()[0].toPath()), StandardCharsets.UTF_8);
    // The plain message must not appear in the file; decoding must give a JSON object with dotted
    // field names.
    assertTrue(!text.contains("checkout"));
    JSONObject log = new JSONObject(AES256.INSTANCE.decode(text));
    assertEquals("Core", log.getString("labels.kit"));
    assertEquals("CORE_TEST", log.getString("labels.errorCode"));
    assertEquals("ERROR", log.getString("log.level"));
    assertTrue(log.getString("message").startsWith("checkout failed"));
  }

  @Test
  public void uploadsLogFilesAsNdjsonOverHttps() throws Exception {
    UUID work = loggedAndScheduled();
    // A new process no longer holds the key: the worker takes it from its input.
    AES256.INSTANCE.setSecretKey(null);
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    // Both the constraints and the initial delay must be marked met before the driver runs the
    // work.
    driver.setAllConstraintsMet(work);
    driver.setInitialDelayMet(work);

    LogEndpoints logs = LogEndpoints.of(server);
    TestSdk.await(() -> !logs.monitoringLogs.isEmpty());
    assertEquals("Core", logs.monitoringLogs.get(0).getString("labels.kit"));
    assertEquals(0, files().length);
  }

  @Test
  public void keepsLogFilesWhenTheUploadFails() throws Exception {
    UUID work = loggedAndScheduled();
    // With the server stopped the upload cannot succeed, and the single file must remain.
    server.stop();
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    driver.setAllConstraintsMet(work);
    driver.setInitialDelayMet(work);

    assertEquals(1, files().length);
  }
}
