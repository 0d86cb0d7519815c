/*
 * Takes log messages delivered through the transfer interface and queues each one on LogThread.
 * There it builds a JSON record, wraps it in a request envelope, gzips it and POSTs it to the
 * configured log URL. Separate game and platform states pick between a full record, merged with
 * common fields, and a slim diet record with its own timestamps and random key. When a send fails,
 * the records get a retry count and reason and go to the reprocessing thread created in the
 * constructor. The class is a lazily created singleton.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager implements ITransfer {

	/**
	 * The "origin" context key means no context key field is added to the envelope;
	 * sendLogListToServer only writes LOG_CONTEXT_KEY for other values.
	 */
	private final static String DEFAULT_LOG_CONTEXT_KEY = "origin";
	static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
	private static final String ACTION_SEND_GAME_LOG = "log/send/game";
	private static final String ACTION_SEND_PLATFORM_LOG = "log/send/platform";

	/**
	 * The log type chooses the I_GameCode written by makeOriginLog and which context key
	 * getLogContextKey asks CommonLogManager for.
	 */
	static final int TYPE_GAME_LOG = 0;
	static final int TYPE_PLATFORM_LOG = 1;

	/**
	 * INIT and ORIGIN behave the same in makeLog, getLogContextKey and doExecuteLog; only DIET
	 * changes the record shape and context key.
	 */
	static final int STATE_INIT = 0;
	static final int STATE_ORIGIN = 1;
	static final int STATE_DIET = 2;

	private static final String TAG = "LogManager";
	private static final String KIT_NAME = "Log";

	private int gameLogState;
	private int platformLogState;

	private LogReprocessingThread logReprocessingThread;

	public int getGameLogState() {
		return gameLogState;
	}

	public int getPlatformLogState() {
		return platformLogState;
	}

	/**
	 * No range check is made; with an unknown state, doExecuteLog logs a warning and sends
	 * nothing, whether or not the log is a diet log.
	 */
	public void changeGameLogState(int newState) {
		Log.d(TAG, "game log state change: " + this.gameLogState + "->" + newState);
		gameLogState = newState;
	}

	public void changePlatformLogState(int newState) {
		Log.d(TAG, "platform log state change: " + this.platformLogState + "->" + newState);
		platformLogState = newState;
	}

	public void startReprocessLog() {
		logReprocessingThread.start();
	}

	/**
	 * Called from the send-failure callback with the copied retry records; the thread itself
	 * handles them.
	 */
	public void reprocessLog(final String contextKey, final JSONArray logDataList) {
		logReprocessingThread.reprocessLog(contextKey, logDataList);
	}

	@Override
	public void onReceived(final Transfer.TransferMessage transferMessage) {
		// All parsing and sending run on LogThread, so onReceived only queues work and returns.
		Runnable task =
				new Runnable() {
					@Override
					public void run() {

						if (transferMessage == null) {
							Log.e(TAG, "transferMessage is null");
							return;
						}

						Bundle message = transferMessage.requestParams;
						if (message == null) {
							Log.e(TAG, "transferMessage.requestParams is null");
							return;
						}

						// The payload must be a JSON object string with integer I_LogId and
						// I_LogDetailId; if either is missing, the JSONException below drops the
						// log.
						String logDataString = message.getString("logDataJSON");
						if (logDataString == null) {
							Log.w(TAG, "wrong log data : data is null");
							return;
						}

						try {
							JSONObject logData = new JSONObject(logDataString);
							int logId = logData.getInt("I_LogId");
							int logDetailId = logData.getInt("I_LogDetailId");

							Context context = ActivityManager.getInstance().getApplicationContext();
							JSONObject log;
							String key;
							switch (transferMessage.action) {
								case ACTION_SEND_GAME_LOG:
									// The game count is raised before building or sending, so it
									// counts every received game log, including ones that later
									// fail.
									LogDataManager.addGameLogCount(context);

									// Only ids marked as diet follow the current state; other ids
									// always get a full record under the "origin" key, though the
									// state still decides in doExecuteLog whether it is sent.
									if (LogConfiguration.isDietGameLog(logId, logDetailId)) {
										log = makeLog(gameLogState, TYPE_GAME_LOG, logData);
										key = getLogContextKey(gameLogState, TYPE_GAME_LOG);
										doExecuteLog(gameLogState, key, log);
									} else {
										log = makeOriginLog(TYPE_GAME_LOG, logData);
										doExecuteLog(gameLogState, DEFAULT_LOG_CONTEXT_KEY, log);
									}
									break;
								case ACTION_SEND_PLATFORM_LOG:
									// For platform log id 3, detail 1, the counts from
									// clearLogCount are put into I_LogDes. This runs before
									// addPlatformLogCount, so this log's own increment is not
									// among the counts it carries.
									if (logId == 3 && logDetailId == 1) {
										Map<String, Integer> countMap = LogDataManager.clearLogCount(context);
										try {
											// If I_LogDes is missing or not an object, the
											// exception is caught here and the log is still sent
											// without counts.
											JSONObject logDes = logData.getJSONObject("I_LogDes");
											logDes.put("gameLogCount", countMap.get("gameLogCount"));
											logDes.put("platformLogCount", countMap.get("platformLogCount"));
											logData.put("I_LogDes", logDes);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									LogDataManager.addPlatformLogCount(context);

									if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
										log = makeLog(platformLogState, TYPE_PLATFORM_LOG, logData);
										key = getLogContextKey(platformLogState, TYPE_PLATFORM_LOG);
										doExecuteLog(platformLogState, key, log);
									} else {
										log = makeOriginLog(TYPE_PLATFORM_LOG, logData);
										doExecuteLog(platformLogState, DEFAULT_LOG_CONTEXT_KEY, log);
									}
									break;
								default:
									Log.w(TAG, "Log Kit received unknown TransferMessage");
									break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.w(TAG, "wrong log data : data is null");
						}
					}
				};

		LogThread.getInstance().put(task);
	}

	/**
	 * Returns null for an unknown state, which doExecuteLog then drops.
	 */
	private JSONObject makeLog(int state, int logType, JSONObject logData) {
		JSONObject logObject;

		switch (state) {
			case STATE_INIT:
				logObject = makeOriginLog(logType, logData);
				break;
			case STATE_ORIGIN:
				logObject = makeOriginLog(logType, logData);
				break;
			case STATE_DIET:
				logObject = makeDietLog(logType, logData);
				break;
			default:
				Log.w(TAG, "unknown log state");
				return null;
		}

		return logObject;
	}

	/**
	 * Fields from CommonLogManager come first and incoming keys overwrite them; I_GameCode is
	 * written last, so any incoming value for it is replaced.
	 */
	private JSONObject makeOriginLog(int logType, JSONObject logData) {
		JSONObject logObject =
				com.zalvovan.log.impl.CommonLogManager.getInstance().getCommonLogJSONCopy();

		Iterator<String> keys = logData.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			try {
				logObject.put(key, logData.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			switch (logType) {
				case TYPE_GAME_LOG:
					logObject.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
					break;
				case TYPE_PLATFORM_LOG:
					// Platform logs use a fixed game code, while game logs use the configured one.
					logObject.put("I_GameCode", "netmarbles");
					break;
				default:
					Log.w(TAG, "unknown log type");
					return null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return logObject;
	}

	/**
	 * A diet record has no common fields, only the incoming keys plus four added fields, which
	 * overwrite incoming keys with the same names.
	 */
	private JSONObject makeDietLog(int logType, JSONObject logData) {
		SimpleDateFormat formatter =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
		String I_Now = formatter.format(Calendar.getInstance().getTime());
		// A random UUID with hyphens removed and lowercased gives a 32-character hex key for this
		// record.
		String I_LogKey = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);
		long I_NMEventTime;

		JSONObject logObject = new JSONObject();

		Iterator<String> keys = logData.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			try {
				logObject.put(key, logData.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			logObject.put("I_Now", I_Now);

			// One clock reading is used for both I_NMTimestamp and I_NMEventTime, so the two
			// always match.
			I_NMEventTime = Utils.getCurrentTimeMillis();
			logObject.put("I_NMTimestamp", I_NMEventTime);
			logObject.put("I_LogKey", I_LogKey);
			logObject.put("I_NMEventTime", I_NMEventTime);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return logObject;
	}

	/**
	 * Only the DIET state yields a non-default key; unknown states or types fall back to "origin"
	 * after a warning.
	 */
	private String getLogContextKey(int state, int logType) {
		String key;

		switch (state) {
			case STATE_INIT:
				key = DEFAULT_LOG_CONTEXT_KEY;
				break;
			case STATE_ORIGIN:
				key = DEFAULT_LOG_CONTEXT_KEY;
				break;
			case STATE_DIET:
				if (logType == TYPE_GAME_LOG) {
					key = com.zalvovan.log.impl.CommonLogManager.getInstance().getGameLogContextKey();
				} else if (logType == TYPE_PLATFORM_LOG) {
					key = com.zalvovan.log.impl.CommonLogManager.getInstance().getPlatformLogContextKey();
				} else {
					Log.w(TAG, "unknown log type");
					key = DEFAULT_LOG_CONTEXT_KEY;
				}
				break;
			default:
				Log.w(TAG, "unknown log state");
				key = DEFAULT_LOG_CONTEXT_KEY;
				break;
		}

		return key;
	}

	/**
	 * A null record means a builder failed, and it is dropped here. Each record is sent alone, as
	 * a one-element array.
	 */
	private void doExecuteLog(int state, String contextKey, JSONObject logData) {
		if (logData == null) {
			Log.w(TAG, "logData is null");
			return;
		}

		JSONArray logDataList = new JSONArray();
		logDataList.put(logData);

		switch (state) {
			case STATE_INIT:
				sendLogListToServer(contextKey, logDataList);
				break;
			case STATE_ORIGIN:
				sendLogListToServer(contextKey, logDataList);
				break;
			case STATE_DIET:
				sendLogListToServer(contextKey, logDataList);
				break;
			default:
				Log.w(TAG, "unknown log state");
				break;
		}
	}

	/*package*/ void sendLogListToServer(final String contextKey, final JSONArray logDataList) {
		// contextKey must be non-null because equals is called on it below. The list becomes
		// I_LogDes, and the envelope's ids and connect IP are fixed placeholders.
		if (logDataList == null || logDataList.length() == 0) {
			Log.e(TAG, "logDataList is null or empty");
			return;
		}

		JSONObject sendLogData = new JSONObject();

		try {
			sendLogData.put("I_LogId", 0);
			sendLogData.put("I_LogDetailId", 0);
			sendLogData.put("I_PCSeq", 0);
			sendLogData.put("I_PID", SessionImpl.getInstance().getPlayerID());
			sendLogData.put("I_GameCode", "netmarbles");
			sendLogData.put("I_ConnectIP", "0");

			// The request time is formatted in the device's default time zone, with milliseconds.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
			String I_RequestTime = formatter.format(Calendar.getInstance().getTime());
			sendLogData.put("I_RequestTime", I_RequestTime);

			sendLogData.put("I_LogDes", logDataList);

			// calculate UTC time
			formatter.setTimeZone(TimeZone.getDefault());
			// The parse reads the string back in the same default zone, so I_NMRequestTime is the
			// epoch milliseconds of that same instant. If parsing fails, only this field is left
			// out.
			try {
				Date date = formatter.parse(I_RequestTime);
				sendLogData.put("I_NMRequestTime", date.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (!contextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
				sendLogData.put(LOG_CONTEXT_KEY, contextKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Send log to server
		sendLog(sendLogData, new SendLogDataListener() {
			@Override
			public void onSend(boolean isSuccess, final String resultCode) {
				if (isSuccess) {
					Log.d(TAG, "Send log success");
				} else {
					Log.d(TAG, "Send log failed. add fail log");

					JSONArray retryLogDataList = getRetryLogDataList(logDataList, resultCode);
					reprocessLog(contextKey, retryLogDataList);
				}
			}
		});


	}

	private interface SendLogDataListener {
		void onSend(boolean isSuccess, String resultCode);
	}

	private void sendLog(JSONObject sendLogData, final SendLogDataListener listener) {
		String logUrl = LogConfiguration.getLogUrl();

		// With no URL, no request is made; the failure is reported as "unavailableNetwork", so the
		// records go to reprocessing.
		if (TextUtils.isEmpty(logUrl)) {
			listener.onSend(false, "unavailableNetwork");
			return;
		}
		String url = logUrl + "/";

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
		httpAsyncTask.addHeader("Content-Encoding", "gzip");
		httpAsyncTask.addHeader("Content-type", "application/x-www-form-urlencoded");
		httpAsyncTask.setRetryCount(2);
		httpAsyncTask.setRetryMultiplier(2f);

		// The body is "body=" followed by the raw JSON, not URL-encoded, and the whole string is
		// gzipped to match the Content-Encoding header.
		String body = "body=" + sendLogData.toString();
		Log.v(TAG, new StringBuffer().append("Request sendGameLog\n").append("body : " + body).toString());
		byte[] postData = encodeToGZip(body);

		httpAsyncTask.execute(postData, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String resultString) {
				// OK, with or without quotes, counts as success. RETRY fails with "responseRetry"
				// and an empty body fails with "responseNull". Any other text is counted as
				// success, so it is not retried.
				if (result.isSuccess()) {
					if (TextUtils.isEmpty(resultString)) {
						listener.onSend(false, "responseNull");
					} else if (resultString.equals("\"OK\"") || resultString.equals("OK")) {
						listener.onSend(true, null);
					} else if (resultString.equals("\"RETRY\"") || resultString.equals("RETRY")) {
						listener.onSend(false, "responseRetry");
					} else {
						// unexpected result code
						Log.w(TAG, "Unexpected result : " + resultString);
						listener.onSend(true, null);
					}
				} else {
					// A nonzero HTTP status becomes the reason string, for example "500". Result
					// code 65540 gives "timeout", and anything else gives "unavailableNetwork".
					if (result.getHttpStatusCode() != 0) {
						listener.onSend(false, Integer.toString(result.getHttpStatusCode()));
					} else if (result.getCode() == 65540) {
						listener.onSend(false, "timeout");
					} else {
						listener.onSend(false, "unavailableNetwork");
					}
				}
			}
		});
	}

	/**
	 * A null list gives an empty array. An empty reason returns the same list untouched.
	 */
	private JSONArray getRetryLogDataList(JSONArray logDataList, String retryReason) {
		if (logDataList == null) {
			return new JSONArray();
		}

		if (TextUtils.isEmpty(retryReason)) {
			return logDataList;
		}

		int retryCount;
		JSONArray retryLogDataList = new JSONArray();

		for (int i = 0; i < logDataList.length(); ++i) {
			try {
				JSONObject logData = logDataList.getJSONObject(i);
				// Each record is copied by reserializing it, so the caller's list is not changed.
				JSONObject retryLogData = new JSONObject(logData.toString());

				if (retryLogData.has("I_RetryCount")) {
					// I_RetryCount is expected to be an Integer, as written below. A first failure
					// sets it to 1 and a second makes it 2.
					retryCount = (Integer) retryLogData.get("I_RetryCount") + 1;
				} else {
					retryCount = 1;
				}

				retryLogData.put("I_RetryCount", retryCount);
				retryLogData.put("I_RetryReason", retryReason);

				retryLogDataList.put(retryLogData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return retryLogDataList;
	}

	private byte[] encodeToGZip(String text) {
		GZIPOutputStream gzipOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			gzipOutputStream.write(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (gzipOutputStream != null) {
				try {
					// Closing the stream writes the gzip trailer, which must happen before
					// toByteArray; on a write failure, whatever bytes were written are returned.
					gzipOutputStream.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return byteArrayOutputStream.toByteArray();
	}

	private LogManager() {
		// Both kinds of log start in INIT, which sends full records under the "origin" key.
		gameLogState = STATE_INIT;
		platformLogState = STATE_INIT;
		logReprocessingThread = new LogReprocessingThread();
	}

	/**
	 * The holder class is initialized on the first getInstance call, which creates the single
	 * instance once under the JVM's class-initialization locking.
	 */
	private static class LogManagerHolder {
		static final LogManager instance = new LogManager();
	}

	public static LogManager getInstance() {
		return LogManagerHolder.instance;
	}

	@Override
	public String getKitName() {
		return KIT_NAME;
	}
}
