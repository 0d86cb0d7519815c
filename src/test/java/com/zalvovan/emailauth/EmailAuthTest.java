/*
 * Drives the email-auth kit EmailAuthV2Impl through numbered Request actions against the
 * PlatformServer's email-auth API and pages. request builds a Request from name/value pairs, with
 * a callback that stores the Response in last. run waits for that Response, while start, for
 * actions that open screens, waits until a dialog shows or a Response arrives. http posts a page's
 * form straight to the server, and link pulls the first href from the HTML reply, so a test can
 * pass that address to the dialog's WebViewClient as if the page had navigated. check runs an
 * Executor alone, with a changed client ID, to test the input checks.
 */
package com.zalvovan.emailauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.TestSdk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EmailAuthTest {
  private static final String MAIL = "player@example.com";
  private static final String PASSWORD = "secret12!";
  private PlatformServer server;
  private Activity activity;
  private final AtomicReference<Response> last = new AtomicReference<>();

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    // TestSdk.reset does not clear this singleton, so it is cleared here before sign-in; otherwise
    // the previous test's kit and token would remain.
    TestSdk.setStatic(EmailAuthV2Impl.class, "instance", null);
    activity = TestSdk.signedIn();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Request request(int action, Object... params) {
    Request request = new Request();
    request.action = action;
    // params alternate a String name and its value, so an odd count or a non-String name throws.
    for (int i = 0; i < params.length; i += 2) {
      request.params.put((String) params[i], params[i + 1]);
    }
    // last is cleared for each request, so waits see only this request's answer.
    last.set(null);
    request.callback = last::set;
    return request;
  }

  /** Runs the action through the kit as the game does and waits for its Response. */
  private Response run(int action, Object... params) throws Exception {
    EmailAuthV2Impl.getInstance().execute(request(action, params));
    TestSdk.await(() -> last.get() != null);
    return last.get();
  }

  private void start(int action) throws Exception {
    EmailAuthV2Impl.getInstance().execute(request(action));
    // A dialog may never show: an action that fails early answers at once, as run(22) does before
    // sign-in with -2022104.
    TestSdk.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() || last.get() != null);
  }

  private static String http(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (form != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    // Status 400 and above is read from the error stream, so a refused form post still returns its
    // page instead of throwing.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }

  private static String link(String html) {
    Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
    assertTrue(html, m.find());
    // The href is HTML-escaped, so &amp; is turned back into & to get the real address.
    return m.group(1).replace("&amp;", "&");
  }

  private static String enc(String s) throws Exception {
    return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
  }

  private WebView webView(Dialog dialog) {
    ViewGroup frame = dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_webview_frame"));
    // The web view is the first child of the nm_email_auth_webview_frame view, found by name
    // through Utils.getViewId.
    return (WebView) frame.getChildAt(0);
  }

  private View view(Dialog dialog, String name) {
    return dialog.findViewById(Utils.getViewId(dialog.getContext(), name));
  }

  private String signUp() throws Exception {
    Response response = run(17, "mailAddress", MAIL, "password", PASSWORD, "gameName", "Blade");
    assertEquals(response.resultMessage, 0, response.resultCode);
    // Sign-up answers the authorization code of the mail it sent, which later status checks use.
    return (String) response.resultData.get("authorizationCode");
  }

  private void signIn() throws Exception {
    signUp();
    assertEquals(0, run(12, "mailAddress", MAIL, "password", PASSWORD).resultCode);
  }

  @Test
  public void signUpSendsAMailWhoseStatusAndTheAccountCanBeAsked() throws Exception {
    // The sequence: the address does not exist yet, and sign-up gives a 10-character code of
    // digits and lowercase letters. Mail type 1 waits until the server's verify address is fetched
    // and then is DONE, while mail type 2 was never sent and is NONE. After that the address
    // exists, and a second sign-up answers 40900.
    assertEquals(false, run(11, "mailAddress", MAIL).resultData.get("isExist"));
    String code = signUp();
    assertTrue(code.matches("[0-9a-z]{10}"));
    assertEquals("WAIT", run(14, "mailAddress", MAIL, "authorizationCode", code, "mailType", 1).resultData.get("authorizationStatus"));
    http(server.url() + "/emailauth/api/email/verify?authorizationCode=" + code, null);
    assertEquals("DONE", run(14, "mailAddress", MAIL, "authorizationCode", code).resultData.get("verificationStatus"));
    assertEquals("NONE", run(14, "mailAddress", MAIL, "authorizationCode", code, "mailType", 2).resultData.get("authorizationStatus"));
    assertEquals(true, run(11, "mailAddress", MAIL).resultData.get("isExist"));
    assertEquals(40900, run(17, "mailAddress", MAIL, "password", PASSWORD, "gameName", "Blade").resultCode);
  }

  @Test
  public void anAddressWithAnApostropheIsAsked() throws Exception {
    // An apostrophe in the address must still get a successful answer.
    Response response = run(11, "mailAddress", "o'brien@example.com");
    assertEquals(response.resultMessage, 0, response.resultCode);
  }

  @Test
  public void passwordChangeMailNeedsAnAccount() throws Exception {
    // Without an account, action 13 answers 40400. After sign-up it answers 0 with a refresh
    // interval of 60 and a code whose type 2 mail is WAIT.
    assertEquals(40400, run(13, "mailAddress", MAIL, "gameName", "Blade").resultCode);
    signUp();
    Response response = run(13, "mailAddress", MAIL, "gameName", "Blade");
    assertEquals(0, response.resultCode);
    assertEquals(60, response.resultData.get("refreshInterval"));
    assertEquals("WAIT", run(14, "mailAddress", MAIL, "authorizationCode", response.resultData.get("authorizationCode"),
        "mailType", 2).resultData.get("authorizationStatus"));
  }

  @Test
  public void signInWithTheEncryptedPasswordThenProfileAndRefresh() throws Exception {
    signUp();
    // A wrong password gives 40100. The right one gives a token whose user key the kit keeps, and
    // that token reads the profile. A refresh issues a different token, after which the old one is
    // refused with 40100.
    assertEquals(40100, run(12, "mailAddress", MAIL, "password", "wrong123!").resultCode);
    Response signIn = run(12, "mailAddress", MAIL, "password", PASSWORD);
    assertEquals(0, signIn.resultCode);
    String token = (String) signIn.resultData.get("accessToken");
    assertEquals(signIn.resultData.get("userKey"), EmailAuthV2Impl.getInstance().getToken().userKey);
    assertEquals(MAIL, run(15, "accessToken", token).resultData.get("mailAddress"));
    Response refreshed = run(16, "accessToken", token);
    assertEquals(0, refreshed.resultCode);
    assertNotEquals(token, refreshed.resultData.get("accessToken"));
    assertEquals(40100, run(15, "accessToken", token).resultCode);
  }

  @Test
  public void loginScreenAnswersThroughItsDeepLinkThenTheStoredTokenIsRefreshed() throws Exception {
    signUp();
    start(21);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof EmailAuthDialog);
    WebView webView = webView(dialog);
    String url = shadowOf(webView).getLastLoadedUrl();
    // Action 21 opens an EmailAuthDialog whose web view loads the server's login page with client
    // ID bnsmasia_android_aos.
    assertTrue(url, url.startsWith(server.url() + "/emailauth/view/emailauth/login?"));
    Uri page = Uri.parse(url);
    assertEquals("bnsmasia_android_aos", page.getQueryParameter("clientId"));
    // the page's form, as the web view would post it
    String html = http(url.substring(0, url.indexOf('?')), "gameCode=" + page.getQueryParameter("gameCode")
        + "&emailAddress=" + enc(MAIL) + "&password=" + enc(PASSWORD));
    // Passing the link from the login reply to the WebViewClient answers the request with 0,
    // closes the dialog and stores address, user key and refresh token in EmailAuthDataManager.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(html));
    TestSdk.await(() -> last.get() != null);
    assertEquals(0, last.get().resultCode);
    assertFalse(dialog.isShowing());
    Context context = activity.getApplicationContext();
    assertEquals(MAIL, EmailAuthDataManager.getEmailAddress(context));
    String userKey = EmailAuthDataManager.getUserKey(context);
    String refreshToken = EmailAuthDataManager.getRefreshToken(context);

    TestSdk.setStatic(EmailAuthV2Impl.class, "instance", null); // a new start reads the kept token
    // The new kit answers action 21 from the stored token without showing a dialog, since the
    // latest dialog is still the first. The user key stays the same, and the stored refresh token
    // is replaced.
    Response again = run(21);
    assertEquals(0, again.resultCode);
    assertEquals(userKey, again.resultData.get("userKey"));
    assertNotEquals(refreshToken, EmailAuthDataManager.getRefreshToken(context));
    assertEquals(dialog, ShadowDialog.getLatestDialog());
  }

  @Test
  public void loginScreenBridgeAndChromeClient() throws Exception {
    start(21);
    Dialog dialog = ShadowDialog.getLatestDialog();
    WebView webView = webView(dialog);
    // Same scheme form as SessionTest's deep links: "nm" followed by the game code.
    String scheme = "nm" + TestSdk.GAME_CODE + "://";
    // The chrome client puts the page title into nm_email_auth_title and shows a JavaScript alert
    // as an AlertDialog.
    shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Sign in");
    assertEquals("Sign in", ((TextView) view(dialog, "nm_email_auth_title")).getText().toString());
    shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hello", null);
    assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // nmwebview/inprogress is taken over and shows the in-progress frame. authenticate with
    // resultCode -3 hides it but keeps the dialog open, and a plain server address is left to the
    // web view.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, scheme + "nmwebview/inprogress"));
    assertEquals(View.VISIBLE, view(dialog, "nm_email_auth_inprogress_frame").getVisibility());
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, scheme + "nmwebview/authenticate?resultCode=-3&loginType=1");
    assertEquals(View.GONE, view(dialog, "nm_email_auth_inprogress_frame").getVisibility());
    assertTrue(dialog.isShowing());
    assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/other"));
    // another kit's page: it closes this screen, and its callback reports the screen cancelled
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, scheme + "otherkit/show?url=x");
    // The close deep link dismisses the screen, and the callback deep link then makes the kit
    // answer -2021004.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "emailauth/close")));
    TestSdk.await(() -> !dialog.isShowing());
    assertFalse(dialog.isShowing());
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "emailauth/callback")));
    TestSdk.await(() -> last.get() != null);
    assertEquals(-2021004, last.get().resultCode);

    start(21);
    Dialog second = ShadowDialog.getLatestDialog();
    shadowOf(webView(second)).getWebViewClient().shouldOverrideUrlLoading(webView(second), scheme + "app.event.manager/x");
    // last is read without waiting, so an app.event.manager address closes the screen and answers
    // -2021004 during shouldOverrideUrlLoading itself.
    assertEquals(-2021004, last.get().resultCode);
    assertFalse(second.isShowing());
  }

  @Test
  public void accountPageAndRecoveryEmailPrompt() throws Exception {
    assertEquals(-2022104, run(22).resultCode);
    signIn();
    String token = EmailAuthV2Impl.getInstance().getToken().accessToken;
    start(22);
    Dialog manage = ShadowDialog.getLatestDialog();
    assertTrue(shadowOf(webView(manage)).getLastLoadedUrl().contains("/emailauth/manage?"));
    // The close button answers "closed" at once.
    view(manage, "nm_email_auth_close").performClick();
    assertEquals("closed", last.get().resultMessage);

    start(23);
    Dialog prompt = ShadowDialog.getLatestDialog();
    assertTrue(prompt instanceof RecoveryEmailDialog);
    // Confirming the recovery prompt opens the manage page with the current access token, and
    // backing out of it answers 0.
    view(prompt, "nm_email_auth_recovery_confirm").performClick();
    TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof EmailAuthDialog);
    String url = shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadedUrl();
    assertTrue(url, url.contains("/emailauth/manage?") && url.contains("accessToken=" + token));
    ShadowDialog.getLatestDialog().onBackPressed();
    assertEquals(0, last.get().resultCode);
    // Action 23 answers -2023402 before the manage form adds a recovery address and -2023401
    // after, so its answer follows the account's recovery address.
    assertEquals(-2023402, run(23).resultCode);

    String html = http(url.substring(0, url.indexOf('?')), "gameCode=" + TestSdk.GAME_CODE + "&accessToken=" + token
        + "&subMailAddress=" + enc("backup@example.com"));
    // The reply's link is the sendlog address with log ID 1, detail 57 and result 0.
    assertTrue(link(html).endsWith("sendlog?logId=1&logDetailId=57&resultCode=0"));
    assertEquals(-2023401, run(23).resultCode);
  }

  @Test
  public void unknownActionAnswersItsError() throws Exception {
    // An unknown action makes execute return -6 and also calls back with -2099006.
    assertEquals(-6, EmailAuthV2Impl.getInstance().execute(request(42)));
    assertEquals(-2099006, last.get().resultCode);
  }

  /** Executor's input checks, with the kit's values except where a case changes one. */
  private int check(String clientId, int action, Object... params) {
    Executor.ExecutorProtocol kit = EmailAuthV2Impl.getInstance();
    // The protocol forwards to the kit except that it replaces emailAuthClientId and finish
    // returns 0. The result is read right after execute, so these input failures answer
    // synchronously.
    Executor.ExecutorProtocol protocol = new Executor.ExecutorProtocol() {
      @Override
      public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> values = new HashMap<>(kit.getValues(keys));
        values.put("emailAuthClientId", clientId);
        return values;
      }

      @Override
      public Context getApplicationContext() {
        return kit.getApplicationContext();
      }

      @Override
      public EmailAuthToken getToken() {
        return kit.getToken();
      }

      @Override
      public int finish(Executor executor) {
        return 0;
      }
    };
    new Executor(request(action, params), protocol).execute();
    return last.get().resultCode;
  }

  @Test
  public void inputChecks() {
    String ok = "bnsmasia_android_aos";
    // Cases in order: two malformed client IDs, then a missing address, a non-String address, an
    // incomplete address, a missing password, a short password, a password with spaces, a
    // 31-character game name, an uppercase authorization code and an empty access token.
    assertEquals(-2012032, check("bnsmasia-aos", 12, "mailAddress", MAIL, "password", PASSWORD));
    assertEquals(-2016032, check("b_c_d", 16, "accessToken", "t"));
    assertEquals(-2011016, check(ok, 11));
    assertEquals(-2011036, check(ok, 11, "mailAddress", 7));
    assertEquals(-2012036, check(ok, 12, "mailAddress", "player@", "password", PASSWORD));
    assertEquals(-2012014, check(ok, 12, "mailAddress", MAIL));
    assertEquals(-2012034, check(ok, 12, "mailAddress", MAIL, "password", "short1!"));
    assertEquals(-2017034, check(ok, 17, "mailAddress", MAIL, "password", "has space 12", "gameName", "Blade"));
    assertEquals(-2013043, check(ok, 13, "mailAddress", MAIL, "gameName", "x".repeat(31)));
    assertEquals(-2014033, check(ok, 14, "mailAddress", MAIL, "authorizationCode", "ABCDEFGHIJ"));
    assertEquals(-2015104, check(ok, 15, "accessToken", ""));
  }
}
