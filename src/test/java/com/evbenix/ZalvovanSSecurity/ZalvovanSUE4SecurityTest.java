/*
 * Drives the security bridge through its lifecycle and checks both sides. It reads the callbacks
 * sent to the engine from UE4Engine.takeCalls as newline-ended lines, and the calls made into the
 * SDK from the NmssSa log tag.
 */
package com.evbenix.ZalvovanSSecurity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evbenix.UE4Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ZalvovanSUE4SecurityTest {
    @Test
    public void securityResultsReachTheEngine() {
        // Drains any calls left by earlier tests, so that the asserts below see only this test's
        // calls.
        UE4Engine.takeCalls();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZalvovanSUE4Security security = new ZalvovanSUE4Security();
        security.Init(activity);
        // init has not run yet, so it is not reported yet
        assertEquals("", UE4Engine.takeCalls());
        // Idling the main looper lets the posted init run. After that, InitResult is reported as
        // the first engine call.
        shadowOf(Looper.getMainLooper()).idle();
        security.StartGame("u1");
        security.GetCertValue("server-token");
        security.DetectAppFalsification();
        // Pause and resume reach the SDK with the started user id "u1", but they send nothing to
        // the engine.
        security.OnPause();
        security.OnResume();
        // the stand-in never vouches for the app: an empty certificate value
        assertEquals("InitResult\nStartGameResult\nGetCertValueResult:\nDetectAppFalsificationResult\n", UE4Engine.takeCalls());
        List<String> sdk = ShadowLog.getLogsForTag("NmssSa").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("init", "run u1", "app integrity not verified", "pause u1", "resume u1"), sdk);
    }
}
