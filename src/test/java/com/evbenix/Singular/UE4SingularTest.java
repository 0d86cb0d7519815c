/*
 * Checks, through the log captured by Robolectric, that the UE4 bridge starts a session on Init
 * and turns each event call into one logged event with the expected attribute map.
 */
package com.evbenix.Singular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UE4SingularTest {
    @Test
    public void initAndEventsReachSingularAsPairs() {
        // The activity is launched with a view link, so Init runs while a deep-link intent is
        // present.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nmgame://open?passthrough=x"));
        Activity activity = Robolectric.buildActivity(Activity.class, link).setup().get();
        UE4Singular singular = new UE4Singular();
        singular.Init(activity);
        // The same level is passed to both events, which shows that the event name decides the
        // attributes: achieved_level logs level=3, while tutorial_done logs only pid.
        singular.singularEvent("p1", "achieved_level", 3);
        singular.singularEvent("p1", "tutorial_done", 3);
        singular.singularAdViewEvent("p1", 2, "Main");
        // The empty third reward name and its zero amount are still logged, as reward_name3= and
        // reward_amount3=0, so all three reward slots always appear.
        singular.singularAdRewardEvent("p1", 2, "Main", "gold", 10, "gem", 1, "", 0);
        singular.singularAdListenerEvent("p1", "ad_failed", 2, "Main", "E1", "no fill");
        // The session id in the end log must be 36 characters of hex digits and dashes, which is
        // the shape of a UUID string.
        assertTrue(ShadowLog.getLogsForTag("UE4").stream().anyMatch(l -> l.msg.matches(".*end : SessionId\\([0-9a-f-]{36}\\)")));
        List<String> events = ShadowLog.getLogsForTag("Singular").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event")).collect(Collectors.toList());
        // Filtering keeps the log order, so the list also checks that events are logged in the
        // order the calls were made.
        assertEquals(List.of("event achieved_level {pid=p1, level=3}",
                "event tutorial_done {pid=p1}",
                "event ad_view {pid=p1, level=2, placement_name=Main}",
                "event ad_reward {pid=p1, level=2, placement_name=Main, reward_name1=gold, reward_amount1=10,"
                        + " reward_name2=gem, reward_amount2=1, reward_name3=, reward_amount3=0}",
                "event ad_failed {pid=p1, level=2, error_code=E1, error_description=no fill}"), events);
    }
}
