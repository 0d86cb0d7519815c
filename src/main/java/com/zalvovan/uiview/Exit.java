/*
 * Shows a game-exit dialog, either through show() or a "/show" deep link, and keeps its content in
 * step with the session. Signing in or updating the session fetches the exit view JSON, parses it
 * on a worker thread and caches its game image in app files. Initializing the session empties the
 * cached view and bumps a generation counter so late responses are dropped. showExit builds the
 * dialog on the main thread from whatever exitView holds, and its dismiss listener may fire a
 * callback deep link, then clears the shared callbackKit and exitDialog fields.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.exit.ExitDataManager;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.uiview.internal.util.WebViewLog;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance from getInstance(); the constructor is private and only logs VERSION.
 */
public class Exit implements IUIView, IDeepLink {
	private final static String TAG = Exit.class.getCanonicalName();
	/**
	 * Location id that "/show" deep links must match; it stays 0 until setLocation stores a value.
	 */
	public static int EXIT;

	private static final String VERSION = "1.4.3.4000.1";

	private ExitDialog exitDialog;
	/**
	 * Replaced as a whole, never edited in place, so the main thread reads a complete object; it
	 * starts empty, so a dialog shown before any fetch gets "{}".
	 */
	private volatile JSONObject exitView = new JSONObject();
	/**
	 * Bumped on each session init; a fetch keeps the value it started with and drops its response
	 * if this has changed since.
	 */
	private volatile int exitViewGeneration;

	/**
	 * Chooses what the exit button does: true sends the user home and kills the process, false
	 * only finishes the current activity.
	 */
	public static boolean isExitViewProcessKill = true;

	/**
	 * Only location is stored; gravity has no effect here.
	 */
	public void setLocation(int location, int gravity){
		EXIT = location;
	}

	/**
	 * The location argument is not read; a null listener makes the button exit the app, otherwise
	 * it closes the dialog and notifies the listener.
	 */
	public void show(int location, final UIView.UIViewListener listener){
		showExit(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 게임 종료
				if (listener == null) {
					Activity activity = ActivityManager.getInstance().getActivity();
					Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
					if(isExitViewProcessKill)
					{
						// The home intent goes out first, and the kill runs on a separate thread
						// after a 300 ms pause, so it happens after the click handler has
						// returned.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).start();
					}
					else
					{
						activity.finish();
					}
				} else {
					// Dismissing first also runs the dismiss listener, which clears exitDialog and
					// callbackKit before onClosed is called.
					close();
					listener.onClosed();
				}
			}
		});
	}

	public void close(){
		// After a dismiss, the dismiss listener has already set exitDialog to null, so a second
		// close() only logs.
		if (exitDialog == null) {
			Log.e(TAG, "exitDialog is null");
			return;
		}

		if (exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses even when the dialog is not showing.
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
	}

	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	public void onResume() {
	}

	public void onConfigurationChanged(Configuration newConfig){
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.onConfigurationChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onCreatedSession() {
		// isNewVersion also stores VERSION, so the report goes out once after each version change,
		// not on every session.
		if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			WebViewLog.Companion.sendNewVersion("Exit", VERSION, ConfigurationImpl.getInstance().getGameCode());
		}
	}

	public void onInitializedSession() {
		// Same lock as the response loader, so a stale response cannot write exitView between the
		// bump and the reset.
		synchronized (this) {
			exitViewGeneration++;
			exitView = new JSONObject();
		}
	}

	public void onSignedSession() {
		// Each sign-in starts a new fetch; a later response overwrites an earlier one.
		requestExitViewInfo();
	}

	public void onUpdatedSession(int finishCode) {
		requestExitViewInfo();
	}

	private void showAlertDialog(Activity activity, String errorCode) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			String unexpected_error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_exit_unexpected_error"));
			String blank_confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_exit_confirm"));

			// Message is the localized text followed by the code in brackets.
			alertDialogBuilder.setMessage(unexpected_error + " [" + errorCode + "]");
			alertDialogBuilder.setPositiveButton(blank_confirm, null);

			// No dialog is shown if the activity is already finishing; a missing string resource
			// is caught and only printed.
			if (!activity.isFinishing()) {
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deeplink
	 *
	 * <pre>
	 * /show?location={location}&callback={callback}&close={close}
	 * 
	 * location: Required.
	 * callback: Optional.
	 * close: Optional.
	 * </pre>
	 */
	@Override
	public void onDeepLink(final Uri data) {
		Log.d(TAG, "onDeepLink: " + data);

		// Every error path needs an activity for its alert, so a missing activity ends the call
		// silently.
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.w(TAG, "activity is null");
			return;
		}

		if (data == null) {
			Log.w(TAG, "onDeepLink: uri is null");
			showAlertDialog(activity, "-5910100");
			return;
		}

		final String path = data.getPath();
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or empty.");
			showAlertDialog(activity, "-5910101");
			return;
		}

		// Only "/show" is handled; any other path, such as "/open", shows the undefined-path
		// error.
		switch (path) {
			case "/show":
				String location = data.getQueryParameter("location");
				String callback = data.getQueryParameter("callback");
				String close = data.getQueryParameter("close");

				Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);

				try {
					// parseInt throws NumberFormatException on a missing or non-numeric location,
					// which the catch below reports with the same code as a mismatch; with EXIT =
					// 3, "location=3" passes.
					if (Integer.parseInt(location) != EXIT) {
						Log.w(TAG, "not defined location.");
						showAlertDialog(activity, "-5911101");
						return;
					}

					// With close=abc, this sends "nm<gameCode>://abc/close" through
					// ActivityManager before the dialog opens; Uri.Builder adds the leading slash
					// to the path because an authority is set.
					if (!TextUtils.isEmpty(close)) {
						Log.d(TAG, "start close deeplink.");
						final Uri deeplink = new Uri.Builder()
								.scheme("nm" + ConfigurationImpl.getInstance().getGameCode())
								.authority(close)
								.path("close")
								.build();

						Log.i(TAG, deeplink.toString());

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(deeplink);
						ActivityManager.getInstance().onNewIntent(intent);
					}

					// Stored before showExit so the dismiss listener can read it; a null or empty
					// value means no callback link on dismiss.
					callbackKit = callback;
					// Unlike show(), this button always exits the app and has no listener case.
					showExit(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Activity activity = ActivityManager.getInstance().getActivity();
							Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
							if(isExitViewProcessKill)
							{
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								}).start();
							}
							else
							{
								activity.finish();
							}
						}
					});
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.w(TAG, "wrong location.");
					showAlertDialog(activity, "-5911101");
				}
				break;
			default:
				Log.w(TAG, "undefined path.");
				showAlertDialog(activity, "-5910102");
				break;
		}
	}

	private static class ExitHolder {
		static final Exit instance = new Exit();
	}

	private Exit() {
		android.util.Log.i(TAG, "[Plug-in Version] Exit : " + VERSION);
	}

	public static Exit getInstance() {
		return ExitHolder.instance;
	}

	/**
	 * Compares the stored version with VERSION and saves VERSION whenever they differ.
	 */
	boolean isNewVersion(Context context) {
		String currentVersion = ExitDataManager.getVersion(context);

		boolean newUpdate = !currentVersion.equals(VERSION);
		if (newUpdate) {
			ExitDataManager.setVersion(context, VERSION);
		}

		return newUpdate;
	}

	private String callbackKit;
	/**
	 * The activity and gameInfoUrl are read on the calling thread; the dialog itself is built and
	 * shown later on the main looper.
	 */
	private void showExit(final View.OnClickListener listener) {
		final SessionImpl session = SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		final String gameInfoUrl = session.getUrl("gameInfoUrl");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
				// Common session cookies are set for the activity before the dialog is built.
				CookieUtil.INSTANCE.setZalvovanCookies(activity, cookies);
				// Material no-action-bar theme on API 21 and later, translucent no-title theme
				// below that.
				int themeResId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Translucent_NoTitleBar;
				// Uses whatever exitView holds at this moment, which may still be the empty object
				// if the fetch has not finished.
				// The replaced dialog is dismissed without its listener, which would clear the new dialog and its callback.
				if (exitDialog != null && exitDialog.isShowing() && exitDialog.getOwnerActivity() == activity) {
					exitDialog.setOnDismissListener(null);
					exitDialog.dismiss();
				}
				// exitView is turned into a string now, so a fetch that finishes later does not
				// change an open dialog.
				exitDialog = new ExitDialog(activity, listener, themeResId, exitView.toString(), gameInfoUrl);
				exitDialog.setOwnerActivity(activity);
				exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// On dismiss, with callbackKit "xyz" this sends
						// "nm<gameCode>://xyz/callback"; both shared fields are then cleared, so
						// the next show starts without a callback.
						if (!TextUtils.isEmpty(callbackKit)) {
							Log.d(TAG, "start callback deeplink.");
							final Uri deeplink = new Uri.Builder()
									.scheme("nm" + ConfigurationImpl.getInstance().getGameCode())
									.authority(callbackKit)
									.path("callback")
									.build();

							Log.i(TAG, deeplink.toString());

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(deeplink);
							ActivityManager.getInstance().onNewIntent(intent);
						}

						callbackKit = null;
						exitDialog = null;
					}
				});

				if (!activity.isFinishing()) {
					// The window is kept unfocusable while it is added and made focusable right
					// after show().
					exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					exitDialog.show();
					exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
			}
		});
	}

	private void requestExitViewInfo() {
		// Captured when the request starts; the loader compares it with the current counter.
		final int generation = exitViewGeneration;
		HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, final String response) {
				Log.d(TAG, "requestExitViewInfo response : "+response);

				// Failed results are ignored, so exitView keeps its previous value.
				if (result.isSuccess()) {
					Runnable loader = new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject json = new JSONObject(response);
								// A missing "exitView" key throws JSONException, which is caught
								// and printed, and nothing is stored.
								JSONObject view = json.getJSONObject("exitView");
								synchronized (Exit.this) {
									// Example: a request starts at generation 2, the session is
									// initialized again and the counter becomes 3, so this
									// response is dropped.
									if (generation != exitViewGeneration) {
										return;
									}
									exitView = view;
								}
								// exitView is already set at this point, so a missing "game"
								// object only skips the image; a missing imgUrl gives an empty
								// string.
								String imgUrl = view.getJSONObject("game").optString("imgUrl");
								saveBitmapFromUrl(imgUrl);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					// Parsing and the image download run off the network callback, on the shared
					// pool when there is one, otherwise on a new thread.
					ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getThreadPool();
					if (pool == null) {
						new Thread(loader).start(); // 풀이 없으면 새 스레드로 실행
					} else {
						pool.execute(loader);
					}
				}
			}
		};

		SessionImpl session = SessionImpl.getInstance();
		ExitNetwork.requestExitViewInfo(ActivityManager.getInstance().getApplicationContext(), session.getUrl("marblePopUrl"),
				session.getPlayerID(), listener);
	}

	/**
	 * The cache name is the last '/' segment of the URL: ".../img/pop.png" gives "pop.png",
	 * downloaded through "pop.pngtemp" in the app files dir. An existing file counts as cached and
	 * is not fetched again.
	 */
	private boolean saveBitmapFromUrl(String webImageUrl) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("preLoading UiView imageUrl").append("\n");
		logBuffer.append(webImageUrl).append("\n");
		String target_webfile = webImageUrl;
		String[] result = target_webfile.split("/");
		target_webfile = result[result.length-1];
		String target_foldName = target_webfile;
		target_foldName += "temp";

		File orgFiles = new File(context.getFilesDir(), target_webfile);
		File tempFiles = new File(context.getFilesDir(), target_foldName);
		boolean b_save_ok = false;
		if (orgFiles.exists() == true) {
			logBuffer.append("preLoading UiView image is already cached").append("\n");
			logBuffer.append("preLoading UiView End");
			Log.v(TAG, logBuffer.toString());
			b_save_ok = true;
			return b_save_ok;
		}
		b_save_ok = saveBitmapToFile(webImageUrl, orgFiles, tempFiles);
		if (b_save_ok) {
			logBuffer.append("preLoading webViewPopUp image cache completed").append("\n");
			Log.v(TAG, logBuffer.toString());
			return b_save_ok;
		}
		// Deletes the target if a failed download left one behind, so the next fetch tries the
		// download again.
		if (orgFiles.exists() == true) {
			orgFiles.delete();
		}
		Log.v(TAG, logBuffer.toString());
		return b_save_ok;
	}

	/* 웹 주소의 이미지를 임시 파일로 받은 뒤 원본 파일로 이름 변경 */
	private boolean saveBitmapToFile(String filePath, File orgFiles, File tempFiles) {
		// Only an IOException from opening, reading, writing or closing leads to false; the result
		// of the rename does not change the return value.
		try {
			URL url = new URL(filePath);
			OutputStream out;
			InputStream bitmapin = url.openStream();
			try {
				out = new FileOutputStream(tempFiles);
				try {
					// Copies in 2048-byte chunks until read returns -1.
					byte[] buf = new byte[2048];
					int len;
					while ((len = bitmapin.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				bitmapin.close();
			}
			// The temp file is renamed to the target only when it can be read.
			if ((tempFiles != null) && (tempFiles.canRead())) {
				boolean b_rename = tempFiles.renameTo(orgFiles);
				if (b_rename == true)
					tempFiles.delete();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
