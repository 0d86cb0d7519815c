package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zalvovan.TestSdk;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TestKits;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
  /**
   * Deep-link prefix that open() hands to ActivityManager; the tests append paths such as "show?",
   * "close" and "buylimit/level?".
   */
  private static final String TOS = "nmbnsmasia://termsofservice/";
  private PlatformServer server;
  /**
   * Listener events in arrival order. TestSdk.await conditions read this list while the listener
   * appends to it, so it is a copy-on-write list.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Records each callback as one word, so a test can compare a whole sequence; for example, a view
   * shown and then closed gives ["opened", "closed"].
   */
  private final UIView.UIViewListener listener = new UIView.UIViewListener() {
    @Override
    public void onOpened() {
      events.add("opened");
    }

    @Override
    public void onClosed() {
      events.add("closed");
    }

    @Override
    public void onFailed() {
      events.add("failed");
    }
  };

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
  }

  @After
  public void tearDown() throws Exception {
    TermsOfService.getInstance().close();
    idle();
    server.stop();
  }

  /**
   * Waits only until events is non-empty, so a second call in the same test returns at once. If
   * nothing new opened, the dialog it returns is the latest from earlier in the test.
   */
  private Dialog show(int location) throws Exception {
    UIView.show(location, listener);
    TestSdk.await(() -> !events.isEmpty());
    return ShadowDialog.getLatestDialog();
  }

  private static void open(String link) throws Exception {
    // Delivers the link as an ACTION_VIEW intent, the way the app receives a deep link, then runs
    // the looper so the handler's posted work is done before the test checks results.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    idle();
  }

  /** Runs what the main looper has, a few times over (the kits post their answers to it). */
  private static void idle() throws InterruptedException {
    // Twenty passes with short sleeps give answers posted from other threads time to arrive and
    // then run; a single idle() only runs what is queued at that moment.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  private static View view(Dialog dialog, String id) {
    // Layout ids are given as strings and resolved through Utils.getViewId against the dialog's
    // context.
    return dialog.findViewById(Utils.getViewId(dialog.getContext(), id));
  }

  private static WebView webView(Dialog dialog, String parent) {
    // The web view has no id of its own here: it is taken as child 0 of the named container.
    return (WebView) ((ViewGroup) view(dialog, parent)).getChildAt(0);
  }

  private static String loaded(WebView webView) {
    // Robolectric's shadow records the last URL passed to loadUrl; no page is actually fetched.
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** The page's link as the web view would follow it. */
  private static void follow(WebView webView, String link) throws Exception {
    // The boolean that shouldOverrideUrlLoading returns is ignored; only what the kit does with
    // the link is checked.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    idle();
  }

  /** Posts a page's form to the stand-in server and returns the nm link its answer goes on to, or null. */
  private String submit(String path, String form) throws Exception {
    // With setDoOutput(true), writing the body turns the request into a POST.
    HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Takes the first href whose value starts with "nm". An answer page without such a link yields
    // null, which the children's privacy test expects for a refused email.
    Matcher link = Pattern.compile("href=\"(nm[^\"]+)\"")
        .matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    return link.find() ? link.group(1) : null;
  }

  private static String playerId() {
    return SessionImpl.getInstance().getPlayerID();
  }

  private static Context context() {
    return ActivityManager.getInstance().getApplicationContext();
  }

  private String page(String path) {
    // For example, page("lbs/terms") is the location-info terms page that the terms web view must
    // load.
    return server.url() + "/tos/" + path + "?gameCode=bnsmasia&playerId=" + playerId();
  }

  @Test
  public void termsAgreementIsKeptAndNotAskedAgain() throws Exception {
    TestSdk.signedIn();
    Dialog dialog = show(TermsOfService.TERMS_OF_SERVICE);
    assertTrue(dialog instanceof TermsOfServiceDialog);
    assertEquals(page("terms"), loaded(webView(dialog, "nm_tos_terms_webview_layout")));
    assertEquals(page("personal"), loaded(webView(dialog, "nm_tos_personal_webview_layout")));
    // Agreeing to the terms page alone leaves the dialog open; the view closes and reports only
    // after the personal-info button is clicked too.
    view(dialog, "nm_tos_terms_button_layout").performClick();
    assertTrue(dialog.isShowing());
    view(dialog, "nm_tos_personal_button_layout").performClick();
    TestSdk.await(() -> events.size() == 2);
    assertEquals(List.of("opened", "closed"), events);
    // The agreement is kept per player, and the toast shown afterwards starts with the game code
    // in brackets.
    assertTrue(AuthDataManager.INSTANCE.getShownTermsOfService(context(), playerId()));
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[ bnsmasia ]"));
    // After agreeing, showing again opens no new dialog, so the latest dialog is still the first
    // one, and the listener gets only another "closed".
    assertSame(dialog, show(TermsOfService.TERMS_OF_SERVICE));
    assertEquals(List.of("opened", "closed", "closed"), events);
  }

  @Test
  public void locationInfoAgreementIsRegisteredWithTheServer() throws Exception {
    TestSdk.signedIn();
    Dialog dialog = show(TermsOfService.LOCATION_INFO);
    view(dialog, "nm_tos_terms_button_layout").performClick();
    view(dialog, "nm_tos_personal_button_layout").performClick();
    // The local flag is set on the click itself. The server flag is set only once the agreement
    // request returns, hence the wait.
    assertTrue(TosDataManager.getLocalLBSAgreement(context(), playerId()));
    TestSdk.await(() -> TosDataManager.getServerLBSAgreement(context(), playerId()));
    assertTrue(TosDataManager.getServerLBSAgreement(context(), playerId()));
  }

  @Test
  public void locationInfoRefusedOrRefusedByTheServerIsNotRegistered() throws Exception {
    TestSdk.signedIn();
    Dialog dialog = show(TermsOfService.LOCATION_INFO);
    assertEquals(page("lbs/terms"), loaded(webView(dialog, "nm_tos_terms_webview_layout")));
    // Refusing both pages closes the dialog and stores no local agreement.
    view(dialog, "nm_tos_terms_cancel_button_layout").performClick();
    view(dialog, "nm_tos_personal_cancel_button_layout").performClick();
    assertFalse(dialog.isShowing());
    assertFalse(TosDataManager.getLocalLBSAgreement(context(), playerId()));
    // With a stale access token, the server turns down the agreement POST.
    server.player(playerId()).accessToken = "stale";
    dialog = show(TermsOfService.LOCATION_INFO);
    view(dialog, "nm_tos_terms_button_layout").performClick();
    view(dialog, "nm_tos_personal_button_layout").performClick();
    TestSdk.await(() -> server.received.stream().anyMatch(r -> r.startsWith("POST /tos/agreement")));
    // 200 looper passes let the server's answer be handled. Without them, a false server flag
    // could only mean the answer had not arrived yet.
    for (int i = 0; i < 10; i++) idle();
    assertTrue(TosDataManager.getLocalLBSAgreement(context(), playerId()));
    assertFalse(TosDataManager.getServerLBSAgreement(context(), playerId()));
  }

  @Test
  public void krAgreementKeepsTheConsentThePushChoiceAndItsLog() throws Exception {
    // The tosSubTitle constant is what the visibility check on the select-all detail view below
    // depends on.
    server.constants.put("tosSubTitle", "true");
    TestSdk.signedIn();
    // Taken before the dialog opens; entry 0 is expected to be the agreement log with id 401.
    List<JSONObject> logs = TestKits.platformLogs();
    Dialog dialog = show(TermsOfService.TERMS_OF_SERVICE_KR);
    assertTrue(dialog instanceof TermsOfServiceKrDialog);
    assertEquals(View.VISIBLE, view(dialog, "nm_toskr_select_all_detail").getVisibility());
    // The agree button stays disabled until the required boxes are checked.
    assertFalse(view(dialog, "nm_toskr_agree_button").isEnabled());
    // The detail button opens a separate CommonWebViewDialog on top; it is dismissed before the KR
    // dialog is used again.
    view(dialog, "nm_toskr_terms_detail_button").performClick();
    TestSdk.await(() -> ShadowDialog.getLatestDialog() != dialog);
    assertEquals("CommonWebViewDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
    ShadowDialog.getLatestDialog().dismiss();
    // Select-all also checks the optional push box.
    view(dialog, "nm_toskr_select_all_checkbox").performClick();
    assertTrue(((CheckBox) view(dialog, "nm_toskr_select_push_checkbox")).isChecked());
    assertTrue(view(dialog, "nm_toskr_agree_button").isEnabled());
    view(dialog, "nm_toskr_agree_button").performClick();
    // pushFlag() is 0 until the agreement is saved. With push accepted it becomes 1000110; the
    // next test, with push unchecked, stores 1000010.
    TestSdk.await(() -> pushFlag() != 0);
    assertEquals(1000110, pushFlag());
    assertTrue(AuthDataManager.INSTANCE.getShownTermsOfService(context(), playerId()));
    JSONObject log = logs.get(0);
    assertEquals(401, log.getInt("I_LogId"));
    assertEquals("AGREE", log.getJSONObject("I_LogDes").getString("eventType"));
    assertEquals(1, log.getJSONObject("I_LogDes").getInt("value"));
  }

  @Test
  public void krAgreementBeforeSignInKeepsThePushRefusalOnTheDevice() throws Exception {
    TestSdk.start();
    Dialog dialog = show(TermsOfService.TERMS_OF_SERVICE_KR);
    ((CheckBox) view(dialog, "nm_toskr_select_terms_checkbox")).setChecked(true);
    assertFalse(view(dialog, "nm_toskr_agree_button").isEnabled());
    ((CheckBox) view(dialog, "nm_toskr_select_personal_checkbox")).setChecked(true);
    view(dialog, "nm_toskr_agree_button").performClick();
    assertEquals(1000010, pushFlag());
  }

  private int pushFlag() {
    // Per-player key in the "ZalvovanS.Push" preferences; 0 means the KR dialog has stored nothing
    // yet.
    return context().getSharedPreferences("ZalvovanS.Push", Context.MODE_PRIVATE).getInt("pushAllowFlag." + playerId(), 0);
  }

  @Test
  public void purchaseGoesThroughTheBuyLimitPageAndBack() throws Exception {
    TestSdk.signedIn();
    // The buy-limit steps below expect the stored TOS data version to have major part "2".
    assertEquals("2", TosDataManager.getVersion(context()).split("\\.")[0]);
    List<Uri> iap = TestKits.deepLinks("iap");
    List<JSONObject> logs = TestKits.platformLogs();
    String purchase = "productCode=p1&type=1&purchaseResult=shop";
    // isshow answers true while the server has a buyLimitUrl (the test without it gets false), and
    // level answers -1 while no level is kept. Both answers repeat the original query.
    open(TOS + "buylimit/isshow?" + purchase + "&host=iap");
    open(TOS + "buylimit/level?" + purchase + "&host=iap");
    assertEquals("nmbnsmasia://iap/buylimit/isshow?" + purchase + "&result=true", iap.get(0).toString());
    assertEquals("nmbnsmasia://iap/buylimit/level?" + purchase + "&result=-1", iap.get(1).toString());

    // Location 11004 with showResult=iap opens BuyLimitDialog. Closing it without an answer
    // reports viewState=0 and level=-1 to iap.
    String show = TOS + "show?" + purchase + "&host=iap&location=11004&showResult=iap";
    open(show);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof BuyLimitDialog);
    view(dialog, "nm_tos_close").performClick();
    TestSdk.await(() -> iap.size() == 3);
    assertEquals("nmbnsmasia://iap/showResult?" + purchase + "&location=11004&viewState=0&level=-1", iap.get(2).toString());

    open(show);
    dialog = ShadowDialog.getLatestDialog();
    WebView page = webView(dialog, "nm_tos_webview");
    assertEquals(server.url() + "/tos/buylimit?gameCode=bnsmasia&playerId=" + playerId(), loaded(page));
    // A sendlog link from the page goes to the platform logs with its logDes parsed as JSON.
    follow(page, "nmbnsmasia://nmwebview/sendlog?logId=102&logDetailId=7&logDes=%7B%22step%22%3A%22age%22%7D");
    assertEquals("age", logs.get(0).getJSONObject("I_LogDes").getString("step"));
    // Age 17 gets an answer linking to nmwebview/buylimit with level 2. Following it closes the
    // dialog, reports viewState=1 and level=2, and keeps the level, so the next level query
    // answers 2.
    String answer = submit("/tos/buylimit", "gameCode=bnsmasia&playerId=" + playerId() + "&age=17");
    assertTrue(answer, answer.startsWith("nmbnsmasia://nmwebview/buylimit?level=2&expire="));
    follow(page, answer);
    TestSdk.await(() -> iap.size() == 4);
    assertFalse(dialog.isShowing());
    assertEquals("nmbnsmasia://iap/showResult?" + purchase + "&location=11004&viewState=1&level=2", iap.get(3).toString());
    open(TOS + "buylimit/level?" + purchase + "&host=iap");
    assertEquals("nmbnsmasia://iap/buylimit/level?" + purchase + "&result=2", iap.get(4).toString());
  }

  @Test
  public void showResultTellsOnlyOfThisShowingNotOfAKeptLevel() throws Exception {
    TestSdk.signedIn();
    // Level 2 is kept, expiring one minute from now.
    TosDataManager.setBuyLimitLevel(context(), playerId(), 2);
    TosDataManager.setBuyLimitExpire(context(), playerId(), System.currentTimeMillis() + 60000);
    List<Uri> iap = TestKits.deepLinks("iap");
    // Location 11099 opens no buy-limit page and reports straight away. Even closing 11004's page
    // reports level -1, not the kept 2.
    open(TOS + "show?location=11099&showResult=iap");
    assertEquals("nmbnsmasia://iap/showResult?location=11099&viewState=0&level=-1", iap.get(0).toString());
    open(TOS + "show?location=11004&showResult=iap");
    view(ShadowDialog.getLatestDialog(), "nm_tos_close").performClick();
    TestSdk.await(() -> iap.size() == 2);
    assertEquals("nmbnsmasia://iap/showResult?location=11004&viewState=0&level=-1", iap.get(1).toString());
  }

  @Test
  public void withoutBuyLimitPurchasesGoOnAndTheBuyLimitPageCannotOpen() throws Exception {
    // Without buyLimitUrl, isshow answers false, and show reports viewState 0 at once instead of
    // opening the page.
    server.constants.remove("buyLimitUrl");
    TestSdk.signedIn();
    List<Uri> iap = TestKits.deepLinks("iap");
    open(TOS + "buylimit/isshow?productCode=p1&host=iap");
    open(TOS + "show?productCode=p1&location=11004&showResult=iap");
    assertEquals("nmbnsmasia://iap/buylimit/isshow?productCode=p1&result=false", iap.get(0).toString());
    assertEquals("nmbnsmasia://iap/showResult?productCode=p1&location=11004&viewState=0&level=-1", iap.get(1).toString());
  }

  @Test
  public void childrensPrivacyPageHandsOnLinksAndClosesOnTheParentsConsent() throws Exception {
    TestSdk.signedIn();
    List<Uri> caller = TestKits.deepLinks("kita");
    List<Uri> closed = TestKits.deepLinks("kitb");
    List<Uri> forum = TestKits.deepLinks("forum");
    // The close host gets a close link right away with an empty closeId, and the callback host
    // kita is kept in TermsOfService.
    open(TOS + "show?location=11003&callback=kita&close=kitb");
    assertEquals("nmbnsmasia://kitb/close?closeId=", closed.get(0).toString());
    assertEquals("kita", TermsOfService.getInstance().getCallback());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof ChildrenPrivacyProtectionEmail);
    WebView page = webView(dialog, "nm_tos_cpp_main");
    assertEquals(page("coppa"), loaded(page));
    // A link from the page to another kit is sent on with close=termsofservice and the kept
    // callback appended.
    follow(page, "nmbnsmasia://forum/show?id=3");
    assertEquals("nmbnsmasia://forum/show?id=3&close=termsofservice&callback=kita", forum.get(0).toString());
    // Closing by deep link dismisses the dialog without calling kita and clears the kept callback.
    open(TOS + "close");
    assertFalse(dialog.isShowing());
    assertTrue(caller.isEmpty());
    assertNull(TermsOfService.getInstance().getCallback());

    open(TOS + "show?location=11003&callback=kita");
    dialog = ShadowDialog.getLatestDialog();
    page = webView(dialog, "nm_tos_cpp_main");
    // A refused email gets an answer with no nm link, and a coppa link with status=2 leaves the
    // dialog open. Only the link from the accepted email's answer closes it and sends
    // kita/callback.
    assertNull(submit("/tos/coppa", "gameCode=bnsmasia&playerId=" + playerId() + "&parentEmail=nobody"));
    follow(page, "nmbnsmasia://nmwebview/coppa?status=2");
    assertTrue(dialog.isShowing());
    follow(page, submit("/tos/coppa", "gameCode=bnsmasia&playerId=" + playerId() + "&parentEmail=parent@example.org"));
    assertFalse(dialog.isShowing());
    assertEquals("nmbnsmasia://kita/callback", caller.get(0).toString());
  }

  @Test
  public void unknownViewFails() throws Exception {
    TestSdk.start();
    // 11099 is no view that UIView.show knows, so the listener receives only "failed".
    show(11099);
    assertEquals(List.of("failed"), events);
  }
}
