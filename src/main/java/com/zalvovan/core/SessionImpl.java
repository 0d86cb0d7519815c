/*
 * Drives the session. create sets the activity, reads the configuration, registers the kits, makes
 * a player id when none is stored and starts loading the gateway constants. signIn then signs the
 * player in with the stored player id, device key, Android id, country and advertising id. status
 * goes from NONE to INITIALIZING in create, then to INITIALIZED on the main thread once the
 * constants return; calls made while INITIALIZING wait in the queue, which is drained at that
 * point. Kit events, listener answers and channel auto sign-in all run through mainHandler.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * The session: creates the player id, loads the constants, signs the player in, and hands the
 * session events to the kits on the main thread. The player's values live in AuthDataManager.
 */
public class SessionImpl extends Session {
    private static final String TAG = "SessionImpl";

    private static SessionImpl instance;

    /**
     * Every kit event and listener answer is posted here, so it runs on the main thread and never
     * inside the calling method.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the main thread can iterate it while another thread registers a kit.
     */
    private final List<SessionCallback> sessionCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Holds work until the constants load, and is drained on the main thread after the kits'
     * onInitializedSession.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * Changed under the instance lock, and volatile for the unlocked reads in signIn and
     * getStatus.
     */
    private volatile SessionStatus status = SessionStatus.NONE;
    /**
     * Stops a second sign-in while one is running; set under the lock and cleared in the sign-in
     * callback.
     */
    private volatile boolean signingIn;
    /**
     * Set once by the first create that passes its checks, and null before that.
     */
    private String trackingID;

    public static synchronized SessionImpl getInstance() {
        if (instance == null) {
            instance = new SessionImpl();
        }
        return instance;
    }

    private SessionImpl() {
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    private static String newKey() {
        // Gives 32 upper-case hex characters; Locale.ENGLISH keeps the case change independent of
        // the device locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    void addSessionCallback(SessionCallback callback) {
        // A kit already in the list is skipped, so loading the kits twice still gives each kit one
        // call per event.
        if (!sessionCallbacks.contains(callback)) {
            sessionCallbacks.add(callback);
        }
    }

    private interface Event {
        void send(SessionCallback callback);
    }

    private void notifyCallbacks(final Event event) {
        // One runnable walks the list when it runs, so a kit added before then also gets the
        // event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionCallback callback : sessionCallbacks) {
                    event.send(callback);
                }
            }
        });
    }

    public boolean create(Activity activity) {
        Log.APICalled("Session.createSession", "activity : " + activity);
        // A null activity fails before any state changes.
        if (activity == null) {
            return false;
        }
        ActivityManager.getInstance().setActivity(activity);
        ConfigurationImpl.getInstance().initWithXml();
        String gameCode = Configuration.getGameCode();
        // An empty game code fails create and leaves status NONE, so create can be called again.
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "createSession: gameCode is null or empty");
            return false;
        }
        synchronized (this) {
            // A later create returns true without repeating the work, even while the constants are
            // still loading.
            if (status != SessionStatus.NONE) {
                return true;
            }
            // Changing the state under the lock lets only one caller run the rest of create.
            status = SessionStatus.INITIALIZING;
        }
        final Context context = context();
        // A random UUID with its dashes, unlike the dashless keys from newKey.
        trackingID = UUID.randomUUID().toString();
        // Kits register their session callbacks here, before the listener below is set, so they
        // are in the list when the first events fire.
        ClassLoader.getInstance().loadPluginClass(context);

        // A player id is made only when none is stored, and is kept across sessions.
        if (AuthDataManager.INSTANCE.getPlayerID(context) == null) {
            AuthDataManager.INSTANCE.setPlayerID(context, newKey());
        }
        AuthDataManager.INSTANCE.addCreatedSessionCount(context);
        // Each AuthDataManager session event becomes onUpdatedSession on every registered kit, on
        // the main thread.
        AuthDataManager.INSTANCE.setSessionEventListener(new AuthDataManager.SessionEventListener() {
            @Override
            public void onSessionChanged(final int state) {
                notifyCallbacks(new Event() {
                    @Override
                    public void send(SessionCallback callback) {
                        callback.onUpdatedSession(state);
                    }
                });
            }
        });
        PlatformDetails.Configuration configuration = new PlatformDetails.Configuration(gameCode,
                Configuration.getZone(), Configuration.getMajorVersion(), Configuration.getSDKType());
        // The callback's Result is not checked: the session becomes INITIALIZED and the queued
        // work runs whatever the outcome.
        PlatformDetails.INSTANCE.loadConstant(context, configuration, new Function1<Result, Unit>() {
            @Override
            public Unit invoke(Result result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SessionImpl.this) {
                            // Set before the kit events and the drain, so a signIn reached from
                            // them runs at once instead of queueing again.
                            status = SessionStatus.INITIALIZED;
                        }
                        // The kits read the constants (country, client IP, log intervals) on onCreatedSession.
                        for (SessionCallback callback : sessionCallbacks) {
                            callback.onCreatedSession();
                        }
                        // All kits get onCreatedSession before any kit gets onInitializedSession.
                        for (SessionCallback callback : sessionCallbacks) {
                            callback.onInitializedSession();
                        }
                        // Drains until empty, so a runnable that adds to the queue is also run in
                        // this pass.
                        for (Runnable runnable = queue.poll(); runnable != null; runnable = queue.poll()) {
                            runnable.run();
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
        // true means the session was started, not that the constants have loaded.
        return true;
    }

    /**
     * Signs the player in with its player id and device key (made on the first sign-in); on
     * success AuthDataManager holds the game token and the kits get onSignedSession.
     */
    @Override
    public void signIn(final SignInListener listener) {
        Log.APICalled("Session.signIn", "listener : " + listener);
        final Context context = context();
        // Before create, or without a context, the caller gets 1048578 on the main thread.
        if (status == SessionStatus.NONE || context == null) {
            answer(listener, new Result(1048578, "session is not created. try again after createSession."));
            return;
        }
        synchronized (this) {
            // Checked under the same lock that create's main-thread update takes. A sign-in is
            // therefore either queued before the drain or sees INITIALIZED.
            if (status == SessionStatus.INITIALIZING) {
                // The sign-in sends the gateway's country: it waits for the constants.
                queue.add(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enters signIn on the main thread after the constants load, where the
                        // in-progress check below then applies.
                        signIn(listener);
                    }
                });
                return;
            }
        }
        synchronized (this) {
            // A second call while one is running is answered at once with 196614 rather than
            // queued.
            if (signingIn) {
                answer(listener, new Result(196614, "signIn is in progress."));
                return;
            }
            signingIn = true;
        }
        final String gameCode = Configuration.getGameCode();
        final String playerID = AuthDataManager.INSTANCE.getPlayerID(context);
        String storedDeviceKey = AuthDataManager.INSTANCE.getDeviceKey(context);
        // A stored device key is reused; otherwise a new one is sent, and it is kept only if the
        // sign-in succeeds.
        final String deviceKey = storedDeviceKey != null ? storedDeviceKey : newKey();
        final Auth auth = new Auth();
        // The advertising id is fetched first, and the auth request starts in its callback.
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                auth.signIn(gameCode, playerID, deviceKey, Utils.getAndroidID(context),
                        PlatformDetails.INSTANCE.getCountryCode(context), advertisingId,
                        new Function4<Result, String, JSONObject, JSONArray, Unit>() {
                            @Override
                            public Unit invoke(Result result, String gameToken, JSONObject player, JSONArray cipherKeyList) {
                                if (result.isSuccess()) {
                                    Map<String, Object> values = new HashMap<>();
                                    values.put(AuthDataManager.KEY_PLAYER_ID, playerID);
                                    values.put(AuthDataManager.KEY_DEVICE_KEY, deviceKey);
                                    values.put(AuthDataManager.KEY_GAME_TOKEN, gameToken);
                                    // A missing field is stored as null through optString's
                                    // fallback.
                                    values.put(AuthDataManager.KEY_REGION, player.optString("gameRegion", null));
                                    values.put(AuthDataManager.KEY_JOINED_COUNTRY_CODE, player.optString("joinedCountryCode", null));
                                    values.put(AuthDataManager.KEY_CIPHER_KEY_LIST, cipherKeyList);
                                    values.put(AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER,
                                            auth.makeConnectedChannelsFromPlayer(player));
                                    // All values are written in one set call before the sign-in
                                    // event is sent.
                                    AuthDataManager.INSTANCE.set(context, values);
                                    AuthDataManager.INSTANCE.sendSessionEvent(AuthDataManager.SESSION_EVENT_SIGNIN);
                                    notifyCallbacks(new Event() {
                                        @Override
                                        public void send(SessionCallback callback) {
                                            callback.onSignedSession();
                                        }
                                    });
                                    // Posted after onSignedSession's runnable on the same main
                                    // handler, so the kits hear of the sign-in before channels
                                    // auto sign in.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChannelManager.getInstance().autoSignIn();
                                        }
                                    });
                                }
                                // Cleared on every outcome and before the listener's answer runs,
                                // so the listener may sign in again.
                                signingIn = false;
                                answer(listener, result);
                                return Unit.INSTANCE;
                            }
                        });
            }
        });
    }

    private void answer(final SignInListener listener, final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Logs every answer, including the early refusals.
                Log.APICallback("Session.signIn", result.toString());
                if (listener != null) listener.onSignIn(result);
            }
        });
    }

    public SessionStatus getStatus() {
        return status;
    }

    /**
     * Work to run on the main thread once the session is initialized.
     */
    public Queue<Runnable> getQueue() {
        return queue;
    }

    @Override
    public String getPlayerID() {
        Context context = context();
        // These getters answer null before the application context exists instead of reaching
        // storage.
        return context == null ? null : AuthDataManager.INSTANCE.getPlayerID(context);
    }

    @Override
    public String getGameToken() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getGameToken(context);
    }

    public String getDeviceKey() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getDeviceKey(context);
    }

    public String getRegion() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getRegion(context);
    }

    public String getJoinedCountryCode() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getJoinedCountryCode(context);
    }

    public String getWorld() {
        Context context = context();
        return context == null ? null : AuthDataManager.INSTANCE.getWorldID(context);
    }

    public String getCountryCode() {
        return PlatformDetails.INSTANCE.getCountryCode(context());
    }

    public String getClientIP() {
        return PlatformDetails.INSTANCE.getClientIP(context());
    }

    public String getCity() {
        return getUrl("city");
    }

    /**
     * A new id for each created session.
     */
    public String getTrackingID() {
        return trackingID;
    }

    /**
     * The channels the auth server knows for the player, as JSON text ("{}" when none).
     */
    public String getConnectedChannelsByAuthServer() {
        Context context = context();
        Map<String, String> channels = context == null ? null
                : AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(context);
        // Only a null map gives the fixed text; a stored map is serialized as it is.
        return channels == null ? "{}" : new JSONObject(channels).toString();
    }

    /**
     * The gateway's constant of that key (e.g. "noticeUrl"), or null.
     */
    public String getUrl(String key) {
        return PlatformDetails.INSTANCE.getConstant(context(), key);
    }

    /**
     * The cookies that the kits' web pages get.
     */
    public Map<String, String> getCommonCookies() {
        // A fresh map on each call, so callers may add to it; values may be null before the
        // context exists or before sign-in.
        Map<String, String> cookies = new HashMap<>();
        cookies.put("NS_GameCode", Configuration.getGameCode());
        cookies.put("NS_PlayerID", getPlayerID());
        cookies.put("NS_GameToken", getGameToken());
        cookies.put("NS_Region", getRegion());
        cookies.put("NS_CountryCode", getCountryCode());
        cookies.put("NS_TrackingID", trackingID);
        return cookies;
    }

    /**
     * The common cookies and the game's extension values (e.g. NMCharacterID).
     */
    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = getCommonCookies();
        NetworkExtensionCache cache = NetworkExtensionCache.getInstance();
        // Extension values go in after the common cookies, so a key present in both takes the
        // extension's value.
        for (String key : cache.keySet()) {
            cookies.put(key, cache.get(key));
        }
        return cookies;
    }

    @Override
    public void connectToChannel(final String channelName, final ConnectToChannelListener listener) {
        Log.APICalled("Session.connectToChannel", "channelName : " + channelName);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        // An unknown channel gets an empty option list, posted to the main thread.
        if (channel == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect(new Result(196610, "not supported channel : " + channelName),
                            new ArrayList<ChannelConnectOption>());
                }
            });
            return;
        }
        channel.signIn(new ConnectToChannelListener() {
            @Override
            public void onConnect(final Result result, final List<ChannelConnectOption> options) {
                // The kit's answer is reposted to the main thread, whatever thread the kit
                // answered on.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.APICallback("Session.connectToChannel", result.toString());
                        listener.onConnect(result, options);
                    }
                });
            }
        });
    }

    @Override
    public String getChannelID(String channelName) {
        return ChannelManager.getInstance().getChannelID(channelName);
    }

    @Override
    public void selectChannelConnectOption(ChannelConnectOption option, @Nullable SelectChannelConnectOptionListener listener) {
        Log.APICalled("Session.selectChannelConnectOption", "option : " + option);
        // The listener may be null, since ChannelManager checks it before every call.
        ChannelManager.getInstance().selectChannelConnectOption(option, listener);
    }
}
