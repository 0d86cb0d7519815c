/*
 * Single-method listener through which a finished request's Response is handed back to the caller.
 */
package com.zalvovan.emailauth;

public interface Callback {
    void onReceived(Response response);
}
