/*
 * Builds the exit view URL and runs it as a GET HttpAsyncTask, which reports the answer to the
 * listener. When marblePopUrl is empty, no request is made and this code does not call the
 * listener.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

/** The exit view's request: GET {marblePopUrl}/exitView?gameCode&playerId, answered {"exitView":{"game":{...}}}. */
public class ExitNetwork {
	private static final String TAG = ExitNetwork.class.getName();

	public static void requestExitViewInfo(Context context, String marblePopUrl, String playerId, HttpAsyncTask.HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(marblePopUrl)) {
			Log.w(TAG, "marblePopUrl is null or empty");
			return;
		}
		String url = Uri.parse(marblePopUrl).buildUpon().appendPath("exitView")
				.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode())
				.appendQueryParameter("playerId", playerId).build().toString();
		new HttpAsyncTask(url, "GET").execute(listener);
	}
}
