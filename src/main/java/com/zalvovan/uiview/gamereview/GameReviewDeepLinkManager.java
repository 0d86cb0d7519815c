package com.zalvovan.uiview.gamereview;

import android.net.Uri;

import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/** The game review's deep links: the common ones, with "gamereview" as the kit that another kit closes. */
public class GameReviewDeepLinkManager extends CommonWebViewDeepLinkManager {
	public static Uri appendClose(String url) {
		return appendClose(url, "gamereview");
	}
}
