/*
 * Shows a URL in a WebView inside a full-window dialog whose content is the layout resource named
 * nm_crash_webview_dimmed. The constructor sets window features. onCreate builds and configures
 * the WebView, aligns the context's resource locale with the default locale, and then loads the
 * page. WebViewBinder finds the layout's views, wires the close and reload clicks, and places the
 * WebView and a hidden black frame into their containers. PageLoadClient switches between the page
 * and an error view. A failed load, or a first load that has not finished within ten seconds,
 * shows the error view until it is tapped to reload. dismiss stops the timer and destroys the
 * WebView.
 */
package net.zalvovan.crash.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class CrashWebDialog extends Dialog
{
    private Context context;
    private FrameLayout layout;
    private WebView webView;
    private PageLoadClient client;
    private WebViewBinder bridge;
    /**
     * Loaded once, in onCreate.
     */
    private String url;

    CrashWebDialog(Context context, int fullscreenTheme, String url)
    {
        // The caller passes the theme, for example Theme_NoTitleBar_Fullscreen when the host
        // window is fullscreen.
        super(context, fullscreenTheme);

        Window window = getWindow();
        if (window != null) {
            // Android requires requestFeature before any content is set, which is why this runs in
            // the constructor and not in setupContent.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // With a transparent window background, only the inflated layout draws.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // When the soft keyboard opens, the window pans instead of resizing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.context = context;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setupContent must run before loading because it creates the WebView; the null check
        // guards the load.
        super.onCreate(savedInstanceState);

        // layout
        setupContent();

        // load
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return super.dispatchTouchEvent(ev);
    }

    private void setupContent()
    {
        // The content is set first so that WebViewBinder's findViewById calls can find the
        // layout's views.
        setContentView(CrashUtils.ResourceUtils.getLayoutId(this.context, "nm_crash_webview_dimmed"));

        this.webView = new WebView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Multiple windows are turned on only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // setTextZoom(100) keeps page text at 100 percent whatever the system font scale is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Runs before the binder reads string resources, so the network error text follows the
        // default locale.
        syncLocale();

        // This black frame starts hidden; the binder moves it into the layout's frame container.
        this.layout = new FrameLayout(this.context);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.layout.setLayoutParams(frameLayoutParams);
        this.layout.setBackgroundColor(Color.BLACK);
        this.layout.setVisibility(View.GONE);

        // The binder must exist before the client, because the client copies the binder's views
        // when it is built; any view the binder did not find stays null in the client.
        this.bridge = new WebViewBinder(this.context, this, this.webView, this.layout);
        this.client = new PageLoadClient(this.bridge);
        this.webView.setWebViewClient(this.client);
   }

    /**
     * Updates the context's resource configuration when its first locale differs from
     * Locale.getDefault(). For example, a default of en_US with a configuration of ko_KR rewrites
     * the configuration to en_US. A configuration with no locale is compared as an empty Locale.
     */
    private void syncLocale()
    {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return;
        }

        Configuration config = context.getResources().getConfiguration();
        if (config == null) {
            return;
        }

        Locale configLocale = null;
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            LocaleList locales = config.getLocales();
            // From API 24 the configuration holds a list, and only its first entry is compared.
            if (0 < locales.size()) {
                configLocale = locales.get(0);
            }
        } else {
            configLocale = config.locale;
        }
        if (configLocale == null) {
            configLocale = new Locale("");
        }

        if (!locale.toString().equals(configLocale.toString())) {
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                config.setLocales(new LocaleList(locale));
            } else {
                config.locale = locale;
            }
            // This changes the Resources of the context passed in, not only the dialog's.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Back moves through WebView history first; on the first page it cancels the dialog, so cancel
     * listeners run.
     */
    @Override
    public void onBackPressed()
    {
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            this.cancelDialog();
        }
    }

    /**
     * Cancels the timeout timer so it cannot fire later, detaches and destroys the WebView, and
     * clears the fields so the back and reload handlers see null. Dialog.cancel also ends up here.
     */
    @Override
    public void dismiss()
    {
        if (this.client != null) {
            this.client.timer.cancel();
        }
        if (this.webView != null) {
            if (this.webView.getParent() != null) {
                ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            }
            this.webView.destroy();
        }
        this.webView = null;
        this.layout = null;

        super.dismiss();
    }

    /**
     * Uses cancel rather than dismiss so the OnCancelListener runs; the dismiss cleanup still
     * follows.
     */
    private void cancelDialog()
    {
        this.cancel();
    }

    /**
     * Looks up the layout's views by resource name. Each bind step returns on its own if its view
     * is missing, so the steps after it still run.
     */
    private class WebViewBinder
    {
        private Context context;
        private CrashWebDialog dialog;
        private LinearLayout titleBar;
        private TextView titleText;
        private View errorLayout;
        private FrameLayout webContainer;
        private FrameLayout closeFrame;
        private WebView webView;
        private Button closeButton;

        private WebViewBinder(Context context, CrashWebDialog dialog, WebView webView, FrameLayout layout)
        {
            this.context = context;
            this.dialog = dialog;
            this.webView = webView;
            this.closeFrame = layout;

            // Without a dialog there is nothing to search, so no views are bound.
            if (this.dialog != null) {
                this.setupViews();
            }
        }

        private void setupViews()
        {
            this.bindCloseButton();
            this.bindTitleBar();
            this.bindStrokeColor();
            this.bindErrorLayout();
            this.bindWebContainer();
        }

        private void bindCloseButton()
        {
            // The close button cancels the dialog, the same as back on the first page.
            closeButton = (Button) this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_close"));
            if (closeButton == null) {
                return;
            }
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.cancelDialog();
                }
            });
        }

        private void bindTitleBar()
        {
            this.titleBar = (LinearLayout) this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_titlebar"));
            if (this.titleBar == null) {
                return;
            }
            this.titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // swallow clicks on the title bar
                }
            });

            titleText = (TextView) this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(context.getApplicationContext(), "nm_crash_webview_title"));
            if (titleText == null) {
                return;
            }

            // The title bar is made visible only when the title text view is also found.
            this.titleBar.setVisibility(View.VISIBLE);
        }

        private void bindStrokeColor()
        {
            View titleStrokeView = this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_title_stroke_view"));
            if (titleStrokeView == null) {
                return;
            }
            View dimmedStrokeView = this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                return;
            }

            // This is the fallback if parsing throws; it holds the same value the parse produces.
            int colorCode = 0xFFFFCC00;
            try {
                colorCode = Color.parseColor("#FFCC00");
            } catch (IllegalArgumentException ignored) { }

            titleStrokeView.setBackgroundColor(colorCode);

            float borderSize = 6;
            // The 6 dp border is converted to pixels for the current screen density by dpToPx.
            int borderSizePxl = CrashUtils.ThreadUtils.dpToPx(this.context, borderSize);

            // The cast requires the dimmed view's background to be a GradientDrawable, such as a
            // shape drawable.
            GradientDrawable shapeDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
            shapeDrawable.setStroke(borderSizePxl, colorCode);
        }

        private void bindErrorLayout()
        {
            this.errorLayout = this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_error_layout"));
            if (this.errorLayout == null) {
                return;
            }

            // Replaces the text of the second child, when there are at least two children and it
            // is a TextView, with the localized network error string. An empty or missing string
            // leaves the layout's own text.
            if (1 < ((ViewGroup)errorLayout).getChildCount()) {
                View view = ((ViewGroup)errorLayout).getChildAt(1);
                if (view != null) {
                    if (view instanceof TextView) {
                        if (context != null) {
                            try {
                                String string = context.getString(CrashUtils.ResourceUtils.getStringId(context, "crash_popup_network_error"));
                                if (!TextUtils.isEmpty(string)) {
                                    ((TextView) view).setText(string);
                                }
                            } catch (Resources.NotFoundException ignored) { }
                        }
                    }
                }
            }

            // Tapping the error view clears pageFailed and reloads; the views switch back when
            // onPageFinished calls updateVisibility. loadStarted stays true, so the reload gets no
            // new ten-second timeout.
            this.errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (webView != null) {
                        if (dialog.client != null) {
                            dialog.client.pageFailed = false;
                        }
                        webView.reload();
                    }
                }
            });
        }

        private void bindWebContainer()
        {
            this.webContainer = (FrameLayout) this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_webview"));
            if (this.webContainer == null) {
                return;
            }

            if (this.webView != null) {
                // A View can have only one parent, so it is detached before being added; addView
                // would throw otherwise.
                if (this.webView.getParent() != null) {
                    ((FrameLayout) this.webView.getParent()).removeView(this.webView);
                }
                // Index 0 puts the WebView beneath the container's other children.
                this.webContainer.addView(this.webView, 0);
            }

            FrameLayout frameLayout = (FrameLayout) this.dialog.findViewById(CrashUtils.ResourceUtils.getViewId(this.context.getApplicationContext(), "nm_crash_webview_frame"));
            // A click on the outer frame cancels the dialog.
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.cancelDialog();
                }
            });
            if (frameLayout == null) {
                return;
            }

            if (this.closeFrame != null) {
                if (this.closeFrame.getParent() != null) {
                    ((FrameLayout) this.closeFrame.getParent()).removeView(this.closeFrame);
                }
                frameLayout.addView(this.closeFrame);
            }
        }

        private FrameLayout getWebContainer()
        {
            return webContainer;
        }

        private TextView getTitleView()
        {
            return titleText;
        }

        private View getErrorView()
        {
            return errorLayout;
        }

        private WebView getWebView()
        {
            return webView;
        }
    }

    /**
     * Switches between the page and the error view. The views are copied from the binder when the
     * client is built, and pageFailed decides which set is visible.
     */
    private class PageLoadClient extends WebViewClient
    {
        private FrameLayout layout;
        private View errorView;
        private WebView currentWebView;
        private TextView titleView;
        private boolean pageFailed = false;
        private AtomicBoolean pageLoaded = new AtomicBoolean(false);
        private AtomicBoolean loadStarted = new AtomicBoolean(false);
        private Timer timer = new Timer();
        /**
         * Runs on the Timer's own thread and touches views only through runOnMainThread, and only
         * while the error view is still hidden.
         */
        private TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (!PageLoadClient.this.pageLoaded.get()) {
                    PageLoadClient.this.pageFailed = true;
                    if (PageLoadClient.this.errorView != null) {
                        if (PageLoadClient.this.errorView.getVisibility() == View.GONE) {
                            CrashUtils.ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    PageLoadClient.this.updateVisibility();
                                }
                            });
                        }
                    }
                }
            }
        };

        private PageLoadClient(WebViewBinder bridge)
        {
            if (bridge != null) {
                this.titleView = bridge.getTitleView();
                this.currentWebView = bridge.getWebView();
                this.layout = bridge.getWebContainer();
                this.errorView = bridge.getErrorView();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            this.titleView.setText(view.getTitle());

            // show the error view if the first load takes longer than 10 seconds
            if (this.loadStarted.compareAndSet(false, true)) {
                // compareAndSet ensures only the first onPageStarted schedules the task; a
                // TimerTask can be scheduled only once.
                this.timer.schedule(timeoutTask, 10 * 1000);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Tracks the WebView that is navigating, so updateVisibility shows or hides that one.
            this.currentWebView = view;

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            this.titleView.setText(view.getTitle());
            // Set on the first finished page and never reset, so the timeout does nothing once any
            // page has finished.
            this.pageLoaded.compareAndSet(false, true);

            // WebView reports onPageFinished after failed loads too, so a pageFailed set by
            // onReceivedError turns into the error view here.
            updateVisibility();

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Failure is remembered until the error view is tapped to reload the page.
            this.pageFailed = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Does nothing if any of its four views is missing. On failure it hides the container,
         * page and title, shows the error view and stops loading; otherwise it does the reverse.
         */
        private void updateVisibility()
        {
            if (this.layout == null) {
                return;
            }

            if (this.currentWebView == null) {
                return;
            }

            if (this.errorView == null) {
                return;
            }

            if (this.titleView == null) {
                return;
            }

            if (this.pageFailed) {
                this.layout.setVisibility(View.GONE);
                this.currentWebView.setVisibility(View.GONE);
                this.titleView.setVisibility(View.GONE);
                this.errorView.setVisibility(View.VISIBLE);

                this.currentWebView.stopLoading();
            } else {
                this.layout.setVisibility(View.VISIBLE);
                this.currentWebView.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.errorView.setVisibility(View.GONE);
            }
        }
    }
}
