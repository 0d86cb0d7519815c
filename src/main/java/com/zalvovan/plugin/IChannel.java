package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

/**
 * A sign-in channel kit (e.g. Twitter) that a player can link to the player id.
 */
public interface IChannel extends ApplicationCallback {
    String getName();

    String getCode();

    String getIdKey();

    boolean checkConfiguration();

    void initialize();

    void print();

    boolean provideOption();

    boolean provideCancelOption();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);
}
