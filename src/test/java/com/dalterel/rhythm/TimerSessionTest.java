/*
 * Follows one timer session through TimerForegroundService: the foreground countdown notification,
 * the saved end time, the end alarm for AlarmReceiver, its periodic refresh and the stop. Other
 * tests cover an inexact alarm when exact ones are denied, and a start whose end has already
 * passed. They also cover a sticky restart with a null intent after the process died, and a
 * session that runs out on a tick. Sessions start through TimerServiceRunner, so each one passes
 * through the plugin and the service as it does in the app.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimerSessionTest {

    static final long MIN = 60_000L;

    private BridgeActivity activity;
    private TimerServiceRunner runner;
    private AlarmManager am;
    private NotificationManager nm;
    private SharedPreferences timerPrefs;

    @Before
    public void setUp() throws Exception {
        activity = Launch.open();
        runner = new TimerServiceRunner(activity);
        am = activity.getSystemService(AlarmManager.class);
        nm = activity.getSystemService(NotificationManager.class);
        // deepwork_timer_prefs holds the running session's state; an empty file means no session
        // is running.
        timerPrefs = activity.getSharedPreferences("deepwork_timer_prefs", Context.MODE_PRIVATE);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void startShowsCountdownSetsAlarmAndStopEndsIt() throws Exception {
        long end = System.currentTimeMillis() + 25 * MIN;
        runner.start(end, 25 * MIN, "Deep work", "s1", false, "work");

        // 9001 is the countdown notification; the alarm notification uses 9002.
        assertEquals(9001, shadowOf(runner.service()).getLastForegroundNotificationId());
        Notification shown = shadowOf(runner.service()).getLastForegroundNotification();
        assertEquals("Deep work", shown.extras.getString(Notification.EXTRA_TITLE));
        // The template's __MIN__ becomes 25, the minutes left.
        assertEquals("Left 25 min", shown.extras.getString(Notification.EXTRA_TEXT));
        // Progress is counted in minutes: a 25-minute total gives a maximum of 25.
        assertEquals(25, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(end, timerPrefs.getLong("active_end_time", 0));
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(end, alarm.triggerAtTime);
        // The alarm is exact and also an alarm clock, so it shows as the next alarm and fires at
        // the end time.
        assertEquals(end, am.getNextAlarmClock().getTriggerTime());
        assertEquals(AlarmReceiver.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // 15 s of looper time runs the refresh, which posts a new notification object under 9001.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Notification reposted = shadowOf(nm).getNotification(9001);
        assertNotNull(reposted);
        assertNotSame(shown, reposted);

        // A stop carrying another session id is ignored: the service keeps running and keeps the
        // end time.
        runner.stop("an earlier session");
        assertFalse(shadowOf(runner.service()).isStoppedBySelf());
        assertEquals(end, timerPrefs.getLong("active_end_time", 0));

        // The matching stop clears the saved state and cancels the end alarm.
        runner.stop("s1");
        assertTrue(shadowOf(runner.service()).isStoppedBySelf());
        assertTrue(timerPrefs.getAll().isEmpty());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsTheInexactAlarmIsSetAtTheEnd() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long end = System.currentTimeMillis() + 25 * MIN;
        runner.start(end, 25 * MIN, "Deep work", "s1", false, "work");

        // Without exact alarms, the alarm is inexact, still at the end time, and not an alarm
        // clock.
        assertEquals(end, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        assertNull(am.getNextAlarmClock());
    }

    @Test
    public void startWhoseEndHasPassedIsIgnored() throws Exception {
        runner.start(System.currentTimeMillis() - 1000, 25 * MIN, "Deep work", "s1", false, "work");

        // Even for a past end, the service enters the foreground under 9001 first, as a service
        // started by startForegroundService must. It then stops itself without saving state or
        // setting an alarm.
        assertEquals(9001, shadowOf(runner.service()).getLastForegroundNotificationId());
        assertTrue(shadowOf(runner.service()).isStoppedBySelf());
        assertTrue(timerPrefs.getAll().isEmpty());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void stickyRestartAfterTheProcessDiedKeepsTheEndAlarm() throws Exception {
        long end = System.currentTimeMillis() + 25 * MIN;
        runner.start(end, 25 * MIN, "Deep work", "s1", false, "work");

        // A fresh instance gets a null intent, as Android gives a sticky service it restarts; the
        // end time survives in the saved state, so the alarm is set for the same end.
        Robolectric.buildService(TimerForegroundService.class).create().get().onStartCommand(null, 0, 1);

        assertEquals(end, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void tickAtTheEndFiresAlarmNotificationAndStops() throws Exception {
        runner.start(System.currentTimeMillis() + 300, 25 * MIN, "Deep work", "s1", false, "work");
        // 400 ms of real time puts the 300 ms end in the past before the tick runs.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        assertEquals("Время вышло — запиши мысль",
            shadowOf(nm).getNotification(9002).extras.getString(Notification.EXTRA_TEXT));
        // At the end, the service posts the alarm notification, removes its countdown notification
        // and stops itself.
        assertNull(shadowOf(nm).getNotification(9001));
        assertTrue(shadowOf(runner.service()).isStoppedBySelf());
    }
}
