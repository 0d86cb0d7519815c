/*
 * Shows the exit popup from the "game" object of the exit view JSON, which is parsed once in the
 * constructor. initViews builds the layout for the current orientation and binds every button. It
 * runs in onCreate and again whenever the caller calls onConfigurationChanged, since the dialog
 * does not listen for rotation itself.
 */
package com.zalvovan.uiview.exit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The exit popup: the promoted game's image (cached by Exit under filesDir/<last segment of imgUrl>, else the default
 * image), which runs or installs that game; the exit button (the caller's listener); cancel and close, which dismiss.
 * It lays itself out again for the new orientation on onConfigurationChanged.
 */
public class ExitDialog extends Dialog {
	private final Activity activity;
	private final View.OnClickListener exitListener;
	private final String gameInfoUrl;
	private JSONObject game;

	public ExitDialog(Activity activity, View.OnClickListener exitListener, int themeResId, String exitViewJson, String gameInfoUrl) {
		super(activity, themeResId);
		this.activity = activity;
		this.exitListener = exitListener;
		this.gameInfoUrl = gameInfoUrl;
		try {
			// game is null both when "game" is missing and when the JSON cannot be parsed;
			// initViews then shows the default image and leaves the image without a click
			// listener.
			game = new JSONObject(exitViewJson).optJSONObject("game");
		} catch (JSONException e) {
			game = null;
		}
		// Called in the constructor because a window feature must be requested before
		// setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	public void onConfigurationChanged() {
		initViews();
	}

	private void initViews() {
		Context context = activity.getApplicationContext();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// setContentView replaces every view, so each listener below has to be bound again after a
		// rotation.
		setContentView(Utils.getLayoutId(context, landscape ? "marblepop_exitview_landscape" : "marblepop_exitview_portrait"));

		findViewById(Utils.getViewId(context, "marblepop_exitview_exitbutton")).setOnClickListener(exitListener);
		View.OnClickListener dismiss = v -> dismiss();
		findViewById(Utils.getViewId(context, "marblepop_exitview_cancelbutton")).setOnClickListener(dismiss);
		findViewById(Utils.getViewId(context, "marblepop_exitview_closebutton")).setOnClickListener(dismiss);

		ImageButton gameButton = findViewById(Utils.getViewId(context, "marblepop_exitview_gamebutton"));
		String imgUrl = game == null ? "" : game.optString("imgUrl");
		Bitmap image = null;
		if (!TextUtils.isEmpty(imgUrl)) {
			File cached = new File(context.getFilesDir(), imgUrl.substring(imgUrl.lastIndexOf('/') + 1));
			// A file that is missing or fails to decode leaves image null, which selects the
			// default drawable.
			image = cached.exists() ? BitmapFactory.decodeFile(cached.getPath()) : null;
		}
		if (image != null) {
			gameButton.setImageBitmap(image);
		} else {
			gameButton.setImageResource(Utils.getDrawableId(context,
					landscape ? "marblepop_exit_default_game_landscape" : "marblepop_exit_default_game_portrait"));
		}
		final String gameCode = game == null ? "" : game.optString("gameCode");
		// Without a gameCode the image button gets no click listener.
		if (!TextUtils.isEmpty(gameCode)) {
			gameButton.setOnClickListener(v -> DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null));
		}
	}
}
