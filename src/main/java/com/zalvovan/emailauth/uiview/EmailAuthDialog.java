/*
 * Hosts a full-window dialog that loads an authentication URL in a WebView and reports the outcome
 * to an Executor.EmailAuthViewListener. The constructor styles the window and copies the
 * activity's system UI flags. onCreate inflates the layout, configures and starts the WebView,
 * aligns the resource locale, and then hands the WebView to an EmailAuthView, which wires up the
 * layout's controls. Results reach the listener through close or the back key, and every call to
 * dismiss destroys the WebView.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthDataManager;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

import java.util.Locale;

public class EmailAuthDialog extends Dialog {
    private static final String TAG = EmailAuthDialog.class.getName();

    private Activity activity;
    private String url;
    private Executor.EmailAuthViewListener listener;
    private int systemUiVisibility;
    private Context resourceContext;
    private WebView webView;
    private String trackingId;

    public EmailAuthDialog(Activity activity, int theme, String url, String trackingId, Executor.EmailAuthViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.trackingId = trackingId;
        this.listener = listener;

        // requestFeature must run before any content is set, so it is done here rather than in
        // onCreate, where setContentView runs. ADJUST_NOTHING keeps the window from resizing or
        // panning when the keyboard opens.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            int backgroundColorResId = Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color");
            window.setBackgroundDrawableResource(backgroundColorResId);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Captures the host activity's system UI flags, for example a hidden navigation bar, so
        // the dialog's decor view starts with the same flags; onWindowFocusChanged reapplies this
        // saved value.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is looked up by resource name at runtime, and initView later finds its child
        // views through this dialog.
        int viewId = Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_authenticate_view");
        setContentView(viewId);

        EmailAuthView emailAuthView = new EmailAuthView(this);

        webView = new WebView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Multiple-window support is turned on only below Lollipop. There, window.open reaches
        // EmailAuthWebChromeClient.onCreateWindow, which loads the popup's URL back into this
        // WebView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(false);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        String commonwebViewVersion = EmailAuthDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // The default user agent is kept, and a space plus CommonWebView and EmailAuth tokens are
        // appended, giving "<default> CommonWebView/<common version> EmailAuth/...". The common
        // version comes from EmailAuthDataManager.
        String defaultUserAgent = webSettings.getUserAgentString();
        String additionalUserAgent = " CommonWebView/" + commonwebViewVersion + " EmailAuth/4.6.0.1.1";
        String userAgent = defaultUserAgent + additionalUserAgent;
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);
        webSettings.setDomStorageEnabled(true);
        // Text zoom is pinned at 100 percent, so the system font size setting does not scale the
        // page text.
        webSettings.setTextZoom(100);
        webSettings.setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new EmailAuthWebViewClient(activity, emailAuthView, trackingId));
        webView.setWebChromeClient(new EmailAuthWebChromeClient(activity, emailAuthView));
        webView.loadUrl(url);

        // This must run before initView, because it sets resourceContext, which initView uses to
        // load the localized network error text. If it returns early, resourceContext stays null
        // and that text is left as laid out.
        modifyResourcesLocale();
        emailAuthView.initView(webView, resourceContext);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can reset system UI flags, so on regaining focus the flags saved in the
        // constructor are applied again.
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Only when there is no page to return to is a user
        // cancel reported with resultCode -1, before the default handling closes the dialog and
        // reaches the overridden dismiss.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            Response response = new Response();
            response.resultCode = -1;
            response.resultMessage = "user cancel";
            if(listener != null) {
                listener.onResult(response);
            }
            super.onBackPressed();
        }
    }

    /**
     * The listener is notified before dismissing, so the result is delivered while the WebView
     * still exists. A null listener just skips the notification.
     */
    public void close(Response response) {
        if(listener != null) {
            listener.onResult(response);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // Destroys the WebView and clears the field, so the null check in onBackPressed no longer
        // reaches it after the dialog is gone.
        Utils.destroyWebView(webView);
        webView = null;
        super.dismiss();
    }

    /**
     * Brings the resources in line with the JVM default locale and sets resourceContext. Example:
     * a default of en_US and a configuration locale of ja_JP differ as strings, so the
     * configuration gets en_US and the base context's resources are updated. Equal strings skip
     * the update. On API 25 and above, resourceContext is a configuration context built from that
     * configuration; otherwise it is the activity's base context.
     */
    private void modifyResourcesLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        Locale configurationLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            // From Android N, the first entry of the locale list stands for the configuration
            // locale. An empty list leaves it null, which is compared as an empty name.
            if (localeList.size() > 0) {
                configurationLocale = configuration.getLocales().get(0);
            }
        } else {
            configurationLocale = configuration.locale;
        }
        String configurationLocaleName = configurationLocale == null ? "" : configurationLocale.toString();
        Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + configurationLocaleName);
        if (!locale.toString().equals(configurationLocaleName)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                configuration.setLocales(localeList);
            } else {
                configuration.locale = locale;
            }
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
        }
    }
}
