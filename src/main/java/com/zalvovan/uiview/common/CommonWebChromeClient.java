/*
 * Adapts a web view's browser-chrome callbacks to native UI: JavaScript alert and confirm become
 * Android dialogs, page progress and titles go to optional layout views, and full-screen video is
 * placed in a container. Pop-up windows get a throwaway web view whose first URL goes through
 * checkUrlLoading. That method consumes custom-scheme, intent, market, run and reward URLs, and
 * anything it declines loads in the opener. The progress bar, title view and full-screen container
 * come from the layout and are shared by these callbacks. setLayout can later swap the first two,
 * while one trackingId lives for the whole instance.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

/**
 * All view fields may be null, so every callback checks them before use instead of failing.
 */
public class CommonWebChromeClient extends WebChromeClient
{
    // String
    private static final String TAG = CommonWebChromeClient.class.getCanonicalName();
    public static final String DEEPLINK_PATH = "/deeplink";
    /**
     * Marker inside reward URLs; everything after its first occurrence is treated as a URL to
     * load.
     */
    private static final String ACTION_STRING = "action=";
    /**
     * Two spellings are kept because the reward check uses case-sensitive contains.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    /**
     * Matched with case-sensitive startsWith, unlike the deep link scheme, which ignores case.
     */
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    /**
     * Also used as the default callback name when the web view has no callback set.
     */
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String CLICK_HOST = "click";
    /**
     * Any URL containing this marker is treated as a game launch, even if the marker is not at the
     * start.
     */
    public static final String RUN_URL = "run://";

    /**
     * Titles longer than this are blanked, not truncated.
     */
    private static final int TITLE_MAX_LENGTH = 50;

    private Activity activity;
    private ProgressBar progressBar;
    private FrameLayout fullScreenView;
    private TextView titleTextView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private UIView.UIViewListener uiViewListener;
    /**
     * Sent with every purchase deep link, so all purchases from one client share an id.
     */
    private String trackingId;

    /**
     * With a null layout the view fields stay null and progress, title and full-screen calls
     * quietly do nothing.
     */
    public CommonWebChromeClient(Activity activity, CommonWebViewLayout layout, UIView.UIViewListener uiViewListener)
    {
        this.activity = activity;
        if(layout != null)
        {
            this.progressBar = layout.getProgressBar();
            this.fullScreenView = layout.getFullScreenView();
            this.titleTextView = layout.getTitleTextView();
        }
        this.uiViewListener = uiViewListener;

        UUID uuid = UUID.randomUUID();
        // A UUID string has 36 characters; removing its 4 hyphens leaves 32 uppercase hex
        // characters.
        this.trackingId = uuid.toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Copies visibility and enabled state from the old views to the new ones, so a swapped layout
     * looks the same. A null layout changes nothing, but a layout whose view getter returns null
     * clears that field. The full-screen container is never replaced here.
     */
    public void setLayout(CommonWebViewLayout layout)
    {
        if(layout != null)
        {
            ProgressBar newProgressBar = layout.getProgressBar();
            if(newProgressBar != null && this.progressBar != null)
            {
                newProgressBar.setVisibility(this.progressBar.getVisibility());
                newProgressBar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = newProgressBar;

            TextView newTitleTextView= layout.getTitleTextView();
            if(newTitleTextView != null && this.titleTextView != null)
            {
                newTitleTextView.setVisibility(this.titleTextView.getVisibility());
                newTitleTextView.setEnabled(this.titleTextView.isEnabled());
            }

            this.titleTextView = newTitleTextView;
        }
    }

    private boolean checkUrlLoading(WebView view, String url)
    {
        Log.v(TAG, "checkUrlLoading : " + url);

        // Empty input is declined, so the caller loads it as is.
        if(TextUtils.isEmpty(url))
        {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if(uri == null)
        {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " +  host + ", path: " + path);

        if(TextUtils.isEmpty(scheme))
        {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Inside this branch every outcome returns true, so a malformed deep link is swallowed,
        // never loaded as a page.
        if(scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme()))
        {
            if(TextUtils.isEmpty(host))
            {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if(host.equalsIgnoreCase("nmwebview"))
            {
                if(TextUtils.isEmpty(path))
                {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // Case-sensitive exact match; "/Show" falls to the default case and is consumed
                // without action.
                switch(path)
                {
                    case "/show" :
                    {
                        String urlString = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + urlString);
                        if(TextUtils.isEmpty(urlString)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        // The nested url parameter is parsed and started as its own deep link.
                        CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(urlString));
                    }
                    break;
                    case "/run" :
                    {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if(TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        // The game info endpoint comes from the session singleton; the dialog
                        // decides whether to run or install the game.
                        String requestUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(this.activity, requestUrl, gameCode, 0, null);
                    }
                    break;
                    case "/purchase" :
                    {
                        String purchaseCode = uri.getQueryParameter("productCode");
                        if(TextUtils.isEmpty(purchaseCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        // Example: productCode=P1 builds a purchase URI from trackingId and "P1"
                        // and starts it as a deep link.
                        CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, purchaseCode));
                    }
                    break;
                    case "/reward" :
                    {
                        // The listener fires before the callback is validated, so the reward is
                        // reported even without a usable callback.
                        if(uiViewListener != null)
                        {
                            uiViewListener.onRewarded();
                        }
                        String callback = uri.getQueryParameter("callback");
                        // The callback runs with no arguments, only if Utils.isCallbackName
                        // accepts the name.
                        if(Utils.isCallbackName(callback))
                        {
                            String cb = "javascript:" + callback + "()";
                            view.loadUrl(cb);
                        }
                    }
                    break;
                    case "/paste" :
                    {
                        String callback = uri.getQueryParameter("callback");
                        String paste = Utils.getClipData(this.activity);
                        Log.v(TAG, "/paste callback: " + callback);
                        // Pasting needs three things: non-empty clipboard text, an accepted
                        // callback name, and the current page on the same host as the
                        // CommonWebView singleton's URL. The warning below is logged for any of
                        // the three failures.
                        if(TextUtils.isEmpty(paste) || !Utils.isCallbackName(callback)
                                || !Utils.isSameHost(view.getUrl(), CommonWebView.getInstance().getUrl()))
                        {
                            Log.w(TAG, "clipData is null or empty");
                        }
                        else
                        {
                            // clipboard text is passed as an escaped string literal
                            String pa = "javascript:" + callback + "(" + JSONObject.quote(paste) + ")";
                            view.loadUrl(pa);
                        }
                    }
                    break;
                    default :
                    {
                        // Unknown paths are logged and still consumed.
                        Log.w(TAG, "undefined path.");
                    }
                }
            }
            else if(host.equalsIgnoreCase("app.event.manager"))
            {
                // The event manager URI is forwarded unchanged, then the web view singleton is
                // closed.
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                CommonWebView.getInstance().close();
            }
            else
            {
                // Any other host gets a close marker and then a callback parameter appended, using
                // commonwebview when no callback is set. The result goes out as a deep link.
                Uri closeUri = CommonWebViewDeepLinkManager.appendClose(url);
                String callback = CommonWebView.getInstance().getCallback();
                closeUri = CommonWebViewDeepLinkManager.appendCallback(closeUri.toString(), TextUtils.isEmpty(callback) ? COMMONWEBVIEW_SCHEME : callback);
                CommonWebViewDeepLinkManager.startDeepLink(closeUri);
            }
            return true;
        }
        else if(scheme.equalsIgnoreCase("intent"))
        {
            Intent intent = null;
            try
            {
                // Intent URIs are parsed with the intent scheme rules; this can throw
                // URISyntaxException, leaving intent null.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The browsable category plus cleared component and selector leave the choice of
                // activity to normal intent resolution. A class named inside the URL is not used.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                this.activity.startActivity(intent);
            }
            catch(URISyntaxException e)
            {
                // A malformed intent URI is logged and still consumed by the final return.
                e.printStackTrace();
            }
            catch(ActivityNotFoundException e)
            {
                // When no app handles the intent, a web fallback URL is loaded in this view first.
                // Otherwise the store page for the intent's package is opened. If neither is
                // present nothing happens, but the URL is still consumed.
                if(intent != null)
                {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if(Utils.isWebUrl(fallbackUrl))
                    {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    String packageName = intent.getPackage();
                    if(!TextUtils.isEmpty(packageName))
                    {
                        try
                        {
                            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + "id=" + packageName)));
                        }
                        catch(ActivityNotFoundException ex)
                        {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        else if(scheme.equalsIgnoreCase("market"))
        {
            // Store links open externally; with no store app the failure is only logged.
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.activity.startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
            return true;
        }
        else if(url.startsWith(COMMONWEBVIEW_SCHEME))
        {
            // Only click/deeplink does anything; other URLs with this prefix are consumed
            // silently.
            if(CLICK_HOST.equals(host))
            {
                if(DEEPLINK_PATH.equals(path))
                {
                    String deeplinkUrl = uri.getQueryParameter("url");
                    if(!TextUtils.isEmpty(deeplinkUrl))
                    {
                        CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deeplinkUrl));
                    }
                    else
                    {
                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }
            }
            return true;
        }
        else if(url.startsWith(COMMONWEBSHOP_SCHEME))
        {
            if(CLICK_HOST.equals(host))
            {
                // Unlike the /purchase deep link path, the product code is passed on without an
                // emptiness check.
                String productCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }
            return true;
        }
        else if(url.contains(RUN_URL))
        {
            Log.d(TAG, "RUN WINDOW");
            String gameCode = url.substring(url.indexOf(RUN_URL) + RUN_URL.length());
            String requestUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(this.activity, requestUrl, gameCode, 0, null);
            return true;
        }
        else if(url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2))
        {
            Log.d(TAG, "showViewListener. onRewarded");
            if(this.uiViewListener != null)
            {
                this.uiViewListener.onRewarded();
            }

            int firstIndex = url.indexOf(ACTION_STRING);
            if(firstIndex > -1)
            {
                String decodedUrl = url.substring(firstIndex + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", decodedUrl);
                if(Utils.isWebUrl(decodedUrl))
                {
                    view.loadUrl(decodedUrl);
                }
                return true;
            }
            return true;
        }

        // No rule matched, so the caller loads the URL normally.
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        if(this.activity == null)
        {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        if(this.activity.isFinishing())
        {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        AlertDialog alertDlg = new AlertDialog.Builder(this.activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK confirms; back or touching outside goes through the cancel listener.
                result.confirm();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        }).create();
        alertDlg.show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        if(this.activity == null)
        {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if(this.activity.isFinishing())
        {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        AlertDialog alertDlg = new AlertDialog.Builder(this.activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                result.confirm();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                result.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        }).create();

        alertDlg.show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Progress is written only while the bar is visible, so a hidden bar keeps its last value.
        if((progressBar != null) && (progressBar.getVisibility() == View.VISIBLE))
        {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // Only one custom view is tracked at a time.
        Log.d(TAG, "onShowCustomView");

        // If a custom view is already shown, the new one is refused at once through its callback
        // and the current one stays.
        if(this.customView != null && callback != null)
        {
            callback.onCustomViewHidden();
            return;
        }

        // The view is recorded even without a container, so onHideCustomView can still notify the
        // callback.
        if(this.fullScreenView != null)
        {
            this.fullScreenView.setVisibility(View.VISIBLE);
            this.fullScreenView.addView(view);
        }
        this.customView = view;
        this.customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView()
    {
        Log.d(TAG, "onHideCustomView");
        // Does nothing when no custom view is shown, so a repeated hide does not notify the
        // callback twice.
        if(this.customView == null)
        {
            return;
        }

        if(this.fullScreenView != null)
        {
            this.fullScreenView.setVisibility(View.GONE);
            this.fullScreenView.removeView(this.customView);
        }

        if(this.customViewCallback != null)
        {
            this.customViewCallback.onCustomViewHidden();
        }
        // Clearing this lets the next onShowCustomView be accepted.
        this.customView = null;
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        Log.v(TAG, "onCreateWindow");
        // the new window only catches the first URL and hands it to the current web view
        WebView newWebView = new WebView(this.activity);
        newWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                if(currentWebView != null)
                {
                    // A URL checkUrlLoading does not consume opens in the opener, so pop-up
                    // content replaces the current page rather than showing in a new window.
                    if(!checkUrlLoading(currentWebView, url))
                    {
                        currentWebView.loadUrl(url);
                    }
                }

                if(view != null)
                {
                    // Stops the throwaway view so the pop-up page is not fetched twice.
                    view.stopLoading();
                }
            }
        });

        if(resultMsg != null)
        {
            // The message carries a WebViewTransport, and sendToTarget hands the new view back to
            // the WebView that asked for it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if(transport != null)
            {
                transport.setWebView(newWebView);
            }

            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title)
    {
        Log.v(TAG, "onReceivedTitle. title: " + title);
        setTitleText(title);
    }

    /**
     * Shows the title only when it is non-empty, has no "://" and is at most 50 characters;
     * otherwise it writes an empty string. Example: a 50-character title is shown, a 51-character
     * one becomes "".
     */
    public void setTitleText(String title)
    {
        if(this.titleTextView == null)
        {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        String tempTitle = "";
        if(!(TextUtils.isEmpty(title) || title.contains("://") || title.length() > TITLE_MAX_LENGTH))
        {
            tempTitle = title;
        }
        this.titleTextView.setText(tempTitle);
    }
}
