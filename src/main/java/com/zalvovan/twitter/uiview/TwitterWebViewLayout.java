/*
 * Places a supplied WebView and an optional full-screen container inside a dialog's inflated
 * layout, then finds each widget by resource name and wires its clicks. The close, back, forward,
 * refresh, stop, open-in-browser and tap-to-retry actions act on that WebView or on the dialog.
 * The constructor runs the setup in a fixed order only when a dialog is given. Every lookup that
 * fails logs a warning and returns early, so that field and any later ones in the same step stay
 * null. The getters hand the found widgets to other code so it can show progress, navigation state
 * and errors.
 */
package com.zalvovan.twitter.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class TwitterWebViewLayout {
    private static final String TAG = TwitterWebViewLayout.class.getName();

    /**
     * Supplies the application context for every name-to-id lookup and starts the external browser
     * intent.
     */
    private Activity activity;
    /**
     * Used only to resolve the localized network-error text. When it is null, the error view keeps
     * the text from its layout.
     */
    private Context resourceContext;
    /**
     * Source of every widget lookup. The close button calls its close().
     */
    private TwitterDialog dialog;
    private FrameLayout webViewView;
    private WebView webView;
    /**
     * Moved out of any current parent and into the dialog's frame during setup.
     */
    private FrameLayout fullScreenView;
    private ProgressBar progressBar;
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private Button floatingBackButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button closeButton;
    private View errorView;

    public TwitterWebViewLayout(Activity activity, Context resourceContext, TwitterDialog dialog, WebView webView
            , FrameLayout fullScreenView) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.fullScreenView = fullScreenView;
        // Every init step dereferences the dialog, so setup is skipped without one. The getters
        // then return null for every widget that would have been looked up.
        if (dialog != null) {
            initLayout();
        }
    }

    /**
     * Order matters: initProgressBar reads titleTextView's height, so initTitleBar must run and
     * find the title first. Each step finds its own views independently, so a missing view only
     * stops the step it belongs to.
     */
    public void initLayout() {
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
    }

    private void initCloseButton() {
        // Ids are resolved from resource names at runtime through the application context rather
        // than from generated constants.
        closeButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_twitter_webview_close is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    private void initTitleBar() {
        titlebarLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_twitter_webview_titlebar is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // If the title text is missing, the method returns before making the title bar visible, so
        // the bar keeps whatever visibility the layout gives it.
        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_twitter_webview_title is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // titlebar 는 visible로 해놓고 titletextview 가 visible 을 갖고 있도록한다.
        titlebarLayout.setVisibility(View.VISIBLE);
    }

    private void initStroke() {
        View view = dialog.findViewById(
                Utils.getViewId(activity.getApplicationContext(), "nm_twitter_webview_title_stroke_view"));

        if (view == null) {
            Log.w(TAG, "nm_twitter_webview_stroke_view is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // Color.parseColor reads this string as alpha followed by RGB. The same color is reused
        // for the dimmed stroke below.
        view.setBackgroundColor(Color.parseColor("#d9000000"));

        view = dialog.findViewById(
                Utils.getViewId(activity.getApplicationContext(), "nm_twitter_webview_dimmed_stroke_view"));

        if (view == null) {
            Log.w(TAG, "nm_twitter_webview_dimmed_stroke_view is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // Despite its name, this value becomes the stroke width in pixels, converted from 6 dp for
        // the dialog's display density.
        int margin = Utils.dpToPixel(6f, dialog.getContext());
        // The cast expects the view's background to be a GradientDrawable; any other drawable type
        // would throw ClassCastException. A null background simply skips the stroke.
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setStroke(margin, Color.parseColor("#d9000000"));
        }
    }

    private void initFloatingBack() {
        floatingBackButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // The button is shown only if the WebView already has history when the layout is built.
        // Otherwise it keeps its layout visibility, and later changes are left to callers through
        // the getter.
        if (webView != null && webView.canGoBack()){
            floatingBackButton.setVisibility(View.VISIBLE);
        }
    }

    private void initController() {
        controllerLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_twitter_webview_controller is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        // The controller widgets are looked up one after another. A missing one leaves every later
        // button null and unwired, and also skips hiding the controller at the end.
        backPressedButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_twitter_webview_backpressed is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });


        forwardButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_twitter_webview_forward is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });


        refreshButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_twitter_webview_refresh is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        // Reload swaps the refresh button for the stop button. The stopButton field is assigned
        // further down this method, but clicks run only after setup, so the null check covers just
        // a failed lookup.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView != null) {
                    webView.reload();
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        stopButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_twitter_webview_stop is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    // Stopping swaps the buttons back, the mirror of the refresh handler, so only
                    // one of the two is shown after a click.
                    webView.stopLoading();
                    if (stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        browserButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_twitter_webview_browser is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    // getUrl can be null or empty before any page has loaded; then the click does
                    // nothing. If no installed app can handle the URL, the
                    // ActivityNotFoundException is caught and printed instead of crashing.
                    String url = webView.getUrl();
                    if (TextUtils.isEmpty(url) == false) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The controller starts hidden. This line runs only when all six controller lookups
        // succeeded.
        controllerLayout.setVisibility(View.GONE);
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_twitter_webview_progressbar is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // The cast assumes the progress bar sits in a FrameLayout. Its top margin grows by the
        // title's layout height so the bar lies just below the title. For example, a margin of 4
        // px and a title height of 48 px give 52 px.
        FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams)progressBar.getLayoutParams();
        layoutParam.topMargin += titleTextView.getLayoutParams().height;
        progressBar.setLayoutParams(layoutParam);
        // Hidden until callers show it through getProgressBar.
        progressBar.setVisibility(View.GONE);
    }

    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_twitter_webview_error_layout is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // Only the second child is considered, and only when it is a TextView; it receives the
        // localized message. Fewer than two children leaves the layout text unchanged.
        ViewGroup layout = (ViewGroup) errorView;
        if (layout.getChildCount() >= 2) {
            View view = layout.getChildAt(1);
            if (view != null && view instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        // A missing string resource ends in Resources.NotFoundException, which is
                        // caught so the layout's own text stays. An empty string is also ignored.
                        int resource = Utils.getStringId(resourceContext, "nm_uiview_network_error");

                        String errorMessage = resourceContext.getString(resource);
                        if (TextUtils.isEmpty(errorMessage) == false) {
                            ((TextView) view).setText(errorMessage);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        // Tapping anywhere on the error view retries by reloading the current page.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(),
                "nm_twitter_webview_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_twitter_webview_webview is not found. nm_twitter_webview.xml is modified?");
            return;
        }


        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the WebView is first removed from its old parent, which is assumed to be a FrameLayout.
        // Index 0 puts it beneath the container's other children, so overlays in the layout draw
        // on top of it.
        if (webView != null) {
            if (webView.getParent() != null) {
                ((FrameLayout) webView.getParent()).removeView(webView);
            }
            webViewView.addView(webView, 0);
        }

        FrameLayout frame = (FrameLayout)dialog.findViewById(Utils.getViewId(
                activity.getApplicationContext(), "nm_twitter_webview_Frame"));
        // Returning here leaves fullScreenView unattached, even though webView was already placed.
        if (frame == null) {
            Log.w(TAG, "nm_twitter_webview_Frame is not found. nm_twitter_webview.xml is modified?");
            return;
        }

        // Appended last, so it lies above the frame's other children. Like the WebView, it is
        // first detached from any old parent.
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
            }
            frame.addView(fullScreenView);
        }
    }

    /**
     * Each getter returns the field as set during setup. It is null when the constructor got no
     * dialog or the matching lookup failed, so callers must check.
     */
    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getErrorView() {
        return errorView;
    }
}
