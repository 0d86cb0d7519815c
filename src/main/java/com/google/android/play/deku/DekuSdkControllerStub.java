/*
 * Receives incoming binder transactions for the SDK controller and turns each one into a call on
 * the abstract DekuSdkController methods that a subclass implements. dispatchTransaction switches
 * on the transaction code, reads the arguments in the exact order the sender wrote them, calls
 * ParcelHelper.ensureFullyRead, and then invokes the matching method. Binder arguments resolve to
 * a local object when possible and are wrapped in a proxy otherwise.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DekuSdkControllerStub extends BaseStub implements DekuSdkController {
    public DekuSdkControllerStub() {
        super("com.google.android.play.deku.protocol.IDekuSdkController");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Both start as null, so a null binder in the parcel reaches the handler as a null
        // argument.
        GameStateListener listener = null;
        DekuServiceController serviceController = null;
        switch (code) {
            // Code 1 carries a service controller binder followed by a Bundle.
            case 1: {
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    // queryLocalInterface yields the object directly when it lives in this
                    // process; a remote binder is wrapped in DekuServiceControllerProxy instead.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuServiceController");
                    if (localInterface instanceof DekuServiceController) {
                        serviceController = (DekuServiceController) localInterface;
                    } else {
                        serviceController = new DekuServiceControllerProxy(binder);
                    }
                }
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                // Every case calls ensureFullyRead after its last read and before the handler, so
                // the handler runs only once its whole argument list has been read.
                ParcelHelper.ensureFullyRead(data);
                attachServiceController(serviceController, bundle);
                return true;
            }
            // Codes 2 and 5 read an int before the Bundle; codes 3 and 4 carry only the Bundle.
            case 2: {
                int state = data.readInt();
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                reportExperimentState(state, bundle);
                return true;
            }
            case 3: {
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                notifyGameStarted(bundle);
                return true;
            }
            case 4: {
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                notifyGameStopped(bundle);
                return true;
            }
            case 5: {
                int status = data.readInt();
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                notifyServiceStatus(status, bundle);
                return true;
            }
            case 6: {
                int initMarker = ParcelHelper.initMarker;
                // The boolean travels as an int: zero is false and any other value, for example 2,
                // is true.
                boolean enabled = data.readInt() != 0;
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                setRenderingEnabled(enabled, bundle);
                return true;
            }
            case 7: {
                // Codes 7 and 8 share one layout, a listener binder, a session id string and a
                // Bundle, and differ only in whether the listener is registered or unregistered.
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                    if (localInterface instanceof GameStateListener) {
                        listener = (GameStateListener) localInterface;
                    } else {
                        // A remote listener binder is wrapped by constructing a GameStateListener
                        // around it.
                        listener = new GameStateListener(binder);
                    }
                }
                String sessionId = data.readString();
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                registerGameStateListener(listener, sessionId, bundle);
                return true;
            }
            case 8: {
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.play.deku.protocol.IGameStateListener");
                    if (localInterface instanceof GameStateListener) {
                        listener = (GameStateListener) localInterface;
                    } else {
                        listener = new GameStateListener(binder);
                    }
                }
                String sessionId = data.readString();
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                ParcelHelper.ensureFullyRead(data);
                unregisterGameStateListener(listener, sessionId, bundle);
                return true;
            }
            default:
                // Any code outside 1 to 8 returns false, so the transaction is not reported as
                // handled; no case writes to reply.
                return false;
        }
    }
}
