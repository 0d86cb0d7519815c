package com.zalvovan;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.util.List;

/**
 * The game's entry point: createSession once with the game's activity, then signIn.
 */
public abstract class Session {
    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> options);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    public enum ChannelConnectOptionType {
        Cancel, LoadChannelConnectedPlayer
    }

    /**
     * One choice offered when a channel is linked to another player than the current one.
     */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID;
        private final String channelName;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getChannelName() {
            return channelName;
        }

        @Override
        public String toString() {
            return "ChannelConnectOption{" + type + ", " + playerID + ", " + channelName + "}";
        }
    }

    /**
     * Creates the session: reads the settings, registers the kits, creates the player id and loads
     * the constants from the gateway. False when the game code is not set.
     */
    public static boolean createSession(Activity activity) {
        return SessionImpl.getInstance().create(activity);
    }

    /**
     * The session, or null before createSession.
     */
    public static Session getInstance() {
        SessionImpl session = SessionImpl.getInstance();
        return session.getStatus() == SessionStatus.NONE ? null : session;
    }

    public abstract void signIn(SignInListener listener);

    public abstract String getPlayerID();

    public abstract String getGameToken();

    public abstract void connectToChannel(String channelName, ConnectToChannelListener listener);

    public abstract String getChannelID(String channelName);

    public abstract void selectChannelConnectOption(ChannelConnectOption option,
                                                    @Nullable SelectChannelConnectOptionListener listener);
}
