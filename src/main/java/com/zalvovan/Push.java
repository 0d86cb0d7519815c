/*
 * Records the player's push consent. setAllowPushNotification checks that all three choices are
 * given, stores them as one number under the current player id through PushDataManager, then
 * reports a Result on the main thread, for the parameter error as well as for success.
 */
package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushDataManager;

/**
 * The player's consent to push notifications (notices, game pushes, night pushes).
 */
public class Push {
    public enum AllowPushNotification {
        ON, OFF
    }

    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    /**
     * Keeps the choice for the current player as the flag 1000000 + notice*100 + game*10 + night
     * (1 = on) and answers on the main thread.
     */
    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game,
                                                AllowPushNotification night,
                                                final SetAllowPushNotificationListener listener) {
        Log.APICalled("Push.setAllowPushNotification", notice + ", " + game + ", " + night);
        final Result result;
        // Any missing choice fails with code 196610 and nothing is saved.
        if (notice == null || game == null || night == null) {
            result = new Result(196610, "Check your parameter on 'allowPushNotification'");
        } else {
            // Example: notice ON, game OFF, night ON gives 1000000 + 100 + 0 + 1 = 1000101. All
            // three off still gives a seven-digit 1000000.
            int flag = 1000000 + bit(notice) * 100 + bit(game) * 10 + bit(night);
            PushDataManager pushDataManager = new PushDataManager(ActivityManager.getInstance().getApplicationContext());
            pushDataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), flag);
            result = new Result(0, "Success");
        }
        // Posted even when the caller is already on the main thread, so the listener always runs
        // after this method has returned; with a null listener only the log line is written.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.APICallback("Push.setAllowPushNotification", result.toString());
                if (listener != null) listener.onSet(result);
            }
        });
    }

    /**
     * Any value other than ON counts as 0.
     */
    private static int bit(AllowPushNotification value) {
        return value == AllowPushNotification.ON ? 1 : 0;
    }
}
