/*
 * Checks the game review flow opened by UIView id 14001: the ask dialog, the store and opinion
 * paths that end in a reward dialog, declining, and how the server's access count, open flag and
 * version hold back later asks. setUp clears the ask dialog that the GameReview singleton holds,
 * signs in, and registers a store activity for the game's market link. status reads the saved
 * review status for the player: the tests expect 3 after a reward and 1 or 2 after declines.
 * showFails asserts that showing again reports only failed.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.CommonWebViewTest.click;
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.TestSdk;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stub.KitEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.ReviewDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
  private PlatformServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    events.clear();
    Field ask = GameReview.class.getDeclaredField("askReviewDialog");
    ask.setAccessible(true);
    // Cleared by reflection so a dialog kept by the singleton from an earlier test is not reused.
    ask.set(GameReview.getInstance(), null);
    server = TestSdk.server();
    activity = TestSdk.signedIn();
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.store";
    store.activityInfo.name = "Store";
    // Gives the market intent for this game an activity to resolve to, so the store button can
    // start it.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.bnsmasia")), store);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private int status() {
    return GameReviewDataManager.loadReviewStatus(activity, SessionImpl.getInstance().getPlayerID(), 1);
  }

  private AskReviewDialog ask() throws Exception {
    UIView.show(14001, listener);
    return shown(AskReviewDialog.class);
  }

  private void showFails() throws Exception {
    events.clear();
    UIView.show(14001, listener);
    // Waits for any event, then requires it to be the single failed one.
    TestSdk.await(() -> !events.isEmpty());
    assertEquals(List.of("failed"), events);
  }

  @Test
  public void storeReviewEndsInTheRewardAndTheStatusIsKept() throws Exception {
    AskReviewDialog ask = ask();
    assertEquals("Enjoying bnsmasia?", ((TextView) view(ask, "nm_gamereview_ask_title")).getText().toString());
    click(ask, "nm_gamereview_ask_market");
    Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("market://details?id=com.zalvovan.bnsmasia", store.getDataString());
    // A cancelled return from the store, under the review request code, still leads to the reward
    // dialog.
    ActivityManager.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_CANCELED, null);
    RewardReviewDialog reward = shown(RewardReviewDialog.class);
    assertFalse(ask.isShowing());
    assertEquals("Your reward is on its way.", ((TextView) view(reward, "nm_gamereview_reward_message")).getText().toString());
    click(reward, "nm_gamereview_reward_confirm");
    assertEquals(List.of("opened", "rewarded", "closed"), events);
    // After the reward the status is 3, and the next show fails.
    assertEquals(3, status());
    showFails();
  }

  @Test
  public void sentOpinionEndsInTheReward() throws Exception {
    click(ask(), "nm_gamereview_ask_opinion");
    ReviewDialog review = shown(ReviewDialog.class);
    WebView page = CommonWebViewTest.webView(review);
    String pid = SessionImpl.getInstance().getPlayerID();
    String url = shadowOf(page).getLastLoadedUrl();
    // The opinion page URL carries the game code and consult type; the player id appears both as
    // the pinId query parameter and as a cookie.
    assertTrue(url, url.startsWith(server.url() + "/review/consult/game/bnsmasia/reply?gameCode=bnsmasia&consultType=SDTY0003"));
    assertEquals(pid, Uri.parse(url).getQueryParameter("pinId"));
    assertTrue(CookieManager.getInstance().getCookie(url).contains("pinId=" + pid));

    // The page signals success by navigating to this pseudo-URL; after the looper runs, the review
    // dialog is replaced by the reward dialog.
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://receiveRewardOk");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    RewardReviewDialog reward = shown(RewardReviewDialog.class);
    assertFalse(review.isShowing());
    click(reward, "nm_gamereview_reward_confirm");
    assertEquals(List.of("opened", "rewarded", "closed"), events);
    assertEquals(3, status());
  }

  @Test
  public void closingThePageUnsentTwiceDeclines() throws Exception {
    // With access count 1, each close of the opinion page without sending raises the status by
    // one; after two, the next show fails.
    KitEndpoints.current.reviewAccessCount = 1;
    for (int i = 1; i <= 2; i++) {
      click(ask(), "nm_gamereview_ask_opinion");
      click(shown(ReviewDialog.class), "nm_common_webview_close");
      assertEquals(i, status());
    }
    showFails();
  }

  @Test
  public void askingIsThrottledByTheServersAccessCountAndOpenFlag() throws Exception {
    // With the server's other settings left as they are, the two shows after later1 fail and the
    // third asks again.
    click(ask(), "nm_gamereview_ask_later1");
    assertEquals(List.of("opened", "closed"), events);
    showFails();
    showFails();
    events.clear();
    click(ask(), "nm_gamereview_ask_later1");
    assertEquals(List.of("opened", "closed"), events);
    // Turning the open flag off and raising the version makes the next show fail as well.
    KitEndpoints.current.reviewOpen = false;
    KitEndpoints.current.reviewVersion = 2;
    showFails();
  }

  @Test
  public void zeroAccessCountFailsTheNextAskInsteadOfCrashing() throws Exception {
    // An access count of 0 must make the next show report failed rather than throw.
    KitEndpoints.current.reviewAccessCount = 0;
    click(ask(), "nm_gamereview_ask_later1");
    showFails();
  }

  @Test
  public void deepLinkShowsTheReviewAndAFailedStoreReturnShowsTheError() throws Exception {
    AtomicReference<Uri> close = CommonWebViewTest.deepLinkHost("closer");
    AtomicReference<Uri> callback = CommonWebViewTest.deepLinkHost("caller");
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("nmbnsmasia://gamereview/show?location=14001&callback=caller&close=closer")));
    AskReviewDialog ask = shown(AskReviewDialog.class);
    assertEquals("closer", close.get().getHost());
    click(ask, "nm_gamereview_ask_market");
    // RESULT_OK from the store here leads to the error dialog, not the reward; confirming it sends
    // the callback link.
    ActivityManager.getInstance().onActivityResult(GameReview.GAME_REVIEW_REQUEST_CODE, Activity.RESULT_OK, null);
    click(shown(ErrorReviewDialog.class), "nm_gamereview_reward_confirm");
    TestSdk.await(() -> callback.get() != null);
    assertEquals("nmbnsmasia://caller/callback", callback.get().toString());

    // The same ask dialog object is clicked again; later2 sets the status to 2.
    click(ask, "nm_gamereview_ask_later2");
    assertEquals(2, status());
    KitEndpoints.current.reviewOpen = false;
    // With the open flag off, the deep link shows an error alert ending in the bracketed code
    // instead of the ask dialog.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://gamereview/show?location=14001")));
    TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("[-5611104]"));
  }
}
