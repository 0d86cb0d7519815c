/*
 * Connects the WebView's browser-chrome events to the Twitter sign-in screen's widgets. JavaScript
 * alert and confirm calls become native dialogs on the host activity. Page progress feeds the
 * progress bar, and received titles are filtered into the title text. Fullscreen custom views are
 * hosted in a frame taken from the layout. Widget references come from a TwitterWebViewLayout at
 * construction and can be swapped with setLayout. customView and customViewCallback together
 * record the one custom view currently shown; onShowCustomView sets them and onHideCustomView
 * clears the view.
 */
package com.zalvovan.twitter.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.zalvovan.twitter.TwitterImpl;

public class TwitterWebChromeClient extends WebChromeClient {
    private static final String TAG = TwitterWebChromeClient.class.getName();

    /**
     * Titles longer than this many characters are not shown; setTitleText clears the text instead.
     */
    private static final int TITLE_MAX_LENGTH = 50;

    /**
     * Used to build the dialogs and the pop-up WebView; when null, JavaScript dialogs are
     * cancelled without being shown.
     */
    private Activity activity = null;

    private ProgressBar progressBar = null;
    private TextView titleTextView = null;

    private FrameLayout fullScreenView = null;
    /**
     * A non-null customView means a fullscreen view is showing; its callback is kept so the
     * WebView can be told when that view goes away.
     */
    private View customView = null;
    private CustomViewCallback customViewCallback = null;

    private TwitterImpl.TwitterWebViewListener twitterWebViewListener = null;

    /**
     * A null layout leaves every widget field null, so progress, title and fullscreen handling do
     * nothing until setLayout supplies one.
     */
    public TwitterWebChromeClient(Activity activity, TwitterWebViewLayout layout, TwitterImpl.TwitterWebViewListener twitterWebViewListener) {
        this.activity = activity;

        if (layout != null) {
            this.progressBar = layout.getProgressBar();
            this.fullScreenView = layout.getFullScreenView();
            this.titleTextView = layout.getTitleTextView();
        }

        this.twitterWebViewListener = twitterWebViewListener;
    }

    /**
     * Carries UI state over to a new layout: each new widget first takes the old one's visibility
     * and enabled flag, so a progress bar shown mid-load stays shown. A widget missing from the
     * new layout still replaces the old reference with null.
     */
    public void setLayout(TwitterWebViewLayout layout) {
        if (layout != null) {
            ProgressBar progressBar = layout.getProgressBar();
            if (progressBar != null && this.progressBar != null) {
                progressBar.setVisibility(this.progressBar.getVisibility());
                progressBar.setEnabled(this.progressBar.isEnabled());
            }
            this.progressBar = progressBar;

            TextView titleTextView = layout.getTitleTextView();
            if (titleTextView != null && this.titleTextView != null) {
                titleTextView.setVisibility(this.titleTextView.getVisibility());
                titleTextView.setEnabled(this.titleTextView.isEnabled());
            }
            this.titleTextView = titleTextView;

            this.fullScreenView = layout.getFullScreenView();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            // The JsResult must be confirmed or cancelled, or the page's script stays blocked;
            // cancelling answers the alert without showing anything.
            result.cancel();

            return true;
        }

        if (activity.isFinishing() == true) {
            // this means that activity is calling finish().
            // If we call AlertDialog here, it may cause BadTokenException.
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();

            return true;
        }

        // OK confirms, while back-key or outside-touch dismissal goes through the cancel listener,
        // so the result is settled either way; returning true tells the WebView this client
        // handled the alert.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create();

        alertDialog.show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();

            return true;
        }

        if (activity.isFinishing() == true) {
            // this means that activity is calling finish().
            // If we call AlertDialog here, it may cause BadTokenException.
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();

            return true;
        }

        // The page's confirm() sees true only for OK; the Cancel button and any dismissal both
        // report false.
        AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create();

        confirmDialog.show();

        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // Only update the progress while the progressBar is shown.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onShowCustomView(
            View view, WebChromeClient.CustomViewCallback callback) {

        Log.d(TAG, "onShowCustomView");

        // Only one custom view at a time: while one is showing, a new request is refused by
        // telling its callback it is already hidden.
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        // The view is recorded even without a fullScreenView, so onHideCustomView can still
        // release it through its callback.
        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);
        }

        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        // The requested orientation is ignored; handling matches the two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {

        Log.d(TAG, "onHideCustomView");

        // With no recorded custom view there is nothing to remove, so a second call returns here.
        if (customView == null) {
            return;
        }

        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.GONE);
            fullScreenView.removeView(customView);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        customView = null;
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message msg) {
        Log.v(TAG, "onCreateWindow");

        // The incoming WebView parameter is replaced by a new one built on the activity. Its
        // client stops each page load as soon as it starts, so content sent to the new window is
        // not rendered.
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        });

        if (msg != null) {
            // The new WebView goes back through the WebViewTransport in msg.obj, and sendToTarget
            // delivers it to the requesting WebView; returning true reports that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
            if (transport != null) {
                transport.setWebView(webView);
            }

            msg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);

        setTitleText(title);
    }

    /**
     * 제목 변경 시 변경된 문구를 입력한다.
     *
     * @param title 제목에 입력할 문자열
     */
    @SuppressWarnings("javadoc")
    public void setTitleText(String title) {
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // Empty, URL-like (containing "://") and over-long titles clear the text rather than leave
        // the previous title. Example: a 51-character title fails the length check and shows as
        // empty, while a 50-character one is shown.
        String titleString = "";

        if (!TextUtils.isEmpty(title)
                && !title.contains("://")
                && title.length() <= TITLE_MAX_LENGTH) {
            titleString = title;
        }

        titleTextView.setText(titleString);
    }
}
