/*
 * Checks that the rewarded-video bridge forwards ad events to the engine in order, passes user ids
 * and lifecycle calls to the SDK, and reports a failed show with its message and code.
 */
package com.evbenix.cbironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evbenix.UE4Engine;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UE4IronSourceTest {
    @Test
    public void rewardedVideoEventsReachTheEngine() throws Exception {
        UE4Engine.takeCalls();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UE4IronSource ads = new UE4IronSource();
        ads.UpdateIronSourceUser("u0"); // before init: ignored
        ads.IronSource_init(activity, "app-key", "u1");
        assertTrue(ads.IsAbailableRewardedVideo());
        // One show produces the whole sequence from opened to closed, and the placement name is
        // carried on AdRewarded.
        ads.ShowRewardedVideo("Main");
        ads.UpdateIronSourceUser("u2");
        ads.OnPause();
        ads.OnResume();
        assertEquals("AvailabilityChanged:true\nAdOpened\nAdStarted\nAdEnded\nAdRewarded:Main\nAdClosed\n", UE4Engine.takeCalls());
        // An activity's toString differs from run to run, so it is replaced by "A" before the
        // comparison.
        List<String> sdk = ShadowLog.getLogsForTag("IronSource").stream().map(l -> l.msg.replace(activity.toString(), "A"))
                .collect(Collectors.toList());
        // "u0" is missing, which confirms the update made before init never reached the SDK. The
        // reward names "u1" because "u2" was set only after the show.
        assertEquals(List.of("user u1", "reward Main for u1", "user u2", "pause A", "resume A"), sdk);

        // a failed show reaches the engine with its message and code
        java.lang.reflect.Field appKey = IronSource.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        appKey.set(null, null);
        ads.ShowRewardedVideo("Main");
        // The failure line joins the event name, the message and the code with colons.
        assertEquals("AdShowFailed:Not initialized:1\n", UE4Engine.takeCalls());
        // Only availability is asserted, so any other engine output from this init is allowed.
        ads.IronSource_init(null, "app-key", "u3"); // no activity: nothing starts
        assertFalse(UE4Engine.takeCalls().contains("Availability"));
    }
}
