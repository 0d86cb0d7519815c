/*
 * Checks the common web view dialog: the page it loads, and how its URL bridge handles paste,
 * reward, purchase, store, intent, deep-link and run-game links. It also covers the controller
 * bar, progress, error and share views, the not-show-today option and cutout handling, and checks
 * that the bare UIView id fails without a URL. The static listener records each UIView callback
 * into a shared events list, which setUp clears; ExitTest and GameReviewTest import the listener,
 * the list and the view helpers from here. shown polls until the newest dialog is of the wanted
 * type and showing. deepLinkHost registers a host through ActivityManager's private addDeepLink
 * and returns a reference that receives whatever URI is sent there.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalvovan.TestSdk;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewTest {
  /**
   * Static so the other test classes in this package record into the same list; each of their
   * setUp methods clears it.
   */
  static final List<String> events = new CopyOnWriteArrayList<>();
  static final UIView.UIViewListener listener = new UIView.UIViewListener() {
    public void onOpened() { events.add("opened"); }
    public void onClosed() { events.add("closed"); }
    public void onFailed() { events.add("failed"); }
    public void onRewarded() { events.add("rewarded"); }
  };
  private PlatformServer server;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    events.clear();
    server = TestSdk.server();
    activity = TestSdk.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static View view(android.app.Dialog dialog, String id) {
    // Ids are resolved from the resource name through Utils.getViewId using the dialog's own
    // context.
    return dialog.findViewById(Utils.getViewId(dialog.getContext(), id));
  }

  static void click(android.app.Dialog dialog, String id) {
    view(dialog, id).performClick();
    // Idling the main looper runs whatever the click posted, so assertions after click see its
    // effects.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  static WebView webView(android.app.Dialog dialog) {
    // The view with this id is a container; the web view is its first child.
    return (WebView) ((FrameLayout) view(dialog, "nm_common_webview_webview")).getChildAt(0);
  }

  static <T extends android.app.Dialog> T shown(Class<T> type) throws Exception {
    // Both conditions are needed because a dialog can exist before it is shown, and an older
    // dialog of another type may still be the latest.
    TestSdk.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
    return type.cast(ShadowDialog.getLatestDialog());
  }

  /** Registers a deep-link host as a kit would, and returns what reaches it. */
  static AtomicReference<Uri> deepLinkHost(String host) throws Exception {
    AtomicReference<Uri> got = new AtomicReference<>();
    Method add = ActivityManager.class.getDeclaredMethod("addDeepLink", String.class, IDeepLink.class);
    add.setAccessible(true);
    // The method is private, so it is called by reflection; got::set as the IDeepLink stores each
    // URI that reaches the host.
    add.invoke(ActivityManager.getInstance(), host, (IDeepLink) got::set);
    return got;
  }

  @Test
  public void theClipboardGoesOnlyToPagesOnTheHostThatWasShown() throws Exception {
    CommonWebView.show(server.url() + "/page", listener);
    WebView webView = webView(shown(CommonWebViewDialog.class));
    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "code"));
    webView.loadUrl("http://other.test/page");
    // A paste request from a page on a host other than the one shown must not load a javascript:
    // callback, so the last loaded URL stays the other page.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/paste?callback=cb");
    assertEquals("http://other.test/page", shadowOf(webView).getLastLoadedUrl());

    // a page opening the link in a new window
    Message open = Message.obtain(new Handler(Looper.getMainLooper()));
    // The transport carries the new window's web view back through the message, as onCreateWindow
    // expects.
    open.obj = webView.new WebViewTransport();
    shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, open);
    WebView window = ((WebView.WebViewTransport) open.obj).getWebView();
    // The popup's client sees the paste link in onPageStarted; it must not paste into the opener
    // either.
    shadowOf(window).getWebViewClient().onPageStarted(window, "nmbnsmasia://nmwebview/paste?callback=cb", null);
    assertEquals("http://other.test/page", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void showLoadsThePageAndItsBridgeReachesTheGame() throws Exception {
    String url = server.url() + "/page";
    CommonWebView.show(url, listener);
    CommonWebViewDialog dialog = shown(CommonWebViewDialog.class);
    WebView webView = webView(dialog);
    assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    // The dialog appends its own marker to the default user agent.
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" CommonWebView/1.4.2.4007.6"));
    assertEquals(List.of("opened"), events);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "a\"b"));
    client.shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/paste?callback=cb");
    // The quote in the clipboard text is escaped so the callback argument stays a valid JavaScript
    // string: a"b becomes "a\"b".
    assertEquals("javascript:cb(\"a\\\"b\")", shadowOf(webView).getLastLoadedUrl());

    // Returning true means the web view does not navigate to the bridge URL itself.
    assertTrue(client.shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/reward?callback=done"));
    assertEquals(List.of("opened", "rewarded"), events);
    assertEquals("javascript:done()", shadowOf(webView).getLastLoadedUrl());

    client.shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/purchase?productCode=gem10");
    // The purchase link is rewritten into a deep link with its own scheme that adds the player id.
    Uri purchase = shadowOf(activity).getNextStartedActivity().getData();
    assertEquals("nmiapbnsmasia", purchase.getScheme());
    assertEquals("gem10", purchase.getQueryParameter("productCode"));
    assertEquals(com.zalvovan.core.SessionImpl.getInstance().getPlayerID(), purchase.getQueryParameter("playerId"));

    client.shouldOverrideUrlLoading(webView, "market://details?id=com.other");
    assertEquals("market://details?id=com.other", shadowOf(activity).getNextStartedActivity().getDataString());
    // An intent: URL is parsed into an intent aimed at the package named inside it.
    client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.scanner;end");
    assertEquals("com.scanner", shadowOf(activity).getNextStartedActivity().getPackage());

    AtomicReference<Uri> other = deepLinkHost("coupon");
    // A link to another registered host is passed on with close and callback both set to
    // commonwebview, so that handler knows where to return.
    client.shouldOverrideUrlLoading(webView, "nmbnsmasia://coupon/show");
    TestSdk.await(() -> other.get() != null);
    assertEquals("commonwebview", other.get().getQueryParameter("close"));
    assertEquals("commonwebview", other.get().getQueryParameter("callback"));
    other.set(null);
    // The show action takes an encoded URL and dispatches it unchanged, query included.
    client.shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/show?url=" + Uri.encode("nmbnsmasia://coupon/show?id=7"));
    TestSdk.await(() -> other.get() != null);
    assertEquals("nmbnsmasia://coupon/show?id=7", other.get().toString());

    // Registers othergame's package on the stub server so the run action can look it up; the test
    // expects a store link for that package.
    com.zalvovan.stub.KitEndpoints.current.games.put("othergame", "com.other.game");
    client.shouldOverrideUrlLoading(webView, "nmbnsmasia://nmwebview/run?gamecode=othergame");
    // The lookup goes through the server, so the test waits for the started activity.
    TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());

    view(dialog, "nm_common_webview_close").performClick();
    assertFalse(dialog.isShowing());
    assertEquals(List.of("opened", "rewarded", "closed"), events);
  }

  @Test
  public void screenShowsTitleProgressAndErrorViewAndNotShowTodayHoldsForTheDay() throws Exception {
    String url = server.url() + "/event";
    CommonWebView.show(url, new CommonWebViewConfiguration.Builder().setUseNotShowToday(true).setUseControllerBar(true).build(), listener);
    CommonWebViewDialog dialog = shown(CommonWebViewDialog.class);
    WebView webView = webView(dialog);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_controller").getVisibility());
    shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Event");
    assertEquals("Event", ((android.widget.TextView) view(dialog, "nm_common_webview_title")).getText().toString());

    client.onPageStarted(webView, url, null);
    assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_progressbar").getVisibility());
    // An error during the load followed by onPageFinished hides the progress bar and shows the
    // error layout; tapping that layout reloads exactly once.
    client.onReceivedError(webView, -2, "no network", url);
    client.onPageFinished(webView, url);
    assertEquals(View.GONE, view(dialog, "nm_common_webview_progressbar").getVisibility());
    assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_error_layout").getVisibility());
    view(dialog, "nm_common_webview_error_layout").performClick();
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    view(dialog, "nm_common_webview_share").performClick();
    // Share starts an intent carrying the page URL as its text.
    assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_not_show_today").getVisibility());
    // Ticking not-show-today closes the dialog; a show later that day opens no new dialog and
    // reports closed at once, so events gain a second closed and the latest dialog is still this
    // one.
    view(dialog, "nm_common_webview_checkbox").performClick();
    assertFalse(dialog.isShowing());
    CommonWebView.show(url, listener);
    TestSdk.await(() -> events.size() == 3);
    assertSame(dialog, ShadowDialog.getLatestDialog());
    assertEquals(List.of("opened", "closed", "closed"), events);
  }

  @Test
  public void fullScreenPageGetsTheCutout() throws Exception {
    // The layout-fullscreen flag lets the page draw under the cutout, so the dialog has to apply
    // the cutout inset itself.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    CommonWebView.show(server.url() + "/page", listener);
    CommonWebViewDialog dialog = shown(CommonWebViewDialog.class);
    WebView webView = webView(dialog);
    webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
    // An 80 px top cutout becomes the safe-area view's top margin.
    assertEquals(80, ((FrameLayout.LayoutParams) view(dialog, "nm_common_webview_safe_area").getLayoutParams()).topMargin);
    // The dialog first asks whether the page defines setCutout; answering with the JSON string
    // "function" makes it call setCutout with rotation, margin and an empty area list.
    assertEquals("typeof setCutout", shadowOf(webView).getLastEvaluatedJavascript());
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"function\"");
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), shadowOf(webView).getLastEvaluatedJavascript()
        .matches("setCutout\\(\\{\"rotation\":\"\\d\",\"margin\":\"0px 0px 0px 0px\",\"area\":\\[]}\\)"));
  }

  @Test
  public void uiViewIdCannotKnowTheUrl() {
    // COMMON_WEBVIEW carries no URL, so showing it by id can only report failed.
    UIView.show(CommonWebView.COMMON_WEBVIEW, listener);
    assertEquals(15001, CommonWebView.COMMON_WEBVIEW);
    assertEquals(List.of("failed"), events);
  }
}
