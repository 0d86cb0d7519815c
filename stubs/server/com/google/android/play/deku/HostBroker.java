// Stand-in for the outside host's deku broker service (test scope): it keeps the controller that an app registers,
// calls that controller over its binder the way the host does (codes 1-8), and keeps what its game state listener
// is sent, as "sessionId:text". Bind it with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.google.android.play.deku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostBroker extends DekuBrokerServiceStub {
    public volatile DekuSdkController controller;
    public volatile String packageName;
    public volatile int version;
    public final List<String> gameStates = new CopyOnWriteArrayList<>();

    /** The host's game state listener. */
    public final IBinder listener = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.google.android.play.deku.protocol.IGameStateListener");
            String sessionId = data.readString();
            Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
            gameStates.add(sessionId + ":" + bundle.getString("deku_game_state_text"));
            return true;
        }
    };

    @Override
    public void registerSdkController(DekuSdkController sdkController, String packageName, int version, Bundle bundle) {
        this.controller = sdkController;
        this.packageName = packageName;
        this.version = version;
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        IBinder binder = data.readStrongBinder();
        String pkg = data.readString();
        int ver = data.readInt();
        Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
        ParcelHelper.ensureFullyRead(data);
        registerSdkController(binder == null ? null
                : (DekuSdkController) binder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuSdkController"), pkg, ver, bundle);
        return true;
    }

    /** Calls the registered controller: the arguments (binder, string, int or boolean), then the bundle. */
    public void call(int code, Bundle bundle, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.play.deku.protocol.IDekuSdkController");
        for (Object arg : args) {
            if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else {
                data.writeInt((Integer) arg);
            }
        }
        ParcelHelper.writeTypedObject(data, bundle);
        try {
            controller.asBinder().transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
