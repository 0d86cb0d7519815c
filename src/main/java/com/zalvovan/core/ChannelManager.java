/*
 * Keeps the registered channel kits by name and decides how a channel sign-in relates to the
 * current player. requestPlayerInfoByChannelID builds a credential from the stored channel token
 * and the given user id, and asks Auth for the linked state. It then answers the listener in one
 * of three ways: directly, after the kit's own setChannel link, or with two options.
 * selectChannelConnectOption acts on the option the caller picked, either loading with a
 * credential built from the stored channel id or signing out. Both paths read ActivityManager's
 * application context, so it must be set first.
 */
package com.zalvovan.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.Credential;
import com.zalvovan.auth.LinkedState;
import com.zalvovan.auth.Player;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The channel kits by name, and the link of a channel sign-in to the player.
 */
public class ChannelManager {
    private static final String TAG = "ChannelManager";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ChannelManager instance;

    /**
     * Insertion-ordered and synchronized, so autoSignIn visits kits in the order their names were
     * first added. A kit added under a name already present replaces the earlier one under that
     * key.
     */
    private final Map<String, IChannel> channels = Collections.synchronizedMap(new LinkedHashMap<String, IChannel>());

    public static synchronized ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    private ChannelManager() {
    }

    void addChannel(IChannel channel) {
        // Keyed by getName(), and autoSignIn passes that same name to getChannelID for the
        // ChannelDataManager lookup.
        channels.put(channel.getName(), channel);
    }

    public Set<String> getChannelKeys() {
        // A live view of the synchronized map's keys; per Collections.synchronizedMap, iterating
        // it while kits are added needs the caller to hold the map's lock.
        return channels.keySet();
    }

    public IChannel getChannel(String channelName) {
        // A null name answers null without reaching the map.
        return channelName == null ? null : channels.get(channelName);
    }

    /**
     * The channel's user id kept after its sign-in, or null.
     */
    public String getChannelID(String channelName) {
        // Reads storage through the application context on each call; nothing is cached here.
        return ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);
    }

    /**
     * After the session's sign-in, each channel kit that holds a connected channel ID on this device
     * signs in again by itself; the outcome is logged.
     */
    void autoSignIn() {
        // Copies the values first, so the loop walks a snapshot and holds no map lock while the
        // kits start their sign-ins.
        for (IChannel channel : new ArrayList<>(channels.values())) {
            // Kits with no stored id, null or empty, are skipped, so only channels signed in
            // before on this device retry.
            if (TextUtils.isEmpty(getChannelID(channel.getName()))) continue;
            channel.autoSignIn(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channelName) {
                    // The result is only logged; no caller hears of it.
                    Log.d(TAG, "autoSignIn " + channelName + ": " + result);
                }
            });
        }
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * The channel's sign-in as a credential; its auth params are what a channel kit's own link
     * request sends (TwitterImpl.setChannel): the channel's token and its user id.
     */
    private static Credential credential(IChannel channel, String channelID) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelAccessToken", ChannelDataManager.getChannelToken(context(), channel.getName()));
        // The id param name comes from the kit's id key, with each "Key" turned into "UserId". An
        // id key of "twitterKey" gives the param "twitterUserId", which holds channelID.
        params.put(channel.getIdKey().replace("Key", "UserId"), channelID);
        // The kit's code must be a decimal integer string, since Integer.parseInt throws on
        // anything else.
        return new Credential(Integer.parseInt(channel.getCode()), channel.getIdKey(), channelID, params);
    }

    private static void post(Runnable runnable) {
        // Runs the runnable later on the main thread, so a listener answered through it is never
        // called before the requesting method returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * After a channel sign-in: keeps the player when the channel is its own already, links a free
     * channel to it, and offers the options Cancel and LoadChannelConnectedPlayer (code 327682)
     * when the channel leads to another player.
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelID,
                                             final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        // A null or unknown name gets an empty option list on the main thread, without calling
        // Auth.
        if (channel == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnect(new Result(196610, "not supported channel : " + channelName),
                            new ArrayList<Session.ChannelConnectOption>());
                }
            });
            return;
        }
        // The channel token is read from ChannelDataManager now, when the credential is built.
        new Auth().fetchLinkedStateWithCredential(context(), credential(channel, channelID), new Auth.FetchLinkedStateListener() {
            @Override
            public void onFetch(Result result, LinkedState linkedState, Player player) {
                Log.d(TAG, "requestPlayerInfoByChannelID: " + result + ", " + linkedState);
                // The failure and preserve answers pass this list empty; only the other-player
                // branch fills it.
                List<Session.ChannelConnectOption> options = new ArrayList<>();
                if (!result.isSuccess()) {
                    // A failed fetch passes the Auth result through unchanged.
                    listener.onConnect(result, options);
                } else if (linkedState == LinkedState.PRESERVE_CURRENT_PLAYER) {
                    listener.onConnect(new Result(0, "Success"), options);
                } else if (linkedState == LinkedState.LINK_CURRENT_PLAYER) {
                    // The player id goes in as both of setChannel's first two arguments, with the
                    // stored game token as the third.
                    final String playerID = AuthDataManager.INSTANCE.getPlayerID(context());
                    channel.setChannel(playerID, playerID, AuthDataManager.INSTANCE.getGameToken(context()),
                            new Session.ConnectToChannelListener() {
                                @Override
                                public void onConnect(Result result, List<Session.ChannelConnectOption> options) {
                                    if (result.isSuccess()) {
                                        // Only on the kit's success is the channel recorded under
                                        // its id key and a connect event sent, which SessionImpl
                                        // turns into onUpdatedSession on every registered
                                        // SessionCallback.
                                        AuthDataManager.INSTANCE.addConnectedChannelsByAuthServer(context(), channel.getIdKey(), channelID);
                                        AuthDataManager.INSTANCE.sendSessionEvent(AuthDataManager.SESSION_EVENT_CONNECT);
                                    }
                                    // The kit's own result and options reach the caller whether
                                    // the link succeeded or not.
                                    listener.onConnect(result, options);
                                }
                            });
                } else {
                    // Any other linked state lands here, and the state's enum name goes into the
                    // message.
                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.Cancel, null, channelName));
                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnectedPlayer,
                            player == null ? null : player.getPlayerID(), channelName));
                    listener.onConnect(new Result(327682, "Select an option : " + linkedState.name()), options);
                }
            }
        });
    }

    /**
     * LoadChannelConnectedPlayer loads the player of the channel (or a new one); Cancel signs out
     * of the channel and answers 131073.
     */
    void selectChannelConnectOption(Session.ChannelConnectOption option,
                                    final Session.SelectChannelConnectOptionListener listener) {
        // A null option and a name with no registered kit both get the parameter error.
        final IChannel channel = option == null ? null : getChannel(option.getChannelName());
        if (channel == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Every branch tolerates a null listener.
                    if (listener != null) listener.onSelect(new Result(196610, "Check your parameter on 'option'"));
                }
            });
        } else if (option.getType() == Session.ChannelConnectOptionType.LoadChannelConnectedPlayer) {
            // The credential uses the channel id stored on the device, not one carried by the
            // option, so the channel's sign-in must have stored it first.
            new Auth().loadWithCredential(context(), credential(channel, getChannelID(channel.getName())), new Auth.LoadListener() {
                @Override
                public void onLoad(Result result) {
                    if (listener != null) listener.onSelect(result);
                }
            });
        } else {
            // Any option type other than LoadChannelConnectedPlayer takes this path, Cancel
            // included.
            channel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {
                    // The sign-out result is dropped; the listener hears 131073 whatever it was.
                    if (listener != null) listener.onSelect(new Result(131073, "Canceled"));
                }
            });
        }
    }
}
