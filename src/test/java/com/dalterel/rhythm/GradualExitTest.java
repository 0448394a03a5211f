/*
 * Tests the pre-end cues of a gradual exit from two sides. One is the service's own cue, seen
 * through the cueN_native_fired_at mark and the vibration. The other is playPreEndCue, the web
 * app's cue. Sessions start through TimerServiceRunner, which clears the marks, and tick advances
 * the service. End times are wall-clock, so a test that must cross a threshold also sleeps. The
 * cases cover the thresholds of a 50-minute session, the conditions that hold a native cue back,
 * the rule that a cue played by one side is not repeated by the other, and the alarm cutting a cue
 * tone short.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GradualExitTest.StopCountingToneGenerator.class)
public class GradualExitTest {

    static final long MIN = 60_000L;

    /** Counts stopTone calls, which only the plugin's cue tone gets; the native stop does nothing here. */
    @Implements(ToneGenerator.class)
    public static class StopCountingToneGenerator extends ShadowToneGenerator {
        /**
         * Static and never reset, so the tests compare the count before and after an action.
         */
        static int stopped;

        @Implementation
        protected void stopTone() {
            stopped++;
        }
    }

    private BridgeActivity activity;
    private TimerServiceRunner runner;
    private SharedPreferences cuePrefs;
    private Vibrator vibrator;

    @Before
    public void setUp() throws Exception {
        activity = Launch.open();
        runner = new TimerServiceRunner(activity);
        cuePrefs = activity.getSharedPreferences("gradual_exit_prefs", Context.MODE_PRIVATE);
        vibrator = activity.getSystemService(Vibrator.class);
        // The app is marked as in the background so native cues are not held back; the service's
        // flag is static and could otherwise keep a value from an earlier test.
        setFlag("setAppInForeground", "foreground", false);
    }

    private void setFlag(String method, String name, boolean value) {
        runner.call(method, new JSObject().put(name, value));
    }

    private boolean playPreEndCue(int cue) throws JSONException {
        JSObject data = new JSObject();
        data.put("cue", cue);
        // played is false when the service had already fired that cue.
        return runner.call("playPreEndCue", data).getResult().getBoolean("played");
    }

    private boolean nativeFired(int cue) {
        // A value of 0 means the service has not fired this cue since the last start cleared the
        // file.
        return cuePrefs.getLong("cue" + cue + "_native_fired_at", 0) != 0;
    }

    private static void tick() {
        // Moves the main looper's clock by 15 seconds, so the service's posted updates run; the
        // wall clock does not move.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    }

    @Test
    public void cuesVibrateAtTheirThresholdsOfA50MinuteSession() throws Exception {
        // The session ends 5 min 500 ms from now, just above cue 1's threshold of 5 minutes left.
        runner.start(System.currentTimeMillis() + 5 * MIN + 500, 50 * MIN, "Deep work", "s1", true, "work");
        tick();
        assertFalse(nativeFired(1));
        // Real time has to pass: 600 ms brings the time left under 5 minutes.
        Thread.sleep(600);
        tick();
        assertTrue(nativeFired(1));
        assertFalse(nativeFired(2));
        // Cue 1 is a single 150 ms vibration.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        // The restart clears the marks. With 150.5 s left, the session is past cue 1's threshold
        // but still just above cue 2's threshold of 150 s.
        runner.start(System.currentTimeMillis() + 150_000 + 500, 50 * MIN, "Deep work", "s1", true, "work");
        tick();
        assertFalse(nativeFired(2));
        Thread.sleep(600);
        tick();
        assertTrue(nativeFired(2));
        // Cue 2 is two 150 ms pulses 100 ms apart, with no initial delay.
        assertArrayEquals(new long[] {0, 150, 100, 150}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void noCueInTheForegroundForABreakOrUnderFiveMinutes() throws Exception {
        // gradualExit is false at start and then turned on by setGradualExit, which shows the flag
        // can be enabled during a session.
        runner.start(System.currentTimeMillis() + 4 * MIN, 50 * MIN, "Deep work", "s1", false, "work");
        setFlag("setGradualExit", "enabled", true);
        setFlag("setAppInForeground", "foreground", true);
        // 4 minutes left is under the threshold, but having the app in the foreground holds the
        // cue back.
        tick();
        assertFalse(nativeFired(1));
        setFlag("setAppInForeground", "foreground", false);
        tick();
        assertTrue(nativeFired(1));

        // A break never gets a cue.
        runner.start(System.currentTimeMillis() + 4 * MIN, 50 * MIN, "Break", "s2", false, "break");
        setFlag("setGradualExit", "enabled", true);
        tick();
        assertFalse(nativeFired(1));

        // A session of only 4 minutes in total, under five, gets no cue even 30 s before its end.
        runner.start(System.currentTimeMillis() + 30_000, 4 * MIN, "Deep work", "s3", false, "work");
        setFlag("setGradualExit", "enabled", true);
        tick();
        assertFalse(nativeFired(1));
    }

    @Test
    public void aCueThatOneSidePlayedIsNotRepeatedByTheOther() throws Exception {
        runner.start(System.currentTimeMillis() + 4 * MIN, 50 * MIN, "Deep work", "s1", false, "work");
        int tonesBefore = ShadowToneGenerator.getPlayedTones().size();
        // The web app plays cue 1 first; it is marked and one tone is added.
        assertTrue(playPreEndCue(1));
        assertEquals(tonesBefore + 1, ShadowToneGenerator.getPlayedTones().size());
        setFlag("setGradualExit", "enabled", true);
        tick();
        // The service sees the web app's mark and neither records nor vibrates cue 1.
        assertFalse(nativeFired(1));
        assertFalse(shadowOf(vibrator).isVibrating());

        runner.start(System.currentTimeMillis() + 2 * MIN, 50 * MIN, "Deep work", "s2", false, "work");
        setFlag("setGradualExit", "enabled", true);
        tick();
        // This time the service fires cue 2 first, so the web app's cue 2 reports false.
        assertTrue(nativeFired(2));
        assertFalse(playPreEndCue(2));

        runner.start(System.currentTimeMillis() + 2 * MIN, 50 * MIN, "Deep work", "s3", false, "work");
        // A new start cleared the marks, so the web app may play cue 2 again.
        assertTrue(playPreEndCue(2));
    }

    @Test
    public void alarmStopsACueToneStillSounding() throws Exception {
        assertTrue(playPreEndCue(1));
        int stoppedBefore = StopCountingToneGenerator.stopped;
        // onReceive is called directly while the cue 1 tone is still held, and the receiver stops
        // it exactly once.
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class));
        assertEquals(stoppedBefore + 1, StopCountingToneGenerator.stopped);
    }
}
