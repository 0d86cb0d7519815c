package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.util.Utils;

/**
 * The review page (reviewConsultUrl) in the common web view dialog. The page tells that the opinion was sent with the
 * common web view's reward signal (nm{gameCode}://nmwebview/reward or http://receiveRewardOk): the dialog then closes
 * as sent, and the listener gets onRewarded. A link of the page to another kit (nm{gameCode}://{kit}/...) starts that
 * kit with close=gamereview and the callback kit, and counts as a deep-link click. The dialog reports no close itself:
 * GameReview's dismiss listener does, from getIsSendReview and getIsClickDeepLink.
 */
public class ReviewDialog extends CommonWebViewDialog {
	private final Activity activity;
	private boolean sendReview;
	private boolean clickDeepLink;

	public ReviewDialog(Activity activity, int themeResId, String url, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
		this(activity, themeResId, url, configuration, new PageListener(listener));
	}

	private ReviewDialog(Activity activity, int themeResId, String url, GameReviewViewConfiguration configuration, PageListener listener) {
		super(activity, themeResId, url, configuration, listener);
		this.activity = activity;
		listener.dialog = this;
	}

	public boolean getIsSendReview() {
		return sendReview;
	}

	public boolean getIsClickDeepLink() {
		return clickDeepLink;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
		final WebView webView = (WebView) frame.getChildAt(0);
		final WebViewClient common = webView.getWebViewClient();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return startKitDeepLink(url) || common.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!startKitDeepLink(url)) {
					common.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				common.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				common.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	/** A link in the game's scheme to another kit: start it, handing this view's close and callback to it. */
	private boolean startKitDeepLink(String url) {
		Uri uri = Uri.parse(url);
		if (!GameReviewDeepLinkManager.getScheme().equalsIgnoreCase(uri.getScheme()) || "nmwebview".equalsIgnoreCase(uri.getHost())) {
			return false;
		}
		clickDeepLink = true;
		if ("app.event.manager".equalsIgnoreCase(uri.getHost())) {
			GameReviewDeepLinkManager.startDeepLink(uri);
			dismiss();
			return true;
		}
		String callback = GameReview.getInstance().getCallback();
		GameReviewDeepLinkManager.startDeepLink(GameReviewDeepLinkManager.appendCallback(
				GameReviewDeepLinkManager.appendClose(url).toString(), TextUtils.isEmpty(callback) ? "gamereview" : callback));
		return true;
	}

	private static class PageListener implements UIView.UIViewListener {
		private final UIView.UIViewListener listener;
		private ReviewDialog dialog;

		PageListener(UIView.UIViewListener listener) {
			this.listener = listener;
		}

		@Override
		public void onOpened() {
		}

		@Override
		public void onClosed() {
		}

		@Override
		public void onFailed() {
			if (listener != null) {
				listener.onFailed();
			}
		}

		@Override
		public void onRewarded() {
			dialog.sendReview = true;
			if (listener != null) {
				listener.onRewarded();
			}
			dialog.dismiss();
		}
	}
}
