/*
 * Checks that the image loader fills a push payload's big picture from a URL and its large icon
 * from a local file path, and that it still calls back when neither image can be loaded. setUp
 * encodes a blank 40×20 PNG and serves it from the stub server. load hands a payload to the loader
 * and waits up to 25 seconds on a latch that the completion callback releases, then returns the
 * payload so the test can read its bitmaps.
 */
package com.zalvovan.pushnotification.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
  private PlatformServer server;
  private byte[] png;

  @Before
  public void setUp() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Width 40 and height 20 differ, so checking one side of each bitmap also shows the image was
    // not decoded with its sides swapped.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
    png = out.toByteArray();
    server = PlatformServer.start("bnsmasia");
    server.route("GET", "/push/big.png", r -> new PlatformServer.Reply(200, "image/png", png));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private PushNotificationPayload load(String fileUrl, String largeIconUrl) throws Exception {
    PushNotificationPayload payload = new PushNotificationPayload(fileUrl, largeIconUrl);
    CountDownLatch done = new CountDownLatch(1);
    // The callback is a Kotlin function returning Unit, so the Java lambda has to return
    // Unit.INSTANCE.
    new ImageLoader().setImageBitmapFromPayload(payload, () -> {
      done.countDown();
      return Unit.INSTANCE;
    });
    // The test fails if the callback never fires, instead of blocking forever.
    assertTrue(done.await(25, TimeUnit.SECONDS));
    return payload;
  }

  @Test
  public void bigPictureIsDownloadedAndLargeIconReadFromItsFile() throws Exception {
    File icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "icon.png");
    try (FileOutputStream out = new FileOutputStream(icon)) {
      out.write(png);
    }
    // The large icon is given as a file path, not a URL, so the loader has to read it from disk
    // rather than over HTTP.
    PushNotificationPayload payload = load(server.url() + "/push/big.png", icon.getPath());
    assertEquals(40, payload.getImageBitmap().getWidth());
    assertEquals(20, payload.getLargeIconBitmap().getHeight());
  }

  @Test
  public void aMissingImageLeavesNoBitmapAndStillAnswers() throws Exception {
    // The server has no route for none.png and the icon path is empty; both bitmaps stay null, yet
    // the callback must still fire for load to return.
    PushNotificationPayload payload = load(server.url() + "/push/none.png", "");
    assertNull(payload.getImageBitmap());
    assertNull(payload.getLargeIconBitmap());
  }
}
