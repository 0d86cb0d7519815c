/*
 * Shared base for components: it holds the context and an enabled flag, and computes one session
 * id per class load.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ComponentBase {
    protected Context context;
    protected AtomicBoolean enabled = new AtomicBoolean(false);
    static final String sessionId;
    static {
        sessionId = generateSessionId();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Whole seconds since the epoch as a decimal string, e.g. 1234567 ms gives "1234".
     */
    private static String generateSessionId() {
        long time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
        return Long.toString(time);
    }

    static String getSessionId() {
        return sessionId;
    }
}
