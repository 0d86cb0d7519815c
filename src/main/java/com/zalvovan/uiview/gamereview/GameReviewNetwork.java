package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.network.HttpAsyncTask;

import java.io.InputStream;
import java.net.URL;

/** The game review's requests: the review information, and the dialog's background image. */
public class GameReviewNetwork {

	public interface GetBitmapListener {
		void onGet(int status, Bitmap bitmap);
	}

	/** GET {reviewInfoUrl}?gameCode&playerId&sdkVersion, with the player's game token in the AccessToken header. */
	public static void requestGoodReview(String reviewInfoUrl, String playerId, String gameToken, String version,
										 HttpAsyncTask.HttpAsyncTaskListener listener) {
		String url = Uri.parse(reviewInfoUrl).buildUpon()
				.appendQueryParameter("gameCode", Configuration.getGameCode())
				.appendQueryParameter("playerId", playerId)
				.appendQueryParameter("sdkVersion", version).build().toString();
		HttpAsyncTask task = new HttpAsyncTask(url, "GET");
		task.addHeader("AccessToken", gameToken);
		task.execute(listener);
	}

	/** Calls back on the main thread with status 0 and the image, or -1 and null (no URL, or it failed). */
	public static void getBitmap(Context context, final String url, final GetBitmapListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (TextUtils.isEmpty(url)) {
			main.post(() -> listener.onGet(-1, null));
			return;
		}
		new Thread(() -> {
			Bitmap bitmap = null;
			try (InputStream in = new URL(url).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			main.post(() -> listener.onGet(result == null ? -1 : 0, result));
		}).start();
	}
}
