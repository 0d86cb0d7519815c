/*
 * Client-side proxy that sends a registerSdkController call across a binder to the remote broker
 * as transaction code 1, writing the controller binder, package name, version and Bundle in that
 * order.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DekuBrokerServiceProxy extends BaseProxy implements DekuBrokerService {
    DekuBrokerServiceProxy(IBinder binder) {
        super(binder, "com.google.android.play.deku.protocol.IDekuBrokerService");
    }

    @Override
    public final void registerSdkController(DekuSdkController dekuSdkController, String packageName, int version, Bundle bundle) throws RemoteException {
        Parcel data = obtainParcel();
        int initMarker = ParcelHelper.initMarker;
        // A non-null controller is cast to IBinder, so it must itself be a binder object;
        // otherwise a ClassCastException is thrown before anything is sent.
        if (dekuSdkController == null) {
            data.writeStrongBinder(null);
        } else {
            data.writeStrongBinder((IBinder) dekuSdkController);
        }
        data.writeString(packageName);
        data.writeInt(version);
        ParcelHelper.writeTypedObject(data, bundle);
        sendTransaction(1, data);
    }
}
