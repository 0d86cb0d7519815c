/*
 * Builds and launches deep links in the game's scheme, "nm" followed by the game code read from
 * ConfigurationImpl on every call. startDeepLink routes a link: one in that scheme goes back into
 * the SDK through ActivityManager.onNewIntent, and any other is started as an activity. The
 * builders make the close, callback, reward and purchase links, and add close or callback
 * parameters to a page URL. All members are static and keep no state.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

/**
 * Deep links of the stand-alone kits (nm{gameCode}://{kit}/{path}), in the forms the web-view kit's WebViewDeepLinkUtil
 * builds them. A link in the game's own scheme goes to ActivityManager.onNewIntent, any other is started as an activity.
 * The close and callback kit name is "commonwebview" here; GameReviewDeepLinkManager passes its own.
 */
public class CommonWebViewDeepLinkManager {
	private static final String TAG = CommonWebViewDeepLinkManager.class.getName();
	private static final String KIT_NAME = "commonwebview";
	private static final String HOST_APP_EVENT = "app.event.manager";

	public static String getScheme() {
		// With a game code of 123 this gives "nm123", the scheme that startDeepLink and the
		// builders below share.
		return "nm" + ConfigurationImpl.getInstance().getGameCode();
	}

	public static void startDeepLink(Uri uri) {
		Log.v(TAG, "deeplink : " + uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// equalsIgnoreCase is false for a link with no scheme, so such a link is started as an
		// activity.
		if (getScheme().equalsIgnoreCase(uri.getScheme())) {
			ActivityManager.getInstance().onNewIntent(intent);
			return;
		}
		Context context = ActivityManager.getInstance().getActivity();
		// With no current activity the application context is used, so the intent needs a new
		// task.
		if (context == null) {
			context = ActivityManager.getInstance().getApplicationContext();
		}
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity throws unless
			// FLAG_ACTIVITY_NEW_TASK is set.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// A link that no installed app can handle is logged, not thrown to the caller.
			Log.w(TAG, "cannot start " + uri + ": " + e);
		}
	}

	public static Uri getCloseUri(String kitName) {
		// Scheme nm{gameCode}, authority kitName, path close, and a closeId parameter that is
		// always present but empty.
		return new Uri.Builder().scheme(getScheme()).authority(kitName).path("close").appendQueryParameter("closeId", "").build();
	}

	public static Uri getCallbackUri(String kitName) {
		return new Uri.Builder().scheme(getScheme()).authority(kitName).path("callback").build();
	}

	public static Uri getRewardedUri() {
		// Same host and path as the callbackUri that getPurchaseUri sends, with resultCode 0.
		return new Uri.Builder().scheme(getScheme()).authority(HOST_APP_EVENT).path("purchase")
				.appendQueryParameter("resultCode", "0").build();
	}

	/** nmiap{gameCode}://purchase?storeType&gameCode&productCode&playerId&trackingId&pMode=WV&callbackUri[&extensions][&worldId] */
	public static Uri getPurchaseUri(String trackingId, String productCode) {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		SessionImpl session = SessionImpl.getInstance();
		// The scheme nmiap{gameCode} is not the scheme getScheme returns, so startDeepLink starts
		// this link as an activity instead of passing it to onNewIntent.
		Uri.Builder builder = new Uri.Builder().scheme("nmiap" + config.getGameCode()).authority("purchase")
				.appendQueryParameter("storeType", config.getMarket())
				.appendQueryParameter("gameCode", config.getGameCode())
				.appendQueryParameter("productCode", productCode)
				.appendQueryParameter("playerId", session.getPlayerID())
				.appendQueryParameter("trackingId", trackingId)
				.appendQueryParameter("pMode", "WV")
				.appendQueryParameter("callbackUri", HOST_APP_EVENT + "/purchase");
		// Each cached network extension becomes one more query parameter; a null key set adds
		// none.
		Set<String> keys = NetworkExtensionCache.getInstance().keySet();
		if (keys != null) {
			for (String key : keys) {
				builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
			}
		}
		if (!TextUtils.isEmpty(session.getWorld())) {
			// worldId is added only when the session has a non-empty world.
			builder.appendQueryParameter("worldId", session.getWorld());
		}
		return builder.build();
	}

	/** url + close={this kit}: the other kit closes this view before it opens its own. */
	public static Uri appendClose(String url) {
		// Calls through this class always use "commonwebview";
		// GameReviewDeepLinkManager.appendClose hides this static method and passes "gamereview".
		return appendClose(url, KIT_NAME);
	}

	protected static Uri appendClose(String url, String kitName) {
		return Uri.parse(url).buildUpon().appendQueryParameter("close", kitName).build();
	}

	public static Uri appendCallback(String url, String callback) {
		// Like appendClose, this adds a callback parameter next to any callback the URL already
		// has.
		return Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build();
	}
}
