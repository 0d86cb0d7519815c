// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk): integration report to the log.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "stand-in SDK, no adapters: " + activity.getClass().getName());
    }
}
