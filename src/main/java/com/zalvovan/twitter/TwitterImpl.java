/*
 * Connects Twitter accounts to the host SDK's channel interface through one lazily created
 * instance. Interactive sign-in runs the OAuth 1.0 three-step flow. TwitterNetwork fetches a
 * request token, then a WebView shows TwitterContents for that token. When the page closes with a
 * verifier, the token is exchanged for an access token, secret and user id, which are saved
 * through TwitterDataManager. The public signIn then stores the user id and token in
 * ChannelDataManager and hands off to ChannelManager, and setChannel later reads those two values
 * back to link the channel. autoSignIn only checks that the saved session values exist, and
 * signOut clears both stores.
 */
package com.zalvovan.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IChannel lifecycle hooks below (initialize, onResume, onPause, onStop, onDestroy,
 * onActivityResult and the rest) have empty bodies; the work is done in signIn, autoSignIn,
 * signOut and setChannel.
 */
public class TwitterImpl implements IChannel {
    /**
     * isNewVersion compares this value with the stored one. Changing it makes the next signIn or
     * autoSignIn report the new version through TwitterLog once, after which the stored value
     * matches.
     */
    public final static String VERSION = "4.8.0.2.2";
    private final static String TAG = TwitterImpl.class.getName();

    /**
     * Private, so the one instance comes only from getInstance; construction logs the plug-in
     * version.
     */
    private TwitterImpl() {
        Log.i(TAG, "[Plug-in Version] Twitter : " + VERSION);
    }

    /**
     * Holder idiom: the JVM runs the holder's class initialization once, on the first getInstance
     * call, so the instance is created lazily and only once even under concurrent first calls.
     */
    private static class TwitterImplHolder {
        static final TwitterImpl instance = new TwitterImpl();
    }

    public static TwitterImpl getInstance() {
        return TwitterImpl.TwitterImplHolder.instance;
    }

    @Override
    public String getName() { return "Twitter"; }

    @Override
    public String getCode() { return "12"; }

    @Override
    public String getIdKey() { return "twitterKey"; }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void print() {

    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Meta-data names read by getConsumerKey and getConsumerSecret.
     */
    private final static String TWITTER_CONSUMER_KEY = "twitter.consumer.key";
    private final static String TWITTER_CONSUMER_SECRET = "twitter.consumer.secret";

    /**
     * Kept across calls so hideLoading can hide the view that showLoading attached. It is rebuilt
     * only when the activity's window changes.
     */
    private View loadingView = null;

    /**
     * Reads the stored version. If it differs from VERSION, it writes VERSION and returns true, so
     * a later call returns false until VERSION changes.
     */
    boolean isNewVersion(Context context) {

        String currentVersion = TwitterDataManager.getVersion(context);

        if (!currentVersion.equals(VERSION)) {
            TwitterDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * TWITTER | 로그인을 진행한다.
     *
     * @param connectToChannelListener
     */
    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        // Runs before the API-level gate, so the version is recorded even when sign-in is then
        // refused.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            TwitterLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // API 19 and below is refused before any UI is shown; the listener gets the failure and an
        // empty player list.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Result signInResult = new Result(196609, -901117, "This api is not supported.(greater than or equal Android Lollipop)");
            connectToChannelListener.onConnect(signInResult, new ArrayList<>());
            return;
        }

        // The overlay is shown before the activity is looked up; the callback below hides it on
        // both success and failure, including the null-activity failure.
        showLoading();

        final Activity activity = ActivityManager.getInstance().getActivity();
        signIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(Result result, final String userKey, String authToken) {
                hideLoading();
                if (result.isSuccess()) {
                    // The user id and token are saved under the channel name before player info is
                    // requested, because setChannel later reads exactly these two values.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), userKey);
                    ChannelDataManager.setChannelToken(activity, getName(), authToken);
                    // From here ChannelManager owns the listener and is the one to call onConnect
                    // on success.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, connectToChannelListener);
                } else {
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    /**
     * TWITTER | 자동 로그인을 진행한다.
     *
     * @param channelSignInListener
     */
    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            TwitterLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        // No network call is involved. The private autoSignIn only inspects stored session values,
        // and its result is forwarded with the channel name whether it succeeded or not.
        autoSignIn(activity, new AutoSignInCallback() {
            @Override
            public void onSignIn(Result result) {
                if (result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "Twitter, autoSignIn is succeed.");

                } else {
                    com.zalvovan.Log.d(TAG, "Twitter, auto signIn is failed.");
                }
                channelSignInListener.onChannelSignIn(result, getName());
            }
        });
    }

    /**
     * TWITTER | 로그아웃을 진행한다.
     *
     * @param listener
     */
    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {

        // Same API-level gate as signIn; the listener may be null here and is checked before each
        // use.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (listener != null)
                listener.onDisconnect(new Result(196609, -904101, "This api is not supported.(greater than or equal Android Lollipop)"));
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // The connected id and token are cleared in the application-context store before the
        // Twitter session values are cleared in the private signOut.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        // The private signOut reports success in every case, so the listener receives a result of
        // code 0.
        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    /**
     * TWITTER | 채널 연동을 진행한다.
     *
     * @param playerID
     * @param targetPlayerID
     * @param gameToken
     * @param connectToChannelListener
     */
    @Override
    public void setChannel(final String playerID, final String targetPlayerID, final String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // These are the values that the public signIn stored; they travel as channelAccessToken
        // and twitterUserId.
        final String channelToken = ChannelDataManager.getChannelToken(context, getName());
        final String connetedChannelId = ChannelDataManager.getConnectedChannelID(context, getName());

        Map<String, String> channelParams = new HashMap<>();
        channelParams.put("channelAccessToken", channelToken);
        channelParams.put("twitterUserId", connetedChannelId);

        Function2<Result, JSONObject, Unit> callback = new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject data) {
                // The server result is normalized. For code 0 the body must hold errorCode, or
                // else the JSONException becomes code 196613. For example, code 0 with errorCode 5
                // and errorMessage "x" becomes code 65538 with the message "… errorCode : 5,
                // resultCode : 0, resultMessage : x".
                switch (result.getCode()) {
                    case 0:
                        try {
                            int errorCode = data.getInt("errorCode");
                            if (errorCode != 0) {
                                String errorMessage = data.getString("errorMessage");
                                result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode
                                        + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                            } else {
                                result = new Result(0, "Success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = new Result(196613, e.getMessage());
                        }
                        break;
                    // optInt yields 0 when errorCode is absent, so the original 65538 result is
                    // kept unless the body carries a nonzero code.
                    case 65538:
                        int errorCode = data.optInt("errorCode");
                        if (errorCode != 0) {
                            String errorMessage = data.optString("errorMessage");
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode
                                    + ", resultCode : " + result.getCode() + ", resultMessage : " + errorMessage);
                        }
                        break;
                    // Any other code is passed on unchanged.
                    default:
                        break;
                }

                // The listener is called once per callback, always with an empty player list.
                connectToChannelListener.onConnect(result, new ArrayList<>());

                // A Java implementation of Function2 must return a Unit, and null is returned
                // here.
                return null;
            }
        };

        // Evaluates to 12 from getCode.
        int ssoId = Integer.parseInt(getCode());
        String gameCode = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String deviceId = Utils.getAndroidID(context);

        // Sends the gateway URL, the game and device identity, the game token and the channel
        // params; the result comes back through the callback above.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), gameCode, playerID, deviceKey, gameToken, ssoId, targetPlayerID, deviceId, channelParams, callback);
    }

    /**
     * Succeeds only when userId, authToken and authTokenSecret, all written by the access-token
     * step, are non-empty. The token is not checked with Twitter here. Any empty value gives
     * 65538/-902103.
     */
    private void autoSignIn(final Activity activity, final AutoSignInCallback autoSignInCallback) {
        com.zalvovan.Log.v(TAG, "autoSignIn");

        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Check your parameter on 'activity'");
            if (autoSignInCallback != null) {
                autoSignInCallback.onSignIn(new Result(196610, "Check your parameter on 'activity'"));
            }
            return;
        }

        String channelUserId = TwitterDataManager.getSessionValue(activity, "userId");
        String channelAuthToken = TwitterDataManager.getSessionValue(activity, "authToken");
        String channelAuthTokenSecret = TwitterDataManager.getSessionValue(activity, "authTokenSecret");
        if (TextUtils.isEmpty(channelUserId) || TextUtils.isEmpty(channelAuthToken) || TextUtils.isEmpty(channelAuthTokenSecret)) {
            autoSignInCallback.onSignIn(new Result(65538, -902103, "userID or authToken or authTokenSecret is null or empty."));
        } else {
            autoSignInCallback.onSignIn(new Result(0, "Success"));
        }
    }

    /**
     * Chains three asynchronous steps: request token, WebView login, then access token. Each
     * failure along the chain calls signinCallback with a null userId and authToken.
     */
    private void signIn(final Activity activity, final SignInCallback signinCallback) {
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Check your parameter on 'activity'");
            if (signinCallback != null) {
                signinCallback.onSignIn(new Result(196610, -901003, "Check your parameter on 'activity'"), null, null);
            }
            return;
        }

        // The request-token call carries only the consumer key and secret, since no token exists
        // yet.
        TwitterNetwork network = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), null, null);
        network.requestToken(new TwitterNetwork.TwitterNetworkCallback() {
            @Override
            public void onReceived(Result result, String resultString) {
                if (!result.isSuccess()) {
                    int resultCode = result.getCode();
                    // Code 65539 gets the sub code -901101 here and -901108 in the access-token
                    // step, so the two network stages can be told apart.
                    if (resultCode == 65539) {
                        result = new Result(65539, -901101, result.getMessage());
                    }
                    TwitterLogger.e("[signIn-requestToken] - " + result.toString(), "TWITTER_REQUEST_TOKEN_ERROR", null);
                    signinCallback.onSignIn(result, null, null);
                    return;
                }

                // The body is read as form-encoded key=value pairs.
                Map<String, String> params = parseResult(resultString);
                result = null;
                // The checks run as an else-if chain, so only the first problem is reported.
                // oauth_callback_confirmed must equal "true" ignoring case; otherwise the message
                // gives the callback URL to register for this game code.
                if (TextUtils.isEmpty(params.get("oauth_token"))) {
                    result = new Result(65537, -901102, "oauth_token is empty. " + resultString);
                } else if (TextUtils.isEmpty(params.get("oauth_callback_confirmed"))) {
                    result = new Result(65537, -901112, "oauth_callback_confirmed is empty. " + resultString);
                } else if (!params.get("oauth_callback_confirmed").equalsIgnoreCase("true")) {
                    String gameCode = ConfigurationImpl.getInstance().getGameCode();
                    result = new Result(65537, -901103, "callback confirm failed. add callback URL in twitter console " + "nm" + gameCode + "://nmwebview/twittercallback");
                }
                // result was reset to null above and serves as the marker for whether a check
                // failed.
                if (result != null) {
                    TwitterLogger.w("[signIn-requestToken] - " + result.toString(), "TWITTER_REQUEST_TOKEN_WARNING", null);
                    signinCallback.onSignIn(result, null, null);
                    return;
                }

                // Kept so the token returned by the callback page can be compared with it.
                final String requestToken = params.get("oauth_token");
                // Only the FAILED and CLOSED states are handled; other states reach the switch and
                // do nothing.
                WebView.contents(new TwitterContents(requestToken)).listener(new OnWebViewEventListener() {
                    @Override
                    public void onEvent(WebViewState state, WebViewResult result) {
                        switch (state) {
                            case FAILED:
                                signinCallback.onSignIn(new Result(result.getResultCode(), result.getMessage()), null, null);
                                break;
                            case CLOSED:
                                com.zalvovan.Log.d(TAG, "result : " + result.getResultCode() + ", " + result.getMessage());
                                // the data carries the request token and verifier, so only its presence is logged
                                com.zalvovan.Log.d(TAG, "resultString : " + (result.getData() != null ? "received" : "null"));
                                // On close, the data is either an Integer sub error code or the
                                // String callback query; any other type leaves sub code 0 and an
                                // empty query.
                                int subErrorCode = 0;
                                Object data = result.getData();
                                if (data instanceof Integer) {
                                    subErrorCode = ((Integer) data);
                                }
                                String resultString = data instanceof String ? data.toString() : "";
                                // Code 1 carries the callback query, code 0 is turned into a user
                                // cancel, and any other code is passed through with the Integer
                                // sub code.
                                switch (result.getResultCode()) {
                                    case 1:
                                        Map<String, String> params = parseResult(resultString);
                                        String verifierToken = params.get("oauth_token");
                                        // The returned oauth_token must match the request token,
                                        // ignoring case. A query with no oauth_token gives null,
                                        // which never matches, so it also ends in -901107.
                                        if (!requestToken.equalsIgnoreCase(verifierToken)) {
                                            Result signInResult = new Result(65537, -901107, "requestToken and verifierToken are different.");
                                            TwitterLogger.w("[signIn-requestToken-login] - " + signInResult.toString(), "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                            signinCallback.onSignIn(signInResult, null, null);
                                            return;
                                        }

                                        // The second request signs with the request token, with no
                                        // secret, and exchanges it together with oauth_verifier.
                                        TwitterNetwork network = new TwitterNetwork(getConsumerKey(activity), getConsumerSecret(activity), params.get("oauth_token"), null);
                                        network.accessToken(params.get("oauth_verifier"), new TwitterNetwork.TwitterNetworkCallback() {
                                            @Override
                                            public void onReceived(Result result, String resultString) {
                                                if (!result.isSuccess()) {
                                                    int resultCode = result.getCode();
                                                    if (resultCode == 65539) {
                                                        result = new Result(65539, -901108, result.getMessage());
                                                    }
                                                    TwitterLogger.e("[signIn-requestToken-login-accessToken] - " + result.toString(), "TWITTER_ACCESS_TOKEN_ERROR", null);
                                                    signinCallback.onSignIn(result, null, null);
                                                    return;
                                                }

                                                // Unlike the request step, these checks are
                                                // independent. Each present value is saved at once,
                                                // while each missing one overwrites result, so the
                                                // last missing field decides the sub code. For
                                                // example, if token and secret are present but
                                                // user_id is missing, both are stored and the result
                                                // is -901115.
                                                Map<String, String> params = parseResult(resultString);
                                                result = null;
                                                if (TextUtils.isEmpty(params.get("oauth_token"))) {
                                                    result = new Result(65537, -901110, "oauth_token is empty. " + resultString);
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "authToken", params.get("oauth_token"));
                                                }
                                                if (TextUtils.isEmpty(params.get("oauth_token_secret"))) {
                                                    result = new Result(65537, -901114, "oauth_token_secret is empty. " + resultString);
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "authTokenSecret", params.get("oauth_token_secret"));
                                                }
                                                if (TextUtils.isEmpty(params.get("user_id"))) {
                                                    result = new Result(65537, -901115, "user_id is empty. " + resultString);
                                                } else {
                                                    TwitterDataManager.setSessionValue(activity, "userId", params.get("user_id"));
                                                }
                                                // screen_name is required but never stored.
                                                if (TextUtils.isEmpty(params.get("screen_name"))) {
                                                    result = new Result(65537, -901116, "screen_name is empty. " + resultString);
                                                }
                                                if (result != null) {
                                                    TwitterLogger.w("[signIn-requestToken-login-accessToken] - " + result.toString(), "TWITTER_ACCESS_TOKEN_WARNING", null);
                                                    signinCallback.onSignIn(result, null, null);
                                                    return;
                                                }

                                                // Only user_id and oauth_token go to the caller; the
                                                // token secret stays in TwitterDataManager.
                                                signinCallback.onSignIn(new Result(0, "Success"), params.get("user_id"), params.get("oauth_token"));
                                            }
                                        });
                                        break;
                                    case 0:
                                        // Code 0 from the WebView is reported as 131073/-901104, a
                                        // user cancel.
                                        signinCallback.onSignIn(new Result(131073, -901104, "user canceled signIn."), null, null);
                                        break;
                                    default:
                                        // The WebView's own code is kept and the Integer sub code
                                        // from the data is attached.
                                        Result signInResult = new Result(result.getResultCode(), subErrorCode, result.getMessage());
                                        TwitterLogger.w("[signIn-requestToken-login] - " + signInResult.toString(), "TWITTER_WEBVIEW_RESPONSE_WARNING", null);
                                        signinCallback.onSignIn(signInResult, null, null);
                                        break;
                                }
                                break;
                        }
                    }
                }).show();

            }
        });
    }

    /**
     * Session values are cleared only when an activity is available, but success is reported
     * either way.
     */
    private void signOut(SignOutListener signOutListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            TwitterDataManager.clearSessionValue(activity);
        }

        signOutListener.onSignOut(new Result(0, "Success"));
    }

    /**
     * Splits on "&" and then "=". Pairs that don't split into exactly two parts are dropped,
     * values are not URL-decoded, and for duplicate keys the last one wins. For example,
     * "a=1&b&c=2=3&d=" yields only a=1, because "d=" splits into one part. Null or empty input
     * gives an empty map.
     */
    private Map<String, String> parseResult(String resultString) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(resultString)) {
            return params;
        }

        String[] strings = resultString.split("&");
        for (String string : strings) {
            String[] keyValue = string.split("=");
            if (keyValue.length == 2) {
                params.put(keyValue[0], keyValue[1]);
            }
        }

        return params;
    }

    /**
     * The sign-in page's answer to the callback URL (TwitterWebViewClient): on success the
     * callback's query, else null.
     */
    public interface TwitterWebViewListener {
        public void onResponse(Result result, String resultString);
    }

    /**
     * Closes the sign-in page once TwitterWebViewClient has read its callback URL.
     */
    public void twitterDialogClose() {
        WebView.close();
    }

    public interface AutoSignInCallback {
        public void onSignIn(Result result);
    }

    /**
     * On every failure path in this file userId and authToken are null; both are set only on
     * success.
     */
    public interface SignInCallback {
        public void onSignIn(Result result, String userId, String authToken);
    }

    public interface SignOutListener {
        public void onSignOut(Result result);
    }

    /**
     * Returns null for a null context; otherwise it returns the meta-data value, which is passed
     * straight into TwitterNetwork.
     */
    public String getConsumerKey(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_KEY);
    }


    /**
     * Same as getConsumerKey, for the consumer secret.
     */
    public String getConsumerSecret(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return null;
        }

        return Utils.getMetaDataString(context, TWITTER_CONSUMER_SECRET);
    }

    /**
     * Returns quietly when there is no activity, no window or no ViewGroup root; in that case
     * hideLoading finds nothing to hide. The overlay is attached to the decor view's root, so it
     * covers the whole window.
     */
    private void showLoading() {
        com.zalvovan.Log.d(TAG, "showLoading");

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.d(TAG, "activity is null");
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            com.zalvovan.Log.d(TAG, "window is null");
            return;
        }

        View view = window.getDecorView().getRootView();
        if (!(view instanceof ViewGroup)) {
            com.zalvovan.Log.d(TAG, "rootView is not viewGroup");
            return;
        }
        ViewGroup rootView = (ViewGroup) view;

        // The loading view is inflated once per window and reused. The indeterminate drawable is
        // tinted #FFCC00 with MULTIPLY only at inflation.
        if (loadingView != null && loadingView.getParent() != null && loadingView.getParent() != rootView) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            loadingView = null;
        }
        if (loadingView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent, so the layout's root LayoutParams are not applied and
            // addView supplies the parent's defaults.
            loadingView = inflater.inflate(R.layout.layout_loading, null);

            ProgressBar progressBar = loadingView.findViewById(R.id.progressBar);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            drawable.setColorFilter(Color.parseColor("#FFCC00"), PorterDuff.Mode.MULTIPLY);
        }
        // Added only when detached, because adding a view that already has a parent throws
        // IllegalStateException; a reused view that is already attached is just made visible.
        if (loadingView.getParent() == null) {
            rootView.addView(loadingView);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The view is only set to GONE and stays attached, so the next showLoading in the same window
     * reuses it without inflating again.
     */
    private void hideLoading() {
        com.zalvovan.Log.d(TAG, "hideLoading");

        if (loadingView == null || loadingView.getParent() == null) {
            com.zalvovan.Log.d(TAG, "loadingView == null || loadingView.getParent() == null");
            return;
        }

        loadingView.setVisibility(View.GONE);
    }
}
