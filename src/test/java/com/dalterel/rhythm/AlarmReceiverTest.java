/*
 * Drives AlarmReceiver through Robolectric, either by firing the end alarm that a started session
 * scheduled or by broadcasting to the receiver directly. It then checks the sound player and the
 * alarm notification. Playback is faked: only assets registered by playable can be opened, so a
 * test chooses which sounds exist. The shadow's create listener keeps the last MediaPlayer the
 * receiver made. Together the tests cover the looping work bell and its stop from the web app, the
 * break bell, a chosen non-looping sound, and a chosen sound that does not exist.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private TimerServiceRunner runner;
    /**
     * The last MediaPlayer created, set by the create listener in setUp.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        runner = new TimerServiceRunner(Launch.open());
        // Exact alarms are allowed so that start schedules the end alarm the first test fires.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // An asset's data source is told apart by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** Lets the player open this asset only: any other data source fails. */
    private void playable(String asset) throws Exception {
        // openFd gives the asset's offset inside the apk, which the transform in setUp turns into
        // the key the player looks up.
        AssetFileDescriptor afd = app.getAssets().openFd("public/" + asset);
        // A 1000 ms media with no preparation delay, so preparing it completes at once.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
            new MediaInfo(1000, 0));
    }

    private void ring(String title) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_TITLE, title));
        // The broadcast is delivered on the main looper, so idling the looper runs onReceive
        // before the test checks anything.
        ShadowLooper.idleMainLooper();
    }

    private String alarmText() {
        // 9002 is the id the alarm notification is posted under; the countdown uses 9001.
        return shadowOf(nm).getNotification(9002).extras.getString(Notification.EXTRA_TEXT);
    }

    private boolean alarmPlayingByPlugin() {
        // Asks through the plugin, as the web app does, rather than through
        // AlarmReceiver.isPlaying.
        return runner.call("isAlarmPlaying", new JSObject()).getResult().optBoolean("playing");
    }

    @Test
    public void sessionEndAlarmRingsTheWorkBellUntilTheWebAppStopsIt() throws Exception {
        playable("boxing_bell.mp3");
        runner.start(System.currentTimeMillis() + 25 * 60_000L, 25 * 60_000L, "Deep work", "s1", false, "work");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Fires the end alarm the service scheduled at start, without waiting the 25 minutes.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        // On ringing, the receiver first sends the service a stop intent.
        assertEquals(TimerForegroundService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(player.isPlaying());
        // The work bell loops until it is stopped, and its alarm usage makes it follow the alarm
        // volume.
        assertTrue(player.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        assertEquals("Время вышло — запиши мысль", alarmText());
        Notification alarm = shadowOf(nm).getNotification(9002);
        assertEquals(MainActivity.class.getName(),
            shadowOf(alarm.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(alarmPlayingByPlugin());
        // A null error message means the call resolved.
        assertNull(runner.call("stopAlarmSound", new JSObject()).getErrorMessage());
        assertFalse(alarmPlayingByPlugin());
    }

    @Test
    public void breakBellChosenSoundsAndAMissingSound() throws Exception {
        playable("reception_bell.mp3");
        // The break title calls for reception_bell.mp3, the only asset registered at this point,
        // so isPlaying confirms that choice.
        ring("Перерыв");
        assertTrue(AlarmReceiver.isPlaying());
        assertEquals("Перерыв окончен", alarmText());

        playable("voice.m4a");
        // A workSound preference replaces the default work bell; commit writes it synchronously,
        // before the broadcast reads it.
        app.getSharedPreferences("deepwork_sound_prefs", Context.MODE_PRIVATE)
            .edit().putString("workSound", "voice.m4a").commit();
        ring("Deep work");
        assertTrue(player.isPlaying());
        // A chosen sound plays once, unlike the looping bell.
        assertFalse(player.isLooping());

        app.getSharedPreferences("deepwork_sound_prefs", Context.MODE_PRIVATE)
            .edit().putString("workSound", "missing.mp3").commit();
        // Cleared so that alarmText can only find a notification posted by this last ring.
        nm.cancelAll();
        ring("Deep work");
        // missing.mp3 has no MediaInfo, so the player fails and nothing plays, yet the
        // notification is still posted.
        assertFalse(AlarmReceiver.isPlaying());
        assertNotNull(alarmText());
    }
}
