/*
 * Robolectric tests of DialogUtility run against a test platform server that is started fresh for
 * each test. The first test covers a game that is installed, which is offered and then launched.
 * The second covers a game lookup that fails, which ends in a toast. The third checks that an
 * alert runs only the listener of the pressed button and ignores a second alert while one is
 * showing. The static isShowPopup flag is reset before each test, because it would otherwise carry
 * over from an earlier test.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.zalvovan.TestSdk;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stub.KitEndpoints;
import com.zalvovan.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilityTest {
  private PlatformServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    DialogUtility.isShowPopup = false;
    server = TestSdk.server();
    activity = TestSdk.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Finds the view by its resource name inside the dialog and clicks it. It then drains the main
   * looper, so that work posted by the click has run before the test asserts.
   */
  private void click(Dialog dialog, String id) {
    dialog.findViewById(Utils.getViewId(activity, id)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installedGameIsAskedForAndStarted() throws Exception {
    // Maps the game code to a package on the server side. The shadow package manager then reports
    // that package as installed and resolvable to a launcher activity, so the expected prompt is
    // the start question.
    KitEndpoints.current.games.put("othergame", "com.other.game");
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.other.game";
    shadowOf(activity.getPackageManager()).installPackage(installed);
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "com.other.game";
    launcher.activityInfo.name = "com.other.game.Main";
    // Robolectric resolves only an intent that matches this one exactly, so the launch lookup must
    // use the same action, category and package.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game"), launcher);

    DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), "othergame", 0, null);
    // Polls until a dialog has been shown, because it is not read straight after the call.
    TestSdk.await(() -> ShadowDialog.getLatestDialog() != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Do you want to start this game?",
        ((TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"))).getText().toString());
    click(dialog, "dialog_right_button");
    assertEquals("com.other.game", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    // The flag is back to false once the button has been handled, so a later popup is not blocked.
    assertFalse(DialogUtility.isShowPopup);
  }

  @Test
  public void unknownGameTellsOfTheErrorAndFreesThePopup() throws Exception {
    // No package is registered for this code. The expected outcome is a network-error toast, no
    // launched activity and a cleared flag.
    DialogUtility.showRunorInstallGame(activity, SessionImpl.getInstance().getUrl("gameInfoUrl"), "nosuchgame", 0, null);
    TestSdk.await(() -> ShadowToast.getLatestToast() != null);
    assertEquals("A network error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(DialogUtility.isShowPopup);
  }

  @Test
  public void alertDialogAnswersItsButtonOnceAndDropsASecondAlert() {
    // The list is thread-safe in case a listener runs on a thread other than the test thread.
    List<String> answers = new CopyOnWriteArrayList<>();
    DialogUtility.showAlertDialog(activity, "Leave?", "Yes", "No", (d, w) -> answers.add("yes"), (d, w) -> answers.add("no"));
    Dialog first = ShadowDialog.getLatestDialog();
    DialogUtility.showAlertDialog(activity, "Again?", "Yes", "No", (d, w) -> answers.add("yes2"), (d, w) -> answers.add("no2"));
    // The second alert leaves the latest dialog unchanged, so it was dropped and its listeners can
    // never run.
    assertEquals(first, ShadowDialog.getLatestDialog());
    click(first, "dialog_right_button");
    // A new alert is accepted once the first has been answered. Its left button runs the negative
    // listener, so the answers end as ["yes", "no3"].
    DialogUtility.showAlertDialog(activity, "Stay?", "Yes", "No", (d, w) -> answers.add("yes3"), (d, w) -> answers.add("no3"));
    click(ShadowDialog.getLatestDialog(), "dialog_left_button");
    assertEquals(List.of("yes", "no3"), answers);
  }
}
