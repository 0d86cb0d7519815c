/*
 * Runs one email-authentication action per Executor. execute() dispatches request.action to a
 * method that reads configuration through ExecutorProtocol.getValues and validates request.params.
 * The method then either calls the email-auth HTTP API through HttpAsyncTask or opens a web dialog
 * on the current Activity's UI thread. Each outcome is delivered as a Response through finish(),
 * which calls request.callback and then protocol.finish(this). The shared EmailAuthToken from
 * protocol.getToken() is read to check the session and written after sign-in, UI login and token
 * refresh, while EmailAuthDataManager persists tokens and recovery-email bookkeeping. The UI
 * actions chain the internal actions 99 (token refresh) and 98 (account lookup) by running a
 * second Executor with its own callback.
 */
package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.emailauth.uiview.RecoveryEmailDialog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built for one Request: the only instance state is the request and protocol pair, so each action,
 * including the nested internal ones, runs on its own Executor and reports through its own
 * finish().
 */
public class Executor {
    /**
     * Lifetime in seconds given to a token by signIn(). It is added to the current epoch seconds,
     * so a sign-in at second 2,000,000 expires at 7,184,000, which is 60 days later.
     */
    private static final long EXPIRES_IN = 5184000L;
    /**
     * Fallback for the expiredInterval returned with a verification email. It is used when the
     * server value divided by 1000 is below 1; for example a server value of 500 becomes 0 and is
     * replaced by 600.
     */
    private static final int DEFAULT_EXPIRED_INTERVAL = 600; // second
    /**
     * Fallback for refreshInterval when the server value times 60 falls outside
     * MIN_REFRESH_INTERVAL..MAX_REFRESH_INTERVAL; a server value of 3 gives 180, which is above
     * 120, so 60 is used instead.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 60; // second
    /**
     * Inclusive upper bound for the scaled refreshInterval. Because of the multiply by 60, only
     * the server values 0, 1 and 2 (giving 0, 60 and 120) pass the range check unchanged.
     */
    private static final int MAX_REFRESH_INTERVAL = 120; // second
    /**
     * Inclusive lower bound; a negative server value such as -1 becomes -60 and falls back to the
     * default of 60.
     */
    private static final int MIN_REFRESH_INTERVAL = 0; // second

    /**
     * Three alphanumeric groups joined by underscores: 3 to 20 characters, then 1 to 10, then
     * exactly 3. For example abc_1_xyz passes while abc_1_xy fails on the last group.
     * Pattern.matches requires the whole string to match, so the anchors are redundant but
     * harmless.
     */
    private static final String FORMAT_CLIENT_ID = "^[0-9a-zA-Z]{3,20}_[0-9a-zA-Z]{1,10}_[0-9a-zA-Z]{3}$";
    /**
     * Exactly ten lowercase letters or digits. An authorization code with any uppercase letter is
     * rejected both when it comes from the caller and when it comes back from the server.
     */
    private static final String FORMAT_AUTHORIZATION_CODE = "^[0-9a-z]{10}$";
    /**
     * Checks only shape: a local part of letters, digits and the listed symbols, one @, then
     * dot-separated labels of letters, digits and hyphens. A single-label domain such as user@host
     * passes, and no length limit is applied.
     */
    private static final String FORMAT_MAIL_ADDRESS = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*$";
    /**
     * Eight to twelve characters taken from letters, digits and the listed punctuation, so spaces
     * and non-ASCII characters make the password fail. It is applied to the plain password before
     * encryption, so abc12345 passes while a 13-character value fails.
     */
    private static final String FORMAT_PASSWORD = "^[0-9a-zA-Z!\\\\\"$%&'()*+,-./:;<>=?@#^_`{|}~\\[\\]]{8,12}$";
    /**
     * Allowed values for authorizationStatus and verificationStatus. With Pattern.matches the
     * alternation must cover the whole string, so DONE passes but done or DONE with a trailing
     * space do not.
     */
    private static final String FORMAT_STATUS = "DONE|WAIT|NONE|EXPIRED";
    /**
     * User keys are exactly 32 letters or digits. The userKey from sign-in, profile, access-token
     * refresh, the login dialog, the stored token and the internal refresh is checked against it.
     */
    private static final String FORMAT_USER_KEY = "^[0-9a-zA-Z]{32}$";
    private static final String FORMAT_NMDEVICE_KEY = "^[0-9a-zA-Z]{1,32}$";
    /**
     * One character, Y or N in either case, as returned in passwordYn by the profile call.
     */
    private static final String FORMAT_PASSWORD_YN = "^[YyNn]{1}$";

    /**
     * Configuration lookups treat this string the same as null. A value equal to it from
     * protocol.getValues counts as missing and produces the action's 'is null' error code.
     */
    private static final String NOT_FOUND = "NotFound";
    private static final String TAG = "EmailAuthExecutor";

    /**
     * Source of configuration values, the shared EmailAuthToken and the application Context. It is
     * also notified through finish(Executor) when this executor completes.
     */
    ExecutorProtocol protocol;
    /**
     * Carries the action number, its params map and the callback that receives this executor's
     * Response.
     */
    Request request;

    /**
     * Package-private so that the UI actions can start nested executors for the internal actions
     * 98 and 99. These share the same protocol and therefore the same token object.
     */
    Executor(@NonNull Request request, @NonNull ExecutorProtocol protocol) {
        this.request = request;
        this.protocol = protocol;
    }

    /**
     * Receives results from EmailAuthDialog and RecoveryEmailDialog. The login flow reads
     * resultCode 0 as success with String fields in resultData; it treats any other code as a user
     * cancel.
     */
    public interface EmailAuthViewListener {
        void onResult(Response response);
    }

    /**
     * 
     * @return
     * 1: executing
     * negative value: unknown action, not executing
     */
    public int execute() {
        // Dispatch runs synchronously up to the first network call or UI post. A validation
        // failure inside the chosen method calls finish before execute returns, so the callback
        // may already have run when 1 is returned. Only the unknown-action branch returns a
        // different value.
        Log.d(TAG, "[execute] action: " + request.action);

        switch (request.action) {
            // Actions 11 to 17 call the email-auth REST endpoints directly. Actions 21 to 23 open
            // web dialogs and first check for an Activity from ActivityManager.
            case 11:
                getUser();
                break;
            case 12:
                signIn();
                break;
            case 13:
                sendPasswordChangeEmail();
                break;
            case 14:
                checkStatus();
                break;
            case 15:
                getProfile();
                break;
            case 16:
                refreshAccessToken();
                break;
            case 17:
                signUp();
                break;
            case 21:
                authenticateWithUI();
                break;
            case 22:
                setAccountWithUI();
                break;
            case 23:
                setRecoveryEmailWithUI();
                break;

            /* internal actions */
            case 99:
                // Actions 99 and 98 are started by authenticateWithUI and setRecoveryEmailWithUI
                // with their own callbacks. Through this switch they can also be reached like any
                // other action number.
                refreshToken();
                break;
            case 98:
                getAccount();
                break;
            default: {
                // An unknown action number such as 0 or 20 still produces a response. The failure
                // goes to the crash reporter under the tag execute, the callback receives
                // -2099006, and protocol.finish releases this executor before -6 is returned.
                Response response = new Response();
                response.resultCode = -2099006;
                response.resultMessage = "unknown action";

                reportResult("execute", response);
                finish(response);
                return -6;
            }
        }

        return 1;
    }

    /**
     * Asks the server whether an account exists for an email address. The address must be present,
     * must be a String and must match FORMAT_MAIL_ADDRESS. It is then sent unencrypted as a GET
     * parameter together with serviceCode.
     */
    private void getUser() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2011011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        // containsKey and instanceof are checked separately. A missing key yields -2011016, while
        // a key holding a non-String value, including null, yields -2011036.
        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2011016;
            response.resultMessage = "mailAddress is null";

            finish(response);
            return;
        }
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2011036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }

        String mailAddress = (String) request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2011036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }

        String url = ((String) resValues.get("emailAuthUrl")) + "/email/user";

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);

        // HttpAsyncTask performs the request and later invokes onReceive with a Result and the
        // response body. Nothing follows execute in this method, so on the network path the action
        // finishes only inside the listener.
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String contents) {
                // Two Result codes become fixed client errors for this action, -2011007 and
                // -2011008. Every other result is judged by isSuccess, and an unsuccessful one
                // passes the HTTP status and message straight through as the response.
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2011007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2011008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            // The server's resultCode is translated rather than forwarded. 20000
                            // means no account and 20001 an existing one; both are reported as
                            // resultCode 0 with an isExist flag. Any other code, including 200, is
                            // passed through with the server's resultMessage.
                            if (resultCode == 20000) {
                                Map<String,Object> data = new HashMap<>();
                                data.put("isExist", false);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else if (resultCode == 20001) {
                                Map<String,Object> data = new HashMap<>();
                                data.put("isExist", true);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2011003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Signs in with email and password. Both are validated in plain form, then AES-encrypted with
     * the configured aesKey and aesIV, and sent with the client, game, zone and version
     * identifiers. On success the shared EmailAuthToken is updated in memory with the returned
     * accessToken and userKey and a fixed lifetime of EXPIRES_IN seconds.
     */
    private void signIn() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthClientId");
        resKeys.add("emailAuthUrl");
        resKeys.add("aesKey");
        resKeys.add("aesIV");
        resKeys.add("gameCode");
        resKeys.add("version");
        resKeys.add("zone");

        Map<String, Object> resValues = protocol.getValues(resKeys);

        String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        String clientId = (String) resValues.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012012;
            response.resultMessage = "emailAuthClientId is null";

            // From this clientId check onward, each outcome, failure or success, is also passed to
            // EmailAuthLog.signIn with its result code before finish.
            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2012032;
            response.resultMessage = "emailAuthClientId is invalid format";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2012016;
            response.resultMessage = "mailAddress is null";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2012036;
            response.resultMessage = "mailAddress is invalid format";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        String mailAddress = (String) request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2012036;
            response.resultMessage = "mailAddress is invalid format";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        if (!request.params.containsKey("password")) {
            Response response = new Response();
            response.resultCode = -2012014;
            response.resultMessage = "password is null";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        if (!(request.params.get("password") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2012034;
            response.resultMessage = "password is invalid format";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }
        String password = (String) request.params.get("password");
        if (!Pattern.matches(FORMAT_PASSWORD, password)) {
            Response response = new Response();
            response.resultCode = -2012034;
            response.resultMessage = "password is invalid format";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String ivBase64 = (String) resValues.get("aesIV");
        if (ivBase64 == null || ivBase64.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012301;
            response.resultMessage = "iv is null";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        String keyBase64 = (String) resValues.get("aesKey");
        if (keyBase64 == null || keyBase64.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2012302;
            response.resultMessage = "key is null";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // Base64.decode throws IllegalArgumentException on bad characters or padding. Catching it
        // leaves iv null, so the check below reports -2012303 both for undecodable input and for
        // input that decodes to zero bytes.
        byte[] iv = null;
        try {
            iv = Base64.decode(ivBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2012303;
            response.resultMessage = "iv base64 format error";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // The key is decoded the same way as the IV. A key length the cipher rejects is not caught
        // here; it makes encrypt return null, which ends as -2012305.
        byte[] key = null;
        try {
            key = Base64.decode(keyBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2012304;
            response.resultMessage = "key base64 format error";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // encrypt returns null when the cipher fails, so an empty or null result means the address
        // could not be encrypted. Address and password failures share the code -2012305 and differ
        // only in the message.
        final String encryptedMailAddress = encrypt(key, iv, mailAddress);
        if (TextUtils.isEmpty(encryptedMailAddress)) {
            Response response = new Response();
            response.resultCode = -2012305;
            response.resultMessage = "mailAddress encrypt fail";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        final String encryptedPassword = encrypt(key, iv, password);
        if (TextUtils.isEmpty(encryptedPassword)) {
            Response response = new Response();
            response.resultCode = -2012305;
            response.resultMessage = "password encrypt fail";

            EmailAuthLog.signIn(response.resultCode);
            finish(response);
            return;
        }

        // gameCode, zone and version are sent as read, with no NotFound check. version travels
        // under the parameter name core.
        String gameCode = (String) resValues.get("gameCode");
        String zone = (String) resValues.get("zone");
        String core = (String) resValues.get("version");
        String url = ((String) resValues.get("emailAuthUrl")) + "/login/email";

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", encryptedMailAddress);
        params.put("password", encryptedPassword);
        params.put("clientId", clientId);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2012007;
                    response.resultMessage = "network unavailable";

                    EmailAuthLog.signIn(response.resultCode);
                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2012008;
                    response.resultMessage = "network timeout";

                    EmailAuthLog.signIn(response.resultCode);
                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            // Only resultCode 200 is treated as success here. Its resultData must
                            // contain the accessToken and userKey keys, otherwise getString throws
                            // and the catch reports -2012003.
                            if (resultCode == 200) {
                                JSONObject resultDataJson = json.getJSONObject("resultData");
                                String accessToken = resultDataJson.getString("accessToken");
                                String userKey = resultDataJson.getString("userKey");

                                Response response = new Response();

                                // The else-if chain fills one Response, so the checks run in order
                                // and the first failure wins. The token is modified only when all
                                // three checks pass.
                                if (TextUtils.isEmpty(accessToken)) {
                                    response.resultCode = -2012200;
                                    response.resultMessage = "accessToken is null or empty";
                                } else if (TextUtils.isEmpty(userKey)) {
                                    response.resultCode = -2012212;
                                    response.resultMessage = "userKey is null or empty";
                                } else if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                    response.resultCode = -2012213;
                                    response.resultMessage = "userKey is invalid format";
                                } else {
                                    // Expiry is stored as absolute epoch seconds. For example,
                                    // 2,000,000,000 ms gives 2,000,000 + 5,184,000 = 7,184,000.
                                    // The token is the shared instance, so other executors on the
                                    // same protocol see it at once; nothing is written to
                                    // EmailAuthDataManager here.
                                    long expiresIn = Utils.getCurrentTimeMillis() / 1000L + Executor.EXPIRES_IN;
                                    EmailAuthToken token = protocol.getToken();
                                    token.accessToken = accessToken;
                                    token.expiresIn = expiresIn;
                                    token.userKey = userKey;
                                    // Only the token's hash code is logged, which lets log lines
                                    // identify the token instance without printing its values.
                                    Log.d(TAG, "token hashCode: " + token.hashCode());

                                    Map<String, Object> data = new HashMap<>();
                                    data.put("accessToken", accessToken);
                                    data.put("userKey", userKey);

                                    response.resultCode = 0;
                                    response.resultMessage = "success";
                                    response.resultData = data;
                                }
                                EmailAuthLog.signIn(response.resultCode);
                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                EmailAuthLog.signIn(response.resultCode);
                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2012003;
                            response.resultMessage = e.getMessage();

                            EmailAuthLog.signIn(response.resultCode);
                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        EmailAuthLog.signIn(response.resultCode);
                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Requests a password-change email. Unlike signIn, the address is sent in plain text, and the
     * device language, country code, nmDeviceKey and a display gameName are added. On success the
     * server's verification code, its ten-character authorizationCode (the format checkStatus
     * accepts) and the rescaled intervals are returned.
     */
    private void sendPasswordChangeEmail() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        resKeys.add("countryCode");
        resKeys.add("nmDeviceKey");
        resKeys.add("gameCode");

        Map<String, Object> resValues = protocol.getValues(resKeys);

        String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        // Language is the default Locale's toString, such as en_US or ko_KR. The check mirrors the
        // configuration checks by comparing it with the NotFound string.
        String language = Locale.getDefault().toString();
        if (language == null || language.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013017;
            response.resultMessage = "language is null";

            finish(response);
            return;
        }

        String nmDeviceKey = (String) resValues.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013018;
            response.resultMessage = "nmDeviceKey is null";

            finish(response);
            return;
        }

        String countryCode = (String) resValues.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2013019;
            response.resultMessage = "countryCode is null";

            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2013016;
            response.resultMessage = "mailAddress is null";

            finish(response);
            return;
        }
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2013036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }
        String mailAddress = (String) request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2013036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }

        if (!request.params.containsKey("gameName")) {
            Response response = new Response();
            response.resultCode = -2013023;
            response.resultMessage = "gameName is null";

            finish(response);
            return;
        }
        if (!(request.params.get("gameName") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2013043;
            response.resultMessage = "gameName is invalid format";

            finish(response);
            return;
        }
        String gameName = (String) request.params.get("gameName");
        // gameName must be 1 to 30 UTF-16 chars long: abc passes, while an empty string or a
        // 31-character name returns -2013043.
        if (gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2013043;
            response.resultMessage = "gameName is invalid format";

            finish(response);
            return;
        }

        // gameCode is sent as looked up, with no NotFound check, so a missing value reaches the
        // request map as is.
        String gameCode = (String) resValues.get("gameCode");

        String url = ((String) resValues.get("emailAuthUrl")) + "/email/send/changePassword";

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("gameCode", gameCode);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2013007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2013008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");
                                int expiredInterval = resultData.getInt("expiredInterval");
                                int refreshInterval = resultData.getInt("refreshInterval");
                                String verificationCode = resultData.getString("verificationCode");
                                String authorizationCode = resultData.getString("authorizationCode");

                                // Integer division turns the server value into seconds: 600000
                                // becomes 600, and 999 becomes 0, which falls back to
                                // DEFAULT_EXPIRED_INTERVAL of 600.
                                expiredInterval = expiredInterval/1000;
                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }

                                // Multiplying by 60 means a server value of 1 becomes 60 and 2
                                // becomes 120, both kept. A value of 3 or more, or any negative
                                // one, lands outside 0..120 and becomes 60.
                                refreshInterval = refreshInterval * 60;
                                if (refreshInterval < MIN_REFRESH_INTERVAL
                                        || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                Response response = new Response();

                                // Only the first failing check sets the response. verificationCode
                                // only needs to be non-empty, while authorizationCode must also
                                // match the ten-character format.
                                if (TextUtils.isEmpty(verificationCode)) {
                                    response.resultCode = -2013204;
                                    response.resultMessage = "verificationCode is null or empty";
                                } else if (TextUtils.isEmpty(authorizationCode)) {
                                    response.resultCode = -2013220;
                                    response.resultMessage = "authorizationCode is null or empty";
                                } else if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                    response.resultCode = -2013221;
                                    response.resultMessage = "authorizationCode is invalid format";
                                } else {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("expiredInterval", expiredInterval);
                                    data.put("refreshInterval", refreshInterval);
                                    data.put("verificationCode", verificationCode);
                                    data.put("authorizationCode", authorizationCode);

                                    response.resultCode = 0;
                                    response.resultMessage = "success";
                                    response.resultData = data;
                                }
                                // The log call runs whatever the checks above decided, with type 2
                                // and the raw authorizationCode, which may be empty. Type 2 lines
                                // up with mailType 2, modification, in checkStatus.
                                EmailAuthLog.sendEmail(2, authorizationCode);
                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2013003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Polls the verification state of a sent email. The caller's mailAddress and authorizationCode
     * are validated and posted, with mailType converted to the server's name. The reply's two
     * statuses and optional authorizationCode are validated before they are returned.
     */
    private void checkStatus() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2014011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2014016;
            response.resultMessage = "mailAddress is null";

            finish(response);
            return;
        }
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2014036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }
        String mailAddress = (String) request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2014036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }

        if (!request.params.containsKey("authorizationCode")) {
            Response response = new Response();
            response.resultCode = -2014013;
            response.resultMessage = "authorizationCode is null";

            finish(response);
            return;
        }
        if (!(request.params.get("authorizationCode") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2014033;
            response.resultMessage = "authorizationCode is invalid format";

            finish(response);
            return;
        }
        String authorizationCode = (String) request.params.get("authorizationCode");
        if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
            Response response = new Response();
            response.resultCode = -2014033;
            response.resultMessage = "authorizationCode is invalid format";

            finish(response);
            return;
        }

        String mailType = null;
        // mailType: 1 (registration), 2(modification)
        if (request.params.containsKey("mailType")) {
            // When mailType is present it is read as an Integer: 1 becomes REGISTRATION and 2
            // MODIFICATION. Any other number leaves mailType null, so the parameter is left out of
            // the request.
            int mailTypeInt = (Integer) request.params.get("mailType");
            if (mailTypeInt == 1) {
                mailType = "REGISTRATION";
            } else if (mailTypeInt == 2) {
                mailType = "MODIFICATION";
            }
        }

        String url = ((String) resValues.get("emailAuthUrl")) + "/email/check";

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", mailAddress);
        params.put("authorizationCode", authorizationCode);
        if (!TextUtils.isEmpty(mailType)) {
            params.put("mailType", mailType);
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2014007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2014008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");
                                String strAuthorizationStatus = resultData.getString("authorizationStatus");
                                String strVerificationStatus = resultData.getString("verificationStatus");
                                // optString returns an empty string when the key is missing, so
                                // authorizationCode is optional in the reply. The two statuses are
                                // required by getString and throw into the JSONException branch
                                // when absent.
                                String strAuthorizationCode = resultData.optString("authorizationCode");

                                if (TextUtils.isEmpty(strAuthorizationStatus)) {
                                    Response response = new Response();
                                    response.resultCode = -2014202;
                                    response.resultMessage = "authorizationStatus is null or empty";

                                    finish(response);
                                    return;
                                }
                                if (!Pattern.matches(FORMAT_STATUS, strAuthorizationStatus)) {
                                    Response response = new Response();
                                    response.resultCode = -2014203;
                                    response.resultMessage = "authorizationStatus is invalid format";

                                    finish(response);
                                    return;
                                }

                                if (TextUtils.isEmpty(strVerificationStatus)) {
                                    Response response = new Response();
                                    response.resultCode = -2014204;
                                    response.resultMessage = "verificationStatus is null or empty";

                                    finish(response);
                                    return;
                                }
                                if (!Pattern.matches(FORMAT_STATUS, strVerificationStatus)) {
                                    Response response = new Response();
                                    response.resultCode = -2014205;
                                    response.resultMessage = "verificationStatus is invalid format";

                                    finish(response);
                                    return;
                                }

                                // the authorization code is only required unless both statuses are NONE
                                if (strAuthorizationStatus.equals("NONE")
                                        && strVerificationStatus.equals("NONE")) {
                                    // nothing to do
                                } else {
                                    // For a reply such as DONE with NONE, a missing code fails
                                    // with -2014220 and a code with uppercase letters fails with
                                    // -2014221.
                                    if (TextUtils.isEmpty(strAuthorizationCode)) {
                                        Response response = new Response();
                                        response.resultCode = -2014220;
                                        response.resultMessage = "authorizationCode is null or empty";

                                        finish(response);
                                        return;
                                    }
                                    if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, strAuthorizationCode)) {
                                        Response response = new Response();
                                        response.resultCode = -2014221;
                                        response.resultMessage = "authorizationCode is invalid format";

                                        finish(response);
                                        return;
                                    }
                                }

                                // authorizationCode is copied only when it is non-empty. A reply
                                // where both statuses are NONE and no code is sent therefore
                                // yields data with just the two statuses.
                                Map<String, Object> data = new HashMap<>();
                                data.put("authorizationStatus", strAuthorizationStatus);
                                data.put("verificationStatus", strVerificationStatus);
                                if (!TextUtils.isEmpty(strAuthorizationCode)) {
                                    data.put("authorizationCode", strAuthorizationCode);
                                }

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2014003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Fetches the profile for an access token supplied by the caller and cross-checks it against
     * local state. The returned userKey must equal the shared token's userKey and the returned
     * serviceCode must equal the configured one. A caller token belonging to another user than the
     * stored token therefore fails with -2015213 even when the server accepts it.
     */
    private void getProfile() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        final String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2015011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        if (!request.params.containsKey("accessToken")) {
            Response response = new Response();
            response.resultCode = -2015104;
            response.resultMessage = "accessToken is null";

            finish(response);
            return;
        }
        if (!(request.params.get("accessToken") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2015111;
            response.resultMessage = "accessToken is invalid format";

            finish(response);
            return;
        }
        // accessToken is only checked for being non-empty; unlike userKey it has no format check.
        String accessToken = (String) request.params.get("accessToken");
        if (TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2015104;
            response.resultMessage = "accessToken is empty";

            finish(response);
            return;
        }

        String url = ((String) resValues.get("emailAuthUrl")) + "/email/profile";

        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2015007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2015008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");

                                String userKey = resultData.getString("userKey");
                                String strSerivceCode = resultData.getString("serviceCode");
                                String mailAddress = resultData.getString("mailAddress");
                                String passwordYn = resultData.getString("passwordYn");

                                if (TextUtils.isEmpty(userKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2015212;
                                    response.resultMessage = "userKey is null or empty";

                                    finish(response);
                                    return;
                                }
                                if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2015213;
                                    response.resultMessage = "userKey is invalid format";

                                    finish(response);
                                    return;
                                }
                                // The comparison uses equals on the server value, so a stored
                                // userKey that is null or empty never matches. Profile calls fail
                                // here until a sign-in or refresh has set the shared token.
                                if (!userKey.equals(protocol.getToken().userKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2015213;
                                    response.resultMessage = "userKey is not match with current userKey";

                                    finish(response);
                                    return;
                                }

                                // strSerivceCode
                                if (TextUtils.isEmpty(strSerivceCode)) {
                                    Response response = new Response();
                                    response.resultCode = -2015214;
                                    response.resultMessage = "serviceCode is null or empty";

                                    finish(response);
                                    return;
                                }
                                // The configured serviceCode is captured by the listener, which is
                                // why it is declared final, and must match the reply exactly, case
                                // included.
                                if (!strSerivceCode.equals(serviceCode)) {
                                    Response response = new Response();
                                    response.resultCode = -2015215;
                                    response.resultMessage = "serviceCode is not match with current serviceCode";

                                    finish(response);
                                    return;
                                }

                                // mailAddress
                                if (TextUtils.isEmpty(mailAddress)) {
                                    Response response = new Response();
                                    response.resultCode = -2015216;
                                    response.resultMessage = "mailAddress is null or empty";

                                    finish(response);
                                    return;
                                }
                                if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                                    Response response = new Response();
                                    response.resultCode = -2015217;
                                    response.resultMessage = "mailAddress is invalid format";

                                    finish(response);
                                    return;
                                }

                                // passwordYn
                                if (TextUtils.isEmpty(passwordYn)) {
                                    Response response = new Response();
                                    response.resultCode = -2015206;
                                    response.resultMessage = "passwordYn is null or empty";

                                    finish(response);
                                    return;
                                }
                                if (!Pattern.matches(FORMAT_PASSWORD_YN, passwordYn)) {
                                    Response response = new Response();
                                    response.resultCode = -2015207;
                                    response.resultMessage = "passwordYn is invalid format";

                                    finish(response);
                                    return;
                                }

                                Map<String, Object> data = new HashMap<>();
                                data.put("userKey", userKey);
                                data.put("serviceCode", strSerivceCode);
                                data.put("mailAddress", mailAddress);
                                data.put("passwordYn", passwordYn);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2015003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Exchanges a caller-supplied accessToken for a new one at /email/token/refresh. The result is
     * only returned to the caller: unlike internal action 99, it neither updates the shared
     * EmailAuthToken nor persists anything, so the shared token keeps its old accessToken
     * afterwards.
     */
    private void refreshAccessToken() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("emailAuthClientId");
        resKeys.add("emailAuthUrl");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        String clientId = (String) resValues.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2016012;
            response.resultMessage = "emailAuthClientId is null";

            finish(response);
            return;
        }
        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2016032;
            response.resultMessage = "emailAuthClientId is invalid format";

            finish(response);
            return;
        }

        if (!request.params.containsKey("accessToken")) {
            Response response = new Response();
            response.resultCode = -2016104;
            response.resultMessage = "accessToken is null";

            finish(response);
            return;
        }
        if (!(request.params.get("accessToken") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2016111;
            response.resultMessage = "accessToken is invalid format";

            finish(response);
            return;
        }
        String accessToken = (String) request.params.get("accessToken");
        if (TextUtils.isEmpty(accessToken)) {
            Response response = new Response();
            response.resultCode = -2016104;
            response.resultMessage = "accessToken is empty";

            finish(response);
            return;
        }

        // Only accessToken and clientId are sent; serviceCode is neither read nor required by this
        // action.
        String url = ((String) resValues.get("emailAuthUrl")) + "/email/token/refresh";

        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessToken);
        params.put("clientId", clientId);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2016007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2016008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");
                                String strNewAccessToken = resultData.getString("accessToken");
                                String strUserKey = resultData.getString("userKey");

                                if (TextUtils.isEmpty(strNewAccessToken)) {
                                    Response response = new Response();
                                    response.resultCode = -2016200;
                                    response.resultMessage = "accessToken is null or empty";

                                    finish(response);
                                    return;
                                }

                                if (TextUtils.isEmpty(strUserKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2016212;
                                    response.resultMessage = "userKey is null or empty";

                                    finish(response);
                                    return;
                                }

                                if (!Pattern.matches(FORMAT_USER_KEY, strUserKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2016213;
                                    response.resultMessage = "userKey is invalid format";

                                    finish(response);
                                    return;
                                }

                                // The refreshed token must belong to the user of the shared token.
                                // With no stored user the comparison fails, and the action reports
                                // the same code as a bad format, -2016213, with a different
                                // message.
                                if (!strUserKey.equals(protocol.getToken().userKey)) {
                                    Response response = new Response();
                                    response.resultCode = -2016213;
                                    response.resultMessage = "userKey is not match with current userKey";

                                    finish(response);
                                    return;
                                }

                                Map<String, Object> data = new HashMap<>();
                                data.put("userKey", strUserKey);
                                data.put("accessToken", strNewAccessToken);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2016003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Creates an account by combining sendPasswordChangeEmail's device and game parameters with
     * signIn's encrypted credentials, posting them to /email/signup. The reply carries
     * verification data processed the same way as the password-change reply, and its
     * authorizationCode is logged as email type 1.
     */
    private void signUp() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        resKeys.add("countryCode");
        resKeys.add("nmDeviceKey");
        resKeys.add("aesKey");
        resKeys.add("aesIV");
        resKeys.add("gameCode");
        resKeys.add("zone");
        resKeys.add("version");

        Map<String, Object> resValues = protocol.getValues(resKeys);

        String serviceCode = (String) resValues.get("serviceCode");
        if (serviceCode == null || serviceCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017011;
            response.resultMessage = "serviceCode is null";

            finish(response);
            return;
        }

        String language = Locale.getDefault().toString();
        if (language == null || language.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017017;
            response.resultMessage = "language is null";

            finish(response);
            return;
        }

        String nmDeviceKey = (String) resValues.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017018;
            response.resultMessage = "nmDeviceKey is null";

            finish(response);
            return;
        }

        String countryCode = (String) resValues.get("countryCode");
        if (countryCode == null || countryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017019;
            response.resultMessage = "countryCode is null";

            finish(response);
            return;
        }

        if (!request.params.containsKey("mailAddress")) {
            Response response = new Response();
            response.resultCode = -2017016;
            response.resultMessage = "mailAddress is null";

            finish(response);
            return;
        }
        if (!(request.params.get("mailAddress") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }
        String mailAddress = (String) request.params.get("mailAddress");
        if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
            Response response = new Response();
            response.resultCode = -2017036;
            response.resultMessage = "mailAddress is invalid format";

            finish(response);
            return;
        }

        if (!request.params.containsKey("password")) {
            Response response = new Response();
            response.resultCode = -2017014;
            response.resultMessage = "password is null";

            finish(response);
            return;
        }
        if (!(request.params.get("password") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017034;
            response.resultMessage = "password is invalid format";

            finish(response);
            return;
        }
        String password = (String) request.params.get("password");
        // The password is checked in plain form before encryption; the 8 to 12 range applies to
        // the characters typed, not to the encrypted text.
        if (!Pattern.matches(FORMAT_PASSWORD, password)) {
            Response response = new Response();
            response.resultCode = -2017034;
            response.resultMessage = "password is invalid format";

            finish(response);
            return;
        }

        if (!request.params.containsKey("gameName")) {
            Response response = new Response();
            response.resultCode = -2017023;
            response.resultMessage = "gameName is null";

            finish(response);
            return;
        }
        if (!(request.params.get("gameName") instanceof String)) {
            Response response = new Response();
            response.resultCode = -2017043;
            response.resultMessage = "gameName is invalid format";

            finish(response);
            return;
        }
        String gameName = (String) request.params.get("gameName");
        if (gameName.length() == 0 || gameName.length() > 30) {
            Response response = new Response();
            response.resultCode = -2017043;
            response.resultMessage = "gameName is invalid format";

            finish(response);
            return;
        }

        // IV and key decoding and the encryption steps mirror signIn, using this action's -2017301
        // to -2017305 codes.
        String ivBase64 = (String) resValues.get("aesIV");
        if (ivBase64 == null || ivBase64.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017301;
            response.resultMessage = "iv is null";

            finish(response);
            return;
        }

        String keyBase64 = (String) resValues.get("aesKey");
        if (keyBase64 == null || keyBase64.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2017302;
            response.resultMessage = "key is null";

            finish(response);
            return;
        }

        byte[] iv = null;
        try {
            iv = Base64.decode(ivBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (iv == null || iv.length == 0) {
            Response response = new Response();
            response.resultCode = -2017303;
            response.resultMessage = "iv base64 format error";

            finish(response);
            return;
        }

        byte[] key = null;
        try {
            key = Base64.decode(keyBase64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (key == null || key.length == 0) {
            Response response = new Response();
            response.resultCode = -2017304;
            response.resultMessage = "key base64 format error";

            finish(response);
            return;
        }

        final String encryptedMailAddress = encrypt(key, iv, mailAddress);
        if (TextUtils.isEmpty(encryptedMailAddress)) {
            Response response = new Response();
            response.resultCode = -2017305;
            response.resultMessage = "mailAddress encrypt fail";

            finish(response);
            return;
        }

        final String encryptedPassword = encrypt(key, iv, password);
        if (TextUtils.isEmpty(encryptedPassword)) {
            Response response = new Response();
            response.resultCode = -2017305;
            response.resultMessage = "password encrypt fail";

            finish(response);
            return;
        }

        String gameCode = (String) resValues.get("gameCode");
        String zone = (String) resValues.get("zone");
        String core = (String) resValues.get("version");

        String url = ((String) resValues.get("emailAuthUrl")) + "/email/signup";

        // Only mailAddress and password are encrypted; language, countryCode, nmDeviceKey and
        // gameName go in plain form, and version again travels as core.
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceCode);
        params.put("mailAddress", encryptedMailAddress);
        params.put("language", language);
        params.put("countryCode", countryCode);
        params.put("nmDeviceKey", nmDeviceKey);
        params.put("gameName", gameName);
        params.put("password", encryptedPassword);
        params.put("gameCode", gameCode);
        params.put("zone", zone);
        params.put("core", core);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2017007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2017008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");
                                int expiredInterval = resultData.getInt("expiredInterval");
                                int refreshInterval = resultData.getInt("refreshInterval");
                                String verificationCode = resultData.getString("verificationCode");
                                String authorizationCode = resultData.getString("authorizationCode");

                                // Same rescaling as the password-change reply: an expiredInterval
                                // of 300000 becomes 300 seconds, and a refreshInterval of 0 stays
                                // 0 because the lower bound is inclusive.
                                expiredInterval = expiredInterval/1000;
                                if (expiredInterval < 1) {
                                    expiredInterval = DEFAULT_EXPIRED_INTERVAL;
                                }

                                refreshInterval = refreshInterval * 60;
                                if (refreshInterval < MIN_REFRESH_INTERVAL
                                        || refreshInterval > MAX_REFRESH_INTERVAL) {
                                    refreshInterval = DEFAULT_REFRESH_INTERVAL;
                                }

                                Response response = new Response();

                                if (TextUtils.isEmpty(verificationCode)) {
                                    response.resultCode = -2017204;
                                    response.resultMessage = "verificationCode is null or empty";
                                } else if (TextUtils.isEmpty(authorizationCode)) {
                                    response.resultCode = -2017220;
                                    response.resultMessage = "authorizationCode is null or empty";
                                } else if (!Pattern.matches(FORMAT_AUTHORIZATION_CODE, authorizationCode)) {
                                    response.resultCode = -2017221;
                                    response.resultMessage = "authorizationCode is invalid format";
                                } else {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("expiredInterval", expiredInterval);
                                    data.put("refreshInterval", refreshInterval);
                                    data.put("verificationCode", verificationCode);
                                    data.put("authorizationCode", authorizationCode);

                                    response.resultCode = 0;
                                    response.resultMessage = "success";
                                    response.resultData = data;
                                }
                                // Type 1 lines up with mailType 1, registration, in checkStatus.
                                // The call happens for both the success and the validation-failure
                                // responses of a 200 reply.
                                EmailAuthLog.sendEmail(1, authorizationCode);
                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2017003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Shows the login web dialog and turns its outcome into this executor's Response. Everything
     * runs inside runOnUiThread on the Activity from ActivityManager, after the common session
     * cookies have been set through CookieUtil. On success the tokens from the page are validated,
     * stored in the shared EmailAuthToken and persisted through EmailAuthDataManager.
     */
    private void showAuthenticate(final String url, final String trackId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieUtil.INSTANCE.setZalvovanCookies(activity, cookies);

                EmailAuthViewListener com_listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response viewResponse) {

                        // resultCode 0 means the page completed a login, with the values as
                        // Strings in resultData. Any other code, including an error from the page,
                        // is reported as user cancel -2021004.
                        if (viewResponse.resultCode == 0) {
                            final String mailAddress = (String) viewResponse.resultData.get("emailAddress");
                            final String accessToken = (String) viewResponse.resultData.get("accessToken");
                            final String refreshToken = (String) viewResponse.resultData.get("refreshToken");
                            final String userKey = (String) viewResponse.resultData.get("userKey");
                            final String loginType = (String) viewResponse.resultData.get("loginType");
                            // expiresIn arrives as a string of seconds. Integer.parseInt throws
                            // NumberFormatException on null or non-digits, which leaves -1, so the
                            // later expiresIn check rejects it with -2021223.
                            int tempExpiresIn = -1;
                            try {
                                tempExpiresIn = Integer.parseInt((String) viewResponse.resultData.get("expiresIn"));
                            } catch (NumberFormatException e) {
                            }
                            final int expiresIn = tempExpiresIn;

                            if (TextUtils.isEmpty(accessToken)) {
                                Response response = new Response();
                                response.resultCode = -2021200;
                                response.resultMessage = "accessToken is null or empty";

                                // loginType is parsed only for logging. A missing or non-numeric
                                // value skips the EmailAuthLog call, but the failure is still
                                // reported and finished.
                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(refreshToken)) {
                                Response response = new Response();
                                response.resultCode = -2021222;
                                response.resultMessage = "refreshToken is null or empty";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(userKey)) {
                                Response response = new Response();
                                response.resultCode = -2021212;
                                response.resultMessage = "userKey is null or empty";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                Response response = new Response();
                                response.resultCode = -2021213;
                                response.resultMessage = "userKey is invalid format";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(mailAddress)) {
                                Response response = new Response();
                                response.resultCode = -2021216;
                                response.resultMessage = "mailAddress is null or empty";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            if (!Pattern.matches(FORMAT_MAIL_ADDRESS, mailAddress)) {
                                Response response = new Response();
                                response.resultCode = -2021217;
                                response.resultMessage = "mailAddress is invalid format";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            // Zero is rejected as well; a positive value is relative seconds and
                            // is converted to an absolute expiry below.
                            if (expiresIn <= 0) {
                                Response response = new Response();
                                response.resultCode = -2021223;
                                response.resultMessage = "expiresIn is invalid format";

                                try {
                                    EmailAuthLog.signIn(response.resultCode,
                                            Integer.parseInt(loginType), trackId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                reportResult("AUTHENTICATE", response);
                                finish(response);
                                return;
                            }

                            // The shared token is updated before persisting, so later actions on
                            // the same protocol see the new login. The stored expiry is absolute
                            // epoch seconds: 2,000,000 s now plus 3600 gives 2,003,600.
                            EmailAuthToken token = protocol.getToken();
                            token.accessToken = accessToken;
                            token.expiresIn = (Utils.getCurrentTimeMillis() / 1000L) + expiresIn;
                            token.userKey = userKey;

                            // These persisted values are what refreshToken() reads back. The
                            // refresh token in particular is fetched from EmailAuthDataManager
                            // there, so a login that skipped this write would leave refreshToken()
                            // sending the access token instead.
                            EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), accessToken);
                            EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), userKey);
                            EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), token.expiresIn);
                            EmailAuthDataManager.setEmailAddress(protocol.getApplicationContext(), mailAddress);
                            EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);

                            // The returned expiresIn is the absolute value from the token, not the
                            // relative seconds the page sent.
                            Map<String, Object> data = new HashMap<>();
                            data.put("accessToken", token.accessToken);
                            data.put("userKey", token.userKey);
                            data.put("expiresIn", token.expiresIn);

                            Response response = new Response();
                            response.resultCode = 0;
                            response.resultMessage = "success";
                            response.resultData = data;

                            try {
                                EmailAuthLog.signIn(response.resultCode,
                                        Integer.parseInt(loginType), trackId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            finish(response);
                        } else {
                            Response response = new Response();
                            response.resultCode = -2021004;
                            response.resultMessage = "user cancel";

                            // Cancels are logged with login type 4, the same value logged for
                            // failures that occur before the dialog opens.
                            EmailAuthLog.signIn(response.resultCode, 4, trackId);
                            finish(response);
                        }
                    }
                };

                // A full-screen Material theme is used on API 21 and above, and a translucent
                // no-title theme on older devices.
                int theme;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                final EmailAuthDialog dialog = new EmailAuthDialog(activity, theme, url, trackId, com_listener);
                // The dialog and listener are registered with EmailAuthV2Impl before the Activity
                // check, so they are registered even when the dialog is never shown.
                EmailAuthV2Impl.getInstance().setEmailAuthDialog(dialog);
                EmailAuthV2Impl.getInstance().setEmailAuthViewListener(com_listener);

                // A finishing Activity cannot host the dialog, so the attempt ends at once with
                // -2021003 and no dialog is shown.
                if (!activity.isFinishing()) {
                    // not focusable while showing
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    Response response = new Response();
                    response.resultCode = -2021003;
                    response.resultMessage = "Activity is null or finishing";

                    EmailAuthLog.signIn(response.resultCode, 4, trackId);
                    reportResult("AUTHENTICATE", response);
                    finish(response);
                }
            }
        });
    }

    /**
     * Entry point for the UI login. It requires a session Activity and a game token, validates the
     * configuration and builds the login page URL. If the shared token is still valid, it first
     * tries a silent refresh through action 99 and opens the dialog only when that fails. The
     * trackId generated here goes into the URL, the dialog and each EmailAuthLog call of the
     * attempt.
     */
    private void authenticateWithUI() {
        // A random UUID with hyphens removed gives 32 hexadecimal characters; Locale.ENGLISH keeps
        // the uppercase conversion independent of the device locale.
        final String trackId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthClientId");
        resKeys.add("emailAuthViewUrl");
        resKeys.add("gameCode");
        resKeys.add("countryCode");
        resKeys.add("nmDeviceKey");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        // Checked before anything that shows UI, because showAuthenticate posts to this Activity
        // through runOnUiThread.
        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2021013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        // A game session token from the platform login must exist; an empty one ends the action
        // with -2021002.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2021002;
            response.resultMessage = "not authenticated";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        final String clientId = (String) resValues.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021012;
            response.resultMessage = "emailAuthClientId is null";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2021032;
            response.resultMessage = "emailAuthClientId is invalid format";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String strLanguage = Locale.getDefault().toString();
        if (TextUtils.isEmpty(strLanguage)) {
            Response response = new Response();
            response.resultCode = -2021017;
            response.resultMessage = "language is null or empty";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String strNmDeviceKey = (String)resValues.get("nmDeviceKey");
        if (strNmDeviceKey == null || strNmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021018;
            response.resultMessage = "nmDeviceKey is null";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String strCountryCode = (String)resValues.get("countryCode");
        if (strCountryCode == null || strCountryCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021019;
            response.resultMessage = "countryCode is null";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String strGameCode = (String) resValues.get("gameCode");
        if (strGameCode == null || strGameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021020;
            response.resultMessage = "gameCode is null";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        String strEmailAuthViewUrl = (String) resValues.get("emailAuthViewUrl");
        if (strEmailAuthViewUrl == null || strEmailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2021021;
            response.resultMessage = "emailAuthViewUrl is null or empty";

            EmailAuthLog.signIn(response.resultCode, 4, trackId);
            reportResult("AUTHENTICATE", response);
            finish(response);
            return;
        }

        // serviceCode is taken as looked up, without a NotFound check, and is URL-encoded like the
        // other values.
        String serviceCode = (String)resValues.get("serviceCode");

        // Every query value passes through urlEncoding, which turns spaces into + and reserved
        // characters into %XX escapes; a language such as en_US passes through unchanged.
        final String url = strEmailAuthViewUrl +
                "/emailauth/login" +
                "?language=" + urlEncoding(strLanguage) +
                "&serviceCode=" + urlEncoding(serviceCode) +
                "&gameCode=" + urlEncoding(strGameCode) +
                "&nmDeviceKey=" + urlEncoding(strNmDeviceKey) +
                "&clientId=" + urlEncoding(clientId) +
                "&countryCode=" + urlEncoding(strCountryCode) +
                "&trackingId=" + urlEncoding(trackId);

        final EmailAuthToken token = protocol.getToken();
        // isSessionValid on the shared token decides the path: an invalid token goes straight to
        // the login dialog, while a valid one is refreshed first.
        if (!token.isSessionValid()) {
            Log.d(TAG, "emailAuthToken is invalid. show Login UI");
            showAuthenticate(url, trackId);
            return;
        }

        // a stored session exists: try to refresh it first, fall back to the login UI on failure
        Request request = new Request();
        // Action 99 runs refreshToken on a separate Executor. This local request shadows the
        // field, so the nested executor's finish calls this callback, and this executor's own
        // finish is called from inside it.
        request.action = 99;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response.resultCode == 0) {
                    EmailAuthLog.signIn(response.resultCode, 4, trackId);
                    finish(response);
                } else {
                    // Clearing the in-memory token before showing the dialog means any refresh
                    // failure, including a network timeout, drops the old login until the dialog
                    // writes a new one. The values persisted in EmailAuthDataManager are not
                    // cleared here.
                    protocol.getToken().accessToken = "";
                    protocol.getToken().expiresIn = 0L;
                    protocol.getToken().userKey = "";

                    showAuthenticate(url, trackId);
                }
            }
        };

        Executor executor = new Executor(request, protocol);
        executor.execute();
    }

    /**
     * Opens the account management page in an EmailAuthDialog. Whatever the dialog reports, the
     * action finishes with resultCode 0 and the message closed. Only a finishing Activity produces
     * an error, whose code and report tag depend on action: 22 for account setting, anything else
     * for the recovery-email flow.
     */
    private void showSetAccount(final String url, final String trackId, final int action) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieUtil.INSTANCE.setZalvovanCookies(activity, cookies);

                EmailAuthViewListener com_listener = new EmailAuthViewListener() {
                    @Override
                    public void onResult(Response response) {
                        // The dialog's own response is ignored, so a page error and a normal close
                        // look the same to the caller.
                        Response res = new Response();
                        res.resultCode = 0;
                        res.resultMessage = "closed";

                        finish(res);
                    }
                };

                int theme;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                final EmailAuthDialog dialog = new EmailAuthDialog(activity, theme, url, trackId, com_listener);
                EmailAuthV2Impl.getInstance().setEmailAuthDialog(dialog);
                EmailAuthV2Impl.getInstance().setEmailAuthViewListener(com_listener);

                if (!activity.isFinishing()) {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    if (action == 22) {
                        Response response = new Response();
                        response.resultCode = -2022003;
                        response.resultMessage = "Activity is null or finishing";

                        EmailAuthLog.signIn(response.resultCode, 4, trackId);
                        reportResult("ACCOUNT_SETTING", response);
                        finish(response);
                    } else {
                        // Action 23 reaches this branch from showSetRecoveryEmail, after the
                        // recovery prompt has been accepted.
                        Response response = new Response();
                        response.resultCode = -2023003;
                        response.resultMessage = "Activity is null or finishing";

                        EmailAuthLog.signIn(response.resultCode, 4, trackId);
                        reportResult("SET_RECOVERY_EMAIL", response);
                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Opens the account management page for the current email login. It checks the same session,
     * language, device and configuration values as the login flow but requires an already valid
     * EmailAuthToken. There is no refresh attempt, so an invalid token ends with -2022104. The
     * accessToken is passed to the page in the query string.
     */
    private void setAccountWithUI() {
        // Same trackId scheme as the other UI actions, built in three steps: 32 uppercase
        // hexadecimal characters.
        String trackId = UUID.randomUUID().toString();
        trackId = trackId.replace("-", "");
        trackId = trackId.toUpperCase(Locale.ENGLISH);

        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthViewUrl");
        resKeys.add("gameCode");
        resKeys.add("nmDeviceKey");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2022013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2022002;
            response.resultMessage = "not authenticated";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String strLanguage = Locale.getDefault().toString();
        if (TextUtils.isEmpty(strLanguage)) {
            Response response = new Response();
            response.resultCode = -2022017;
            response.resultMessage = "language is null or empty";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String strNmDeviceKey = (String)resValues.get("nmDeviceKey");
        if (strNmDeviceKey == null || strNmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022018;
            response.resultMessage = "nmDeviceKey is null";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String strGameCode = (String) resValues.get("gameCode");
        if (strGameCode == null || strGameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022020;
            response.resultMessage = "gameCode is null";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        String strEmailAuthViewUrl = (String) resValues.get("emailAuthViewUrl");
        if (strEmailAuthViewUrl == null || strEmailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2022021;
            response.resultMessage = "emailAuthViewUrl is null or empty";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        final EmailAuthToken token = protocol.getToken();
        if (!token.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2022104;
            response.resultMessage = "not authenticated EmailAuth";

            reportResult("ACCOUNT_SETTING", response);
            finish(response);
            return;
        }

        // serviceCode has no NotFound check in this action and is encoded as looked up.
        String strServiceCode = (String) resValues.get("serviceCode");

        String url = strEmailAuthViewUrl +
                "/emailauth/manage" +
                "?language=" + urlEncoding(strLanguage) +
                "&serviceCode=" + urlEncoding(strServiceCode) +
                "&nmDeviceKey=" + urlEncoding(strNmDeviceKey) +
                "&accessToken=" + urlEncoding(token.accessToken) +
                "&gameCode=" + urlEncoding(strGameCode) +
                "&trackingId=" + urlEncoding(trackId);
        showSetAccount(url, trackId, 22);
    }

    /**
     * Shows the recovery-email prompt pre-filled with the stored email address, then chains to the
     * management page. Accepting the prompt (resultCode 0) opens showSetAccount with action 23 and
     * the same trackId; any other result finishes with code 0 and the message closed.
     */
    private void showSetRecoveryEmail(final String manageUrl, final String trackId) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The guide address is the one EmailAuthDataManager stored at the last dialog
                // login. It is read on the UI thread just before the prompt is built.
                String guideMail = EmailAuthDataManager.getEmailAddress(protocol.getApplicationContext());

                int theme;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }
                final RecoveryEmailDialog dialog = new RecoveryEmailDialog(activity, theme, guideMail,
                        new EmailAuthViewListener() {
                            @Override
                            public void onResult(Response response) {
                                if (response.resultCode == 0) {
                                    showSetAccount(manageUrl, trackId, 23);
                                } else {
                                    Response res = new Response();
                                    res.resultCode = 0;
                                    res.resultMessage = "closed";
                                    finish(res);
                                }
                            }
                        });

                if (!activity.isFinishing()) {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    Response response = new Response();
                    response.resultCode = -2023003;
                    response.resultMessage = "Activity is null or finishing";

                    EmailAuthLog.signIn(response.resultCode, 4, trackId);
                    reportResult("SET_RECOVERY_EMAIL", response);
                    finish(response);
                }
            }
        });
    }
    /**
     * Decides whether to prompt the user to register a recovery email and, if so, shows the
     * prompt. After the local checks, including a per-user flag that records an already registered
     * recovery address, it runs internal action 98 to read the account. A subMailAddress in the
     * reply sets that flag; otherwise the prompt is rate-limited per userKey by
     * recoveryEmailIntervalHour.
     */
    private void setRecoveryEmailWithUI() {
        final String trackId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

        Set<String> resKeys = new HashSet<>();
        resKeys.add("serviceCode");
        resKeys.add("emailAuthUrl");
        resKeys.add("emailAuthViewUrl");
        resKeys.add("nmDeviceKey");
        resKeys.add("gameCode");
        resKeys.add("showRecoveryEmail");
        resKeys.add("recoveryEmailIntervalHour");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2023013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Response response = new Response();
            response.resultCode = -2023002;
            response.resultMessage = "not authenticated";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        // showRecoveryEmail comes from the configuration map as a Boolean. When it is false, the
        // action stops here with -2023403, before the language, device and token checks.
        boolean isShow = (Boolean) resValues.get("showRecoveryEmail");
        if (!isShow) {
            Response response = new Response();
            response.resultCode = -2023403;
            response.resultMessage = "showRecoveryEmail setting is false";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        String strLanguage = Locale.getDefault().toString();
        if (TextUtils.isEmpty(strLanguage)) {
            Response response = new Response();
            response.resultCode = -2023017;
            response.resultMessage = "language is null or empty";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        String strNmDeviceKey = (String)resValues.get("nmDeviceKey");
        if (strNmDeviceKey == null || strNmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023018;
            response.resultMessage = "nmDeviceKey is null";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        String strGameCode = (String) resValues.get("gameCode");
        if (strGameCode == null || strGameCode.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023020;
            response.resultMessage = "gameCode is null";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        String strEmailAuthViewUrl = (String) resValues.get("emailAuthViewUrl");
        if (strEmailAuthViewUrl == null || strEmailAuthViewUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2023021;
            response.resultMessage = "emailAuthViewUrl is null or empty";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        final EmailAuthToken emailAuthToken = protocol.getToken();
        if (!emailAuthToken.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2023104;
            response.resultMessage = "not authenticated EmailAuth";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        // A locally cached true for this userKey ends the action without a network call. The flag
        // is set below when the server reports a subMailAddress.
        boolean isUserRegisteredEmail = EmailAuthDataManager.getRecoveryEmailStatus(protocol.getApplicationContext(),
                emailAuthToken.userKey);
        if (isUserRegisteredEmail) {
            Response response = new Response();
            response.resultCode = -2023401;
            response.resultMessage = "recovery email already registered";

            reportResult("SET_RECOVERY_EMAIL", response);
            finish(response);
            return;
        }

        // Action 98 runs getAccount on a separate Executor with the same protocol. Its callback
        // ends this executor, either directly or through the prompt shown by showSetRecoveryEmail.
        Request request = new Request();
        request.action = 98;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response.resultCode == 0) {
                    Map<String,Object> data = response.resultData;

                    // getAccount reads fields with optString, so a missing subMailAddress is an
                    // empty string and counts as not registered.
                    String subMailAddress = (String) data.get("subMailAddress");
                    if (!TextUtils.isEmpty(subMailAddress)) {
                        EmailAuthDataManager.setRecoveryEmailStatus(protocol.getApplicationContext(),
                                emailAuthToken.userKey, true);

                        Response res = new Response();
                        res.resultCode = -2023401;
                        res.resultMessage = "recovery email already registered";
                        reportResult("SET_RECOVERY_EMAIL", res);
                        finish(res);
                    } else {
                        // recoveryEmailIntervalHour is read only here, after the account lookup,
                        // and is expected as an Integer in the configuration map.
                        int hour = (Integer) resValues.get("recoveryEmailIntervalHour");

                        long timeStamp = EmailAuthDataManager.getLastShownRecoveryEmail(protocol.getApplicationContext(),
                                emailAuthToken.userKey);

                        // Seconds since the epoch, the same unit as the stored last-shown time.
                        long currentTimeStamp = Utils.getCurrentTimeMillis() / 1000;

                        // shown again only after the configured interval since the last display
                        long permitTimeStamp = timeStamp + (hour * 60L * 60L);
                        // For example, a last display at 1,000,000 s with a 24-hour interval gives
                        // 1,086,400. A call at 1,050,000 s then fails with -2023402, while one at
                        // 1,086,400 s or later proceeds. An interval of 0 lets any call at or
                        // after the last display through.
                        if (currentTimeStamp < permitTimeStamp) {
                            Response res = new Response();
                            res.resultCode = -2023402;
                            res.resultMessage = "it's not accessible time";

                            reportResult("SET_RECOVERY_EMAIL", res);
                            finish(res);
                            return;
                        }

                        // The time is recorded before the prompt is shown, so dismissing the
                        // prompt still starts a new interval.
                        EmailAuthDataManager.setLastShownRecoveryEmail(protocol.getApplicationContext(),
                                emailAuthToken.userKey, currentTimeStamp);

                        String strServiceCode = (String) resValues.get("serviceCode");
                        String manageUrl = strEmailAuthViewUrl +
                                "/emailauth/manage" +
                                "?language=" + urlEncoding(strLanguage) +
                                "&serviceCode=" + urlEncoding(strServiceCode) +
                                "&nmDeviceKey=" + urlEncoding(strNmDeviceKey) +
                                "&gameCode=" + urlEncoding(strGameCode) +
                                "&accessToken=" + urlEncoding(emailAuthToken.accessToken) +
                                "&trackingId=" + urlEncoding(trackId);
                        showSetRecoveryEmail(manageUrl, trackId);
                    }
                } else if (response.resultCode < 0) {
                    // map the internal error code into this action's range
                    Response res = new Response();
                    // Java's remainder keeps the sign of the dividend, so -2098104 % 1000 is -104,
                    // giving -104 - 2023000 = -2023104. A network timeout of -2098007 becomes
                    // -2023007, and the message is kept.
                    res.resultCode = (response.resultCode % 1000) - 2023000;
                    res.resultMessage = response.resultMessage;

                    reportResult("SET_RECOVERY_EMAIL", res);
                    finish(res);
                } else {
                    // A positive non-zero code, such as an HTTP status or a server resultCode
                    // passed through by getAccount, is forwarded unchanged.
                    reportResult("SET_RECOVERY_EMAIL", response);
                    finish(response);
                }
            }
        };
        new Executor(request, protocol).execute();
    }

    /**
     * Internal action 99 renews the email login at the /oauth/email/access_token endpoint. It
     * needs a complete, unexpired in-memory token and sends the refresh token stored by
     * EmailAuthDataManager, falling back to the current accessToken with token_type jwt when none
     * is stored. A valid reply for the same user replaces the shared token and persists the new
     * values.
     */
    private void refreshToken() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("emailAuthClientId");
        resKeys.add("emailAuthUrl");
        resKeys.add("nmDeviceKey");
        resKeys.add("emailAuthTokenUrl");
        Map<String, Object> resValues = protocol.getValues(resKeys);

        // Requires the session Activity even though this action shows no UI; a missing one ends
        // with -2099013.
        if (ActivityManager.getInstance().getActivity() == null) {
            Response response = new Response();
            response.resultCode = -2099013;
            response.resultMessage = "Session is not created. call API\nboolean Session.createSession(Activity activity)";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String clientId = (String) resValues.get("emailAuthClientId");
        if (clientId == null || clientId.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099012;
            response.resultMessage = "emailAuthClientId is null";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_CLIENT_ID, clientId)) {
            Response response = new Response();
            response.resultCode = -2099032;
            response.resultMessage = "emailAuthClientId is invalid format";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String nmDeviceKey = (String) resValues.get("nmDeviceKey");
        if (nmDeviceKey == null || nmDeviceKey.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099018;
            response.resultMessage = "nmDeviceKey is null";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String strEmailAuthTokenUrl = (String) resValues.get("emailAuthTokenUrl");
        if (strEmailAuthTokenUrl == null || strEmailAuthTokenUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2099023;
            response.resultMessage = "emailAuthTokenUrl is null or empty";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        EmailAuthToken token = protocol.getToken();
        if (TextUtils.isEmpty(token.accessToken)) {
            Response response = new Response();
            response.resultCode = -2099104;
            response.resultMessage = "accessToken is null or empty";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if (TextUtils.isEmpty(token.userKey)) {
            Response response = new Response();
            response.resultCode = -2099105;
            response.resultMessage = "userKey is null or empty";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        if (!Pattern.matches(FORMAT_USER_KEY, token.userKey)) {
            Response response = new Response();
            response.resultCode = -2099112;
            response.resultMessage = "userKey is invalid format";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        // expiresIn is absolute epoch seconds. A value of 0 is rejected here, and it is the value
        // authenticateWithUI writes when a refresh fails.
        if (token.expiresIn <= 0) {
            Response response = new Response();
            response.resultCode = -2099113;
            response.resultMessage = "expiresIn is invalid format";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        long currentTime = Utils.getCurrentTimeMillis() / 1000L;
        // The last second still counts as valid: with expiresIn 2,003,600, a call at 2,003,600 s
        // proceeds and one at 2,003,601 s fails with -2099114.
        if (currentTime > token.expiresIn) {
            Response response = new Response();
            response.resultCode = -2099114;
            response.resultMessage = "EmailAuthToken expired";

            reportResult("INTERNAL_REFRESH_TOKEN", response);
            finish(response);
            return;
        }

        String refreshToken = EmailAuthDataManager.getRefreshToken(protocol.getApplicationContext());
        final String url = strEmailAuthTokenUrl + "/oauth/email/access_token";
        // The parameter names follow the token endpoint's snake_case form rather than the
        // camelCase used by the other endpoints, and grant_type is fixed to refresh_token.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("device_key", nmDeviceKey);
        params.put("grant_type", "refresh_token");
        if (TextUtils.isEmpty(refreshToken)) {
            Log.d(TAG, "refreshToken is null or empty. use accessToken.");
            params.put("token", token.accessToken);
            params.put("token_type", "jwt");
        } else {
            params.put("token", refreshToken);
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2099007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2099008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);

                            // This endpoint reports failure through a top-level errorCode instead
                            // of the resultCode envelope. optInt with default 0 makes a missing or
                            // non-numeric errorCode count as no error; a non-zero one is returned
                            // as is with error_description.
                            int errorCode = json.optInt("errorCode", 0);
                            if(errorCode != 0) {
                                Response response = new Response();
                                response.resultCode = errorCode;
                                response.resultMessage = json.getString("error_description");

                                finish(response);
                                return;
                            }

                            // access_token, refresh_token, user_key and expires_in are all
                            // required; a missing key throws and ends with -2099003. The local
                            // refreshToken here shadows the stored one read earlier.
                            String accessToken = json.getString("access_token");
                            String refreshToken = json.getString("refresh_token");
                            String userKey = json.getString("user_key");
                            int expiresIn = json.getInt("expires_in");

                            if (TextUtils.isEmpty(accessToken)) {
                                Response response = new Response();
                                response.resultCode = -2099200;
                                response.resultMessage = "accessToken is null or empty";

                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(refreshToken)) {
                                Response response = new Response();
                                response.resultCode = -2099222;
                                response.resultMessage = "refreshToken is null or empty";

                                finish(response);
                                return;
                            }

                            if (TextUtils.isEmpty(userKey)) {
                                Response response = new Response();
                                response.resultCode = -2099212;
                                response.resultMessage = "userKey is null or empty";

                                finish(response);
                                return;
                            }

                            if (!Pattern.matches(FORMAT_USER_KEY, userKey)) {
                                Response response = new Response();
                                response.resultCode = -2099213;
                                response.resultMessage = "userKey is invalid format";

                                finish(response);
                                return;
                            }

                            // The new token must belong to the same user as the shared token. A
                            // different user_key fails with -2099213 and leaves the shared token
                            // as it was.
                            if (!userKey.equals(protocol.getToken().userKey)) {
                                Response response = new Response();
                                response.resultCode = -2099213;
                                response.resultMessage = "userKey is not match with current userKey";

                                finish(response);
                                return;
                            }

                            if (expiresIn <= 0) {
                                Response response = new Response();
                                response.resultCode = -2099223;
                                response.resultMessage = "expiresIn is invalid";

                                finish(response);
                                return;
                            }

                            // The expiry becomes absolute: expires_in 3600 at 2,000,000 s gives
                            // 2,003,600. The email address stored by the dialog login is left
                            // untouched.
                            EmailAuthToken token = protocol.getToken();
                            token.accessToken = accessToken;
                            token.expiresIn = (Utils.getCurrentTimeMillis() / 1000L) + expiresIn;
                            token.userKey = userKey;

                            // The new refresh token is saved, so the next run of this action sends
                            // it instead of the one just used.
                            EmailAuthDataManager.setRefreshToken(protocol.getApplicationContext(), refreshToken);
                            EmailAuthDataManager.setUserKey(protocol.getApplicationContext(), token.userKey);
                            EmailAuthDataManager.setAccessToken(protocol.getApplicationContext(), token.accessToken);
                            EmailAuthDataManager.setExpiresIn(protocol.getApplicationContext(), token.expiresIn);

                            Map<String, Object> data = new HashMap<>();
                            data.put("userKey", userKey);
                            data.put("accessToken", accessToken);

                            Response response = new Response();
                            response.resultCode = 0;
                            response.resultMessage = "success";
                            response.resultData = data;

                            finish(response);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2099003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Internal action 98 reads the account profile for the shared token's accessToken from the
     * versioned get-profile endpoint. Fields are read with optString, so missing ones come back as
     * empty strings rather than errors, and none of them is validated.
     */
    private void getAccount() {
        Set<String> resKeys = new HashSet<>();
        resKeys.add("emailAuthUrl");

        Map<String, Object> resValues = protocol.getValues(resKeys);
        final String strEmailAuthUrl = (String) resValues.get("emailAuthUrl");
        if (strEmailAuthUrl == null || strEmailAuthUrl.equals(NOT_FOUND)) {
            Response response = new Response();
            response.resultCode = -2098022;
            response.resultMessage = "emailAuthUrl is null or empty";

            finish(response);
            return;
        }

        EmailAuthToken token = protocol.getToken();
        // Needs a valid shared token; its accessToken is read again from protocol.getToken() when
        // the params are built.
        if (!token.isSessionValid()) {
            Response response = new Response();
            response.resultCode = -2098104;
            response.resultMessage = "not authenticated EmailAuth";

            finish(response);
            return;
        }

        // The versioned path /1.1/email/user/get-profile differs from the /email/profile path used
        // by getProfile; both post only the accessToken.
        String url = strEmailAuthUrl + "/1.1/email/user/get-profile";

        Map<String, String> params = new HashMap<>();
        params.put("accessToken", protocol.getToken().accessToken);

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String contents) {
                if (result.getCode() == 65539) {
                    Response response = new Response();
                    response.resultCode = -2098007;
                    response.resultMessage = "network unavailable";

                    finish(response);
                } else if (result.getCode() == 65540) {
                    Response response = new Response();
                    response.resultCode = -2098008;
                    response.resultMessage = "network timeout";

                    finish(response);
                } else {
                    if (result.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(contents);
                            int resultCode = json.getInt("resultCode");
                            if (resultCode == 200) {
                                JSONObject resultData = json.getJSONObject("resultData");

                                final String strUserKey = resultData.optString("userKey");
                                final String strMailAddress = resultData.optString("mailAddress");
                                final String strSubMailAddress = resultData.optString("subMailAddress");
                                final String strPasswordYn = resultData.optString("passwordYn");

                                Map<String, Object> data = new HashMap<>();
                                data.put("userKey", strUserKey);
                                data.put("mailAddress", strMailAddress);
                                data.put("subMailAddress", strSubMailAddress);
                                data.put("passwordYn", strPasswordYn);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = data;

                                finish(response);
                            } else {
                                Response response = new Response();
                                response.resultCode = resultCode;
                                response.resultMessage = json.getString("resultMessage");

                                finish(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Response response = new Response();
                            response.resultCode = -2098003;
                            response.resultMessage = e.getMessage();

                            finish(response);
                        }
                    } else {
                        Response response = new Response();
                        response.resultCode = result.getHttpStatusCode();
                        response.resultMessage = result.getMessage();

                        finish(response);
                    }
                }
            }
        });
    }

    /**
     * Encrypts with AES in CBC mode with PKCS7 padding over the message bytes in the platform
     * default charset and returns the result as Base64 without line breaks. Any exception, such as
     * a key that is not 16, 24 or 32 bytes or an IV that is not 16 bytes, is caught, and null is
     * returned; callers treat that as an encryption failure. A 10-byte message pads to one 16-byte
     * block, giving 24 Base64 characters.
     */
    private String encrypt(byte[] aesKey, byte[] aesIV, String message) {
        String enc = null;

        try {
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(aesIV));

            byte[] encryptedBytes = cipher.doFinal(message.getBytes());

            enc = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enc;
    }

    /**
     * Encodes a query value as application/x-www-form-urlencoded UTF-8, so a b&c becomes a+b%26c.
     * If UnsupportedEncodingException is thrown, the value becomes an empty string.
     */
    private String urlEncoding(String origin) {
        String ret = "";
        try {
            ret = URLEncoder.encode(origin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Exit point for the actions. The callback is called first, then protocol.finish(this), so the
     * protocol learns of completion only after the caller has the result. A request without a
     * callback still releases the executor, and the response is dropped apart from a warning in
     * the log.
     */
    private void finish(@NonNull Response response) {
        if (request.callback == null) {
            Log.w(TAG, "callback is null");
        } else {
            Log.d(TAG, "[finish] Response code: " + response.resultCode
                + ", message: " + response.resultMessage);
            request.callback.onReceived(response);
        }
        protocol.finish(this);
    }

    /**
     * Sends non-zero results to CrashReporter.reportPlatformLog when that class can be loaded,
     * found by reflection so no compile-time dependency is needed. Any exception, including
     * ClassNotFoundException, is swallowed. Results with code 0, an empty action tag or a null
     * response are ignored.
     */
    private void reportResult(final String action, final Response response) {
        if (TextUtils.isEmpty(action) || response == null) {
            return;
        }
        if (response.resultCode != 0) {
            try {
                Class<?> crashClass = Class.forName("net.zalvovan.crash.CrashReporter");
                if (crashClass != null) {
                    Method method = crashClass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                    method.invoke(null, action, "EMAILAUTH_DOMAIN", response.resultCode, response.resultMessage);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Services an Executor needs from its owner. getValues returns a map for the requested keys,
     * where absent entries may be null or the NotFound string. getToken returns the shared token
     * that several actions modify in place. getApplicationContext feeds EmailAuthDataManager.
     * finish receives the executor itself on each finish() call, and its int result is not used
     * here.
     */
    interface ExecutorProtocol {
        @NonNull
        Map<String, Object> getValues(Set<String> resKeys);

        @Nullable
        Context getApplicationContext();

        @NonNull
        EmailAuthToken getToken();

        int finish(Executor executor);
    }
}
