/*
 * Wraps the views of the dialog's authentication layout and offers null-tolerant setters that the
 * WebView clients call to show progress, the page, an error panel and the title. initView must run
 * after the dialog has set its content view. It finds each child by resource name, wires the
 * close, back and error-panel clicks, and moves the WebView into its frame. Any view the layout
 * lacks is logged, and its setter then does nothing. The isError flag is shared state that
 * EmailAuthWebChromeClient reads to decide whether a page title is shown.
 */
package com.zalvovan.emailauth.uiview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

public class EmailAuthView {
    private static final String TAG = EmailAuthView.class.getName();

    private EmailAuthDialog dialog;
    private Button closeButton;
    private Button backButton;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private FrameLayout inProgressFrame;
    private FrameLayout webViewFrame;
    private View errorView;

    /**
     * Set from outside through setIsError. While it is true, EmailAuthWebChromeClient shows an
     * empty title instead of the page title.
     */
    private boolean isError = false;

    public EmailAuthView(EmailAuthDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The context argument is used only for the network error string, so it can carry a different
     * locale than the dialog. A null context leaves the layout's own text.
     */
    public void initView(final WebView webView, Context context) {
        closeButton = (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_close"));
        if(closeButton == null) {
            Log.w(TAG, "nm_email_auth_close is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // The close button always ends the flow as a user cancel with resultCode -1, whatever
            // the WebView history holds.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    close(response);
                }
            });}

        backButton = (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_back"));
        if(backButton == null) {
            Log.w(TAG, "nm_email_auth_back is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the dialog's back key: go back in history when possible, otherwise
                    // report a user cancel through the dialog.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        Response response = new Response();
                        response.resultCode = -1;
                        response.resultMessage = "user cancel";
                        close(response);
                    }

                }
            });
        }

        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_title"));
        if(titleTextView == null) {
            Log.w(TAG, "nm_email_auth_title is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_progressbar"));
        if(progressBar == null) {
            Log.w(TAG, "nm_email_auth_progressbar is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        inProgressFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_inprogress_frame"));
        if(inProgressFrame == null) {
            Log.w(TAG, "nm_email_auth_inprogress_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        webViewFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_webview_frame"));
        if(webViewFrame == null) {
            Log.w(TAG, "nm_email_auth_webview_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // A view can have only one parent, so the WebView is detached from any other parent
            // before it is added. Index 0 places it beneath the frame's other children in drawing
            // order.
            if(webView != null) {
                ViewParent parent = webView.getParent();
                if(parent != null) {
                    if(parent != webViewFrame) {
                        ((ViewGroup)parent).removeView(webView);
                    }
                }
                webViewFrame.addView(webView, 0);
            }
        }

        errorView = dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_error_layout"));
        if(errorView == null) {
            Log.w(TAG, "nm_email_auth_error_layout is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // NetworkErrorMessage
            if(((ViewGroup) errorView).getChildCount() >= 2) {
                // The message TextView is expected to be the error layout's second child. With
                // fewer children, or another view type there, the text stays as laid out.
                View view = ((ViewGroup) errorView).getChildAt(1);
                if(view != null && view instanceof TextView) {
                    if(context != null) {
                        try {
                            // A missing string resource only prints the stack trace and leaves the
                            // existing text in place.
                            int resourceId = Utils.getStringId(context, "nm_uiview_network_error");
                            String errorMessage = context.getString(resourceId);
                            if(!TextUtils.isEmpty(errorMessage)) {
                                ((TextView) view).setText(errorMessage);
                            }
                        } catch (android.content.res.Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Tapping anywhere on the error panel reloads the current page.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(webView != null) {
                        webView.reload();
                    }
                }
            });
        }
    }

    /**
     * Updates are dropped while the bar is hidden, so a hidden bar keeps the 0 set by
     * setProgressBarVisibility until it is shown again.
     */
    public void changeProgress(int progress) {
        if(progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(progress);
            }
        }
    }

    public void setProgressBarVisibility(int visibility) {
        if(progressBar != null) {
            // Every visibility change resets the bar to 0, so the next load starts from empty.
            progressBar.setProgress(0);
            progressBar.setVisibility(visibility);
        }
    }

    public void setInProgressVisibility(int visibility) {
        if(inProgressFrame != null) {
            inProgressFrame.setVisibility(visibility);
        }
    }

    public void setWebViewFrameVisibility(int visibility) {
        if(webViewFrame != null) {
            webViewFrame.setVisibility(visibility);
        }
    }

    public void setErrorViewVisibility(int visibility) {
        if(errorView != null) {
            errorView.setVisibility(visibility);
        }
    }

    /**
     * Null and empty titles both clear the text to an empty string.
     */
    public void setTitleText(String title) {
        if(titleTextView != null) {
            if(!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            } else {
                titleTextView.setText("");
            }
        }
    }

    /**
     * Forwards to the dialog, which notifies the listener first and then dismisses.
     */
    public void close(Response response) {
        if(dialog != null) {
            dialog.close(response);
        }
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    public boolean getIsError() {
        return isError;
    }
}
