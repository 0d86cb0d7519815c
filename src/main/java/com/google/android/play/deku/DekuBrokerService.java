/*
 * Binder interface for registering an SDK controller with the broker, with package name, version
 * and an extras Bundle.
 */
package com.google.android.play.deku;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface DekuBrokerService extends IInterface {
    void registerSdkController(DekuSdkController dekuSdkController, String packageName, int version, Bundle bundle) throws RemoteException;
}
