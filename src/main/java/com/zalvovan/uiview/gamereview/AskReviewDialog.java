/*
 * Shows the review request with the texts and image of a GameReview.ReviewInformation.
 * setReviewInformation must be called before the dialog is shown, because onCreate reads info
 * without a null check. Each button sets one of three flags; the caller reads them through the
 * getters after dismissal to choose the next step. The configuration and listener passed to the
 * constructor are not used.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

/**
 * Asks for a review, with the server's texts over its background image. Market opens the store page for a result
 * (GameReview.onActivityResult takes it), opinion closes to open the review page, later closes, and the second later
 * button ("do not ask again") also stores status 2 for this player and review version.
 */
public class AskReviewDialog extends Dialog {
	private final Activity activity;
	private GameReview.ReviewInformation info;
	private String pinId;
	private boolean clickLater;
	private boolean clickReview;
	private boolean clickMarket;

	public AskReviewDialog(Activity activity, int themeResId, GameReviewViewConfiguration configuration, UIView.UIViewListener listener) {
		super(activity, themeResId);
		this.activity = activity;
		// Requested before onCreate sets the content view, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setReviewInformation(GameReview.ReviewInformation info) {
		this.info = info;
	}

	/**
	 * Used only by the second later button as part of the stored status key.
	 */
	public void setPinId(String pinId) {
		this.pinId = pinId;
	}

	public boolean getIsUserClickLater() {
		return clickLater;
	}

	public boolean getIsUserClickReview() {
		return clickReview;
	}

	public boolean getIsUserClickMarket() {
		return clickMarket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_ask"));
		// With no background bitmap, the layout's own image stays.
		if (info.bgImgBitmap != null) {
			((ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_ask_image"))).setImageBitmap(info.bgImgBitmap);
		}
		// Title and description are only filled in; bind sets no click listener for them.
		bind("nm_gamereview_ask_title", info.title, null);
		bind("nm_gamereview_ask_description", info.description, null);
		bind("nm_gamereview_ask_market", info.buttonMarket, v -> {
			// The market button does not dismiss the dialog; the store's result comes back through
			// the activity under GAME_REVIEW_REQUEST_CODE.
			clickMarket = true;
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(info.marketUrl)), GameReview.GAME_REVIEW_REQUEST_CODE);
		});
		bind("nm_gamereview_ask_opinion", info.buttonOpinion, v -> {
			clickReview = true;
			dismiss();
		});
		bind("nm_gamereview_ask_later1", info.buttonLater1, v -> {
			clickLater = true;
			dismiss();
		});
		bind("nm_gamereview_ask_later2", info.buttonLater2, v -> {
			clickLater = true;
			// Stores status 2 under Status_{pinId}_{version}; if setPinId was never called, the
			// key holds "null" in place of the player.
			GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, info.version, 2);
			dismiss();
		});
	}

	private void bind(String id, String text, View.OnClickListener listener) {
		TextView view = findViewById(Utils.getViewId(activity.getApplicationContext(), id));
		view.setText(text);
		if (listener != null) {
			view.setOnClickListener(listener);
		}
	}
}
