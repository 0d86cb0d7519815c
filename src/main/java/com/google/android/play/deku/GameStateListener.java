package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The host's game state listener, reached over its binder. Call 1 carries the session id and a
 * bundle with the game state text.
 */
public class GameStateListener extends BaseProxy {
    public GameStateListener(IBinder remote) {
        super(remote, "com.google.android.play.deku.protocol.IGameStateListener");
    }

    public void onGameStateChanged(String sessionId, Bundle bundle) throws RemoteException {
        Parcel data = obtainParcel();
        data.writeString(sessionId);
        ParcelHelper.writeTypedObject(data, bundle);
        sendTransaction(1, data);
    }
}
