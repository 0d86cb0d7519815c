package com.google.android.play.deku;

import android.os.IInterface;

/**
 * The host's service controller, handed over by attachServiceController. This app calls none of
 * its methods.
 */
public interface DekuServiceController extends IInterface {
}
