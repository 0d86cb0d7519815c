/*
 * Binder interface the broker uses to drive the client SDK: attaching a service controller,
 * reporting experiment state, game start and stop, service status and rendering, and adding or
 * removing game state listeners for a session. Every call carries a trailing Bundle of extras.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface DekuSdkController extends IInterface {
    void attachServiceController(DekuServiceController serviceController, Bundle bundle) throws RemoteException;

    void notifyGameStarted(Bundle bundle) throws RemoteException;

    void notifyGameStopped(Bundle bundle) throws RemoteException;

    void notifyServiceStatus(int status, Bundle bundle) throws RemoteException;

    void registerGameStateListener(GameStateListener listener, String sessionId, Bundle bundle) throws RemoteException;

    void reportExperimentState(int state, Bundle bundle) throws RemoteException;

    void setRenderingEnabled(boolean enabled, Bundle bundle) throws RemoteException;

    void unregisterGameStateListener(GameStateListener listener, String sessionId, Bundle bundle) throws RemoteException;
}
