/*
 * Singleton UI kit that shows terms-related dialogs by UI view id and answers deep links from
 * other kits. show and the /show link both go through showView. On the main thread, showView skips
 * an agreement the current player has already made, builds the dialog for the id from a gateway
 * page URL, and reports opened, closed or failed to a listener. The dialog on screen is kept in a
 * field that close, the lifecycle calls and the dismiss listener act on. callbackKit and
 * shownLevel carry state from a /show link to the answers sent when that view closes.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The terms-of-service kit (UI view ids 11001-11099, deep-link host "termsofservice"): the terms agreement (also in
 * the Korean form with the push consent), the location-info agreement, the children's privacy page and the buy-limit
 * page that in-app purchases pass through. Its pages lie under the gateway constants "termsOfServiceUrl" ({url}/terms,
 * /personal, /lbs/terms, /lbs/personal, /coppa) and "buyLimitUrl" (absent: the game has no buy limit).
 */
public class TermsOfService implements IUIView, IDeepLink {
	private static final String TAG = TermsOfService.class.getName();

	/**
	 * These ids are what show and the /show link's location parameter accept; any other id makes
	 * createDialog return null, so the listener is told the view failed.
	 */
	public static final int TERMS_OF_SERVICE = 11001;
	public static final int LOCATION_INFO = 11002;
	public static final int CHILDREN_PRIVACY_PROTECTION = 11003;
	public static final int BUY_LIMIT = 11004;
	public static final int TERMS_OF_SERVICE_KR = 11005;

	/** The buy-limit page's title while its page fails to load. */
	public static final String ERROR_TITLE = "Error";

	/**
	 * Compared with the stored version in onCreatedSession, so the new-version log is sent only
	 * when the version changes.
	 */
	private static final String VERSION = "2.2.2.4405.1";

	/**
	 * Dialog work is posted to the main thread, because Android dialogs must be created and shown
	 * there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the dialog on screen, or null. The dismiss listener clears it only if it still holds
	 * the same dialog, so a newer dialog is not lost when an older one closes.
	 */
	private Dialog dialog;
	/**
	 * Set by /show and cleared by /close or by the shown view's closing; while it is set, that
	 * closing sends the callback link to the named kit.
	 */
	private String callbackKit;
	/** The level that the buy-limit page gave in the showing that a deep link asked for, else -1. */
	private int shownLevel = -1;

	/**
	 * Holder idiom: the instance is made the first time getInstance runs, and class initialization
	 * guarantees this happens only once, even across threads.
	 */
	private static class TermsOfServiceHolder {
		static final TermsOfService instance = new TermsOfService();
	}

	private TermsOfService() {
		android.util.Log.i(TAG, "[Plug-in Version] TermsOfService : " + VERSION);
	}

	public static TermsOfService getInstance() {
		return TermsOfServiceHolder.instance;
	}

	/** The kit that the view shown from a deep link calls back when it closes. */
	public String getCallback() {
		return callbackKit;
	}

	/** The UI view ids are this kit's constants. */
	@Override
	public void setLocation(int uiviewId, int options) {
	}

	/**
	 * Shows the view of that id. An agreement already kept (terms, location info) closes at once; an unknown id, a
	 * missing page constant or no activity fails.
	 */
	@Override
	public void show(int location, @Nullable UIView.UIViewListener listener) {
		Log.APICalled("void TermsOfService.show()", "location : " + location);
		showView(location, listener);
	}

	private void showView(final int location, @Nullable final UIView.UIViewListener listener) {
		// The activity is read on the calling thread before the post, so the runnable uses the
		// activity that was current at the time of the call.
		final Activity activity = ActivityManager.getInstance().getActivity();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the runnable, because the activity may finish between the
				// call and the run.
				if (activity == null || activity.isFinishing()) {
					Log.w(TAG, "activity is null or finishing");
					if (listener != null) listener.onFailed();
					return;
				}
				Context context = activity.getApplicationContext();
				String playerID = SessionImpl.getInstance().getPlayerID();
				// Terms in either form count as agreed when the auth data says they were shown to
				// this player, and location info counts as agreed when the local LBS agreement is
				// kept. In that case nothing is shown, and the listener gets onClosed without
				// onOpened.
				if (((location == TERMS_OF_SERVICE || location == TERMS_OF_SERVICE_KR)
						&& AuthDataManager.INSTANCE.getShownTermsOfService(context, playerID))
						|| (location == LOCATION_INFO && TosDataManager.getLocalLBSAgreement(context, playerID))) {
					Log.i(TAG, "already agreed: " + location);
					if (listener != null) listener.onClosed();
					return;
				}
				// null for an unknown id or a missing page constant.
				final Dialog created = createDialog(activity, location, listener);
				if (created == null) {
					if (listener != null) listener.onFailed();
					return;
				}
				// The dismiss listener is set before show, so every way of closing the dialog (the
				// back key, close, or the page itself) reaches the listener's onClosed.
				created.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dismissed) {
						if (dialog == created) dialog = null;
						if (listener != null) listener.onClosed();
					}
				});
				dialog = created;
				created.show();
				// onOpened is reported right after show, before the page has loaded.
				if (listener != null) listener.onOpened();
			}
		});
	}

	private Dialog createDialog(Activity activity, int location, @Nullable UIView.UIViewListener listener) {
		int theme = android.R.style.Theme_Material_NoActionBar;
		// Only the buy-limit page uses its own constant, and every other id reads the terms
		// constant. An unknown id therefore fails here when that constant is empty, and reaches
		// the default case otherwise.
		String pages = SessionImpl.getInstance().getUrl(location == BUY_LIMIT ? "buyLimitUrl" : "termsOfServiceUrl");
		if (TextUtils.isEmpty(pages)) {
			Log.w(TAG, "no page for location " + location);
			return null;
		}
		switch (location) {
			case TERMS_OF_SERVICE:
				return new TermsOfServiceDialog(activity, page(pages, "terms"), page(pages, "personal"), location, theme);
			case LOCATION_INFO:
				return new TermsOfServiceDialog(activity, page(pages, "lbs/terms"), page(pages, "lbs/personal"), location, theme);
			case TERMS_OF_SERVICE_KR:
				return new TermsOfServiceKrDialog(activity, page(pages, "terms"), page(pages, "personal"), theme);
			case CHILDREN_PRIVACY_PROTECTION:
				// Only the children's privacy and buy-limit pages get a PageListener, which stores
				// buy-limit answers and forwards rewards to the view's listener.
				return new ChildrenPrivacyProtectionEmail(activity, page(pages, "coppa"), theme, new PageListener(listener));
			case BUY_LIMIT:
				// The buy-limit page is the gateway URL itself, with no path added.
				return new BuyLimitDialog(activity, page(pages, null), theme, new PageListener(listener));
			default:
				Log.w(TAG, "not defined location: " + location);
				return null;
		}
	}

	/** {pages}/{path}?gameCode&playerId */
	private static String page(String pages, @Nullable String path) {
		// Example: pages "{url}", path "lbs/terms", game code "g1" and player "p1" give
		// "{url}/lbs/terms?gameCode=g1&playerId=p1"; appendEncodedPath leaves the "/" inside the
		// path unescaped.
		Uri.Builder builder = Uri.parse(pages).buildUpon();
		if (path != null) builder.appendEncodedPath(path);
		return builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode())
				.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID()).build().toString();
	}

	/** The web pages' answers; the view's listener hears of its closing from the dialog's dismissal. */
	private static class PageListener implements BuyLimitDialog.Listener, ChildrenPrivacyProtectionEmail.Listener {
		private final UIView.UIViewListener listener;

		PageListener(@Nullable UIView.UIViewListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceived(int level, long expire) {
			Context context = ActivityManager.getInstance().getApplicationContext();
			String playerID = SessionImpl.getInstance().getPlayerID();
			// The level and its expiry time in milliseconds are kept per player; buyLimitLevel
			// ignores the level once that time has passed.
			TosDataManager.setBuyLimitLevel(context, playerID, level);
			TosDataManager.setBuyLimitExpire(context, playerID, expire);
			// Written on the singleton so that the /show answer can report viewState=1 together
			// with this level.
			getInstance().shownLevel = level;
		}

		@Override
		public void onClosed() {
		}

		@Override
		public void onRewarded() {
			if (listener != null) listener.onRewarded();
		}

		@Override
		public void onReportHandledException(Exception e) {
			Log.w(TAG, "page: " + e);
		}

		@Override
		public void onReportPlatformLog(String message, int errorCode) {
			Log.w(TAG, "page: " + message + " [" + errorCode + "]");
		}
	}

	/** The player's buy-limit level while it has not expired, else -1 (the buy-limit page must ask it). */
	private static int buyLimitLevel() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		String playerID = SessionImpl.getInstance().getPlayerID();
		// Example: an expiry of 5000 at time 6000 gives -1, while at time 4000 the stored level is
		// returned.
		if (TosDataManager.getBuyLimitExpire(context, playerID) <= System.currentTimeMillis()) {
			return -1;
		}
		return TosDataManager.getBuyLimitLevel(context, playerID);
	}

	/**
	 * Deeplink
	 *
	 * <pre>
	 * /show?location={location}&callback={kit}&close={kit}[&showResult={kit}]
	 *     showResult: answered with {kit}/showResult?...&location&viewState=1|0&level (1: the page gave a level)
	 * /buylimit/isshow?host={kit}&...   answered with {kit}/buylimit/isshow?...&result=true|false (the game has a buy limit)
	 * /buylimit/level?host={kit}&...    answered with {kit}/buylimit/level?...&result={level, or -1 when none is kept}
	 * /close, /callback
	 * </pre>
	 */
	@Override
	public void onDeepLink(final Uri uri) {
		Log.d(TAG, "onDeepLink: " + uri);
		// A null link, or one with no path, is logged and ignored.
		String path = uri == null ? null : uri.getPath();
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or empty.");
			return;
		}
		switch (path) {
			case "/show":
				showFromDeepLink(uri);
				break;
			case "/close":
				// Cleared before close, so the dismissal that follows does not send the callback
				// link.
				callbackKit = null;
				close();
				break;
			case "/callback":
				Log.d(TAG, "called back");
				break;
			case "/buylimit/isshow":
				// true when the game has a buy-limit page constant.
				boolean hasBuyLimit = !TextUtils.isEmpty(SessionImpl.getInstance().getUrl("buyLimitUrl"));
				answer(uri, uri.getQueryParameter("host"), path, "result", String.valueOf(hasBuyLimit));
				break;
			case "/buylimit/level":
				answer(uri, uri.getQueryParameter("host"), path, "result", String.valueOf(buyLimitLevel()));
				break;
			default:
				Log.w(TAG, "undefined path.");
				break;
		}
	}

	private void showFromDeepLink(final Uri uri) {
		String close = uri.getQueryParameter("close");
		final String showResult = uri.getQueryParameter("showResult");
		// Kept in a field instead of a local, so that a /close arriving later can cancel the
		// callback before the view closes.
		callbackKit = uri.getQueryParameter("callback");
		// Reset so that a level from an earlier showing is not reported for this one.
		shownLevel = -1;
		if (!TextUtils.isEmpty(close)) {
			// The close link to that kit is sent before this view is shown.
			TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getCloseUri(close));
		}
		int location;
		try {
			location = Integer.parseInt(uri.getQueryParameter("location"));
		} catch (NumberFormatException e) {
			Log.w(TAG, "wrong location.");
			// A missing or non-numeric location becomes 0. createDialog rejects 0, so the listener
			// fails and only the showResult answer is sent.
			location = 0;
		}
		final String shown = String.valueOf(location);
		showView(location, new UIView.UIViewListener() {
			@Override
			public void onOpened() {
			}

			@Override
			public void onClosed() {
				if (!TextUtils.isEmpty(callbackKit)) {
					TosDeepLinkManager.startDeepLink(TosDeepLinkManager.getCallbackUri(callbackKit));
				}
				callbackKit = null;
				answerShow();
			}

			@Override
			public void onFailed() {
				answerShow();
			}

			private void answerShow() {
				if (!TextUtils.isEmpty(showResult)) {
					// Example: if the page gave level 2, the answer carries viewState=1&level=2;
					// if no level was given, it carries viewState=0&level=-1.
					int level = shownLevel;
					answer(uri, showResult, "/showResult", "location", shown, "viewState", level >= 0 ? "1" : "0",
							"level", String.valueOf(level));
				}
			}
		});
	}

	/**
	 * Sends nm{gameCode}://{kit}{path}?{the link's query without host, showResult and the answered keys}&{answered keys}.
	 */
	private static void answer(Uri link, String kit, String path, String... keysAndValues) {
		// Without a kit to address there is no link to build, so nothing is sent.
		if (TextUtils.isEmpty(kit)) {
			Log.w(TAG, "no kit to answer: " + link);
			return;
		}
		// host and showResult only name the kit to answer, so they are not echoed back; the
		// answered keys are also dropped so that each appears once, with its new value.
		Set<String> dropped = new HashSet<>(Arrays.asList("host", "showResult"));
		for (int i = 0; i < keysAndValues.length; i += 2) dropped.add(keysAndValues[i]);
		Uri.Builder builder = new Uri.Builder().scheme(TosDeepLinkManager.getScheme()).authority(kit).path(path);
		for (String key : link.getQueryParameterNames()) {
			if (dropped.contains(key)) continue;
			// A repeated key keeps all of its values, in their original order.
			for (String value : link.getQueryParameters(key)) builder.appendQueryParameter(key, value);
		}
		// keysAndValues is read in pairs: key, then value. Example: /buylimit/level?host=shop&id=7
		// answered with level 3 gives {scheme}://shop/buylimit/level?id=7&result=3.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			builder.appendQueryParameter(keysAndValues[i], keysAndValues[i + 1]);
		}
		TosDeepLinkManager.startDeepLink(builder.build());
	}

	@Override
	public void close() {
		// Does nothing when no dialog is showing. Dismissing runs the dismiss listener, which
		// clears the field and reports onClosed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** Keeps this kit's version; from version 2 on, in-app purchases ask the buy limit first. */
	@Override
	public void onCreatedSession() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		// Sends the version log only when the stored version differs, then stores the current
		// version.
		if (!VERSION.equals(TosDataManager.getVersion(context))) {
			TosDataManager.setVersion(context, VERSION);
			WebViewLog.Companion.sendNewVersion("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
		}
	}

	@Override
	public void onInitializedSession() {
	}

	@Override
	public void onUpdatedSession(int actionCode) {
	}

	@Override
	public void onResume() {
		// Only these dialog types receive resume and pause; a TermsOfServiceKrDialog gets only
		// configuration changes.
		if (dialog instanceof TermsOfServiceDialog) ((TermsOfServiceDialog) dialog).onResume();
		if (dialog instanceof BuyLimitDialog) ((BuyLimitDialog) dialog).onResume();
		if (dialog instanceof ChildrenPrivacyProtectionEmail) ((ChildrenPrivacyProtectionEmail) dialog).onResume();
	}

	@Override
	public void onPause() {
		if (dialog instanceof TermsOfServiceDialog) ((TermsOfServiceDialog) dialog).onPause();
		if (dialog instanceof BuyLimitDialog) ((BuyLimitDialog) dialog).onPause();
		if (dialog instanceof ChildrenPrivacyProtectionEmail) ((ChildrenPrivacyProtectionEmail) dialog).onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (dialog instanceof TermsOfServiceDialog) ((TermsOfServiceDialog) dialog).onConfigurationChanged();
		if (dialog instanceof TermsOfServiceKrDialog) ((TermsOfServiceKrDialog) dialog).onConfigurationChanged();
		if (dialog instanceof BuyLimitDialog) ((BuyLimitDialog) dialog).onConfigurationChanged();
		if (dialog instanceof ChildrenPrivacyProtectionEmail) ((ChildrenPrivacyProtectionEmail) dialog).onConfigurationChanged();
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		// Dismisses any open dialog, which also reports onClosed to that dialog's listener.
		close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
