/*
 * Reacts to the binding lifecycle of the broker service on behalf of a DekuLifecycleManager. On
 * connection it wraps the binder as a DekuBrokerService and registers the SDK controller with it.
 * A dead binding is unbound and rebound until the attempt limit is reached, while null bindings
 * and disconnects are passed to the manager. The connected and died callbacks run while holding
 * the manager's monitor, so they serialize with any other code that locks the manager.
 */
package com.google.android.play.deku;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

final class DekuServiceConnection implements ServiceConnection {
    final DekuLifecycleManager lifecycleManager;

    DekuServiceConnection(DekuLifecycleManager dekuLifecycleManager, byte[] unused) {
        Objects.requireNonNull(dekuLifecycleManager);
        this.lifecycleManager = dekuLifecycleManager;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        // Unbind runs before any rebind, and every failure is logged and stored rather than thrown
        // to the framework.
        synchronized (dekuLifecycleManager) {
            try {
                dekuLifecycleManager.unbind();
                // Give up on rebinding after five attempts.
                if (dekuLifecycleManager.getBindAttempts() >= 5) {
                    Log.w("DekuLifecycleManager", "Bind attempts exceeded, not rebinding.");
                    dekuLifecycleManager.getLogger().log("onBindingDiedBindAttemptsExceeded", "Bind attempts exceeded.");
                } else {
                    dekuLifecycleManager.bind();
                }
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onBindingDied failed.", e);
                this.lifecycleManager.getLogger().logException("onBindingDiedFailure", e);
            }
        }
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        // A null binding is unbound with no rebind attempt.
        this.lifecycleManager.unbind();
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        DekuLifecycleManager dekuLifecycleManager = this.lifecycleManager;
        synchronized (dekuLifecycleManager) {
            try {
                // The connected flag is set before the null check, so it stays true even when no
                // usable service was returned.
                dekuLifecycleManager.setConnected(true);
                dekuLifecycleManager.setBrokerService(DekuBrokerServiceStub.asInterface(binder));
                if (dekuLifecycleManager.getBrokerService() == null) {
                    Log.w("DekuLifecycleManager", "Null service returned.");
                    dekuLifecycleManager.getLogger().log("onServiceConnectedNullService", "Null service returned.");
                    return;
                }
                // Registration sends this app's package name, version 13 and an empty Bundle, and
                // hands the broker the manager's SDK controller binder.
                dekuLifecycleManager.getBrokerService().registerSdkController(dekuLifecycleManager.getSdkController(), dekuLifecycleManager.getContext().getPackageName(), 13, Bundle.EMPTY);
                dekuLifecycleManager.getLogger().log("getDekuServiceControllerSuccess", "Success");
            } catch (Throwable e) {
                Log.w("DekuLifecycleManager", "onServiceConnected failed.", e);
                this.lifecycleManager.getLogger().logException("onServiceConnectedFailure", e);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Disconnects are delegated without taking the manager's lock here.
        this.lifecycleManager.handleDisconnect();
    }
}
