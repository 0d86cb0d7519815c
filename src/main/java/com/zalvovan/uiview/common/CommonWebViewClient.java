/*
 * Sits between an Android WebView and the screen's toolbar, buttons and error panel. It also
 * catches URLs the page tries to open. On each page start, link click, error and finish, WebView
 * calls back into this client. The client updates the progress bar, back, forward, refresh and
 * stop buttons, the floating back button and the error view. It then sends URLs through
 * checkUrlLoading. That method decides whether to consume a URL or let WebView load it. Consumed
 * URLs trigger deep links, dialogs, Android intents, reward listeners or JavaScript callbacks. The
 * error flag set by onReceivedError is read by onPageFinished, so a page load's callbacks share
 * that flag.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

/**
 * One instance is bound to one Activity and configuration. Its trackingId stays fixed for the
 * instance's life, so every purchase deep link it starts carries the same id.
 */
public class CommonWebViewClient extends WebViewClient {

    // Declaration - Object
    private static final String TAG				= CommonWebViewClient.class.getName();

    /**
     * Both scheme constants are matched with a case-sensitive startsWith on the whole URL, not
     * with the parsed scheme.
     */
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    /**
     * Matched anywhere inside the URL, so it can appear after an ordinary http or https prefix.
     */
    public static final String RUN_URL = "run://";
    /**
     * Two spellings are listed because the contains check below is case-sensitive; other casings
     * are not caught.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    /**
     * Marks where a follow-up URL begins inside a reward URL; everything after it is taken as that
     * URL.
     */
    private static final String ACTION_STRING	= "action=";

    /**
     * Host and path that make up a click deep link on the commonwebview scheme.
     */
    public static final String CLICK_HOST 		= "click";
    public static final String DEEPLINK_PATH 	= "/deeplink";

    private Activity activity;
    private CommonWebViewConfiguration configuration;
    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private FrameLayout webViewFrame;
    private View errorView;
    private Button floatingBackButton;

    private UIView.UIViewListener uiViewListener;
    /**
     * 32 upper-case hex characters with no dashes, created once in the constructor.
     */
    private String trackingId;

    /**
     * Cleared when a page starts or a URL is checked, set by onReceivedError, and read in
     * onPageFinished to choose between the page and the error view.
     */
    private boolean isError = false;
    // Declaration - Public, Private, Etc

    public CommonWebViewClient (Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration,
                                UIView.UIViewListener listener) {

        this.activity = activity;
        this.configuration = configuration;

        // With a null layout every view field stays null, and each setter below then skips its
        // view.
        if (layout != null) {
            controllerLayout = layout.getControllerLayout();
            backButton = layout.getBackPressedButton();
            forwardButton = layout.getForwardButton();
            refreshButton = layout.getRefreshButton();
            stopButton = layout.getStopButton();
            progressBar = layout.getProgressBar();
            titlebarLayout = layout.getTitlebarLayout();
            titleTextView = layout.getTitleTextView();
            webViewFrame = layout.getWebViewFrameLayout();
            errorView = layout.getErrorView();
            floatingBackButton = layout.getFloatingBackButton();
        }

        this.uiViewListener = listener;

        // For example, a UUID of 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123E4567E89B12D3A456426614174000. The fixed locale keeps the case mapping the same on
        // any device locale.
        UUID uuid = UUID.randomUUID();
        trackingId = uuid.toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Swaps in the views of a new layout but copies visibility and enabled state from each old
     * view first, so loading progress, button state and the error panel survive the swap. A view
     * missing from the new layout leaves its field null, so later updates skip it. When there is
     * no old view, the new view keeps its own state. A null layout changes nothing.
     */
    public void setLayout(CommonWebViewLayout layout) {
        if (layout != null) {
            LinearLayout controllerLayout = layout.getControllerLayout();
            if (controllerLayout != null && this.controllerLayout != null) {
                controllerLayout.setVisibility(this.controllerLayout.getVisibility());
                controllerLayout.setEnabled(this.controllerLayout.isEnabled());
            }
            this.controllerLayout = controllerLayout;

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
                // Only the title also carries its text across, because nothing here sets the title
                // text again after a swap.
                titleTextView.setText(this.titleTextView.getText());
            }
            this.titleTextView = titleTextView;

            Button floatingBackButton = layout.getFloatingBackButton();
            if (floatingBackButton != null && this.floatingBackButton != null) {
                floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
                floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
            }
            this.floatingBackButton = floatingBackButton;

            FrameLayout webViewFrame = layout.getWebViewFrameLayout();
            if (webViewFrame != null && this.webViewFrame != null) {
                webViewFrame.setVisibility(this.webViewFrame.getVisibility());
                webViewFrame.setEnabled(this.webViewFrame.isEnabled());
            }
            this.webViewFrame = webViewFrame;

            View errorView = layout.getErrorView();
            if (errorView != null && this.errorView != null) {
                errorView.setVisibility(this.errorView.getVisibility());
                errorView.setEnabled(this.errorView.isEnabled());
            }
            this.errorView = errorView;
        }
    }

    /**
     * Resets the error flag first, so an error from the previous page cannot carry into this one.
     */
    @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

        Log.v(TAG, "onPageStarted : " + url);

        // init;
        isError = false;

        // The stop button replaces refresh for as long as the load runs; onPageFinished swaps them
        // back.
        setProgressBar(View.VISIBLE);
        setFloatingBack(view);
        setBackForward(view);
        setStop();

        // The result is ignored here, so a matching URL still has its side effect even when it
        // reaches onPageStarted without passing through shouldOverrideUrlLoading.
        checkUrlLoading(view, url);
	}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        isError = false;

        // Returning true stops WebView from loading the URL. If checkUrlLoading does not consume
        // it, the decision falls to the default WebViewClient behaviour.
        return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

	@Override
	public void onPageFinished(WebView view, String url) {

        Log.v(TAG, "onPageFinished : " + url);

        // setErrorView must run after onReceivedError has had its chance to set isError during
        // this load.
        setProgressBar(View.GONE);
        setErrorView(view);
        setFloatingBack(view);
        setBackForward(view);
        setRefresh();

		super.onPageFinished(view, url);
	}

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Log.w(TAG, "onReceivedError : " + failingUrl);

        // Only records the failure; the screen switches to the error view later, in
        // onPageFinished.
        isError = true;

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Returns true when the URL has been handled here and must not be loaded, and false to let
     * WebView load it. Branches are tried in order: the deep-link scheme, intent, market, the
     * commonwebview and commonwebshop prefixes, a run marker anywhere in the URL, and finally the
     * two reward markers. A URL matching none of them, or an empty or unparsable one, returns
     * false.
     */
    private boolean checkUrlLoading(WebView view, String url) {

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

        // Any URL on this scheme is consumed, whether or not its host and path are recognised.
        if (scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {

            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // For this host the path picks the action; paths are compared exactly, so case matters
            // here even though the host check does not.
            if (host.equalsIgnoreCase("nmwebview")) {

                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/run": {

                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        // gameCode comes from the query and the game info URL from the session;
                        // the dialog decides between running and installing.
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode,0,null);
                    }
                    break;

                    case "/show": {

                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);

                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }
                        Uri showUri = Uri.parse(showUrl);
                        CommonWebViewDeepLinkManager.startDeepLink(showUri);
                    }
                    break;

                    // Hands the clipboard text to a named JavaScript function on the page, but
                    // only if the callback is a valid function name and the page shares a host
                    // with the CommonWebView's URL. An empty clipboard ends the case without a
                    // call, and the URL is still consumed.
                    case "/paste": {

                        String callback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);

                        Log.v(TAG, "/paste callback: " + callback);
                        if (TextUtils.isEmpty(callback)) {
                            Log.d(TAG, "callback is null or empty");
                            return true;
                        }

                        if (!Utils.isCallbackName(callback)) {
                            Log.w(TAG, "callback is not a function name");
                            return true;
                        }

                        // Compares the URL the view is showing now with the URL the CommonWebView
                        // singleton holds, so pages reached on other hosts cannot read the
                        // clipboard.
                        if (!Utils.isSameHost(view.getUrl(), CommonWebView.getInstance().getUrl())) {
                            Log.w(TAG, "/paste from a page on another host");
                            return true;
                        }

                        if(TextUtils.isEmpty(clipData)) {
                            Log.w(TAG, "clipData is null or empty");
                            break;
                        }

                        // clipboard text is passed as an escaped JS string literal
                        view.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipData) + ")");
                    }
                    break;

                    // The purchase URI combines this client's trackingId with the product code
                    // from the query.
                    case "/purchase": {

                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));

                    }
                    break;

                    // The listener is told about the reward even when no valid callback is given;
                    // the page callback is then run with no arguments.
                    case "/reward": {
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }
                        String callback = uri.getQueryParameter("callback");
                        if (Utils.isCallbackName(callback))
                            view.loadUrl("javascript:" + callback + "()");
                    }
                    break;

                    default: {
                        Log.w(TAG, "undefined path.");
                    }
                    break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {

                CommonWebViewDeepLinkManager.startDeepLink(uri);
                CommonWebView.getInstance().close();

            } else {
                // Any other host is sent on with a close marker and a callback name added. When
                // the CommonWebView has no callback set, the commonwebview scheme name is used.
                Uri callUri = CommonWebViewDeepLinkManager.appendClose(url);

                String callback = CommonWebView.getInstance().getCallback();
                if (TextUtils.isEmpty(callback))
                    callback = COMMONWEBVIEW_SCHEME;

                Uri callbackUri = CommonWebViewDeepLinkManager.appendCallback(callUri.toString(), callback);
                CommonWebViewDeepLinkManager.startDeepLink(callbackUri);

            }

            return true;
        }
        else if (scheme.equalsIgnoreCase("intent")) {

            // Declared outside the try so the ActivityNotFoundException handler can still read the
            // parsed intent's fallback URL and package.
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared and BROWSABLE added, the target is found
                // only from the intent's action and data, like a link opened from a browser.
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // Fallbacks are tried in order: first a web URL in browser_fallback_url, loaded in
                // this view, then the store page for the intent's package. If neither exists,
                // nothing opens.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (Utils.isWebUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            // Reached after a parse error or when no fallback applies; the URL is still consumed
            // so WebView never tries to load an intent URL itself.
            return true;
        }
        else if (scheme.equalsIgnoreCase("market")) {

            // Hands market URLs to whatever app handles them. If none is installed, the URL is
            // still consumed and nothing opens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
        else if (url.startsWith(COMMONWEBVIEW_SCHEME)) {

            // Only the click host with the deeplink path does anything; other commonwebview URLs
            // are still consumed silently.
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {

                String deepLinkUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(deepLinkUrl)) {
                    CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deepLinkUrl));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }

            return true;
        }
        else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {

            // Any click URL on this scheme starts a purchase deep link with this client's
            // trackingId, whatever its path.
            if (CLICK_HOST.equals(host)) {

                String productCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }

            return true;
        }
        else if (url.contains(RUN_URL)) {

            String gameCode = url.substring(url.indexOf(RUN_URL) + RUN_URL.length());
            Log.d(TAG, "RUN WINDOW");
            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode,0,null);

            return true;
        }
        else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {

            Log.d(TAG, "showViewListener. onRewarded");
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }

            // With a reward URL containing action= followed by a web URL, the text after action=
            // is loaded in this view. Text that is not a web URL is not loaded, and the URL is
            // consumed either way.
            int actionIndex = url.indexOf(ACTION_STRING);
            if (actionIndex > -1) {
                String substring = url.substring(actionIndex + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", substring);
                if (Utils.isWebUrl(substring)) {
                    view.loadUrl(substring);
                }
                return true;
            }
            return true;
        }

        return false;
    }

    /**
     * Resets progress to 0 on both show and hide, so a new load never starts from the last page's
     * value. Does nothing unless the configuration turns the progress bar on.
     */
    private void setProgressBar (int progressBarVisible) {

        if (configuration != null && configuration.isUseProgressBar()) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(progressBarVisible);
            }
        }
    }

    /**
     * Enables each arrow only when the WebView's history allows that move. Runs only with the
     * controller bar on and for the buttons its configuration enables.
     */
    private void setBackForward(WebView view) {

        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
                if (view != null && view.canGoBack()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
            }

            if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                if (view != null && view.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Only used when the controller bar is off, so it never shows alongside the bar's back button.
     * It stays hidden while there is no page to go back to.
     */
    private void setFloatingBack(WebView view) {

        if (configuration != null && !configuration.isUseControllerBar()
                && configuration.isUseFloatingBackButton()) {

            if (floatingBackButton != null) {

                if (view != null && view.canGoBack()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    floatingBackButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both setRefresh and setStop need both buttons present and refresh turned on, and each shows
     * one button while hiding the other.
     */
    private void setRefresh () {

        if (configuration != null && configuration.isUseControllerBar() &&
                configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
    }

    private void setStop () {

        if (configuration != null && configuration.isUseControllerBar() &&
                configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows either the page or the error panel, depending on isError. Any missing view among the
     * frame, WebView, error view and title makes it return and leave visibility as it was.
     */
    private void setErrorView (WebView webView) {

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

        // On error the frame, WebView and title are hidden so only the error panel shows.
        if (isError) {
            webViewFrame.setVisibility(View.GONE);

            webView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);

            // Stops any loading still running once the error view is up.
            webView.stopLoading();
        }
        else {
            webViewFrame.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }
}
