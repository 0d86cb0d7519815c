/*
 * Signs and sends the two OAuth 1.0a token calls of a Twitter sign-in and hands the raw answer
 * text to a callback. requestToken and accessToken each build their extra protocol parameter. post
 * adds the API host and the path, and authorization builds the header by signing the sorted
 * parameters with HMAC-SHA1. HttpAsyncTask then sends the POST. An instance keeps one consumer key
 * pair plus a token and its secret; an empty token is left out of the header, so the request-token
 * call can be made before any token exists.
 */
package com.zalvovan.twitter;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Twitter's OAuth 1.0a calls (request token, access token), signed with HMAC-SHA1 in the
 * Authorization header. The answers are handed on as the raw form-encoded text.
 */
public class TwitterNetwork {
    /**
     * The gateway constant that gives the Twitter API host; the public host when it gives none.
     */
    private static final String KEY_API_URL = "twitterApiUrl";
    private static final String DEFAULT_API_URL = "https://api.twitter.com";

    private final String consumerKey;
    private final String consumerSecret;
    private final String token;
    private final String tokenSecret;

    public interface TwitterNetworkCallback {
        void onReceived(Result result, String resultString);
    }

    public TwitterNetwork(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    static String getApiUrl() {
        String url = SessionImpl.getInstance().getUrl(KEY_API_URL);
        // A null or empty gateway value selects the public host. The default has no trailing
        // slash, and every path begins with one, so the two are joined directly.
        return TextUtils.isEmpty(url) ? DEFAULT_API_URL : url;
    }

    static String getCallbackUrl() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode() + "://nmwebview/twittercallback";
    }

    public void requestToken(TwitterNetworkCallback callback) {
        Map<String, String> params = new TreeMap<>();
        // This parameter is sent only inside the signed Authorization header, because post sends
        // no body.
        params.put("oauth_callback", getCallbackUrl());
        post("/oauth/request_token", params, callback);
    }

    public void accessToken(String verifier, TwitterNetworkCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_verifier", verifier);
        post("/oauth/access_token", params, callback);
    }

    private void post(String path, Map<String, String> params, final TwitterNetworkCallback callback) {
        String url = getApiUrl() + path;
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        // The full URL, host included, goes into the signature, so the value getApiUrl returns is
        // part of what is signed.
        task.addHeader("Authorization", authorization("POST", url, params));
        task.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                callback.onReceived(result, content);
            }
        });
    }

    /**
     * The OAuth header: the protocol parameters (with the given ones) and their signature over
     * "METHOD&url&sorted parameters", keyed by "consumerSecret&tokenSecret".
     */
    String authorization(String method, String url, Map<String, String> extra) {
        // A TreeMap keeps the keys in ascending order, which is the order the signature base
        // string needs. The caller's map is copied into it and is not changed.
        Map<String, String> oauth = new TreeMap<>(extra);
        oauth.put("oauth_consumer_key", consumerKey);
        // A fresh random 64-bit value is written in hex for each request, so two requests made in
        // the same second still differ.
        oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch: for example, 5123 milliseconds become 5.
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        if (!TextUtils.isEmpty(token)) {
            oauth.put("oauth_token", token);
        }

        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            // Encoded key=value pairs are joined with "&", with no separator before the first
            // pair, for example "a=1&b=2".
            normalized.append(normalized.length() == 0 ? "" : "&")
                    .append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The parts are encoded again, so the pairs' own "&" and "=" become %26 and %3D inside the
        // base string.
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        // Both secrets are joined with "&"; a null token secret gives "consumerSecret&", because
        // encode maps null to "".
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        // The signature is added only after signing, and the TreeMap places it in alphabetical
        // order among the other oauth_ keys in the header.
        oauth.put("oauth_signature", sign(key, base));

        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            fields.add(encode(e.getKey()) + "=\"" + encode(e.getValue()) + "\"");
        }
        // Example result: OAuth oauth_callback="...", oauth_consumer_key="...", with each value
        // percent-encoded and quoted, and the pairs joined by ", ".
        return "OAuth " + TextUtils.join(", ", fields);
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature on one line so that it fits in a header value.
            return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every Java platform must provide HmacSHA1, so a failure here is rethrown as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 3986 percent-encoding; null is "".
     */
    static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding, so three replacements turn it into RFC 3986 form: a
            // space becomes %20 instead of "+", "*" becomes %2A, and "~" stays literal. A literal
            // "+" in the input was already encoded as %2B, so only spaces are affected. For
            // example, "a b*~" becomes "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
