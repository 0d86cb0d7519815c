/*
 * Stand-in for the email-auth servers (the account API, the token server and the login and account web pages). Part of
 * PlatformServer. It keeps accounts (mail address, password, recovery address), the mails it would send with their
 * authorization codes and status, and the tokens it issued. Mail addresses and passwords come AES-encrypted with the key
 * and IV that its constants (aesKey, aesIV) hand out, as the SDK sends them.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class EmailAuthEndpoints implements PlatformServer.Endpoints {
  private static final String API = "/emailauth/api";
  private static final String VIEW = "/emailauth/view";
  private static final String TOKEN = "/emailauth/token";
  private static final long MAIL_EXPIRES_MS = 10 * 60 * 1000L;
  private static final int TOKEN_EXPIRES_S = 3600;

  static final class Account {
    final String userKey = PlatformServer.newToken();
    final String serviceCode;
    final String mailAddress;
    volatile String password;
    volatile String subMailAddress = "";

    Account(String serviceCode, String mailAddress, String password) {
      this.serviceCode = serviceCode;
      this.mailAddress = mailAddress;
      this.password = password;
    }
  }

  /** A mail the server would send: the link in it (route /email/verify) turns WAIT into DONE. */
  static final class Mail {
    final String mailAddress;
    final String mailType;
    final long expiresAt = System.currentTimeMillis() + MAIL_EXPIRES_MS;
    volatile String status = "WAIT";

    Mail(String mailAddress, String mailType) {
      this.mailAddress = mailAddress;
      this.mailType = mailType;
    }
  }

  private final SecureRandom random = new SecureRandom();
  private final byte[] key = new byte[16];
  private final byte[] iv = new byte[16];
  private final Map<String, Account> accounts = new ConcurrentHashMap<>();
  private final Map<String, Mail> mails = new ConcurrentHashMap<>();
  private final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();

  @Override
  public void register(PlatformServer server) {
    random.nextBytes(key);
    random.nextBytes(iv);
    server.constants.put("emailAuthUrl", server.url() + API);
    server.constants.put("emailAuthViewUrl", server.url() + VIEW);
    server.constants.put("emailAuthTokenUrl", server.url() + TOKEN);
    server.constants.put("aesKey", Base64.getEncoder().encodeToString(key));
    server.constants.put("aesIV", Base64.getEncoder().encodeToString(iv));
    server.constants.put("showRecoveryEmail", "true");
    server.constants.put("recoveryEmailIntervalHour", "24");
    server.route("GET", API + "/email/user", r -> answer(accounts.containsKey(r.query.getOrDefault("mailAddress", "")) ? 20001 : 20000, "success", null));
    server.route("POST", API + "/email/signup", this::signUp);
    server.route("POST", API + "/login/email", this::signIn);
    server.route("POST", API + "/email/send/changePassword", this::sendPasswordChangeEmail);
    server.route("POST", API + "/email/check", this::check);
    server.route("GET", API + "/email/verify", this::verify);
    server.route("POST", API + "/email/profile", this::profile);
    server.route("POST", API + "/1.1/email/user/get-profile", this::profile);
    server.route("POST", API + "/email/token/refresh", this::refresh);
    server.route("POST", TOKEN + "/oauth/email/access_token", this::accessToken);
    server.route("GET", VIEW + "/emailauth/login", r -> loginPage(r.query, ""));
    server.route("POST", VIEW + "/emailauth/login", this::login);
    server.route("GET", VIEW + "/emailauth/manage", r -> managePage(r.query));
    server.route("POST", VIEW + "/emailauth/manage", this::manage);
  }

  private static Reply answer(int resultCode, String resultMessage, JSONObject resultData) throws Exception {
    JSONObject json = new JSONObject().put("resultCode", resultCode).put("resultMessage", resultMessage);
    return Reply.json(200, resultData == null ? json : json.put("resultData", resultData));
  }

  private String decrypt(String base64) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
  }

  private String code(String alphabet, int length) {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < length; i++) {
      code.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }
    return code.toString();
  }

  /** Sends (records) a mail and answers its codes as the sign-up and password-change APIs do. */
  private Reply sendMail(String mailAddress, String mailType) throws Exception {
    String authorizationCode = code("0123456789abcdefghijklmnopqrstuvwxyz", 10);
    mails.put(authorizationCode, new Mail(mailAddress, mailType));
    return answer(200, "success", new JSONObject().put("expiredInterval", MAIL_EXPIRES_MS).put("refreshInterval", 1)
        .put("verificationCode", code("0123456789", 6)).put("authorizationCode", authorizationCode));
  }

  private Reply signUp(Request r) throws Exception {
    Map<String, String> form = r.form();
    String mailAddress = decrypt(form.get("mailAddress"));
    Account account = new Account(form.get("serviceCode"), mailAddress, decrypt(form.get("password")));
    if (accounts.putIfAbsent(mailAddress, account) != null) {
      return answer(40900, "mail address already registered", null);
    }
    return sendMail(mailAddress, "REGISTRATION");
  }

  private Reply signIn(Request r) throws Exception {
    Map<String, String> form = r.form();
    Account account = accounts.get(decrypt(form.get("mailAddress")));
    if (account == null || !account.password.equals(decrypt(form.get("password")))) {
      return answer(40100, "wrong mail address or password", null);
    }
    return answer(200, "success", new JSONObject().put("accessToken", issue(accessTokens, account)).put("userKey", account.userKey));
  }

  private Reply sendPasswordChangeEmail(Request r) throws Exception {
    String mailAddress = r.form().get("mailAddress");
    if (!accounts.containsKey(mailAddress)) {
      return answer(40400, "no account for " + mailAddress, null);
    }
    return sendMail(mailAddress, "MODIFICATION");
  }

  private Reply check(Request r) throws Exception {
    Map<String, String> form = r.form();
    Mail mail = mails.get(form.get("authorizationCode"));
    JSONObject data = new JSONObject();
    if (mail == null || !mail.mailAddress.equals(form.get("mailAddress"))
        || (form.containsKey("mailType") && !mail.mailType.equals(form.get("mailType")))) {
      return answer(200, "success", data.put("authorizationStatus", "NONE").put("verificationStatus", "NONE"));
    }
    String status = "WAIT".equals(mail.status) && System.currentTimeMillis() > mail.expiresAt ? "EXPIRED" : mail.status;
    return answer(200, "success", data.put("authorizationStatus", status).put("verificationStatus", status)
        .put("authorizationCode", form.get("authorizationCode")));
  }

  private Reply verify(Request r) throws Exception {
    Mail mail = mails.get(r.query.getOrDefault("authorizationCode", ""));
    if (mail == null || System.currentTimeMillis() > mail.expiresAt) {
      return Reply.text(404, "no such mail or expired");
    }
    mail.status = "DONE";
    return Reply.text(200, "verified " + mail.mailAddress);
  }

  private Reply profile(Request r) throws Exception {
    Account account = accessTokens.get(r.form().getOrDefault("accessToken", ""));
    if (account == null) {
      return answer(40100, "invalid access token", null);
    }
    return answer(200, "success", new JSONObject().put("userKey", account.userKey).put("serviceCode", account.serviceCode)
        .put("mailAddress", account.mailAddress).put("subMailAddress", account.subMailAddress).put("passwordYn", "Y"));
  }

  private Reply refresh(Request r) throws Exception {
    Account account = accessTokens.remove(r.form().getOrDefault("accessToken", ""));
    if (account == null) {
      return answer(40100, "invalid access token", null);
    }
    return answer(200, "success", new JSONObject().put("accessToken", issue(accessTokens, account)).put("userKey", account.userKey));
  }

  /** The token server: a refresh token (or, with token_type=jwt, an access token) for new tokens. */
  private Reply accessToken(Request r) throws Exception {
    Map<String, String> form = r.form();
    String token = form.getOrDefault("token", "");
    Account account = "jwt".equals(form.get("token_type")) ? accessTokens.remove(token) : refreshTokens.remove(token);
    if (account == null || !"refresh_token".equals(form.get("grant_type"))) {
      return Reply.json(200, new JSONObject().put("errorCode", 40100).put("error_description", "invalid token"));
    }
    return Reply.json(200, tokens(account));
  }

  private JSONObject tokens(Account account) throws Exception {
    return new JSONObject().put("access_token", issue(accessTokens, account)).put("refresh_token", issue(refreshTokens, account))
        .put("user_key", account.userKey).put("expires_in", TOKEN_EXPIRES_S);
  }

  private static String issue(Map<String, Account> tokens, Account account) {
    String token = PlatformServer.newToken();
    tokens.put(token, account);
    return token;
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String enc(Object s) {
    return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
  }

  private static Reply page(int status, String title, String body) {
    String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
        + "</title></head><body>" + body + "</body></html>";
    return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }

  private static String hidden(Map<String, String> query, String... names) {
    StringBuilder fields = new StringBuilder();
    for (String name : names) {
      fields.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(esc(query.get(name))).append("\">");
    }
    return fields.toString();
  }

  private static Reply loginPage(Map<String, String> query, String error) {
    return page(200, "Sign in", "<form method=\"post\"><p>" + esc(error) + "</p>"
        + hidden(query, "gameCode", "clientId", "trackingId", "nmDeviceKey", "language", "countryCode")
        + "<input type=\"email\" name=\"emailAddress\"><input type=\"password\" name=\"password\">"
        + "<button type=\"submit\">Sign in</button></form>");
  }

  /** The login form: a known account ends on nm{gameCode}://nmwebview/authenticate with its tokens. */
  private Reply login(Request r) throws Exception {
    Map<String, String> form = r.form();
    Account account = accounts.get(form.getOrDefault("emailAddress", ""));
    if (account == null || !account.password.equals(form.get("password"))) {
      return loginPage(form, "wrong mail address or password");
    }
    JSONObject tokens = tokens(account);
    String link = "nm" + form.get("gameCode") + "://nmwebview/authenticate?resultCode=0&loginType=1&emailAddress="
        + enc(account.mailAddress) + "&userKey=" + account.userKey + "&accessToken=" + tokens.get("access_token")
        + "&refreshToken=" + tokens.get("refresh_token") + "&expiresIn=" + tokens.get("expires_in");
    return page(200, "Signed in", "<a id=\"done\" href=\"" + esc(link) + "\">Continue</a>"
        + "<script>location.href=document.getElementById('done').href;</script>");
  }

  private Reply managePage(Map<String, String> query) {
    Account account = accessTokens.get(query.getOrDefault("accessToken", ""));
    if (account == null) {
      return page(401, "Account", "<p>Not signed in.</p>");
    }
    return page(200, "Account", "<p>" + esc(account.mailAddress) + "</p><p>Recovery email: " + esc(account.subMailAddress)
        + "</p><form method=\"post\">" + hidden(query, "accessToken", "gameCode", "trackingId")
        + "<input type=\"email\" name=\"subMailAddress\"><button type=\"submit\">Save</button></form>");
  }

  /** The account page's form: sets the recovery address, then reports log 1/57 to the SDK. */
  private Reply manage(Request r) throws Exception {
    Map<String, String> form = r.form();
    Account account = accessTokens.get(form.getOrDefault("accessToken", ""));
    if (account == null) {
      return managePage(form);
    }
    account.subMailAddress = form.getOrDefault("subMailAddress", "");
    String link = "nm" + form.get("gameCode") + "://nmwebview/sendlog?logId=1&logDetailId=57&resultCode=0";
    return page(200, "Account", "<p>Saved.</p><a id=\"done\" href=\"" + esc(link) + "\">OK</a>"
        + "<script>location.href=document.getElementById('done').href;</script>");
  }
}
