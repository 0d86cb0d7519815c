/*
 * Checks the exit view shown by UIView id 13001. It covers the other game's image cached on disk
 * after sign-in, the button that opens that game's store page, what the exit button does with and
 * without a listener, and deep links that open the view with close and callback hosts. setUp
 * leaves one other game registered on the stub server before signing in. tearDown restores the
 * static process-kill flag, which one test turns off.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.CommonWebViewTest.events;
import static com.zalvovan.uiview.CommonWebViewTest.listener;
import static com.zalvovan.uiview.CommonWebViewTest.shown;
import static com.zalvovan.uiview.CommonWebViewTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageButton;

import com.zalvovan.TestSdk;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.stub.KitEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.uiview.exit.ExitDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
  private PlatformServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    events.clear();
    server = TestSdk.server();
    KitEndpoints.current.games.put("othergame", "com.other.game");
    KitEndpoints.current.games.remove("partnergame"); // one other game: each exit-view request (sign-in, session update) gets it
    activity = TestSdk.signedIn();
  }

  @After
  public void tearDown() {
    Exit.isExitViewProcessKill = true;
    server.stop();
  }

  @Test
  public void exitViewShowsTheCachedGameAndHandsTheExitToTheListener() throws Exception {
    File image = new File(activity.getFilesDir(), "othergame.png");
    // The image is downloaded in the background after sign-in, into a file named after the game
    // code, so the test waits for it.
    TestSdk.await(image::exists);
    assertTrue(image.exists());
    UIView.show(13001, listener);
    ExitDialog dialog = shown(ExitDialog.class);
    ImageButton game = (ImageButton) view(dialog, "marblepop_exitview_gamebutton");
    assertTrue(game.getDrawable() instanceof BitmapDrawable);
    game.performClick();
    TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    // With a listener, the exit button only closes the dialog and reports closed.
    view(dialog, "marblepop_exitview_exitbutton").performClick();
    assertFalse(dialog.isShowing());
    assertEquals(List.of("closed"), events);
  }

  @Test
  public void exitWithoutListenerLeavesTheGame() throws Exception {
    UIView.show(13001, null);
    view(shown(ExitDialog.class), "marblepop_exitview_exitbutton").performClick();
    // Without a listener, exit sends the user home and then kills the process.
    assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
    TestSdk.await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

    // With the kill flag off, the same button only finishes the activity.
    Exit.isExitViewProcessKill = false;
    UIView.show(13001, null);
    view(shown(ExitDialog.class), "marblepop_exitview_exitbutton").performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deepLinkClosesTheCallerFirstAndCallsItBackOnCancel() throws Exception {
    AtomicReference<Uri> close = CommonWebViewTest.deepLinkHost("closer");
    AtomicReference<Uri> callback = CommonWebViewTest.deepLinkHost("caller");
    // The close host is sent a close link as soon as the view opens; cancel later sends the
    // callback host a callback link.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("nmbnsmasia://exit/show?location=13001&callback=caller&close=closer")));
    ExitDialog dialog = shown(ExitDialog.class);
    assertEquals("nmbnsmasia://closer/close", close.get().toString());
    view(dialog, "marblepop_exitview_cancelbutton").performClick();
    TestSdk.await(() -> callback.get() != null);
    assertEquals("nmbnsmasia://caller/callback", callback.get().toString());

    // Location 1 is not the exit view's id, so this deep link shows an error alert whose message
    // ends in the bracketed code.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://exit/show?location=1")));
    TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("[-5911101]"));
  }
}
