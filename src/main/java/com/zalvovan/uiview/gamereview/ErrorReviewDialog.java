package com.zalvovan.uiview.gamereview;

import android.app.Activity;

import com.zalvovan.util.Utils;

/** Tells the player that the store review could not be confirmed; its button closes it. */
public class ErrorReviewDialog extends RewardReviewDialog {
	public ErrorReviewDialog(Activity activity, int themeResId) {
		super(activity, themeResId, "",
				activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_unexpected_error")),
				activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_gamereview_confirm")));
	}
}
