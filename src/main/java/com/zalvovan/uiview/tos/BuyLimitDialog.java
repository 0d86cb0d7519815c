/*
 * Shows a web page in a full-window dialog and turns links on the app's own deep-link scheme into
 * purchases, rewards, clipboard pastes, log sends and a buy-limit result passed to a Listener;
 * intent: and market: links are handed to other apps. The constructor captures the host activity's
 * system-UI flags and a per-dialog tracking id. onCreate builds the WebView, aligns the resource
 * locale, inflates the layout through initViews and then loads the URL. Each init step re-binds
 * views after re-inflation and copies visibility and enabled state from the views bound before.
 * The two web clients share isError and the bound view fields, and all navigation passes through
 * checkUrlLoading. onStop destroys the WebView and onStart rebuilds and reloads it.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view is looked up through Utils by resource name with the application context, so the
 * layouts must define the nm_tos_* ids used below. When an id is missing, the init step that needs
 * it logs a warning and returns early, skipping the rest of its work.
 */
public class BuyLimitDialog extends Dialog {
    private static final String TAG = BuyLimitDialog.class.getName();
    private Activity activity;
    /**
     * Context used for localized strings. modifyResourcesLocale sets it; while it is null,
     * initErrorView and initNotShowToday keep the layout's own text.
     */
    private Context resourceContext;
    private String buyLimitUrl;
    private Listener listener;

    /**
     * Decor-view flags copied from the host activity in the constructor and applied again to this
     * dialog's window each time it gains focus.
     */
    private int systemUiVisibility;
    
    /**
     * Assigned only in the constructor, from the Builder's defaults, so every layout choice and
     * toggle read below comes from those defaults.
     */
    private BuyLimitViewConfiguration configuration;
    /**
     * Set true by onReceivedError and reset to false by onPageStarted and
     * shouldOverrideUrlLoading. setErrorView reads it when a page finishes, and onReceivedTitle
     * reads it whenever a title arrives.
     */
    private boolean isError = false;

    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    private WebView webView;
    private FrameLayout webViewView;
    private Button floatingBackButton;
    private View errorView;
    /**
     * Black container for HTML5 custom views such as fullscreen video. It is created hidden in
     * createWebView, attached on top of nm_tos_frame in initWebView, and shown only while a custom
     * view is active; onBackPressed checks its visibility.
     */
    private FrameLayout fullScreenView;

    private TextView titleTextView;

    private Button closeButton;

    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;

    private LinearLayout titlebarLayout;
    private LinearLayout controllerLayout;
    private ProgressBar progressBar;
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    /**
     * Fixed for the dialog's lifetime and sent with every /purchase link. A random UUID string has
     * 36 characters, four of them dashes, so removing the dashes leaves 32 upper-case hex
     * characters.
     */
    private String trackingId;

    /**
     * customStyleId is the theme passed to Dialog. listener may be null, because every callback
     * site checks it before calling.
     */
    public BuyLimitDialog(Activity activity, String buyLimitUrl, int customStyleId, Listener listener) {
        super(activity, customStyleId);

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to come before any content is set, and setContentView only runs
            // later in onCreate; requesting a feature after content exists throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Window background is black at alpha 0xB3, which lets the activity show through dimly
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            // With ADJUST_NOTHING, the dialog neither resizes nor pans when the soft keyboard
            // opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.buyLimitUrl = buyLimitUrl;
        this.listener = listener;

        configuration = new BuyLimitViewConfiguration.Builder().build();

        // Puts the activity's system-bar visibility flags on the dialog's window, so the dialog
        // does not change which bars are shown. onWindowFocusChanged applies them again later.
        this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(this.systemUiVisibility);
        }

        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // Enables hardware acceleration on the dialog's own window, which the WebView draws
            // into.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        createWebView();
        modifyResourcesLocale();
        initViews();
        
        if (webView != null) {
            webView.loadUrl(buyLimitUrl);
        }
    }

    /**
     * Not a Dialog override, since it takes no Configuration; the host has to call it. It
     * re-inflates the layout through initViews and moves the existing WebView into the new
     * container, so the current page and its history are kept.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    /**
     * Not a Dialog lifecycle callback, so the host must forward its own resume. WebView.onResume
     * and onPause exist from Honeycomb on, which is why the version is checked.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (webView == null) {
            createWebView();
            initViews();
            webView.loadUrl(buyLimitUrl);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.destroyWebView(webView);
        webView = null;
    }

    private boolean isTrustedOrigin(WebView view) {
        String currentUrl = view.getUrl();
        if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(buyLimitUrl)) {
            return false;
        }
        Uri current = Uri.parse(currentUrl);
        Uri trusted = Uri.parse(buyLimitUrl);
        return current.getHost() != null && current.getHost().equalsIgnoreCase(trusted.getHost())
                && current.getScheme() != null && current.getScheme().equalsIgnoreCase(trusted.getScheme());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        Window window = getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreenView != null &&
            fullScreenView.getVisibility() == View.VISIBLE) {
            if (webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            Log.d(TAG, "View closed");

            super.onBackPressed();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // onCreateWindow is only reached while multiple-window support is on, and here that holds
        // only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }

        // Fixes page text zoom at 100 percent.
        webSettings.setTextZoom(100);

        String webViewVersion = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The default agent gets the CommonWebView version from TosDataManager and a fixed
        // TermsOfService token appended, each after a space.
        String userAgent = webSettings.getUserAgentString() +
                " CommonWebView/" +
                webViewVersion +
                " TermsOfService/2.2.2.4405.1";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        // Turns on DOM storage (localStorage and sessionStorage) for the loaded pages.
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webViewClient = new BuyLimitWebViewClient();
        webChromeClient = new BuyLimitWebChromeClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        fullScreenView = new FrameLayout(activity);
        fullScreenView.setLayoutParams(fullParams);
        fullScreenView.setBackgroundColor(0xFF000000);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * If the default locale's string differs from the first locale in the application resources'
     * configuration, it writes the default into that configuration and pushes it into the
     * activity's base-context resources. Then it picks resourceContext. For example, default ko_KR
     * against configured en_US triggers the update, while equal strings skip it. The local
     * variable configuration shadows the BuyLimitViewConfiguration field.
     */
    private void modifyResourcesLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Resources resources = activity.getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configurationLocale = null;
        // From Android N, the first entry of the locale list is used. An empty list leaves the
        // comparison string empty, so any default locale whose string is not empty triggers the
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            int size = localeList.size();
            if (size > 0) {
                configurationLocale = localeList.get(0);
            }
        } else {
            configurationLocale = configuration.locale;
        }

        String configurationLocaleString = "";
        if (configurationLocale != null) {
            configurationLocaleString = configurationLocale.toString();
        }

        Log.d(TAG, "Locale.getDefault(): " + defaultLocale.toString() + ", Configuration.locale: " + configurationLocaleString);

        if (!defaultLocale.toString().equals(configurationLocaleString)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(defaultLocale));
            } else {
                configuration.locale = defaultLocale;
            }
            // The application's configuration object is written into the activity base context's
            // resources, using the activity's display metrics.
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        // From API 25, strings come from a context built on the updated configuration. Below that,
        // resourceContext is the base context whose resources were just updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }

    private void initViews() {
        // The dimmed or plain layout is chosen from the configuration. setContentView replaces the
        // whole view tree, so every init step that follows looks up its views again. Each step
        // applies configuration defaults first; when a view was bound before, the old view's
        // visibility and enabled state then override them. So the configuration decides only on
        // the first pass.
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit_dimmed"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit"));
        }

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }
    
    /**
     * Uses getResourceId with type id instead of getViewId. closeButton is re-bound on each pass,
     * with no state copied from the old button.
     */
    private void initCloseButton() {
        closeButton = (Button)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_tos_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_tos_close is not found.");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stop the web view before closing
                if (webView != null) {
                    // The page is replaced with about:blank before closing.
                    webView.loadUrl("about:blank");
                }

                Log.d(TAG, "View closed");

                // Calls Dialog.onBackPressed directly, skipping this class's override, so the
                // close button closes the dialog even when there is web history or a fullscreen
                // view. Listener.onClosed is not called here.
                BuyLimitDialog.super.onBackPressed();
            }
        });
    }
    
    private void initTitleBar() {
        // If either view is missing, the step returns before assigning the fields, so they keep
        // pointing at the previously bound views.
        LinearLayout titlebarLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_tos_titlebar is not found.");
            return;
        }

        TextView titleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_tos_title is not found.");
            return;
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }

        // On a re-inflation pass, the old title bar's visibility replaces the configuration choice
        // made just above.
        if (this.titlebarLayout != null) {
            titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
        }
        this.titlebarLayout = titlebarLayout;

        // Copies the last title shown into the new text view, so the current title stays after
        // re-inflation.
        if (this.titleTextView != null) {
            titleTextView.setText(this.titleTextView.getText());
        }
        this.titleTextView = titleTextView;
    }

    /**
     * The stroke colour comes from the configuration, with #FFCC00 when it is empty or cannot be
     * parsed. Color.parseColor throws IllegalArgumentException for a string it does not know, such
     * as "#12" (wrong length), and NumberFormatException for bad hex digits, such as "#GGGGGG".
     * Both cases fall back to the default.
     */
    private void initStroke() {
        String strokeColorString = null;
        if (configuration != null) {
            strokeColorString = configuration.getStrokeColor();
        }

        if (TextUtils.isEmpty(strokeColorString)) {
            strokeColorString = "#FFCC00";
        }

        View strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title_stroke_view"));
        if (strokeView == null) {
            Log.w(TAG, "nm_tos_stroke_view is not found.");
            return;
        }

        try {
            strokeView.setBackgroundColor(Color.parseColor(strokeColorString));
        } catch (NumberFormatException e) {
            strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
        } catch (IllegalArgumentException e) {
            strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
        }

        // Only in the dimmed layout, the frame's background also gets a 6 dp stroke in the same
        // colour. The cast requires that background to be a GradientDrawable.
        if (configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_tos_dimmed_stroke_view is not found.");
                return;
            }
            int strokeSize = Utils.dpToPixel(6.0F, getContext());

            GradientDrawable dimmedBackground = (GradientDrawable) dimmedStrokeView.getBackground();
            if (dimmedBackground != null) {
                try {
                    dimmedBackground.setStroke(strokeSize, Color.parseColor(strokeColorString));
                } catch (NumberFormatException e) {
                    dimmedBackground.setStroke(strokeSize, Color.parseColor("#FFCC00"));
                } catch (IllegalArgumentException e) {
                    dimmedBackground.setStroke(strokeSize, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    /**
     * The error layout must be a ViewGroup. When it has at least two children and the second one
     * is a TextView, that text is replaced with the localized nm_uiview_network_error string,
     * provided resourceContext is set and the string is not empty.
     */
    private void initErrorView() {

        View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_tos_error_layout is not found.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup)errorView;
        int childCount = viewGroup.getChildCount();
        if (childCount >= 2) {
            View childView = viewGroup.getChildAt(1);
            if (childView != null && childView instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        String error = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(error)) {
                            ((TextView) childView).setText(error);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping the error view reloads. onPageStarted clears isError, and if the reload
        // succeeds, onPageFinished swaps the error view back out for the page.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        if (this.errorView != null) {
            errorView.setVisibility(this.errorView.getVisibility());
            errorView.setEnabled(this.errorView.isEnabled());
        }
        this.errorView = errorView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        FrameLayout webViewView = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_tos_webview is not found.");
            return;
        }

        if (webView != null) {

            if (webView.getParent() != null) {
                FrameLayout parent = (FrameLayout)webView.getParent();
                parent.removeView(webView);
            }

            webViewView.addView(webView, 0);
        }

        // If nm_tos_frame is missing, the step returns before webViewView is re-bound.
        FrameLayout frame = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_frame"));
        if (frame == null) {
            Log.w(TAG, "nm_tos_frame is not found.");
            return;
        }

        // fullScreenView is appended last to nm_tos_frame, so it is drawn over everything else in
        // that frame while visible.
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                FrameLayout parent = (FrameLayout)fullScreenView.getParent();
                parent.removeView(fullScreenView);
            }

            frame.addView(fullScreenView);
        }
        
        if (this.webViewView != null) {
            webViewView.setVisibility(this.webViewView.getVisibility());
            webViewView.setEnabled(this.webViewView.isEnabled());
        }
        this.webViewView = webViewView;
    }

    /**
     * Tapping the floating button steps back in web history when there is history to go back to.
     */
    private void initFloatingBack() {
        Button floatingBackButton = (Button)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found.");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        // Applies only to the plain layout when the not-show-today bar is used. The 16 is in
        // pixels, since layout params take pixel values, and the cast requires a LinearLayout
        // parent.
        if (configuration != null && !configuration.isUseDim() && configuration.isUseNotShowToday()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
            layoutParams.bottomMargin = 16;
            floatingBackButton.setLayoutParams(layoutParams);
        }

        // Only when the floating back button is enabled does its visibility follow canGoBack.
        // Otherwise the layout's own visibility stays until the carry-over below.
        if (configuration != null && configuration.isUseFloatingBackButton()) {
            if (webView != null && webView.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            } else {
                floatingBackButton.setVisibility(View.GONE);
            }
        }

        if (this.floatingBackButton != null) {
            floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
            floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
        }
        this.floatingBackButton = floatingBackButton;
    }
    
    /**
     * The lookups run in sequence, and any missing view returns at once. In that case listeners
     * set on earlier buttons stay, but none of the fields are re-bound and no configuration is
     * applied.
     */
    private void initController() {
        LinearLayout controllerLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_tos_controller is not found.");
            return;
        }

        ImageButton backPressedButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_tos_backpressed is not found.");
            return;
        }

        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        ImageButton forwardButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_tos_forward is not found.");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }
        });

        final ImageButton refreshButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_tos_refresh is not found.");
            return;
        }

        // The listener toggles the fields, not the local variables, so it always acts on the pair
        // bound most recently. Refresh and stop share one slot, with one visible at a time.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView != null) {
                    webView.reload();
                    if (BuyLimitDialog.this.refreshButton != null) {
                        BuyLimitDialog.this.refreshButton.setVisibility(View.GONE);
                    }
                    if (BuyLimitDialog.this.stopButton != null) {
                        BuyLimitDialog.this.stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton stopButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_tos_stop is not found.");
            return;
        }

        // Stops the current load and swaps the slot back to refresh. onPageFinished may also do
        // this through setRefresh.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    if (BuyLimitDialog.this.stopButton != null) {
                        BuyLimitDialog.this.stopButton.setVisibility(View.GONE);
                    }
                    if (BuyLimitDialog.this.refreshButton != null) {
                        BuyLimitDialog.this.refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton browserButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_tos_browser is not found.");
            return;
        }

        // Opens the page's current URL in an external app via ACTION_VIEW. If no app handles it,
        // the exception is logged and nothing else happens.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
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

        ImageButton shareButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_share"));
        if (shareButton == null) {
            Log.w(TAG, "nm_tos_share is not found.");
            return;
        }

        // Sends the current URL as plain text. No chooser is used, so a missing handler surfaces
        // as ActivityNotFoundException, which is caught.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        if (configuration != null && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);

            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            // Both branches show stop first, since a page is usually loading at this point. When
            // refresh is turned off, both buttons are disabled, and setStop and setRefresh then
            // leave them alone.
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }

        // On a re-inflation pass, the state of each previously bound control replaces the
        // configuration choices made above.
        if (this.controllerLayout != null) {
            controllerLayout.setVisibility(this.controllerLayout.getVisibility());
            controllerLayout.setEnabled(this.controllerLayout.isEnabled());
        }
        this.controllerLayout = controllerLayout;

        if (this.backPressedButton != null) {
            backPressedButton.setVisibility(this.backPressedButton.getVisibility());
            backPressedButton.setEnabled(this.backPressedButton.isEnabled());
        }
        this.backPressedButton = backPressedButton;

        if (this.forwardButton != null) {
            forwardButton.setVisibility(this.forwardButton.getVisibility());
            forwardButton.setEnabled(this.forwardButton.isEnabled());
        }
        this.forwardButton = forwardButton;

        if (this.refreshButton != null) {
            refreshButton.setVisibility(this.refreshButton.getVisibility());
            refreshButton.setEnabled(this.refreshButton.isEnabled());
        }
        this.refreshButton = refreshButton;

        if (this.stopButton != null) {
            stopButton.setVisibility(this.stopButton.getVisibility());
            stopButton.setEnabled(this.stopButton.isEnabled());
        }
        this.stopButton = stopButton;

        if (this.browserButton != null) {
            browserButton.setVisibility(this.browserButton.getVisibility());
            browserButton.setEnabled(this.browserButton.isEnabled());
        }
        this.browserButton = browserButton;

        if (this.shareButton != null) {
            shareButton.setVisibility(this.shareButton.getVisibility());
            shareButton.setEnabled(this.shareButton.isEnabled());
        }
        this.shareButton = shareButton;
    }

    /**
     * Progress bar visibility starts from the configuration, and on later passes it copies the
     * previous bar's visibility and enabled state.
     */
    private void initProgressBar() {
        ProgressBar progressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_tos_progressbar is not found.");
            return;
        }

        if (configuration != null && configuration.isUseProgressBar()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        if (this.progressBar != null) {
            progressBar.setVisibility(this.progressBar.getVisibility());
            progressBar.setEnabled(this.progressBar.isEnabled());
        }
        this.progressBar = progressBar;
    }

    /**
     * Unlike the other init steps, these three fields are replaced directly, with no state copied
     * from the previous views. The label uses the localized nm_tos_not_show_today string when
     * resourceContext is set and the string is not empty.
     */
    private void initNotShowToday() {

        notShowToday = (RelativeLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_tos_not_show_today is not found.");
            return;
        }

        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_tos_checkbox is not found.");
            return;
        }

        notShowTodayTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_tos_textview is not found.");
            return;
        }

        if (resourceContext != null) {
            try {
                String notShowText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_tos_not_show_today"));
                if (!TextUtils.isEmpty(notShowText)) {
                    notShowTodayTextView.setText(notShowText);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Uses the WebView passed in from the client, not the field, and needs webViewView, errorView
     * and titleTextView bound as well; if any is missing, nothing changes. It is called only from
     * onPageFinished, so the error view appears once the failed load has finished.
     */
    private void setErrorView(WebView webView) {
        if (webViewView == null) {
            Log.w(TAG, "webViewView is null");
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

        if (isError) {
            webViewView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else {
            webViewView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the URL was handled here and must not load in the WebView, and false to
     * let the WebView load it normally. Every URL on the app's deep-link scheme, including
     * malformed ones, returns true. intent: and market: URLs also return true, and all other
     * schemes return false. It is public and is also used for pages opened through onCreateWindow.
     */
    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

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

        // A URL with no scheme returns false, so the WebView loads it.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // The nmwebview host dispatches on the exact path, compared with case. For example,
            // <scheme>://nmwebview/show?url=X opens X through TosDeepLinkManager, and query values
            // arrive already decoded by Uri.
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/show": {
                        String showUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + showUrl);
                        if (TextUtils.isEmpty(showUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }
                        Uri showUri = Uri.parse(showUrl);
                        TosDeepLinkManager.startDeepLink(showUri);
                    } break;

                    // Reads gamecode from the query, takes the gameInfoUrl entry from the session,
                    // and lets DialogUtility run or install that game.
                    case "/run": {
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                    } break;

                    // The product code is combined with this dialog's trackingId to build the
                    // purchase deep link.
                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        Uri purchaseUri = TosDeepLinkManager.getPurchaseUri(trackingId, productCode);

                        TosDeepLinkManager.startDeepLink(purchaseUri);
                    } break;

                    case "/reward": {
                        // The check looks at the page shown in view and is done before the
                        // listener is told. With callback=done in the query, the page then gets
                        // javascript:done(), run with no arguments.
                        if (!isTrustedOrigin(view)) {
                            Log.w(TAG, "/reward from unexpected origin");
                            return true;
                        }
                        if (listener != null) {
                            listener.onRewarded();
                        }

                        String callback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(callback)) {
                            view.loadUrl("javascript:" + callback + "()");
                        }
                    } break;

                    // Needs both a callback name and non-empty clipboard text; otherwise it only
                    // logs. Backslashes are escaped before quotes and line breaks, because doing
                    // it later would double the backslashes just added. For example, the text a'b
                    // followed by a newline becomes cb('a\'b\n').
                    case "/paste": {
                        if (!isTrustedOrigin(view)) {
                            Log.w(TAG, "/paste from unexpected origin");
                            return true;
                        }
                        String callback = uri.getQueryParameter("callback");
                        String clipData = Utils.getClipData(activity);
                        Log.v(TAG, "/paste callback: " + callback);
                        if (!TextUtils.isEmpty(callback) && !TextUtils.isEmpty(clipData)) {
                            // escape the clipboard text for a single-quoted JavaScript string
                            String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                            view.loadUrl("javascript:" + callback + "('" + escapedClipData + "')");
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                    } break;

                    // level is required, and a missing level is reported through
                    // onReportPlatformLog with the fixed code shown. A missing or non-numeric
                    // expire makes Long.parseLong throw NumberFormatException, which is forwarded
                    // and leaves the dialog open. For example, level=2&expire=3600 calls
                    // onReceived(2, 3600), then onClosed, then dismiss.
                    case "/buylimit": {
                        String levelString = uri.getQueryParameter("level");
                        String expireTimeString = uri.getQueryParameter("expire");

                        if (TextUtils.isEmpty(levelString)) {
                            Log.d(TAG, "/buylimit level is null or empty");
                            if (listener != null) {
                                listener.onReportPlatformLog("[BUYLIMIT] DeepLink /buylimit level null or empty", -5104005);
                            }
                            return true;
                        }

                        try {
                            int level = Integer.parseInt(levelString);
                            long expireTime = Long.parseLong(expireTimeString);

                            if (listener != null) {
                                listener.onReceived(level, expireTime);
                                listener.onClosed();
                            }
                            dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    } break;

                    // logId and logDetailId are parsed first, then logDes is parsed as JSON and
                    // converted to a map by Utils.toMap. A bad number, bad JSON or a null value
                    // from a missing parameter goes to onReportHandledException, and TosLog.send
                    // is not called.
                    case "/sendlog": {
                        String level = uri.getQueryParameter("logId");
                        String detail = uri.getQueryParameter("logDetailId");
                        String description = uri.getQueryParameter("logDes");

                        try {
                            TosLog.send(Integer.parseInt(level), Integer.parseInt(detail), Utils.toMap(new JSONObject(description)));
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        } catch (NullPointerException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                        }
                    } break;

                    // Unknown paths are only logged, but the method still returns true, so the
                    // WebView does not load them.
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                TosDeepLinkManager.startDeepLink(uri);

                if (listener != null) {
                    listener.onClosed();
                }
                dismiss();
            } else {
                // For any other host, the URL gets a close marker and then a callback parameter:
                // the TermsOfService callback, or termsofservice when that is empty. It is then
                // launched, and the dialog stays open.
                Uri linkUri = TosDeepLinkManager.appendClose(url);
                String linkUrl = TermsOfService.getInstance().getCallback();
                if (TextUtils.isEmpty(linkUrl)) {
                    linkUrl = "termsofservice";
                }
                linkUri = TosDeepLinkManager.appendCallback(linkUri.toString(), linkUrl);
                TosDeepLinkManager.startDeepLink(linkUri);
            }
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // Intent.setSelector exists from API 15, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }

                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                if (intent != null) {
                    String browserFallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(browserFallbackUrl)) {
                        view.loadUrl(browserFallbackUrl);
                        return true;
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)){
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            try {
                                activity.startActivity(marketIntent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * Per page, onPageStarted comes first, then possibly onReceivedError, then onPageFinished.
     * These methods update whatever views the dialog has bound at that moment, which initViews may
     * replace.
     */
    private class BuyLimitWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            // Cleared at the start of each load, so a failure on an earlier page does not keep the
            // error view showing.
            isError = false;

            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setFloatingBack(view);

            setStop();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            isError = false;

            if (checkUrlLoading(view, url)) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This only records the failure. The error view is swapped in later, when
            // onPageFinished calls setErrorView.
            Log.v(TAG, "onReceivedError : " + description);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            setProgressBar(View.GONE);
            setErrorView(view);
            setBackForward(view);
            setFloatingBack(view);

            setRefresh();

            super.onPageFinished(view, url);
        }

        /**
         * Acts only when the configuration uses a progress bar. The value is reset to 0 on both
         * show and hide, and onProgressChanged fills it in only while the bar is visible.
         */
        private void setProgressBar(int visibility) {
            if (configuration != null && configuration.isUseProgressBar()) {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(visibility);
                }
            }
        }

        /**
         * Manages the floating button only when the controller bar is off and the floating button
         * is on. In any other setup, its visibility is left as initFloatingBack set it.
         */
        private void setFloatingBack(WebView view) {
            if (configuration != null && !configuration.isUseControllerBar()) {
                if (configuration.isUseFloatingBackButton()) {
                    if (floatingBackButton != null) {
                        if (view != null && view.canGoBack()) {
                            floatingBackButton.setVisibility(View.VISIBLE);
                        } else {
                            floatingBackButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Each button's enabled state tracks the history, but only when its configuration flag is
         * on. A button turned off by the configuration stays disabled from initController.
         */
        private void setBackForward(WebView view) {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseBack()) {
                    if (backPressedButton != null) {

                        if (view != null && view.canGoBack()) {
                            backPressedButton.setEnabled(true);
                        } else {
                            backPressedButton.setEnabled(false);
                        }
                    }
                }

                if (configuration.getControllerBarConfiguration().isUseForward()) {
                    if (forwardButton != null) {

                        if (view != null && view.canGoForward()) {
                            forwardButton.setEnabled(true);
                        } else {
                            forwardButton.setEnabled(false);
                        }
                    }
                }
            }
        }

        /**
         * setRefresh and setStop change the shared slot only when both buttons are bound and
         * refresh is turned on.
         */
        private void setRefresh() {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    if (refreshButton != null && stopButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void setStop() {
            if (configuration != null && configuration.isUseControllerBar()) {
                if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                    if (refreshButton != null && stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Handles JavaScript alert and confirm, load progress, fullscreen custom views, window.open
     * and page titles for the dialog's WebView.
     */
    private class BuyLimitWebChromeClient extends WebChromeClient {
        /**
         * Non-null exactly while a custom view is shown in fullScreenView; onHideCustomView clears
         * it.
         */
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }

            if (activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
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

            if (activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setProgress(newProgress);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");

            if (this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
            }

            this.customView = view;
            this.customViewCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");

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
        public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");
            WebView newWebView = new WebView(activity);

            // the new window's URL is loaded in the current web view instead
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (currentWebView != null) {
                        if (!checkUrlLoading(currentWebView, url)) {
                            currentWebView.loadUrl(url);
                        }
                    }

                    if (view != null) {
                        view.stopLoading();
                    }
                }
            };
            newWebView.setWebViewClient(webViewClient);

            if (resultMsg != null) {
                Object obj = resultMsg.obj;
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport)obj;
                if (webViewTransport != null) {
                    webViewTransport.setWebView(newWebView);
                }

                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);

            if (titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }

            if (isError) {
                titleTextView.setText(TermsOfService.ERROR_TITLE);
            } else {
                if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
                    title = "";
                }

                titleTextView.setText(title);
            }
        }
    }

    /**
     * onReceived then onClosed fire for a /buylimit link with valid numbers, and onClosed alone
     * fires for the app.event.manager host. onRewarded fires for /reward from a page on the same
     * scheme and host as buyLimitUrl. The close button and back do not call onClosed. Caught parse
     * errors go to onReportHandledException.
     */
    public interface Listener {
        void onReceived(int level, long expire);
        void onClosed();
        void onRewarded();

        void onReportHandledException(Exception e);
        void onReportPlatformLog(String logDescription, int logLevel);
    }


}
