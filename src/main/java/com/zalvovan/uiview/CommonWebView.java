/*
 * Shows a web page in a full-screen dialog for a single shared plugin instance, started either by
 * the static show methods or by deep links with the paths /show, /close and /callback. The static
 * show checks for an activity and for a stored per-URL value equal to today's date before doing
 * anything else. It then wraps the caller's listener, stores the wrapper in savedListener, and
 * hands it to showDialog. showDialog works on the main thread: it sets the session cookies,
 * dismisses any dialog still showing for the same activity, and opens a new one. The host's
 * resume, pause, configuration and destroy calls reach the dialog only while it is showing, and
 * onCreatedSession reports VERSION once each time it differs from the stored version.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink {

	/**
	 * Set by setLocation to the last uiviewId the host passes; the location argument is not kept
	 * anywhere.
	 */
	public static int COMMON_WEBVIEW;

	public static final String VERSION = "1.4.2.4007.6";

	private static final String TAG = CommonWebView.class.getName();

	/**
	 * The dialog most recently created by showDialog; it stays referenced after it closes, so
	 * getUrl and the isShowing checks keep reading it until the next show replaces it.
	 */
	private CommonWebViewDialog commonWebViewDialog;

	/**
	 * Callback parameter of the last /show deep link; cleared by /close, by the deep-link
	 * listener's onClosed and by the static show wrapper's onClosed.
	 */
	private String callbackKit;

	/**
	 * Wrapper listener from the static show; the /callback deep link calls its onClosed, which
	 * also sets this field back to null.
	 */
	private UIView.UIViewListener savedListener;

	@Override
	public void setLocation(int uiviewId, int location) {
		COMMON_WEBVIEW = uiviewId;
	}

	@Override
	public void show(int uiviewId, @Nullable final UIView.UIViewListener listener) {
		// The id-based show has no URL to load, so it only logs and reports onFailed.
		Log.w(TAG, "Cannot know url to load");
		Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
		if (listener != null) {
			listener.onFailed();
		}
	}

	@Override
	public void close() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.close();
		}
	}

	@Override
	public void onCreatedSession() {
		// isNewVersion also writes VERSION to storage, so the report goes out once per version
		// change and not on every session.
		if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			String gameCode = ConfigurationImpl.getInstance().getGameCode();
			WebViewLog.Companion.sendNewVersion("CommonWebView", VERSION, gameCode);
		}
	}

	@Override
	public void onInitializedSession() {

	}

	@Override
	public void onSignedSession() {

	}

	@Override
	public void onUpdatedSession(int flag) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void onResume() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.onResume();
		}
	}

	@Override
	public void onPause() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.onPause();
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.close();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.onConfigurationChanged();
		}
	}

	/**
	 * The message is the unexpected-error text with the given code appended in square brackets. If
	 * a string lookup throws NotFoundException, no dialog is shown and only the stack trace is
	 * printed.
	 */
	private void showAlertDialog(Activity activity, String resultCode) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			String unexpectedError = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_unexpected_error"));
			String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_confirm"));

			builder.setMessage(unexpectedError + " [" + resultCode + "]");
			builder.setPositiveButton(confirm, null);
			builder.create().show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeepLink(Uri uri) {
		Log.d(TAG, "onDeepLink: " + uri);

		final Activity activity = com.zalvovan.core.ActivityManager.getInstance().getActivity();
		// With no activity there is nothing to host an alert on, so this case returns silently.
		if (activity == null) {
			Log.w(TAG, "activity is null");
			return;
		}

		if (uri == null) {
			Log.w(TAG, "onDeepLink: uri is null");
			showAlertDialog(activity, "-5010100");
			return;
		}

		String path = uri.getPath();
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or empty.");
			showAlertDialog(activity, "-5010101");
			return;
		}

		// Matching is on the exact path, leading slash included; for example a URI whose path is
		// /show takes the first case, and /Show falls through to the alert.
		switch (path) {
			case "/show":
				final String url = uri.getQueryParameter("url");
				final String callback = uri.getQueryParameter("callback");
				final String close = uri.getQueryParameter("close");
				Log.d(TAG, "/show url: " + url + ", callback: " + callback + ", close: " + close);
				if (TextUtils.isEmpty(url)) {
					Log.w(TAG, "url is null or empty.");
					showAlertDialog(activity, "-5011002");
					return;
				}

				// Stored before the dialog exists, so getCallback returns it while the page is
				// loading.
				callbackKit = callback;

				// The close deep link starts right away, before the dialog is even posted.
				if (!TextUtils.isEmpty(close)) {
					Log.d(TAG, "start close deeplink.");
					CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCloseUri(close));
				}

				// Unlike the static show, this listener is never stored in savedListener, so
				// /callback does not reach it.
				UIView.UIViewListener listener = new UIView.UIViewListener() {
					@Override
					public void onOpened() {
						Log.d(TAG, "onDeepLink CommonWebView Opened");
					}

					@Override
					public void onClosed() {
						Log.d(TAG, "onDeepLink CommonWebView Closed");
						// Uses the captured callback rather than callbackKit, so a later /show
						// that overwrites the field does not change what this dialog fires on
						// close.
						if (!TextUtils.isEmpty(callback)) {
							Log.d(TAG, "start callback deeplink.");
							CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getCallbackUri(callback));
						}
						callbackKit = null;
					}

					@Override
					public void onFailed() {
						Log.d(TAG, "onDeepLink CommonWebView Failed");
					}

					@Override
					public void onRewarded() {
						Log.d(TAG, "onDeepLink CommonWebView Rewarded");
						CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getRewardedUri());
					}
				};

				CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
				// This path skips the not-shown-today check that the static show applies.
				showDialog(activity, url, configuration, listener);

				break;
			case "/close":
				// Dismisses whatever dialog is referenced, whether it is showing or not.
				if (commonWebViewDialog != null) {
					commonWebViewDialog.dismiss();
				}
				callbackKit = null;
				break;
			case "/callback":
				// Reaches only the wrapper from the latest static show. Its onClosed clears
				// savedListener, so a second /callback does nothing.
				if (savedListener != null) {
					savedListener.onClosed();
				}
				break;
			default:
				Log.w(TAG, "undefined path.");
				showAlertDialog(activity, "-5010102");
				break;
		}
	}

	public String getCallback() {
		return callbackKit;
	}

	/** The URL that the last web view was shown with, or null before any is shown. */
	public String getUrl() {
		return commonWebViewDialog == null ? null : commonWebViewDialog.getUrl();
	}

	public static void show(String url, UIViewListener listener) {
		String text = "Parameters\n";
		text += "url : " + url + "\n";
		text += "listener : " + listener;
		Log.APICalled("void CommonWebView.show()", text);
		Log.d(TAG, text);
		// Same as the three-argument show, using a default configuration.
		CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
		show(url, configuration, listener);
	}

	/**
	 * Shows Common WebView with url.
	 *
	 * @param url           Common WebView url
	 * @param configuration Common WebView configuration
	 * @param uiViewListener Common WebView display status(e.g. show, closed, rewarded)
	 */
	public static void show(final String url, final CommonWebViewConfiguration configuration, final UIViewListener uiViewListener) {
		String text = "Parameters\n";
		text += "url : " + url + "\n";
		text += "configuration : " + configuration + "\n";
		text += "listener : " + uiViewListener;
		Log.APICalled("void CommonWebView.show()", text);
		Log.d(TAG, text);

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.w(TAG, "activity is null");
			// The listener still hears onFailed when there is no activity, so callers are not left
			// waiting.
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		// A stored value for this URL that equals today's date as a yyyyMMdd string in the default
		// locale means the page is suppressed for today; the caller gets onClosed instead of
		// onOpened.
		String transactions = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		if (transactions.equals(today)) {
			Log.i(TAG, "Not Show Today");
			if (uiViewListener != null) {
				uiViewListener.onClosed();
			}
			return;
		}

		UIViewListener listener = new UIViewListener() {
			@Override
			public void onOpened() {
				if (uiViewListener != null) {
					uiViewListener.onOpened();
				}
			}

			// Clears the shared deep-link state before forwarding, so getCallback returns null
			// once the page has closed.
			@Override
			public void onClosed() {
				getInstance().savedListener = null;
				getInstance().callbackKit = null;
				if (uiViewListener != null) {
					uiViewListener.onClosed();
				}
			}

			@Override
			public void onFailed() {
				if (uiViewListener != null) {
					uiViewListener.onFailed();
				}
			}

			@Override
			public void onRewarded() {
				if (uiViewListener != null) {
					uiViewListener.onRewarded();
				}
			}
		};

		// Set before the dialog is posted, so a /callback that arrives before the dialog appears
		// can still close the flow.
		getInstance().savedListener = listener;
		getInstance().showDialog(activity, url, configuration, listener);
	}

	private void showDialog(final Activity activity, final String url, final CommonWebViewConfiguration configuration, final UIViewListener uiViewListener) {
		// Posting to the main looper lets show be called from any thread. Because of this, the
		// dialog does not exist yet when show returns.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				int theme;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					theme = android.R.style.Theme_Material_NoActionBar;
				} else {
					theme = android.R.style.Theme_Translucent_NoTitleBar;
				}

				// Cookies are set before the dialog is constructed, so the page load can see them.
				Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
				CookieUtil.INSTANCE.setZalvovanCookies(activity, cookies);

				CommonWebView plugin = getInstance();
				// The replaced dialog is dismissed without its onClosed, which would clear the state this show has set.
				if (plugin.commonWebViewDialog != null && plugin.commonWebViewDialog.isShowing()
						&& plugin.commonWebViewDialog.getOwnerActivity() == activity) {
					plugin.commonWebViewDialog.dismiss();
				}
				plugin.commonWebViewDialog = new CommonWebViewDialog(activity, theme, url, configuration, uiViewListener);
				plugin.commonWebViewDialog.setOwnerActivity(activity);
				// The window is made non-focusable only while show runs and gets focus back right
				// after.
				plugin.commonWebViewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				plugin.commonWebViewDialog.show();
				plugin.commonWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				// Runs on the main thread after show(), which is after the dialog has replaced any
				// earlier one.
				if (uiViewListener != null) {
					uiViewListener.onOpened();
				}
			}
		});
	}

	/**
	 * Returns true only when the stored version differs from VERSION, and then stores VERSION; the
	 * first call after a change returns true and later calls return false.
	 */
	boolean isNewVersion(Context context) {
		String saved = CommonWebViewDataManager.getVersion(context);
		if (!saved.equals(VERSION)) {
			CommonWebViewDataManager.setVersion(context, VERSION);
			return true;
		}

		return false;
	}

	/**
	 * The holder class is initialized on the first getInstance call, and class loading creates the
	 * single instance lazily and only once.
	 */
	private static class CommonWebViewHolder {
		static final CommonWebView instance = new CommonWebView();
	}

	private CommonWebView() {
		// The version log is written once, when the single instance is created.
		String text = String.format("[Plug-in Version] CommonWebView : %s", VERSION);
		android.util.Log.i(TAG, text);
	}

	public static CommonWebView getInstance() {
		return CommonWebViewHolder.instance;
	}
}
