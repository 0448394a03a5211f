package com.dalterel.rhythm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * BroadcastReceiver for deep work session completion alarms.
 *
 * Wakes up the screen, stops the timer foreground service, plays the alarm
 * sound (USAGE_ALARM) and shows a full-screen alarm notification.
 *
 * Sound choice is read from SharedPreferences (per-mode: work / break),
 * falling back to a default bell when nothing is set.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    /**
     * Channel settings are fixed once created, so this ID stands apart from the IDs in
     * OLD_ALARM_CHANNELS, which createAlarmChannel deletes before creating this one if absent.
     */
    private static final String ALARM_CHANNEL_ID = "deepwork_alarm_v3";
    private static final String[] OLD_ALARM_CHANNELS = {"deepwork_alarm", "deepwork_alarm_v2"};
    /**
     * Kept apart from 9001, the timer notification that onReceive cancels just before posting this
     * one.
     */
    private static final int ALARM_NOTIFICATION_ID = 9002;
    public static final String EXTRA_TITLE = "title";

    // SharedPreferences file holding the chosen sounds
    private static final String SOUND_PREFS = "deepwork_sound_prefs";

    // Lock for thread-safe MediaPlayer access
    private static final Object sLock = new Object();

    // Persist alarm player across onReceive calls — allows Stop button to work
    private static MediaPlayer sAlarmPlayer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive — AlarmManager fired!");

        // Acquire wake lock that turns the screen on while the alarm starts
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                "deepwork:alarm"
            );
            // The 30000 ms (30 s) timeout bounds the lock if the finally block is never reached;
            // normally it is released as soon as onReceive finishes.
            wakeLock.acquire(30000); // 30 seconds max
        }

        try {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The fallback contains neither break marker, so a missing title is handled as a work
            // session.
            if (title == null) title = "Rhythm";

            // Stop foreground service if left alive
            try {
                Intent stopIntent = new Intent(context, TimerForegroundService.class);
                stopIntent.setAction(TimerForegroundService.ACTION_STOP);
                // startService can throw when background service starts are not allowed; the alarm
                // must still sound, so the failure is only logged.
                context.startService(stopIntent);
            } catch (Exception e) {
                Log.w(TAG, "Could not stop foreground service (may already be dead): " + e.getMessage());
            }

            // Determine if this is a break or work session
            TimerServicePlugin.stopPreEndCue();
            // The mode comes only from the title text, in either language; any other title counts
            // as work and uses the workSound pref and work default.
            boolean isBreak = title.contains("Перерыв") || title.contains("Break");

            // Play alarm sound
            playAlarmSound(context, isBreak);

            // Create alarm notification channel (high importance)
            createAlarmChannel(context);

            // Build full-screen intent to bring app to foreground
            Intent openIntent = new Intent(context, MainActivity.class);
            // Reuses a running MainActivity instead of stacking a new copy on top.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same PendingIntent serves both the tap action and the full-screen launch.
            PendingIntent fullScreenPending = PendingIntent.getActivity(
                context, 1, openIntent, PendingIntent.FLAG_IMMUTABLE
            );

            // Show alarm notification with full-screen intent
            String alarmText = isBreak ? "Перерыв окончен" : "Время вышло — запиши мысль";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_dw)
                .setContentTitle("Rhythm")
                .setContentText(alarmText)
                .setContentIntent(fullScreenPending)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{0, 300, 100, 300, 100, 300})
                .setFullScreenIntent(fullScreenPending, true);

            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Removes the running-timer notification so only the alarm stays visible.
                nm.cancel(TimerForegroundService.NOTIFICATION_ID); // cancel timer notification
                nm.notify(ALARM_NOTIFICATION_ID, builder.build());
                Log.d(TAG, "Alarm notification fired successfully");
            }

        } catch (Exception e) {
            Log.e(TAG, "AlarmReceiver error", e);
        } finally {
            // The timed lock may already have expired; releasing a lock that is no longer held
            // throws, hence the isHeld check.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Plays the alarm sound from app assets with USAGE_ALARM attributes.
     * Uses the user's chosen sound for the mode, or a default bell.
     */
    private void playAlarmSound(Context context, boolean isBreak) {
        // Stop and create run under one lock, so stopAlarmSound on another thread never sees a
        // half-built player and at most one player exists.
        synchronized (sLock) {
        stopAlarmSoundInternal();

        try {
            // Read sound preference directly from SharedPreferences
            SharedPreferences soundPrefs = context.getSharedPreferences(SOUND_PREFS, Context.MODE_PRIVATE);
            String soundKey = isBreak ? "breakSound" : "workSound";
            String soundAsset = soundPrefs.getString(soundKey, "");

            sAlarmPlayer = new MediaPlayer();

            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            sAlarmPlayer.setAudioAttributes(attrs);

            // If no sound preference yet, use default sound so alarm still works
            if (soundAsset == null || soundAsset.isEmpty()) {
                // An empty or missing pref falls back to a bundled default per mode.
                soundAsset = isBreak ? "reception_bell.mp3" : "boxing_bell.mp3";
                Log.d(TAG, "playAlarmSound: no pref, using default " + soundAsset);
            }

            // Voice sounds (.m4a) play once, others loop
            boolean looping = !soundAsset.endsWith(".m4a");

            // Assets are read from the "public/" folder. A missing asset throws here and the catch
            // below releases the player.
            AssetFileDescriptor afd = context.getAssets().openFd("public/" + soundAsset);
            sAlarmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has already taken what it needs, so the descriptor can be closed at
            // once.
            afd.close();

            Log.d(TAG, "playAlarmSound: asset=" + soundAsset);

            // Voice clips (.m4a) play once; all other sounds loop until stopAlarmSound is called.
            sAlarmPlayer.setLooping(looping);
            sAlarmPlayer.prepare();
            sAlarmPlayer.start();

            Log.d(TAG, "playAlarmSound: started via STREAM_ALARM, looping=" + looping);

        } catch (Exception e) {
            Log.e(TAG, "playAlarmSound error", e);
            // Release and clear on failure, so isPlaying reports false and the next call starts
            // from a clean state.
            if (sAlarmPlayer != null) {
                try { sAlarmPlayer.release(); } catch (Exception ignored) {}
                sAlarmPlayer = null;
            }
        }
        } // end synchronized
    }

    /**
     * Stops currently playing alarm sound.
     */
    public static void stopAlarmSound() {
        synchronized (sLock) {
            stopAlarmSoundInternal();
        }
    }

    /**
     * Returns true if alarm sound is currently playing.
     */
    public static boolean isPlaying() {
        synchronized (sLock) {
            return sAlarmPlayer != null && sAlarmPlayer.isPlaying();
        }
    }

    /**
     * Callers must hold sLock. The reference is cleared even when stop or release throws, so a
     * broken player is never reused.
     */
    private static void stopAlarmSoundInternal() {
        try {
            if (sAlarmPlayer != null) {
                if (sAlarmPlayer.isPlaying()) {
                    sAlarmPlayer.stop();
                }
                sAlarmPlayer.release();
                sAlarmPlayer = null;
                Log.d(TAG, "stopAlarmSound: stopped");
            }
        } catch (Exception e) {
            Log.e(TAG, "stopAlarmSound error", e);
            sAlarmPlayer = null;
        }
    }

    private void createAlarmChannel(Context context) {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // and vibration instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Remove old channels
        for (String oldId : OLD_ALARM_CHANNELS) {
            nm.deleteNotificationChannel(oldId);
        }

        // Only create if our channel doesn't exist yet
        if (nm.getNotificationChannel(ALARM_CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            ALARM_CHANNEL_ID,
            "Rhythm Alarm",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alarm when focus session ends");
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The channel is silent because sound comes from the MediaPlayer with USAGE_ALARM, where
        // the chosen asset and looping apply.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 300, 100, 300, 100, 300});
        channel.setBypassDnd(true);
        nm.createNotificationChannel(channel);
    }
}
