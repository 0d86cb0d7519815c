/*
 * Reads a host, port and interval from the "heartbeat_url" config parameter, then sends one fixed
 * UDP datagram on a Timer at that interval. generateSessionId parses and checks the setting,
 * starts the first heartbeat, registers for activity lifecycle callbacks and sets enabled. After
 * that, each resumed activity restarts the heartbeat and a pause stops it. prepareSocket builds
 * the packet on every start from config identifiers and the user id, and stop cancels the timer,
 * closes the socket and clears enabled.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Sends periodic UDP heartbeat packets while an activity is in the foreground.
 */
class HeartbeatComponent extends ComponentBase implements Application.ActivityLifecycleCallbacks {
	private DatagramSocket socket;
	private String deviceId;
	private String platform;
	private String appVersion;
	private String countryCode;
	private String carrierName;

	private Timer timer = null;

	private Activity resumedActivity = null;

	private String host;
	private int port = -1;
	private long intervalMillis = 5000L;
	private String payload = "[]";
	private InetAddress address = null;
	private DatagramPacket packet = null;

	private CrashReportComponent config;

	HeartbeatComponent(Context context, CrashReportComponent config) throws Exception {
		if (context == null || !CrashUtils.Validator.isReady(config)) {
			throw new Exception("Invalid construct arguments.");
		}

		this.context = context;
		this.config = config;
	}

	public void generateSessionId() {
		Exception exception = null;
		// The do/while(false) lets each failed check break out to the shared error log and stop
		// call below.
		do {
			try {
				if (isEnabled()) {
					CrashLogger.error("Exception occurred during " + HeartbeatComponent.class.getSimpleName() + " initializing. Exception Message : Already enabled component.");
					return;
				}
				
				String heartbeatInfo = config.getParam("heartbeat_url", "");
				String result[] = heartbeatInfo.split(",");
				if (result.length <= 2) {
					exception = new Exception("Cannot start Heartbeat because that function OFF or invalid data from gmc2");
					break;
				}

				String host = result[0];
				Integer port = Integer.parseInt(result[1]);
				Long intervalMillis = Long.parseLong(result[2]);
				if (intervalMillis <= 0) {
					exception = new Exception("Cannot start Heartbeat because that function OFF or invalid data from gmc2");
					break;
				}

				boolean success = startHeartbeat(host, port, intervalMillis);
				if (!success) {
					exception = new Exception("Cannot start Heartbeat because of invalid data.");
					break;
				}
				
				registerLifecycle();
				// enabled is set last, so the lifecycle callbacks ignore events until setup has
				// succeeded.
				enabled.set(true);

				CrashLogger.info(HeartbeatComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: Is heartbeating : " + isHeartbeating());
				return;
			} catch (Exception e) {
				exception = e;
			}
		} while (false);
		
		CrashLogger.error("Exception occurred during " + HeartbeatComponent.class.getSimpleName() + " initializing. Exception Message : " + exception.getMessage());

		stop();
	}

	public void stop() {
		// stopHeartbeat runs before enabled is cleared, because it does nothing once enabled is
		// false.
		stopHeartbeat();
		enabled.set(false);
	}

	boolean isHeartbeating() {
		if (isEnabled() && timer != null) {
			return true;
		}
		
		return false;
	}

	private void registerLifecycle() {
		// registerActivityLifecycleCallbacks exists from API level 14; a context that is neither
		// an Activity nor an Application is not registered.
		if (14 <= android.os.Build.VERSION.SDK_INT) {
			if (context instanceof Activity) {
				((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
			} else if (context instanceof Application) {
				((Application) context).registerActivityLifecycleCallbacks(this);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		if (!isEnabled()) {
			return;
		}

		//nothing to do
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (!isEnabled()) {
			return;
		}

		//nothing to do
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!isEnabled()) {
			return;
		}

		// Remembering the resumed activity lets the stopped and destroyed callbacks of other
		// activities leave a running heartbeat alone.
		resumedActivity = activity;
		startHeartbeat(host, port, intervalMillis);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (!isEnabled()) {
			return;
		}

		// The field is cleared only when the same activity pauses, but the heartbeat stops in
		// either case.
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
		stopHeartbeat();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!isEnabled() || resumedActivity != null) {
			return;
		}

		stopHeartbeat();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		if (!isEnabled()) {
			return;
		}

		//nothing to do
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (!isEnabled() || resumedActivity != null) {
			return;
		}

		stopHeartbeat();
	}

	/**
	 * Prepare socket
	 *
	 * @param host Ip
	 * @param port Port
	 */
	private boolean prepareSocket(String host, int port, long intervalMillis, String userId) {
		try {
			// Host and user id must be non-empty and port non-negative; the interval was checked
			// by generateSessionId.
			if (TextUtils.isEmpty(host) || TextUtils.isEmpty(userId) || port < 0) {
				return false;
			}

			this.host = host;
			this.port = port;
			this.intervalMillis = intervalMillis;
			this.deviceId = config.getGameCode();
			this.platform = "android";
			this.carrierName = config.getIsoCity();
			this.countryCode = config.getCountryCode();
			this.appVersion = config.getAppVersion();
			
			JSONArray dataArr = new JSONArray();
			// Payload order is device id, platform, user id, country code, carrier name, app
			// version, serialized as a JSON array string.
			dataArr.put(deviceId).put(platform).put(userId).put(countryCode).put(carrierName).put(appVersion);
			this.payload = dataArr.toString();
			// Can perform a DNS lookup; an UnknownHostException makes this return false.
			this.address = InetAddress.getByName(this.host);

			// getBytes uses the platform default charset.
			byte[] byte_payload = this.payload.toString().getBytes();
			this.packet = new DatagramPacket(byte_payload, byte_payload.length, address, this.port);
			// The socket is left unconnected; each packet carries its own destination.
			this.socket = new DatagramSocket();
			return true;
		} catch (UnknownHostException e) {
			CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + e.getMessage());
			return false;
		} catch (SocketException e2) {
			CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + e2.getMessage());
			return false;
		}
	}
	
	private boolean startHeartbeat(String host, int port, long intervalMillis) {
		try {
			// Only the first resolved address is used, and it is stored so that later restarts
			// from onActivityResumed reuse it.
			this.host = CrashUtils.AddressResolver.resolveHostAddresses(host)[0];
		} catch (UnknownHostException e) {
			CrashLogger.error("UnknownHostException occurred");
			return false;
		}

		// Stopping first closes the old socket and timer before prepareSocket replaces them, so
		// only one schedule sends at a time.
		if (isHeartbeating()) {
			stopHeartbeat();
		}

		String userId = config.getUserId();
		boolean success = prepareSocket(this.host, port, intervalMillis, userId);
		if (!success) {
			return false;
		}

		// stopHeartbeat sets timer to null, so a new Timer is created here; a cancelled Timer
		// cannot accept new tasks.
		if (timer == null) {
			timer = new Timer();
		}

		// A delay of 0 sends the first packet at once, then one every intervalMillis ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ConsoleLogSender.send(socket, packet, false); 
			}
		}, 0, intervalMillis);

		return true;
	}

	private boolean stopHeartbeat() {
		// Returns false when nothing was running or the component is disabled, and true after a
		// stop.
		if (!enabled.get()) {
			return false;
		}

		if (!isHeartbeating()) {
			return false;
		}

		if (timer != null) {
			timer.cancel();
		}
		timer = null;

		if (socket != null) {
			// The socket is never connected here, so isConnected is false and only close runs.
			if (socket.isConnected()) {
				socket.disconnect();
			}

			if (!socket.isClosed()) {
				socket.close();
			}
		}

		return true;
	}
}
