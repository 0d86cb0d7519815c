/*
 * Sends one-way binder calls: subclasses take a parcel already stamped with the interface token
 * from obtainParcel, write their arguments, then pass it to sendTransaction, which transacts with
 * FLAG_ONEWAY and no reply parcel.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of a binder interface. Every call is one-way: the receiving stubs write no reply.
 */
public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void sendTransaction(int code, Parcel data) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Runs even when transact throws, so a parcel passed to sendTransaction must never be
            // touched again by the caller.
            data.recycle();
        }
    }
}
