package com.google.android.play.deku;

import android.os.IBinder;

/**
 * The host's service controller reached over its binder.
 */
public final class DekuServiceControllerProxy extends BaseProxy implements DekuServiceController {
    DekuServiceControllerProxy(IBinder binder) {
        super(binder, "com.google.android.play.deku.protocol.IDekuServiceController");
    }
}
