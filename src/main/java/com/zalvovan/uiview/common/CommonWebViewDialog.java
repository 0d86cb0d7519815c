/*
 * Shows a web page in a full-window dialog whose layout, dimming and extra controls come from a
 * CommonWebViewConfiguration, and relays the dialog's lifecycle to the listener and the WebView.
 * The constructor copies the host activity's system UI flags, onCreate builds the WebView and its
 * clients through initViews, and the URL is loaded there unless local data is configured. On
 * Android P and later, a window insets listener records the display cutout's safe insets and
 * bounding rects, shifts the controls clear of them, and passes them as JSON to a page-defined
 * setCutout function; each finished page load sends the saved values again. The host must call
 * onResume, onPause and onConfigurationChanged itself, and back presses step from the custom view
 * to history to close.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one WebView for its whole life; changeViews swaps only the surrounding layout, and dismiss
 * destroys the WebView and nulls it, so every later call that touches webView checks for null
 * first.
 */
public class CommonWebViewDialog extends Dialog {
    private static final String TAG = CommonWebViewDialog.class.getName();
    private Activity activity;
    private String url;
    private WebView webView;
    private FrameLayout fullScreenView;
    private CommonWebViewLayout webViewLayout;
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient webChromeClient;
    private Context resourceContext;
    private CommonWebViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;

    /**
     * Copied from the host activity's decor view in the constructor; it is restored on focus when
     * immersive mode is NONE, and its LAYOUT_FULLSCREEN bit decides whether cutout handling runs
     * at all.
     */
    private int systemUiVisibility;

    /**
     * The four saved insets start at 0, so a first insets callback whose cutout reports all-zero
     * insets counts as unchanged and returns before savedDisplayCutout is set.
     */
    private int savedSafeInsetTop;
    private int savedSafeInsetBottom;
    private int savedSafeInsetLeft;
    private int savedSafeInsetRight;
    /**
     * Becomes true only after the insets listener has applied a change; checkWindowInsets sends
     * nothing to the page until then.
     */
    private boolean savedDisplayCutout = false;
    private int savedOrientation;
    /**
     * Holds only the cutout rects left after the top and bottom filtering in the insets listener;
     * it stays null until the first change is applied.
     */
    private List<Rect> savedBoundingRect;

    public CommonWebViewDialog(Activity activity, int themeResId, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, themeResId);

        // requestFeature has to run before any content view is set, which is why the window is set
        // up here and not in onCreate.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        this.activity = activity;
        this.url = url;

        this.configuration = configuration;
        this.uiViewListener = listener;

        // Gives the dialog's decor view the host's flags, so the dialog keeps the activity's
        // fullscreen or immersive state instead of bringing the system bars back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        String paramsPrint = "CommonWebViewDialog params\n" +
                "url : " + url + "\n" +
                "activity : " + activity + "\n" +
                "showViewListener : " + listener;
        Log.d(TAG, paramsPrint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Window window = getWindow();
            if (window != null) {
                // Hardware acceleration is switched on before initViews creates the WebView.
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        initViews();

        // With a null configuration, or with isUseLocalData true, the URL is not loaded here.
        if (configuration != null) {
            if (!configuration.isUseLocalData() && (webView != null)) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Not a Dialog callback, so the host activity has to forward it; it does nothing once dismiss
     * has set webView to null.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null)
                webView.onResume();
        }
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null)
                webView.onPause();
        }
    }

    /**
     * Called by the host when its configuration changes; it rebuilds the layout but keeps the same
     * WebView and its page.
     */
    public void onConfigurationChanged() {
        changeViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only when focus comes back, since the system can reset UI flags while another
        // window is in front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (hasFocus) {
                CommonWebViewConfiguration.ImmersiveMode immersiveMode
                        = configuration == null ? CommonWebViewConfiguration.ImmersiveMode.NONE
                        : configuration.getUseImmersiveSticky();

                // NONE restores the host's saved flags; USE before KitKat, or any other mode,
                // leaves the decor view as it is.
                if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.NONE) {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            decorView.setSystemUiVisibility(systemUiVisibility);
                        }
                    }
                } else if (immersiveMode == CommonWebViewConfiguration.ImmersiveMode.USE
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Re-apply sticky immersive mode whenever the window regains focus.
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from onPageFinished; it repeats the listener's dim and fullscreen checks and then
     * resends the saved cutout state, because the insets callback is not re-run when a new page
     * loads.
     */
    @SuppressLint("NewApi")
    private void checkWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // use Dim pass
            if (configuration != null && configuration.isUseDim()) {
                Log.d(TAG, "checkWindowInsets : useDim true");
                return;
            }

            // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN check
            boolean isFullScreenMode = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
            if (!isFullScreenMode) {
                Log.d(TAG, "checkWindowInsets : not FullScreenMode");
                return;
            }

            // display cutout가 없다.
            if (!savedDisplayCutout) {
                Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
                return;
            }

            callJSCutout();
        }
    }

    @SuppressLint("NewApi")
    private void setOnApplyWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "setOnApplyWindowInsetsListener");

            // Every path returns the insets it was given, so views further down the hierarchy
            // still receive them.
            webView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    // use Dim pass
                    if (configuration != null && configuration.isUseDim()) {
                        Log.d(TAG, "onApplyWindowInsets : useDim true");
                        return windowInsets;
                    }

                    // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN check
                    boolean isFullScreenMode = (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
                    if (!isFullScreenMode) {
                        Log.d(TAG, "onApplyWindowInsets : not FullScreenMode");
                        return windowInsets;
                    }

                    if (windowInsets == null) {
                        Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
                        return windowInsets;
                    }

                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout == null) {
                        Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
                        return windowInsets;
                    }

                    int nSafeInsetTop = displayCutout.getSafeInsetTop();
                    int nSafeInsetBottom = displayCutout.getSafeInsetBottom();
                    int nSafeInsetLeft = displayCutout.getSafeInsetLeft();
                    int nSafeInsetRight = displayCutout.getSafeInsetRight();

                    Log.d(TAG, "safeInsets(original): " + nSafeInsetLeft + ", " + nSafeInsetTop + ", " + nSafeInsetRight + ", " + nSafeInsetBottom);

                    // 변경된 값이 있을 경우만 작업.
                    if (nSafeInsetTop == savedSafeInsetTop
                            && nSafeInsetBottom == savedSafeInsetBottom
                            && nSafeInsetLeft == savedSafeInsetLeft
                            && nSafeInsetRight == savedSafeInsetRight) {
                        Log.d(TAG, "onApplyWindowInsets : not changes safeInsets");
                        return windowInsets;
                    }

                    // webview safe area margin setting
                    FrameLayout webviewSafeArea = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_safe_area"));
                    if (webviewSafeArea != null) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webviewSafeArea.getLayoutParams();
                        layoutParams.topMargin = nSafeInsetTop;
                        layoutParams.bottomMargin = nSafeInsetBottom;
                        webviewSafeArea.setLayoutParams(layoutParams);
                    }

                    // close button margin setting
                    Button closeButton = webViewLayout.getCloseButton();
                    if (closeButton != null) {
                        FrameLayout.LayoutParams closeParam = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                        closeParam.rightMargin = nSafeInsetRight;
                        closeButton.setLayoutParams(closeParam);
                    }

                    // inner title margin setting
                    TextView titleTextView = webViewLayout.getTitleTextView();
                    // configuration may be null here, because the dim check above passes a null
                    // configuration through.
                    if (configuration != null && configuration.isUseTitleBar() && titleTextView != null) {
                        LinearLayout.LayoutParams titleParm = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                        // "50dp" : TitleBar width
                        titleParm.leftMargin = Utils.dpToPixel(50, getContext()) + nSafeInsetLeft;
                        titleParm.rightMargin = Utils.dpToPixel(50, getContext()) + nSafeInsetRight;
                        titleTextView.setLayoutParams(titleParm);
                    }

                    // floating back button margin setting
                    Button floatingBackButton = webViewLayout.getFloatingBackButton();
                    if (configuration != null && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
                        LinearLayout.LayoutParams buttonParm = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                        // "18dp" : left arrow image width
                        buttonParm.leftMargin = Utils.dpToPixel(18, getContext()) + nSafeInsetLeft;
                        floatingBackButton.setLayoutParams(buttonParm);
                    }

                    // checkbox margin setting
                    RelativeLayout notShowToday = webViewLayout.getNotShowToday();
                    if (configuration != null && configuration.isUseNotShowToday() && notShowToday != null) {
                        LinearLayout.LayoutParams notShowTodayParm = (LinearLayout.LayoutParams) notShowToday.getLayoutParams();
                        // "5dp" : padding
                        notShowTodayParm.leftMargin = Utils.dpToPixel(5, getContext()) + nSafeInsetLeft;
                        notShowToday.setLayoutParams(notShowTodayParm);
                    }

                    // bottom bar setting
                    LinearLayout controllerLayout = webViewLayout.getControllerLayout();
                    if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
                        // Only horizontal padding is set; the controller bar's vertical padding
                        // becomes 0.
                        controllerLayout.setPadding(nSafeInsetLeft, 0, nSafeInsetRight, 0);
                    }

                    // The saved values are written only after the views are updated;
                    // checkWindowInsets and getJsonString read them later.
                    savedSafeInsetTop = nSafeInsetTop;
                    savedSafeInsetBottom = nSafeInsetBottom;
                    savedSafeInsetLeft = nSafeInsetLeft;
                    savedSafeInsetRight = nSafeInsetRight;

                    savedDisplayCutout = true;

                    // A fresh list on every change, so rects from an earlier orientation never
                    // stay in it.
                    savedBoundingRect = new ArrayList<>();
                    List<Rect> rectList = displayCutout.getBoundingRects();
                    if(rectList != null && rectList.size() > 0) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        // Real metrics include the system bars, which matches the screen
                        // coordinates the cutout rects use.
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                        for (Rect rect : rectList) {
                            // Skip cutouts that already lie entirely inside the top or bottom safe inset;
                            // only the remaining ones are passed to the page.

                            // top
                            if (nSafeInsetTop != 0 && nSafeInsetTop >= rect.bottom) {
                                Log.d(TAG, "skip top bounding rect");
                                continue;
                            }

                            // bottom
                            if(nSafeInsetBottom != 0 && (metrics.heightPixels - nSafeInsetBottom) <= rect.top) {
                                Log.d(TAG, "skip bottom bounding rect");
                                continue;
                            }

                            savedBoundingRect.add(rect);
                        }
                    }

                    // Orientation
                    savedOrientation = activity.getResources().getConfiguration().orientation;

                    callJSCutout();

                    return windowInsets;
                }
            });
        }
    }

    /**
     * Checks that the page defines setCutout before calling it, so pages without the function get
     * no script error; evaluateJavascript needs KitKat, and earlier versions send nothing.
     */
    private void callJSCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // js check.
            if (webView != null) {
                webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The probe result comes back JSON-encoded, so a defined function arrives
                        // as the quoted string "function", quotes included.
                        if (TextUtils.isEmpty(s) || !s.equalsIgnoreCase("\"function\"")) {
                            Log.d(TAG, "not defined Cutout function");
                        } else {
                            // The callback runs asynchronously, and dismiss may have nulled
                            // webView before it arrives.
                            if (webView != null) {
                                webView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Divides by the system display density and truncates: 90px at density 3.0 gives 30, and 100px
     * at density 2.75 gives 36 rather than 36.36.
     */
    private int pixelToDp(int pixel) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int)(pixel / metrics.density);
    }

    /**
     * Builds an object of the form {"rotation":"2","margin":"0px Rpx 0px Lpx","area":[...]}, with
     * every length converted to dp before it is written with a px suffix for CSS.
     */
    private String getJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            // rotation
            jsonObject.put("rotation", String.valueOf(savedOrientation));

            // margin - left + right
            jsonObject.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px" + " 0px " + pixelToDp(savedSafeInsetLeft) + "px");

            // area
            JSONArray areaArray = new JSONArray();
            if(savedBoundingRect != null && savedBoundingRect.size() > 0) {
                for(Rect rect : savedBoundingRect) {
                    // bounds: top right bottom left
                    areaArray.put(
                            pixelToDp(rect.top) + "px" + " " +
                            pixelToDp(rect.right) + "px" + " " +
                            pixelToDp(rect.bottom) + "px" + " " +
                            pixelToDp(rect.left) + "px");
                }
            }
            // The area array is always present, and it is empty when no rect survived the
            // filtering or no change has been applied yet.
            jsonObject.put("area", areaArray);
        } catch (JSONException e) {
            // A JSONException is only printed, so the returned string holds whatever fields were
            // added before the failure.
            e.printStackTrace();
        }

        String cutoutJson = jsonObject.toString();
        Log.d(TAG, "Cutout JsonString : " + cutoutJson);

        return cutoutJson;
    }

    private void initViews() {
        // The dim flag selects which layout is inflated, and the same flag makes both cutout paths
        // return early.
        if(configuration != null && configuration.isUseDim())
            setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_common_webview_dimmed"));
        else
            setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_common_webview"));

        // The WebView is built with the activity as its context, not the application context.
        webView = new WebView(this.activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);

        // Multiple windows are supported only before Lollipop, while JavaScript may still open
        // windows automatically on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            webSetting.setSupportMultipleWindows(true);
        else
            webSetting.setSupportMultipleWindows(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        // The suffix is added to the device's default user agent so that pages can tell they are
        // running inside this dialog.
        String userAgent = webSetting.getUserAgentString();
        userAgent += " CommonWebView/1.4.2.4007.6";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSetting.setUserAgentString(userAgent);

        webSetting.setDomStorageEnabled(true);

        // Fixes text zoom at 100 percent so the system font scale does not resize page text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            webSetting.setTextZoom(100);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // modify webview locale.
        modifyResourcesLocale();

        // Installed before the WebView is attached to the layout, so the first insets pass reaches
        // the listener.
        setOnApplyWindowInsetsListener();

        // A hidden black frame handed to the layout and the chrome client; onBackPressed treats it
        // as visible while a custom view is shown.
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullscreenLayoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        fullScreenView.setVisibility(View.GONE);

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);
        // onPageFinished resends the cutout data and sets the title from the loaded page before
        // the base client runs its own handling.
        webViewClient = new CommonWebViewClient(activity, webViewLayout, configuration, uiViewListener){
            @Override
            public void onPageFinished(WebView view, String url) {
                checkWindowInsets();

                if(webChromeClient != null) {
                    webChromeClient.setTitleText(view.getTitle());
                }

                super.onPageFinished(view, url);
            }
        };
        webChromeClient = new CommonWebChromeClient(activity, webViewLayout, uiViewListener);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Inflates the content view again and builds a new CommonWebViewLayout around the same WebView
     * and fullscreen frame, then points both clients at it so later callbacks update the visible
     * views.
     */
    private void changeViews() {
        if(configuration != null && configuration.isUseDim())
            setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_common_webview_dimmed"));
        else
            setContentView(Utils.getLayoutId(this.activity.getApplicationContext(), "nm_common_webview"));

        // The saved insets are kept, so the insets listener changes margins on the new views only
        // when the insets themselves differ.
        this.webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);

        if(webViewClient != null) {
            webViewClient.setLayout(webViewLayout);
        }

        if(webChromeClient != null) {
            webChromeClient.setLayout(webViewLayout);
        }
    }

    /**
     * Compares the JVM default locale with the first locale in the application's resources
     * configuration, and if they differ writes the default into that configuration, so the
     * layout's resources follow the default locale.
     */
    private void modifyResourcesLocale() {
        Locale applicationLocale = Locale.getDefault();
        if (applicationLocale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        // This local configuration shadows the dialog's configuration field within the method.
        Configuration configuration = this.activity.getApplicationContext().getResources().getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        String webviewLocaleString = "";
        Locale webviewLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            if (localeList.size() > 0) {
                webviewLocale = localeList.get(0);
            }
        } else {
            webviewLocale = configuration.locale;
        }

        if (webviewLocale != null) {
            webviewLocaleString = webviewLocale.toString();
        }
        Log.d(TAG, "Locale.getDefault(): " + applicationLocale.toString() + ", Configuration.locale: " + webviewLocaleString);

        // Compared as strings, so a default of ko_KR against a configuration locale of en_US
        // counts as a mismatch and is applied, while equal strings skip the update.
        if (!applicationLocale.toString().equals(webviewLocaleString)) {
            Log.d(TAG, "Set Default Locale.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(applicationLocale));
            } else {
                configuration.locale = applicationLocale;
            }

            this.activity.getBaseContext().getResources().updateConfiguration(configuration, this.activity.getResources().getDisplayMetrics());
        }

        // On N_MR1 and later the context is built from the updated configuration; earlier versions
        // use the base context, whose resources were updated above. Either early return leaves
        // resourceContext null.
        resourceContext = this.activity.getBaseContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            resourceContext = this.activity.getBaseContext().createConfigurationContext(configuration);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves a custom fullscreen view first, then steps back through WebView history, and
        // only closes the dialog when there is no history left.
        if(fullScreenView != null  &&  fullScreenView.getVisibility() == View.VISIBLE) {
            if(webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        } else {
            if(webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                close();
            }
        }
    }

    @Override
    public void dismiss() {
        if(webView != null) {
            // The blank page replaces the current one before the WebView is destroyed, and the
            // fields are nulled so later lifecycle calls and script callbacks skip the WebView.
            webView.loadUrl("about:blank");
        }
        Utils.destroyWebView(webView);
        webView = null;
        fullScreenView = null;
        super.dismiss();
    }

    /**
     * The listener is told before the dialog is dismissed; calling dismiss directly does not
     * notify it.
     */
    public void close() {
        if(this.uiViewListener != null)
            uiViewListener.onClosed();

        this.dismiss();
    }

    /**
     * Returns the URL given to the constructor, not the page the WebView is showing now.
     */
    public String getUrl() {
        return this.url;
    }
}
