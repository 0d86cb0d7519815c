/*
 * Routes every navigation inside the email-auth WebView: URLs with the deep-link scheme from
 * EmailAuthDeepLinkManager are handled in-app, "intent:" and "market:" URLs are handed to other
 * activities, and all other URLs load normally. Commands on the "nmwebview" host do one of three
 * things: drive the host EmailAuthView (progress indicator, closing with a Response), call
 * JavaScript callbacks back in the page, or send EmailAuthLog events tagged with the trackingId.
 * The page callbacks share an error flag held by EmailAuthView. Navigation and page start clear
 * it, onReceivedError sets it, and onPageFinished reads it to choose between the web frame and the
 * error view.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.EmailAuthDeepLinkManager;
import com.zalvovan.emailauth.EmailAuthLog;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class EmailAuthWebViewClient extends WebViewClient {

    private static final String TAG = EmailAuthWebViewClient.class.getName();
    private EmailAuthView emailAuthView;
    private Activity activity;
    /**
     * Forwarded unchanged to each EmailAuthLog call made by this client.
     */
    private String trackingId;

    public EmailAuthWebViewClient(Activity activity, EmailAuthView emailAuthView, String trackingId) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
        this.trackingId = trackingId;
    }

    /**
     * Returning true tells the WebView this client consumed the URL and it must not load it; false
     * lets the WebView load it. Every URL with the deep-link, intent or market scheme is consumed,
     * even when its command is malformed or unknown, while empty, unparsable or scheme-less URLs
     * fall through to normal loading.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        // Clearing the flag at each navigation stops an error from an earlier page from showing
        // the error view when the next page finishes.
        if (emailAuthView != null) {
            emailAuthView.setIsError(false);
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Scheme and host checks ignore case, but the path switch below is case-sensitive, so
        // "/Show" reaches the default branch and is only logged.
        if (scheme.equalsIgnoreCase(EmailAuthDeepLinkManager.getScheme())) {

            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/inprogress": {
                        if (emailAuthView != null) {
                            emailAuthView.setInProgressVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case "/show": {
                        // getQueryParameter returns the decoded value, so an encoded target URL in
                        // ?url=... is parsed again and started through the deep-link manager.
                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);

                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return  true;
                        }

                        EmailAuthDeepLinkManager.startDeepLink(Uri.parse(showUrl));
                        break;
                    }
                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);

                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return  true;
                        }

                        // Looks up the game info endpoint from the session's URL table and lets
                        // DialogUtility offer to run or install the game given by gamecode.
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        break;
                    }
                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return  true;
                        }
                        break;
                    }
                    // Only names accepted by Utils.isCallbackName are spliced into the javascript:
                    // URL; for example callback=onReward runs onReward() in the page, and a
                    // rejected name does nothing.
                    case "/reward": {
                        String callback = uri.getQueryParameter("callback");

                        if (Utils.isCallbackName(callback)) {
                            view.loadUrl("javascript:" + callback + "()");
                        }
                        break;
                    }
                    case "/paste": {
                        // Both a rejected callback name and an empty clipboard skip the call, and
                        // each case logs the same warning.
                        String callback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);
                        Log.v(TAG, "/paste callback: " + callback);
                        if (Utils.isCallbackName(callback) && !TextUtils.isEmpty(clipData)) {
                            // clipboard text is passed as an escaped JavaScript string literal
                            view.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipData) + ")");
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }

                        break;
                    }
                    // Hides the in-progress indicator first, so it disappears on failure as well
                    // as success. Only resultCode 0 closes the view, with a success Response. Any
                    // other code only logs a sign-in event and leaves the view open. A missing or
                    // non-numeric resultCode, or on failure a bad loginType, throws
                    // NumberFormatException, which is caught, so nothing further happens.
                    case "/authenticate": {
                        if (emailAuthView != null) {
                            emailAuthView.setInProgressVisibility(View.GONE);
                        }

                        try {
                            String resultCodeValue = uri.getQueryParameter("resultCode");
                            String resultMessage = uri.getQueryParameter("resultMessage");
                            String loginType = uri.getQueryParameter("loginType");

                            int resultCode = Integer.parseInt(resultCodeValue);
                            if (resultCode == 0) {

                                String emailAddress = uri.getQueryParameter("emailAddress");
                                String userKey = uri.getQueryParameter("userKey");
                                String accessToken = uri.getQueryParameter("accessToken");
                                String refreshToken = uri.getQueryParameter("refreshToken");
                                String expiresIn = uri.getQueryParameter("expiresIn");
                                // Values are the raw query strings: expiresIn stays a string, and
                                // absent parameters become null entries rather than being omitted.
                                Map<String, Object> resultData = new HashMap<>();
                                resultData.put("loginType", loginType);
                                resultData.put("emailAddress", emailAddress);
                                resultData.put("userKey", userKey);
                                resultData.put("accessToken", accessToken);
                                resultData.put("refreshToken", refreshToken);
                                resultData.put("expiresIn", expiresIn);

                                Response response = new Response();
                                response.resultCode = 0;
                                response.resultMessage = "success";
                                response.resultData = resultData;

                                emailAuthView.close(response);
                            } else {
                                EmailAuthLog.signIn(resultCode, Integer.parseInt(loginType), trackingId);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Only logId 1 is accepted, and its detail id picks the event: 54 goes to
                    // EmailAuthLog.sendEmail with sendType and authorizationCode, 56 to
                    // changePassword, and 57 to setRecoveryEmail. Any unparsable number, including
                    // sendType or resultCode inside a branch, lands in the catch, and no event is
                    // sent.
                    case "/sendlog": {

                        String logId = uri.getQueryParameter("logId");
                        String logDetailId = uri.getQueryParameter("logDetailId");

                        try {
                            int LogId = Integer.parseInt(logId);
                            int LogDetailId = Integer.parseInt(logDetailId);

                            if (LogId == 1) {
                                if (LogDetailId == 54) {
                                    String sendType = uri.getQueryParameter("sendType");
                                    String authorizationCode = uri.getQueryParameter("authorizationCode");

                                    EmailAuthLog.sendEmail(Integer.parseInt(sendType), authorizationCode, trackingId);
                                } else if (LogDetailId == 56) {
                                    String resultCode = uri.getQueryParameter("resultCode");
                                    String resultMessage = uri.getQueryParameter("resultMessage");

                                    EmailAuthLog.changePassword(Integer.parseInt(resultCode), trackingId);
                                } else if (LogDetailId == 57) {
                                    String resultCode = uri.getQueryParameter("resultCode");
                                    String resultMessage = uri.getQueryParameter("resultMessage");

                                    EmailAuthLog.setRecoveryEmail(Integer.parseInt(resultCode), trackingId);
                                } else {
                                    Log.w(TAG, "invalid LogDetailId.");
                                }
                            } else {
                                Log.w(TAG, "invalid LogId.");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    default: {
                        Log.w(TAG, "undefined path.");
                        break;
                    }
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                // The deep link is started first, and then the view closes with resultCode -1 and
                // "user cancel".
                EmailAuthDeepLinkManager.startDeepLink(uri);

                Response response = new Response();
                response.resultCode = -1;
                response.resultMessage = "user cancel";

                emailAuthView.close(response);
            } else {
                // Any other host is forwarded after appendClose and then appendCallback with
                // "emailauth" are applied to the original URL string.
                EmailAuthDeepLinkManager.startDeepLink(EmailAuthDeepLinkManager.appendCallback(EmailAuthDeepLinkManager.appendClose(url).toString(), "emailauth"));
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (Utils.isWebUrl(fallbackUrl)) {
                        // when intent scheme have browser_fallback_url
                        view.loadUrl(fallbackUrl);
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            // when intent scheme have package
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            try {
                                activity.startActivity(marketIntent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            // Opened with ACTION_VIEW; if no activity handles it, the exception is only logged.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        // Any other scheme, such as http or https, returns false so the WebView loads it itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);
        if (emailAuthView != null) {
            emailAuthView.setIsError(false);
            emailAuthView.setProgressBarVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);
        if (emailAuthView != null) {
            emailAuthView.setProgressBarVisibility(View.GONE);

            if (emailAuthView.getIsError()) {
                emailAuthView.setWebViewFrameVisibility(View.GONE);
                emailAuthView.setErrorViewVisibility(View.VISIBLE);
                emailAuthView.setTitleText("");
            } else {
                emailAuthView.setErrorViewVisibility(View.GONE);
                emailAuthView.setWebViewFrameVisibility(View.VISIBLE);
            }
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);
        if (emailAuthView != null) {
            emailAuthView.setIsError(true);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
