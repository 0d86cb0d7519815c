/*
 * Supplies the descriptor for the broker interface and turns a raw IBinder into a
 * DekuBrokerService, returning null for a null binder.
 */
package com.google.android.play.deku;

import android.os.IBinder;
import android.os.IInterface;

public abstract class DekuBrokerServiceStub extends BaseStub implements DekuBrokerService {
    public static DekuBrokerService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder living in this process returns its own object, so calls skip marshalling; any
        // other binder gets a proxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.play.deku.protocol.IDekuBrokerService");
        return localInterface instanceof DekuBrokerService ? (DekuBrokerService) localInterface : new DekuBrokerServiceProxy(binder);
    }

    protected DekuBrokerServiceStub() {
        super("com.google.android.play.deku.protocol.IDekuBrokerService");
    }
}
