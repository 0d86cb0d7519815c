/*
 * Shows a titled message with one closing button, built from the reward texts of a
 * ReviewInformation or from plain strings. The texts are kept in the constructor and set on the
 * views in onCreate.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

/** Tells the player the review's reward (the server's reward title and text); its button closes it. */
public class RewardReviewDialog extends Dialog {
	private final Activity activity;
	private final String title;
	private final String message;
	private final String button;

	public RewardReviewDialog(Activity activity, int themeResId, GameReview.ReviewInformation info) {
		this(activity, themeResId, info.rewardTitle, info.rewardDesc, info.buttonClose);
	}

	/**
	 * Package-private so that ErrorReviewDialog can pass its own texts; it passes an empty title.
	 */
	RewardReviewDialog(Activity activity, int themeResId, String title, String message, String button) {
		super(activity, themeResId);
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.button = button;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_reward"));
		TextView titleView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_reward_title"));
		titleView.setText(title);
		// An empty title hides the title view, so ErrorReviewDialog shows only its message and
		// button.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		((TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_reward_message"))).setText(message);
		TextView confirm = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_reward_confirm"));
		confirm.setText(button);
		// The button only dismisses the dialog; it reports nothing to a listener.
		confirm.setOnClickListener(v -> dismiss());
	}
}
