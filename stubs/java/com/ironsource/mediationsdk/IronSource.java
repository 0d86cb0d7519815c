// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk), which no registry serves: called members
// only. An ad service is not rebuilt: after init a rewarded video is always ready, and showing it plays it through the
// listener's events at once; showing before init fails.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource {
    private static String userId;
    private static RewardedVideoListener listener;
    private static String appKey;

    private IronSource() {
    }

    public static void setDynamicUserId(String id) {
        userId = id;
        Log.i("IronSource", "user " + id);
    }

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void init(Activity activity, String key) {
        appKey = key;
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(true);
        }
    }

    public static void showRewardedVideo(String placementName) {
        if (appKey == null) {
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(1, "Not initialized"));
            }
            return;
        }
        Placement placement = new Placement(placementName);
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        Log.i("IronSource", "reward " + placementName + " for " + userId);
        listener.onRewardedVideoAdRewarded(placement);
        listener.onRewardedVideoAdClosed();
    }

    public static void onPause(Activity activity) {
        Log.i("IronSource", "pause " + activity);
    }

    public static void onResume(Activity activity) {
        Log.i("IronSource", "resume " + activity);
    }
}
