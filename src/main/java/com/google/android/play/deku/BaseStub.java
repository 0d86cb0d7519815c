package com.google.android.play.deku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of a binder interface: checks the interface token of each call, then hands the
 * call to dispatchTransaction. Codes above LAST_CALL_TRANSACTION are the binder's own.
 */
public abstract class BaseStub extends Binder implements IInterface {
    protected BaseStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, data, reply, flags);
    }
}
