/*
 * Stand-in for Twitter's OAuth 1.0a sign-in service (request token, authorize page, access token), under
 * <server>/twitter, which the gateway constant twitterApiUrl points at. Part of PlatformServer. It checks each request's
 * HMAC-SHA1 signature with the registered app's consumer secret, and keeps its request tokens, users and nonces in
 * memory. The authorize page is plain HTML: a form that asks for a screen name and allows or denies; its answer page sends
 * the browser to the app's callback.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class TwitterEndpoints implements PlatformServer.Endpoints {
  /** The game's Twitter app as registered with the service: the key and secret that res/values/strings_twitter.xml gives the app. */
  private static final Map<String, String> APPS = Map.of("bnsmasiaTwitterConsumerKey", "bnsmasiaTwitterConsumerSecret");
  private static final Pattern HEADER_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  /** A request token on its way to an access token. */
  private static final class Grant {
    final String consumerKey;
    final String callback;
    volatile String verifier;
    volatile String screenName;

    Grant(String consumerKey, String callback) {
      this.consumerKey = consumerKey;
      this.callback = callback;
    }
  }

  private PlatformServer server;
  private final Map<String, Grant> grants = new ConcurrentHashMap<>();
  /** Screen name to user id. */
  private final Map<String, String> users = new ConcurrentHashMap<>();
  private final Set<String> nonces = ConcurrentHashMap.newKeySet();
  private final AtomicLong nextUserId = new AtomicLong(1000001);

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    server.constants.put("twitterApiUrl", server.url() + "/twitter");
    server.route("POST", "/twitter/oauth/request_token", this::requestToken);
    server.route("GET", "/twitter/oauth/authorize", this::authorize);
    server.route("POST", "/twitter/oauth/access_token", this::accessToken);
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  /**
   * The request's OAuth parameters when its signature is right for the app's secret and the given token secret, else
   * null. The signature covers the method, the URL and every parameter but itself (header, query and form body).
   */
  private Map<String, String> signed(Request r, String tokenSecret) throws Exception {
    Map<String, String> oauth = new TreeMap<>();
    String header = r.header("Authorization");
    if (header == null || !header.startsWith("OAuth ")) {
      return null;
    }
    Matcher m = HEADER_FIELD.matcher(header);
    while (m.find()) {
      oauth.put(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
    }
    String signature = oauth.remove("oauth_signature");
    String secret = APPS.get(oauth.getOrDefault("oauth_consumer_key", ""));
    if (signature == null || secret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
        || !nonces.add(oauth.get("oauth_nonce") + oauth.get("oauth_timestamp"))) {
      return null;
    }
    Map<String, String> all = new TreeMap<>(oauth);
    all.putAll(r.query);
    all.putAll(r.form());
    StringBuilder params = new StringBuilder();
    for (Map.Entry<String, String> e : all.entrySet()) {
      params.append(params.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
    }
    String base = r.method + "&" + encode(server.url() + r.path) + "&" + encode(params.toString());
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec((encode(secret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    return expected.equals(signature) ? oauth : null;
  }

  private Reply requestToken(Request r) throws Exception {
    Map<String, String> oauth = signed(r, "");
    if (oauth == null) {
      return Reply.text(401, "Could not authenticate you.");
    }
    String callback = oauth.get("oauth_callback");
    if (callback == null || callback.isEmpty()) {
      return Reply.text(400, "oauth_callback is required");
    }
    String token = PlatformServer.newToken();
    grants.put(token, new Grant(oauth.get("oauth_consumer_key"), callback));
    return Reply.text(200, "oauth_token=" + token + "&oauth_token_secret=" + PlatformServer.newToken()
        + "&oauth_callback_confirmed=true");
  }

  /**
   * Without an action: the page that asks the user. With action=allow (and a screen name) or action=deny: the page that
   * sends the browser to the callback with oauth_token and oauth_verifier, or with denied.
   */
  private Reply authorize(Request r) {
    String token = r.query.getOrDefault("oauth_token", "");
    Grant grant = grants.get(token);
    if (grant == null || grant.verifier != null) {
      return Reply.text(400, "This page is no longer valid.");
    }
    String action = r.query.getOrDefault("action", "");
    String screenName = r.query.getOrDefault("screen_name", "");
    String next;
    if (action.equals("deny")) {
      grants.remove(token);
      next = grant.callback + "?denied=" + token;
    } else if (action.equals("allow") && !screenName.isEmpty()) {
      grant.screenName = screenName;
      grant.verifier = PlatformServer.newToken();
      next = grant.callback + "?oauth_token=" + token + "&oauth_verifier=" + grant.verifier;
    } else {
      return html("<form method=\"get\" action=\"authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token
          + "\"><p>Sign in to let the app use your account.</p><input name=\"screen_name\" placeholder=\"Screen name\">"
          + "<button name=\"action\" value=\"allow\">Authorize app</button>"
          + "<button name=\"action\" value=\"deny\">Cancel</button></form>");
    }
    return html("<meta http-equiv=\"refresh\" content=\"0;url=" + next + "\"><a href=\"" + next + "\">Back to the app</a>");
  }

  private static Reply html(String body) {
    return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>")
        .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The app signs this step with its consumer secret alone (it keeps no request token secret); the request token and the
   * verifier that the user's consent produced are checked, and the token is spent.
   */
  private Reply accessToken(Request r) throws Exception {
    Map<String, String> oauth = signed(r, "");
    if (oauth == null) {
      return Reply.text(401, "Could not authenticate you.");
    }
    String token = oauth.getOrDefault("oauth_token", "");
    Grant grant = grants.get(token);
    if (grant == null || grant.verifier == null || !grant.verifier.equals(oauth.get("oauth_verifier"))
        || !grant.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
      return Reply.text(401, "Invalid request token.");
    }
    grants.remove(token);
    String userId = users.computeIfAbsent(grant.screenName, name -> String.valueOf(nextUserId.getAndIncrement()));
    return Reply.text(200, "oauth_token=" + userId + "-" + PlatformServer.newToken() + "&oauth_token_secret="
        + PlatformServer.newToken() + "&user_id=" + userId + "&screen_name=" + encode(grant.screenName));
  }
}
