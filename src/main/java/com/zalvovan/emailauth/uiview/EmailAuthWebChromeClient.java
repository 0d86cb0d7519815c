/*
 * Handles the WebView's JavaScript dialogs, progress, title and new-window requests for the
 * authentication page. Alerts and confirms are shown as native AlertDialogs on the host activity.
 * Progress and titles are forwarded to EmailAuthView, and window.open requests are redirected into
 * the existing WebView.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

public class EmailAuthWebChromeClient extends WebChromeClient {
    private static final String TAG = EmailAuthWebChromeClient.class.getName();

    private Activity activity;
    private EmailAuthView emailAuthView;

    public EmailAuthWebChromeClient(Activity activity, EmailAuthView emailAuthView) {
        this.activity = activity;
        this.emailAuthView = emailAuthView;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true tells the WebView the alert is handled here, so the JsResult must be
        // settled on every path or the page's script stays blocked. With no activity, it is
        // cancelled at once.
        if(activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        // A dialog cannot be shown for a finishing activity, so the alert is cancelled instead.
        if(activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // The alert has only an OK button; dismissing it with back or outside touch cancels
        // the result.
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            })
            .create()
            .show();

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if(activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if(activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // OK confirms, so confirm() returns true in the page. Cancel, back or an outside touch
        // cancel the result, so confirm() returns false.
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }
            )
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            })
            .create()
            .show();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(emailAuthView != null) {
            // newProgress runs from 0 to 100, and the view ignores it while its bar is hidden.
            emailAuthView.changeProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);

        if(emailAuthView != null) {
            // While the error state is set, the error page's title is replaced by an empty string.
            if (emailAuthView.getIsError()) {
                emailAuthView.setTitleText("");
            } else {
                emailAuthView.setTitleText(title);
            }
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        // The temporary WebView never shows content. As soon as it starts loading the popup URL,
        // that URL is loaded into the originating WebView and the temporary load is stopped.
        final WebView currentWebView = view;

        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(currentWebView != null) {
                    currentWebView.loadUrl(url);
                }
                if (view != null) {
                    view.stopLoading();
                }
            }
        });

        // Handing the new WebView over through the transport and sending the message completes the
        // window creation; returning true reports that a window was created.
        if(resultMsg != null) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if(transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
        }
        return true;
    }
}
