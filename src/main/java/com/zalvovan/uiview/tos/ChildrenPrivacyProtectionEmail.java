/*
 * Shows a dialog hosting a WebView that loads a given URL and lets the page drive the host app
 * through links in a custom scheme. onCreate builds the WebView, then resolves a locale-matched
 * resource context, then inflates the layout and moves the WebView into it, then registers a
 * layout listener that hides the header and footer while the soft keyboard takes space in
 * landscape. Navigation passes through checkUrlLoading, which consumes deep-link, intent: and
 * market: URLs and reports outcomes to the Listener. The isError flag, set by the WebViewClient
 * callbacks, decides whether the tap-to-reload error view is shown after each page finishes, and
 * dismiss tears down the WebView and clears the activity.
 */
package com.zalvovan.uiview.tos;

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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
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

public class ChildrenPrivacyProtectionEmail extends Dialog {
  private static final String TAG = ChildrenPrivacyProtectionEmail.class.getName();

  private Activity activity;
  private String url;
  private Context resourceContext;

  private WebView webView;
  private View errorView;
  private boolean isError = false;

  /**
   * System UI flags copied from the host activity's decor view in the constructor and reapplied on
   * every focus gain, so the dialog keeps the activity's system bar flags.
   */
  private int systemUiVisibility;

  private View top;
  private View bottom;

  /**
   * A random UUID with its dashes removed and uppercased, for example
   * 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes 1B4E28BA2FA111D2883F0016D3CCA427; it stays fixed
   * for the dialog's lifetime and goes into every purchase deep link.
   */
  private String trackingId;

  private Listener listener;

  /**
   * Callbacks into the host; every call site checks the listener for null first, so a null
   * listener silently drops events.
   */
  public interface Listener {
    void onReportHandledException(final Exception e);

    void onReportPlatformLog(final String message, final int errorCode);

    void onRewarded();

    void onClosed();
  }

  public ChildrenPrivacyProtectionEmail(final Activity activity, final String url, final int dlgId, final Listener listener) {
    super(activity, dlgId);

    // requestFeature has to run before any content is set, and setContentView only happens later
    // in initViews, so this ordering must be kept.
    final Window window = getWindow();
    if(null != window) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    if(null != window) {
      window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    this.activity = activity;
    this.url = url;
    this.listener = listener;

    trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
  }

  /**
   * Attaches a listener that runs on every layout pass of the decor view and is never removed; it
   * reads the top, bottom and webView fields at call time, so it keeps working after initViews
   * replaces them.
   */
  private void calculateSize(final Window window) {
    if(null == window) return;

    final View decorView = window.getDecorView();
    final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
    if(null != viewTreeObserver) {
      final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if(null == activity) return;

          int orientation = activity.getResources().getConfiguration().orientation;
          // Only landscape is adjusted; in any other orientation the views are left as they are.
          if(Configuration.ORIENTATION_LANDSCAPE != orientation) {
            Log.v(TAG, "Orientation  : " + activity.getResources().getConfiguration().orientation);
            return;
          }

          boolean isKeypadOn;
          final Rect displayFrame = new Rect();
          decorView.getWindowVisibleDisplayFrame(displayFrame);

          int screenHeight = decorView.getRootView().getHeight();
          int changedScreenHeight = displayFrame.bottom;
          // Treats the keyboard as open when the gap between the root height and the visible
          // frame's bottom exceeds 15 percent of the root height. Example: root 1080, frame bottom
          // 600, gap 480 > 162, so the keypad counts as on and the WebView gets height 600. If the
          // frame bottom is larger, the reverse gap is tested and the height is clamped to the
          // root height; equal values mean off.
          if(screenHeight != changedScreenHeight) {
            if(screenHeight > changedScreenHeight) {
              isKeypadOn = (screenHeight - changedScreenHeight) > (screenHeight * 0.15) ? true : false;
            }
            else {
              isKeypadOn = (changedScreenHeight - screenHeight) > (screenHeight * 0.15) ? true : false;
              changedScreenHeight = screenHeight;
            }
          }
          else {
            isKeypadOn = false;
            changedScreenHeight = 0;
          }

          Log.v(TAG, "screenHeight : " + screenHeight);
          Log.v(TAG, "changedScreenHeight : " + changedScreenHeight);
          if(isKeypadOn) {
            Log.v(TAG, "Keypad ON");

            if(null != top && View.GONE != top.getVisibility()) {
              top.setVisibility(View.GONE);
            }

            if(null != bottom && View.GONE != bottom.getVisibility()) {
              bottom.setVisibility(View.GONE);
            }

            if(null != webView) {
              // Params are replaced only when the height really differs, because setLayoutParams
              // requests another layout pass, which calls this listener again; without the check
              // it would keep re-laying out.
              if(webView.getLayoutParams().height != changedScreenHeight) {
                // LinearLayout params match the parent the WebView is given in initViews, which is
                // cast to LinearLayout when detaching.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, changedScreenHeight);
                webView.setLayoutParams(params);
              }
            }
          }
          else {
            Log.v(TAG, "Keypad OFF");

            if(null != top && View.VISIBLE != top.getVisibility()) {
              top.setVisibility(View.VISIBLE);
            }

            if(null != bottom && View.VISIBLE != bottom.getVisibility()) {
              bottom.setVisibility(View.VISIBLE);
            }

            if(null != webView) {
              if(webView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(params);
              }
            }
          }
        }
      };

      // The observer throws IllegalStateException once it is no longer alive; the listener is then
      // simply not registered.
      try {
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
      }
      catch(IllegalStateException e) {
        e.printStackTrace();
      }
    }
    else {
      Log.e(TAG, "viewTreeObserver is null");
    }
  }

  /**
   * Public entry the host calls on rotation: it rebuilds the layout around the existing WebView,
   * so the loaded page survives, and then reapplies the current error visibility.
   */
  public void onConfigurationChanged() {
    initViews();
    setErrorView();
  }

  private void initViews() {
    // setContentView replaces the whole hierarchy, so top, bottom and errorView must be looked up
    // again below; layout and view ids are resolved by name at runtime through Utils.
    setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_email"));

    RoundLinearLayout main = (RoundLinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_main"));
    // For SDK levels 12 through 17 the rounded container is drawn with a software layer.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
      main.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // The WebView is created once and reused, so it must be detached from the previous layout
    // before being added here, since a view cannot have two parents.
    if(null != webView) {
      if(null != webView.getParent())
        ((LinearLayout) webView.getParent()).removeView(webView);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      main.addView(webView, params);
    }

    top = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_top"));
    bottom = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_email_bottom"));

    // resourceContext carries the locale chosen in modifyResourcesLocale; a missing string leaves
    // the layout's own title text in place.
    if(null != resourceContext) {
      String title = "";
      try {
        title = resourceContext.getString(Utils.getStringId(resourceContext, "nm_tos_cpp_1"));
      }
      catch(Resources.NotFoundException e) {
        e.printStackTrace();
      }

      if(!TextUtils.isEmpty(title)) {
        TextView titleView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_title"));
        titleView.setText(title);
      }
    }

    initErrorView();
  }

  /**
   * Localizes the text at child index 1 of the error layout, which needs at least two children,
   * and makes a tap on the layout reload the WebView.
   */
  private void initErrorView() {
    View layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_error_layout"));
    if(null == layout) {
      Log.w(TAG, "nm_tos_cpp_error_layout is not found.");
      return;
    }

    final int CHILD_INDEX = 1;

    ViewGroup group = (ViewGroup) layout;
    if(CHILD_INDEX + 1 <= group.getChildCount()) {
      View view = group.getChildAt(CHILD_INDEX);
      if(null != view && view instanceof TextView) {
        if(null != resourceContext) {
          String errorText = "";
          try {
            errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
          }
          catch(Resources.NotFoundException e) {
            e.printStackTrace();
          }

          if(!TextUtils.isEmpty(errorText)) {
            ((TextView) view).setText(errorText);
          }
        }
      }
    }

    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.v(TAG, "errorView click");

        if(null != webView) {
          webView.reload();
        }
      }
    });

    // On re-inflation the new error layout inherits the old one's visibility and enabled state, so
    // an error shown before a rotation stays shown.
    if(null != errorView) {
      layout.setVisibility(errorView.getVisibility());
      layout.setEnabled(errorView.isEnabled());
    }

    errorView = layout;
  }

  /**
   * Compares Locale.getDefault with the configuration's primary locale by toString, for example
   * ko_KR against en_US, and on a mismatch writes the default locale into the configuration and
   * updates the base context's resources. resourceContext then becomes the base context, or from
   * API 25 a context created from that configuration.
   */
  private void modifyResourcesLocale() {
    Locale locale = Locale.getDefault();
    if(null == locale) {
      Log.w(TAG, "Locale.getDefault() is null");
      return;
    }

    Configuration config = activity.getApplicationContext().getResources().getConfiguration();
    if(null == config) {
      Log.w(TAG, "android.content.res.Configuration is null");
      return;
    }

    Locale current = null;
    // From API 24 the first entry of the LocaleList is used; an empty list leaves current null,
    // which becomes an empty name and always forces the update.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList list = config.getLocales();
      if(list.size() > 0)
        current = list.get(0);
    }
    else {
      current = config.locale;
    }

    String currentName = (current == null ? "" : current.toString());
    Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + currentName);

    if(!locale.toString().equals(currentName)) {
      Log.d(TAG, "Set Default Locale.");

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        config.setLocales(new LocaleList(locale));
      }
      else {
        config.locale = locale;
      }
      activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    resourceContext = activity.getBaseContext();
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      resourceContext = activity.getBaseContext().createConfigurationContext(config);
    }
  }

  /**
   * Creates the single WebView with JavaScript, DOM storage and script-opened windows enabled;
   * multiple-window support is on only below API 21, which is where window.open goes through
   * onCreateWindow.
   */
  private void createWebView() {
    webView = new WebView(activity);
    webView.setBackgroundColor(Color.WHITE);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      webSettings.setSupportMultipleWindows(true);
    else
      webSettings.setSupportMultipleWindows(false);

    String version = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
    // Appends two tokens to the default user agent: the common WebView version from TosDataManager
    // and a fixed TermsOfService token.
    String userAgent = webSettings.getUserAgentString() + " CommonWebView/" + version + " TermsOfService/2.2.2.4405.1";
    Log.i(TAG, "UserAgent: " + userAgent);

    webSettings.setUserAgentString(userAgent);
    webSettings.setDomStorageEnabled(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

    CoppaWebViewClient client = new CoppaWebViewClient();
    webView.setWebViewClient(client);
    CoppaWebChromeClient chromeClient = new CoppaWebChromeClient();
    webView.setWebChromeClient(chromeClient);

    // Loading starts before the WebView is in any layout; initViews attaches it afterwards.
    webView.loadUrl(url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Window window = getWindow();
    if(null != window) {
      window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    // Order matters: the WebView must exist before initViews attaches it, and the locale step must
    // run first so resourceContext is set when initViews reads the title and error strings.
    createWebView();
    modifyResourcesLocale();
    initViews();
    calculateSize(window);
  }

  /**
   * These are not Dialog lifecycle overrides; the host must forward its own onResume and onPause
   * here for the WebView to pause and resume.
   */
  public void onResume() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if(null != webView) {
        webView.onResume();
      }
    }
  }

  public void onPause() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if(null != webView) {
        webView.onPause();
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // Reapplies the system UI flags captured in the constructor each time the dialog regains
    // focus.
    if(hasFocus) {
      final Window window = getWindow();
      if(null != window) {
        final View decorView = window.getDecorView();
        if(null != decorView) {
          decorView.setSystemUiVisibility(systemUiVisibility);
        }
      }
    }
  }

  /**
   * Stops and destroys the WebView and drops the activity reference; afterwards the JavaScript
   * dialog and layout callbacks see a null activity and return early.
   */
  @Override
  public void dismiss() {
    if(null != webView) {
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
    activity = null;
    super.dismiss();
  }

  /**
   * Shows the error layout only when the last load reported an error; called when each page
   * finishes and after a configuration change.
   */
  private void setErrorView() {
    if(null != errorView) {
      Log.v(TAG, "isError : " + isError);
      if(isError) errorView.setVisibility(View.VISIBLE);
      else errorView.setVisibility(View.GONE);
    }
    else {
      Log.w(TAG, "errorView is null");
    }
  }

  private class CoppaWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.v(TAG, "onPageStarted : " + url);

      // Clearing the flag on every page start lets a successful reload from the error view hide it
      // again: an error sets isError, the finish shows the view, a tap reloads, start clears the
      // flag, and the next finish hides it.
      isError = false;

      super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.v(TAG, "shouldOverrideUrlLoading : " + url);

      isError = false;

      // Returning true stops the WebView from loading the URL itself; that happens whenever
      // checkUrlLoading consumed it.
      return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Log.v(TAG, "onReceivedError : " + description);

      // This is the only error hook overridden, so only errors reported through this callback set
      // the flag.
      isError = true;

      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.v(TAG, "onPageFinished : " + url);

      setErrorView();

      super.onPageFinished(view, url);
    }
  }

  private class CoppaWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      if(null == activity) {
        Log.w(TAG, "onJsAlert. activity is null");
        result.cancel();
        return true;
      }

      if(activity.isFinishing()) {
        Log.w(TAG, "onJsAlert. activity is finishing");
        result.cancel();
        return true;
      }

      new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok,
          new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.confirm();
            }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            result.cancel();
          }
        })
        .create()
        .show();

      return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
      if(null == activity) {
        Log.w(TAG, "onJsConfirm. activity is null");
        result.cancel();
        return true;
      }

      if(activity.isFinishing()) {
        Log.w(TAG, "onJsConfirm. activity is finishing");
        result.cancel();
        return true;
      }

      new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok,
          new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.confirm();
            }
          })
        .setNegativeButton(android.R.string.cancel,
          new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.cancel();
            }
          })
        .setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              result.cancel();
            }
          })
        .create()
        .show();

      return true;
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      Log.v(TAG, "onCreateWindow");

      WebView newWebView = new WebView(activity);
      newWebView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          if(null != currentWebView) {
            if(!checkUrlLoading(currentWebView, url)) {
              currentWebView.loadUrl(url);
            }
          }

          if(null != view) {
            view.stopLoading();
          }
        }
      });

      if(null != resultMsg) {
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        if(null != transport) {
          transport.setWebView(newWebView);
        }

        // Delivering the message hands newWebView back to the engine so the popup navigation
        // proceeds into it.
        resultMsg.sendToTarget();
      }

      return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      Log.v(TAG, "onReceivedTitle. title: " + title);
    }
  }

  /**
   * Compares the host of the page currently shown with the dialog's initial URL; this gates the
   * /reward and /paste actions.
   */
  private boolean isSamePageHost(WebView view) {
    return Utils.isSameHost(view.getUrl(), ChildrenPrivacyProtectionEmail.this.url);
  }

  /**
   * Returns true when the URL was consumed here and must not be loaded, false to let the WebView
   * load it. Empty URLs, URLs without a scheme and unmatched schemes such as https return false.
   */
  private boolean checkUrlLoading(WebView view, String url) {
    Log.v(TAG, "checkUrlLoading : " + url);

    if(TextUtils.isEmpty(url)) {
      Log.w(TAG, "url is null or empty.");
      return false;
    }

    final Uri urlUri = Uri.parse(url);

    if(null == urlUri) {
      Log.w(TAG, "Uri.parse(url) is null.");
      return false;
    }

    String scheme = urlUri.getScheme();
    String host = urlUri.getHost();
    String path = urlUri.getPath();

    Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

    if(TextUtils.isEmpty(scheme)) {
      Log.d(TAG, "scheme is null of empty.");
      return false;
    }

    // Every URL in the deep-link scheme is consumed, even with a missing host, a missing path or
    // an unknown path, so none of them ever reaches the WebView.
    if(scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
      if(TextUtils.isEmpty(host)) {
        Log.w(TAG, "host is null or empty");
        return true;
      }

      if(host.equalsIgnoreCase("nmwebview")) {
        if(TextUtils.isEmpty(path)) {
          Log.w(TAG, "path is null or empty");
          return true;
        }

        switch(path) {
          case "/reward":
            // Allowed only from the initial host; after onRewarded an optional callback runs, for
            // example callback=done loads javascript:done().
            if(!isSamePageHost(view)) {
              Log.w(TAG, "/reward is not allowed for this page");
              return true;
            }

            if(null != listener) {
              listener.onRewarded();
            }

            String callback = urlUri.getQueryParameter("callback");
            if(!TextUtils.isEmpty(callback)) {
              view.loadUrl("javascript:" + callback + "()");
            }
            break;
          case "/paste": {
            String paste = urlUri.getQueryParameter("callback");

            if(!isSamePageHost(view)) {
              Log.w(TAG, "/paste is not allowed for this page");
              return true;
            }

            // The host check runs before the clipboard is read, so pages from other hosts never
            // get clipboard contents.
            String clipData = Utils.getClipData(activity);

            Log.v(TAG, "/paste callback: " + paste);

            if(TextUtils.isEmpty(paste) || TextUtils.isEmpty(clipData)) {
              Log.w(TAG, "clipData is null or empty");
            }
            else {
              // clipboard text is passed as a quoted JS string literal
              view.loadUrl("javascript:" + paste + "(" + JSONObject.quote(clipData) + ")");
            }
          }
          break;
          case "/show": {
            // Hands the url query parameter to TosDeepLinkManager as a deep link.
            String showUrl = urlUri.getQueryParameter("url");
            Log.d(TAG, "/show url:" + showUrl);

            if(TextUtils.isEmpty(showUrl)) {
              Log.d(TAG, "/show url is null or empty");
              return true;
            }

            Uri uri = Uri.parse(showUrl);
            TosDeepLinkManager.startDeepLink(uri);
          }
          break;
          case "/run": {
            String gameCode = urlUri.getQueryParameter("gamecode");
            Log.d(TAG, "/run gameCode:" + gameCode);

            if(TextUtils.isEmpty(gameCode)) {
              Log.d(TAG, "/run gameCode is null or empty");
              return true;
            }

            // Asks DialogUtility to run or install the game named by gamecode, using the session's
            // gameInfoUrl.
            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");

            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
          }
          break;
          case "/purchase": {
            String code = urlUri.getQueryParameter("productCode");

            if(TextUtils.isEmpty(code)) {
              Log.d(TAG, "/purchase productCode is null or empty");
              return true;
            }

            // The product code and this dialog's trackingId form the purchase deep link.
            Uri deepLinkUri = TosDeepLinkManager.getPurchaseUri(trackingId, code);
            TosDeepLinkManager.startDeepLink(deepLinkUri);
          }
          break;
          case "/sendlog": {
            String logId = urlUri.getQueryParameter("logId");
            String logDetailId = urlUri.getQueryParameter("logDetailId");
            String json = urlUri.getQueryParameter("logDes");

            // logId and logDetailId must parse as integers and logDes as a JSON object; for
            // example logId=abc throws NumberFormatException, which goes to
            // onReportHandledException and nothing is sent.
            try {
              TosLog.send(Integer.parseInt(logId), Integer.parseInt(logDetailId), Utils.toMap(new JSONObject(json)));
            }
            catch(NumberFormatException e) {
              if(null != listener) {
                listener.onReportHandledException(e);
              }
            }
            catch(JSONException e) {
              if(null != listener) {
                listener.onReportHandledException(e);
              }
            }
            catch(NullPointerException e) {
              if(null != listener) {
                listener.onReportHandledException(e);
              }
            }

          }
          break;
          case "/coppa": {
            String status = urlUri.getQueryParameter("status");

            if(TextUtils.isEmpty(status)) {
              Log.d(TAG, "[COPPA] DeepLink /coppa status null or empty");
              if(null != listener) {
                listener.onReportPlatformLog("[COPPA] DeepLink /coppa status null or empty", -5103005);
              }
              return true;
            }
            try {
              // Only status 4 closes the dialog, calling onClosed before dismiss; another number
              // such as 2 is reported as a platform log, and a non-numeric value goes to
              // onReportHandledException.
              if(Integer.parseInt(status) == 4) {
                if(null != listener) {
                  listener.onClosed();
                }

                dismiss();
              }
              else {
                Log.d(TAG, "[COPPA] DeepLink /coppa status is not Child And Agreed");
                if(null != listener) {
                  listener.onReportPlatformLog("[COPPA] DeepLink /coppa status is not Child And Agreed", -5103006);
                }
              }
            }
            catch(NumberFormatException e) {
              if(null != listener) {
                listener.onReportHandledException(e);
              }
            }
          }
          break;
          default:
            Log.w(TAG, "undefined path.");
            break;
        }
      }
      else if(host.equalsIgnoreCase("app.event.manager")) {
        // Any other path on this host is forwarded whole as a deep link, and the dialog then
        // reports closing and dismisses.
        TosDeepLinkManager.startDeepLink(urlUri);

        if(null != listener) {
          listener.onClosed();
        }
        dismiss();
      }
      else {
        // Other hosts get a close marker and a callback name appended before being launched; the
        // callback falls back to "termsofservice" when TermsOfService has none.
        Uri uri = TosDeepLinkManager.appendClose(url);
        String callback = TermsOfService.getInstance().getCallback();
        callback = (TextUtils.isEmpty(callback)) ? "termsofservice" : callback;
        uri = TosDeepLinkManager.appendCallback(uri.toString(), callback);
        TosDeepLinkManager.startDeepLink(uri);
      }

      return true;
    }
    else if(scheme.equalsIgnoreCase("intent")) {
      Intent intent = null;
      try {
        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        // Clearing the component and selector and adding BROWSABLE means the intent is resolved
        // only through its action, data and categories rather than naming a target component.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
          intent.setSelector(null);
        }
        activity.startActivity(intent);
      }
      catch(URISyntaxException e) {
        e.printStackTrace();
      }
      catch(ActivityNotFoundException e) {
        e.printStackTrace();

        // When nothing can handle the intent, a browser_fallback_url is loaded in the WebView;
        // otherwise, if a package is named, its market: details page is opened. A malformed intent
        // URL is just logged; every path returns true.
        if(null != intent) {
          String fallbackUrl = intent.getStringExtra("browser_fallback_url");
          if(!TextUtils.isEmpty(fallbackUrl)) {
            view.loadUrl(fallbackUrl);
            return true;
          }

          String pName = intent.getPackage();
          if(!TextUtils.isEmpty(pName)) {
            try {
              activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName)));
            }
            catch(ActivityNotFoundException marketException) {
              marketException.printStackTrace();
            }
            return true;
          }
        }
      }
      return true;
    }
    else if(scheme.equalsIgnoreCase("market")) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
        activity.startActivity(intent);
      }
      catch(ActivityNotFoundException e) {
        e.printStackTrace();
      }
      // market: links are always consumed, whether or not an app can open them.
      return true;
    }

    // Any other scheme, including http and https, is left to the WebView.
    return false;
  }
}
