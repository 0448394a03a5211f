/*
 * Checks what the boot receiver does with the session state that TimerForegroundService saved. On
 * boot it re-arms the end alarm for AlarmReceiver, or drops the state when the end has already
 * passed. savedSession writes that state, and boot broadcasts an action to this package and runs
 * the main looper so the receiver acts before the asserts.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final SharedPreferences timerPrefs =
        app.getSharedPreferences(TimerForegroundService.PREFS_NAME, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Exact alarms are allowed by default; the second test turns them off partway through.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** The state that TimerForegroundService saves for a running session. */
    private void savedSession(long endTime) {
        timerPrefs.edit()
            .putLong(TimerForegroundService.PREF_ACTIVE_END_TIME, endTime)
            .putString(TimerForegroundService.PREF_ACTIVE_TITLE, "Перерыв")
            .commit();
    }

    private void boot(String action) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootRestoresTheAlarmOfARunningSession() {
        long end = System.currentTimeMillis() + 10 * 60_000L;
        savedSession(end);
        boot(Intent.ACTION_BOOT_COMPLETED);

        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alarm is set as an alarm clock, so it shows as the next alarm, with the saved end as
        // its trigger time.
        assertEquals(end, am.getNextAlarmClock().getTriggerTime());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The title is carried into the fired intent; AlarmReceiverTest shows that it selects the
        // sound and the text.
        assertEquals("Перерыв", fired.getStringExtra(AlarmReceiver.EXTRA_TITLE));
    }

    @Test
    public void bootWithoutExactAlarmsAnEndedSessionNoneOrAnotherAction() {
        long end = System.currentTimeMillis() + 10 * 60_000L;
        savedSession(end);
        // A package replacement schedules nothing.
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact-alarm permission the receiver falls back to an inexact alarm at the same
        // end, not an alarm clock.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(end, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        assertNull(am.getNextAlarmClock());

        // For an end already past, the receiver clears the saved state and leaves no alarm, not
        // even the one the previous boot set.
        savedSession(System.currentTimeMillis() - 1000);
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(timerPrefs.getAll().isEmpty());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        // With nothing saved, boot schedules nothing.
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
