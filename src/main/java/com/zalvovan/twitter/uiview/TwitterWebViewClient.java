/*
 * Follows page loading in the Twitter sign-in WebView to drive the surrounding widgets and to
 * catch the sign-in callback. Page start shows the progress bar and updates the floating back
 * button. Page finish hides the bar, swaps between the WebView and the error view, and updates the
 * back button again. isError is cleared at each page start and each intercepted navigation, set by
 * onReceivedError and read at page finish. Navigations in the game's custom scheme are handled in
 * checkUrlLoading, which reads the OAuth callback query, reports the outcome to the
 * TwitterWebViewListener and closes the Twitter dialog.
 */
package com.zalvovan.twitter.uiview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.twitter.TwitterImpl;

public class TwitterWebViewClient extends WebViewClient {

    private static final String TAG = TwitterWebViewClient.class.getName();

    private ImageButton backButton = null;
    private ImageButton forwardButton = null;
    private ImageButton refreshButton = null;
    private ImageButton stopButton = null;

    private ProgressBar progressBar = null;
    private LinearLayout titlebarLayout = null;
    private TextView titleTextView = null;

    private Button floatingBackButton = null;

    private FrameLayout webViewFrame = null;
    private View errorView = null;

    private TwitterImpl.TwitterWebViewListener twitterWebViewListener = null;

    /**
     * Written by onReceivedError and read by setErrorView at page finish; reset whenever a page
     * starts or a URL is checked for interception.
     */
    private boolean isError = false;

    @SuppressWarnings("unused")
    public TwitterWebViewClient(Activity activity, TwitterWebViewLayout layout, TwitterImpl.TwitterWebViewListener twitterWebViewListener) {
        if (layout != null) {
            this.backButton = layout.getBackPressedButton();
            this.forwardButton = layout.getForwardButton();
            this.refreshButton = layout.getRefreshButton();
            this.stopButton = layout.getStopButton();

            this.progressBar = layout.getProgressBar();
            this.titlebarLayout = layout.getTitlebarLayout();
            this.titleTextView = layout.getTitleTextView();

            this.webViewFrame = layout.getWebViewFrameLayout();
            this.errorView = layout.getErrorView();

            this.floatingBackButton = layout.getFloatingBackButton();
        }

        this.twitterWebViewListener = twitterWebViewListener;
    }

    /**
     * Moves to a freshly built layout without losing UI state: each new widget copies visibility
     * and enabled state from the one it replaces, and the title also copies its text. A widget
     * missing from the new layout becomes null, which turns its updates off.
     */
    public void setLayout(TwitterWebViewLayout layout) {
        if (layout != null) {
            ImageButton backButton = layout.getBackPressedButton();
            if (backButton != null && this.backButton != null) {
                backButton.setVisibility(this.backButton.getVisibility());
                backButton.setEnabled(this.backButton.isEnabled());
            }
            this.backButton = backButton;

            ImageButton forwardButton = layout.getForwardButton();
            if (forwardButton != null && this.forwardButton != null) {
                forwardButton.setVisibility(this.forwardButton.getVisibility());
                forwardButton.setEnabled(this.forwardButton.isEnabled());
            }
            this.forwardButton = forwardButton;

            ImageButton refreshButton = layout.getRefreshButton();
            if (refreshButton != null && this.refreshButton != null) {
                refreshButton.setVisibility(this.refreshButton.getVisibility());
                refreshButton.setEnabled(this.refreshButton.isEnabled());
            }
            this.refreshButton = refreshButton;

            ImageButton stopButton = layout.getStopButton();
            if (stopButton != null && this.stopButton != null) {
                stopButton.setVisibility(this.stopButton.getVisibility());
                stopButton.setEnabled(this.stopButton.isEnabled());
            }
            this.stopButton = stopButton;

            ProgressBar progressBar = layout.getProgressBar();
            if (progressBar != null && this.progressBar != null) {
                progressBar.setVisibility(this.progressBar.getVisibility());
                progressBar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = progressBar;

            LinearLayout titlebarLayout = layout.getTitlebarLayout();
            if (titlebarLayout != null && this.titlebarLayout != null) {
                titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
                titlebarLayout.setEnabled(this.titlebarLayout.isEnabled());
            }
            this.titlebarLayout = titlebarLayout;

            TextView titleTextView = layout.getTitleTextView();
            if (titleTextView != null && this.titleTextView != null) {
                titleTextView.setVisibility(this.titleTextView.getVisibility());
                titleTextView.setEnabled(this.titleTextView.isEnabled());
                titleTextView.setText(this.titleTextView.getText());
            }
            this.titleTextView = titleTextView;

            Button floatingBackButton = layout.getFloatingBackButton();
            if (floatingBackButton != null && this.floatingBackButton != null) {
                floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
                floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
            }
            this.floatingBackButton = floatingBackButton;

            FrameLayout webViewFrameLayout = layout.getWebViewFrameLayout();
            if (webViewFrameLayout != null && this.webViewFrame != null) {
                webViewFrameLayout.setVisibility(this.webViewFrame.getVisibility());
                webViewFrameLayout.setEnabled(this.webViewFrame.isEnabled());
            }
            this.webViewFrame = webViewFrameLayout;

            View errorView = layout.getErrorView();
            if (errorView != null && this.errorView != null) {
                errorView.setVisibility(this.errorView.getVisibility());
                errorView.setEnabled(this.errorView.isEnabled());
            }
            this.errorView = errorView;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        // A new load starts without an error, so a failure on the previous page does not carry
        // over.
        isError = false;

        setProgressBar(View.VISIBLE);
        setFloatingBack(webView);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        // Cleared here too, so an error from an earlier load does not carry into the navigation
        // being checked.
        isError = false;

        // Returning true keeps the WebView from loading the URL; false, or the superclass answer,
        // lets the load go ahead.
        return checkUrlLoading(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        setProgressBar(View.GONE);
        // Runs after any onReceivedError for this load, so isError already reflects whether the
        // page failed.
        setErrorView(webView);
        setFloatingBack(webView);

        super.onPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);

        // Only records the failure; the switch to the error view waits for onPageFinished.
        isError = true;

        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    /**
     * 로딩 프로그레스바를 설정한다.
     *
     * @param visibilty 프로그래스바의 Visibility 값
     */
    @SuppressWarnings("javadoc")
    private void setProgressBar(int visibilty) {
        if (progressBar != null) {
            // Progress is reset on both show and hide, so a bar shown again never starts from the
            // last page's value.
            progressBar.setProgress(0);
            progressBar.setVisibility(visibilty);
        }
    }

    /**
     * 뒤로가기 가능여부를 판단해서 플로팅 버튼의 visibility 변경
     *
     * @param webView 이전으로 가기가 가능한 여부를 판단할 webView
     */
    @SuppressWarnings("javadoc")
    private void setFloatingBack(WebView webView) {
        if (floatingBackButton != null) {
            // A null WebView counts as having no history, so the button is hidden.
            if (webView != null && webView.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            } else {
                floatingBackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 상태에 따른 errorview 설정
     *
     * @param webView errorView를 사용할 webView
     */
    @SuppressWarnings("javadoc")
    private void setErrorView(WebView webView) {
        // All four views are required; if any is missing, the current visibility is left as it is.
        if (webViewFrame == null) {
            Log.w(TAG, "webViewFrame is null");
            return;
        }
        if (webView == null) {
            Log.w(TAG, "webView is null");
            return;
        }
        if (errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // On error the frame and WebView are removed from layout while the title only turns
        // INVISIBLE, keeping its space; stopLoading halts further loading of the failed page.
        if (isError) {
            webViewFrame.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);

            webView.stopLoading();
        } else {
            webViewFrame.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * URL을 처리한다.
     *
     * @param webView 로딩 상태를 판단할 webView
     * @param url     로딩중인 주소
     * @return boolean
     */
    @SuppressWarnings("javadoc")
    private boolean checkUrlLoading(final WebView webView, String url) {
        // no need to check webView
        Log.v(TAG, "checkUrlLoading : " + url);

        // Returning false for empty or unparsable URLs lets the WebView load them normally.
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

        // url에 있는 스키마 체크
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        // URLs without a scheme are never intercepted.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // 수신한 url의 scheme을 구해서 처리
        // 트위터 url은 nm${gameCode}와 nmwebview로 전달과 처리
        String expectedScheme = "nm" + ConfigurationImpl.getInstance().getGameCode();
        if (scheme.equalsIgnoreCase(expectedScheme)) {
            // Any URL in the game's scheme returns true even when its host or path is missing or
            // unknown, so the WebView never tries to load it.
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                // null check
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                } else {
                    int flag = -1;
                    String token = "";
                    String verifier = "";

                    // 해시 코드 값으로 체크
                    switch (path.hashCode()) {
                        case 1146708905:
                            if (path.equals("/twittercallback")) {
                                flag = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (flag) {
                        case 0:
                            Result result = new Result(0, "Success");
                            // A non-empty denied parameter is reported as a user cancel before any
                            // token is checked, and the dialog is closed.
                            String denied = uri.getQueryParameter("denied");

                            if (!TextUtils.isEmpty(denied)) {
                                Log.d(TAG, "user canceled - denied");
                                result = new Result(131073
                                        , -901106, "user canceled signIn");
                                twitterWebViewListener.onResponse(result, null);
                                // 트위터 계정 user cancel 시 dialog close
                                TwitterImpl.getInstance().twitterDialogClose();

                                return true;
                            }

                            // The token is checked before the verifier; the first one missing
                            // decides the error reported, and each failure notifies the listener
                            // before closing the dialog.
                            token = uri.getQueryParameter("oauth_token");
                            if (TextUtils.isEmpty(token)) {
                                Log.d(TAG, "oauthToken is null or empty");
                                result = new Result(65537
                                        , -901105, "oauth_token is empty " + uri.getQuery());
                                twitterWebViewListener.onResponse(result, null);
                                // 토큰 부재시 dialog close
                                TwitterImpl.getInstance().twitterDialogClose();

                                return true;
                            }

                            verifier = uri.getQueryParameter("oauth_verifier");
                            if (TextUtils.isEmpty(verifier)) {
                                Log.d(TAG, "oauthVerifier is null or empty");
                                result = new Result(65537
                                        , -901113, "oauth_verifier is empty " + uri.getQuery());
                                twitterWebViewListener.onResponse(result, null);
                                // verifier 부재시 dialog close
                                TwitterImpl.getInstance().twitterDialogClose();

                                return true;
                            }

                            // On success the listener gets the Success result with the raw query
                            // string, which holds oauth_token and oauth_verifier; then the dialog
                            // is closed.
                            twitterWebViewListener.onResponse(result, uri.getQuery());
                            TwitterImpl.getInstance().twitterDialogClose();
                            break;
                        default:
                            Log.w(TAG, "undefined path.");
                            break;
                    }
                }
            }

            return true;
        }

        // URLs outside the game's scheme get the default WebViewClient decision.
        return super.shouldOverrideUrlLoading(webView, url);
    }

}
