/*
 * Runs a countdown timer as a foreground service. An ACTION_START intent supplies the end time,
 * total length, title and text template; these are kept in fields and SharedPreferences, shown in
 * an ongoing notification, and backed by an AlarmManager broadcast to AlarmReceiver at the end
 * time. A main-thread Handler reruns one Runnable every 15 seconds: it may fire native pre-end
 * cues, then either refreshes the notification or, once the end time or the 150-minute cap is
 * reached, posts a one-time alarm notification and stops the service. ACTION_STOP or a null intent
 * stops the loop and clears the saved state.
 */
package com.dalterel.rhythm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows a persistent notification with live countdown
 * while the Rhythm timer is running. Updates every 15 seconds via Handler.
 * Lives only while the timer is active — stopped service = stopped timer.
 */
public class TimerForegroundService extends Service {

    private static final String TAG = "TimerFGService";

    /**
     * Channel for the ongoing countdown notification; createNotificationChannel deletes the ids in
     * OLD_CHANNEL_IDS before creating this one.
     */
    public static final String CHANNEL_ID = "deepwork_timer_v5";
    /**
     * Shared by startForeground, updateNotification and the cancel in fireAlarmNotification, so
     * all three act on the same notification.
     */
    static final int NOTIFICATION_ID = 9001;
    /**
     * Sets how often the minute text and progress bar refresh, and how often the cues and the stop
     * check run, so either can happen up to 15 seconds late.
     */
    private static final long UPDATE_INTERVAL_MS = 15_000;

    private static final String[] OLD_CHANNEL_IDS = {
        "deepwork_timer", "deepwork_timer_v2", "deepwork_timer_v3", "deepwork_timer_v4"
    };

    /**
     * Action and extra keys read by onStartCommand; senders must use these exact strings.
     */
    public static final String ACTION_START = "com.dalterel.rhythm.TIMER_START";
    public static final String ACTION_STOP = "com.dalterel.rhythm.TIMER_STOP";
    public static final String EXTRA_END_TIME = "endTime";
    public static final String EXTRA_TOTAL_TIME = "totalTime";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT_TEMPLATE = "textTemplate";

    // Hard safety net: maximum time this service is allowed to run.
    // If we're still alive at 150 min something went wrong — stop the service + fire alarm.
    private static final long MAX_SERVICE_DURATION_MS = 150L * 60 * 1000; // 150 min

    /**
     * Separate high-importance channel for the end alarm; createAlarmChannel deletes the ids in
     * OLD_ALARM_CHANNEL_IDS.
     */
    private static final String ALARM_CHANNEL_ID = "deepwork_alarm_v3";

    private static final String[] OLD_ALARM_CHANNEL_IDS = {
        "deepwork_alarm", "deepwork_alarm_v2"
    };

    /**
     * Kept distinct from NOTIFICATION_ID so the alarm is posted as its own notification after the
     * countdown one is cancelled.
     */
    private static final int ALARM_NOTIFICATION_ID = 9002;
    /**
     * scheduleAlarm and cancelAlarm both build the broadcast PendingIntent with this code and
     * AlarmReceiver, and the match is what lets cancel find the scheduled alarm.
     */
    static final int ALARM_REQUEST_CODE = 9003;

    private Handler handler;
    private Runnable updateRunnable;

    /**
     * Wall-clock end time in epoch ms. 0 means none, which turns off the end check in shouldStop,
     * scheduleAlarm and the pre-end cues.
     */
    private long endTimeMs = 0;
    private long totalTimeMs = 0;
    private String title = "Rhythm";
    /**
     * Notification text in which every "__MIN__" is replaced by the remaining whole minutes; an
     * ACTION_START extra overrides it.
     */
    private String textTemplate = "\u041E\u0441\u0442\u0430\u043B\u043E\u0441\u044C __MIN__ \u043C\u0438\u043D";
    private long serviceStartedAt = 0; // timestamp when onStartCommand ran
    /**
     * An empty value turns off the stale-STOP check, so any STOP is then honored.
     */
    private String currentSessionId = "";
    /**
     * A per-instance guard, so the alarm posts at most once for as long as this service object
     * lives.
     */
    private boolean alarmFired = false; // guard: fire alarm only once

    // --- Gradual exit native vibration ---
    private static volatile boolean gradualExitEnabled = false;
    /**
     * Static and volatile so other components can set it from any thread; native cues are skipped
     * while the app is in the foreground.
     */
    private static volatile boolean appInForeground = false;
    /**
     * Set once a cue has been handled (natively or by inference), so each cue fires at most once
     * per start.
     */
    private boolean preEndCue1Fired = false;
    private boolean preEndCue2Fired = false;
    private String timerTypeStr = "work";
    /**
     * Upper bounds on the cue thresholds for long timers; see checkPreEndCues for a worked
     * example.
     */
    private static final long CUE1_CAP_MS = 12 * 60 * 1000L;  // 12 min
    private static final long CUE2_CAP_MS = 6 * 60 * 1000L;   // 6 min

    /**
     * Static setters. ACTION_START also overwrites gradualExitEnabled, so a setter call made
     * before a start is replaced.
     */
    public static void setGradualExit(boolean enabled) { gradualExitEnabled = enabled; }
    public static void setAppInForeground(boolean fg) { appInForeground = fg; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the first startForeground call, which comes later in
        // onStartCommand.
        createNotificationChannel();
        // The main looper runs the Runnable on the same thread as the lifecycle callbacks, so the
        // fields it reads are not written concurrently by them.
        handler = new Handler(Looper.getMainLooper());

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Native gradual exit vibration (works when screen locked, app in background)
                if (gradualExitEnabled && !appInForeground && "work".equals(timerTypeStr) && endTimeMs > 0) {
                    checkPreEndCues();
                }

                // The stop path returns without reposting, which ends the loop; every other run
                // reposts itself.
                if (shouldStop()) {
                    // Timer expired or safety net hit — fire alarm + stop
                    fireAlarmNotification();
                    stopSelf();
                    return;
                }
                // Re-post to keep notification alive
                updateNotification();
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a START_STICKY restart delivers. It is treated as STOP, so a
        // restarted service tears itself down and clears the saved state, but keeps the end alarm.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            // A null intent skips the session check and goes straight to teardown.
            if (intent != null) {
                // Guard: if STOP has a sessionId that differs from current, it's a stale
                // delayed intent from a previous session — ignore it to prevent killing new timer.
                String stopSessionId = intent.getStringExtra("sessionId");
                // Ignored only when both ids are non-empty and differ. Example: current "B", STOP
                // carrying "A" is dropped; a STOP with no id stops "B".
                if (stopSessionId != null && !stopSessionId.isEmpty()
                    && !currentSessionId.isEmpty()
                    && !stopSessionId.equals(currentSessionId)) {
                    Log.d(TAG, "Stale STOP ignored — session mismatch: stop=" + stopSessionId + " current=" + currentSessionId);
                    return START_NOT_STICKY;
                }
            }

            // Removing the pending Runnable first keeps a queued update from reposting the
            // notification after teardown.
            handler.removeCallbacks(updateRunnable);
            // Only an explicit STOP cancels the AlarmManager entry; a null-intent restart leaves
            // it scheduled.
            if (intent != null) cancelAlarm();
            clearPrefs();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(intent.getAction())) {
            // Missing extras give 0, which disables the end check and the alarm for this run.
            endTimeMs = intent.getLongExtra(EXTRA_END_TIME, 0);
            totalTimeMs = intent.getLongExtra(EXTRA_TOTAL_TIME, 0);
            String t = intent.getStringExtra(EXTRA_TITLE);
            if (t != null) title = t;
            String tt = intent.getStringExtra(EXTRA_TEXT_TEMPLATE);
            if (tt != null) textTemplate = tt;
            String sid = intent.getStringExtra("sessionId");
            currentSessionId = sid != null ? sid : "";
            // Only the exact string "true" turns cues on; a missing or other value turns them off.
            gradualExitEnabled = "true".equals(intent.getStringExtra("gradualExit"));
            timerTypeStr = intent.getStringExtra("timerType");
            // Defaults to "work", which is the only type that gets native cues.
            if (timerTypeStr == null) timerTypeStr = "work";
            // Infer cue fired state from remaining time (survives service restart)
            inferCueFiredState();

            Log.d(TAG, "ACTION_START endTime=" + endTimeMs + " totalTime=" + totalTimeMs + " title=" + title + " gradualExit=" + gradualExitEnabled);

            // Guard against stale restart: if endTime already passed, don't show fallback timer.
            // Android can redeliver the last START intent when the app restarts,
            // which would resurrect a timer that already finished.
            if (endTimeMs > 0 && endTimeMs <= System.currentTimeMillis()) {
                Log.d(TAG, "Stale intent — endTime already passed, stopping");
                clearPrefs();
                // Started by startForegroundService, it must still call startForeground once.
                startForeground(NOTIFICATION_ID, buildNotification());
                stopSelf();
                return START_NOT_STICKY;
            }

            // Set only after the stale check, so the 150-minute safety cap counts from the
            // accepted start.
            serviceStartedAt = System.currentTimeMillis();

            // Save timer state to SharedPreferences so it survives service restart
            savePrefs();

            // Call startForeground IMMEDIATELY — must be within 5 seconds of startForegroundService
            Notification notification = buildNotification();
            // A failure is logged and not rethrown, so the alarm and the update loop are still
            // scheduled.
            try {
                // From API 34 the service must pass a foreground service type; special-use is
                // given here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                Log.d(TAG, "startForeground OK");
            } catch (Exception e) {
                Log.e(TAG, "startForeground FAILED", e);
            }

            // Schedule native alarm that fires exactly at endTime
            scheduleAlarm();

            // Schedule periodic notification updates
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
        }
        // Sticky restart redelivers a null intent, which the first branch handles as STOP.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App swiped from recents — do NOT stop the timer.
        // Re-schedule alarm to ensure it's still set.
        Log.d(TAG, "onTaskRemoved — re-ensuring AlarmManager");
        // FLAG_UPDATE_CURRENT with the same request code replaces the existing alarm instead of
        // adding a second one.
        scheduleAlarm();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The saved timer state is cleared on every destroy, including after the alarm has fired.
        handler.removeCallbacks(updateRunnable);
        // NOTE: do NOT cancel alarm here — service may restart via START_STICKY
        clearPrefs();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---------------------------------------------------------------
    // State persistence — survive service restart
    // ---------------------------------------------------------------

    public static final String PREFS_NAME = "deepwork_timer_prefs";
    public static final String PREF_ACTIVE_END_TIME = "active_end_time";
    public static final String PREF_ACTIVE_TOTAL_TIME = "active_total_time";
    public static final String PREF_ACTIVE_TITLE = "active_title";
    public static final String PREF_ACTIVE_TEXT_TEMPLATE = "active_text_template";

    /**
     * Stores the active timer under public keys so other code can read it; apply() writes
     * asynchronously.
     */
    private void savePrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
            .putLong(PREF_ACTIVE_END_TIME, endTimeMs)
            .putLong(PREF_ACTIVE_TOTAL_TIME, totalTimeMs)
            .putString(PREF_ACTIVE_TITLE, title)
            .putString(PREF_ACTIVE_TEXT_TEMPLATE, textTemplate)
            .apply();
        Log.d(TAG, "savePrefs: endTime=" + endTimeMs + " title=" + title);
    }

    /**
     * clear() removes every key in this prefs file, not just the four written by savePrefs.
     */
    private void clearPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().clear().apply();
        Log.d(TAG, "clearPrefs");
    }

    // ---------------------------------------------------------------
    // Gradual exit — native pre-end vibration
    // ---------------------------------------------------------------

    /**
     * Infer cue fired state from the remaining time: a cue whose threshold
     * has already been passed is marked as fired.
     */
    private void inferCueFiredState() {
        // Worked thresholds: a 100-minute timer (6,000,000 ms) gives t1 = min(600,000, 720,000) =
        // 600,000 and t2 = 300,000, so a restart with 7 minutes left marks only cue 1 fired. An
        // 8-minute timer gives t1 = max(40,000, 72,000) = 72,000 and no cue 2. These formulas must
        // stay in step with checkPreEndCues.
        if (!gradualExitEnabled || !"work".equals(timerTypeStr) || endTimeMs <= 0) {
            preEndCue1Fired = false;
            preEndCue2Fired = false;
            return;
        }
        long now = System.currentTimeMillis();
        long remain = endTimeMs - now;
        long totalSec = totalTimeMs / 1000;
        long t1, t2;
        if (totalSec >= 600) {
            t1 = Math.min(Math.round(totalTimeMs * 0.10), CUE1_CAP_MS);
            t2 = Math.min(Math.round(totalTimeMs * 0.05), CUE2_CAP_MS);
        } else if (totalSec >= 300) {
            t1 = Math.max(40_000L, Math.round(totalTimeMs * 0.15));
            t2 = 0L;
        } else {
            // < 5 min: no cues
            t1 = 0;
            t2 = 0;
        }
        preEndCue1Fired = t1 > 0 && remain <= t1;
        preEndCue2Fired = t2 > 0 && remain <= t2;
        Log.d(TAG, "inferCueFiredState: remain=" + remain + " cue1=" + preEndCue1Fired + " cue2=" + preEndCue2Fired);
    }

    /**
     * Long timers: a 200-minute timer has 10% = 1,200,000 capped to 720,000 and 5% = 600,000
     * capped to 360,000. A 10-minute timer gives 60,000 and 30,000; both pass the minimums, and
     * their 30,000 gap meets the 15,000 spacing rule. Timers from 5 up to 10 minutes get only cue
     * 1, with at least 40 seconds' lead.
     */
    private void checkPreEndCues() {
        long now = System.currentTimeMillis();
        long remain = endTimeMs - now;
        long totalSec = totalTimeMs / 1000;

        long threshold1, threshold2;
        boolean cue1Valid, cue2Valid;

        if (totalSec >= 600) {
            threshold1 = Math.min(Math.round(totalTimeMs * 0.10), CUE1_CAP_MS);
            threshold2 = Math.min(Math.round(totalTimeMs * 0.05), CUE2_CAP_MS);
            cue1Valid = threshold1 >= 30_000;
            cue2Valid = threshold2 >= 15_000 && (threshold1 - threshold2) >= 15_000;
        } else if (totalSec >= 300) {
            threshold1 = Math.max(40_000L, Math.round(totalTimeMs * 0.15));
            cue1Valid = true;
            cue2Valid = false;
            threshold2 = 0;
        } else {
            return; // Timer < 5 min — no cues
        }

        // Check if WebView JS already fired this cue (avoid double vibration)
        SharedPreferences gePrefs = getSharedPreferences("gradual_exit_prefs", MODE_PRIVATE);

        // remain > 0 keeps a cue from firing at or after the end. The flag is set before the JS
        // check, so a cue already fired by JS is not retried on later ticks.
        if (cue1Valid && !preEndCue1Fired && remain <= threshold1 && remain > 0) {
            preEndCue1Fired = true;
            // A stored 0 (the default) means the JS side has not recorded this cue, so the native
            // side vibrates and records its own time under a separate key.
            long jsFired = gePrefs.getLong("cue1_fired_at", 0);
            if (jsFired == 0) { // JS didn't fire — we handle it
                firePreEndVibration(1);
                gePrefs.edit().putLong("cue1_native_fired_at", System.currentTimeMillis()).apply();
            }
        }
        if (cue2Valid && !preEndCue2Fired && remain <= threshold2 && remain > 0) {
            preEndCue2Fired = true;
            long jsFired = gePrefs.getLong("cue2_fired_at", 0);
            if (jsFired == 0) {
                firePreEndVibration(2);
                gePrefs.edit().putLong("cue2_native_fired_at", System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Level 1 is one 150 ms pulse; any other level is two 150 ms pulses 100 ms apart. The
     * waveform's -1 means it plays once.
     */
    private void firePreEndVibration(int level) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Alarm usage lets the vibration through where plain media or touch vibration may
                // be muted.
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (level == 1) {
                        vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE), attrs);
                    } else {
                        long[] pattern = {0, 150, 100, 150};
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attrs);
                    }
                } else {
                    if (level == 1) {
                        vibrator.vibrate(150);
                    } else {
                        vibrator.vibrate(new long[]{0, 150, 100, 150}, -1);
                    }
                }
            }

            // Параллельно короткий звуковой сигнал через ToneGenerator
            new Thread(() -> {
                // Runs on its own thread because of the sleep, which keeps the generator alive
                // until the tone ends before release frees it.
                ToneGenerator tg = null;
                try {
                    // ToneGenerator volume is on a 0–100 scale; level 1 is quieter and shorter
                    // than level 2.
                    int volume = level == 1 ? 15 : 25; // 0-100
                    tg = new ToneGenerator(android.media.AudioManager.STREAM_ALARM, volume);
                    int duration = level == 1 ? 150 : 200;
                    tg.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
                    Thread.sleep(duration + 50);
                } catch (Exception e) {
                    Log.w(TAG, "ToneGenerator error in service", e);
                } finally {
                    if (tg != null) try { tg.release(); } catch (Exception ignored) {}
                }
            }).start();

            Log.d(TAG, "firePreEndVibration level=" + level + " (vibration + tone)");
        } catch (Exception e) {
            Log.e(TAG, "firePreEndVibration error", e);
        }
    }

    // ---------------------------------------------------------------
    // Timer logic
    // ---------------------------------------------------------------

    private boolean shouldStop() {
        long now = System.currentTimeMillis();
        if (endTimeMs > 0 && now >= endTimeMs) return true;
        // Safety net: service has been alive too long — something went wrong
        if (serviceStartedAt > 0 && (now - serviceStartedAt) > MAX_SERVICE_DURATION_MS) return true;
        return false;
    }

    // ---------------------------------------------------------------
    // Notification
    // ---------------------------------------------------------------

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Rhythm Timer", NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Shows remaining time during focus sessions");
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            // The countdown channel has no sound or vibration, so the 15-second refreshes stay
            // quiet.
            channel.setSound(null, null);
            channel.enableVibration(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                for (String old : OLD_CHANNEL_IDS) {
                    nm.deleteNotificationChannel(old);
                }
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Example: 61,000 ms left rounds up to 2 minutes; a 25-minute total (1,500,000 ms) gives
     * progress 23 of 25. totalMin is kept at least 1 so the progress bar always has a positive
     * maximum, and elapsedMin is clamped at 0 when remainingMin exceeds it.
     */
    private Notification buildNotification() {
        long now = System.currentTimeMillis();
        long remainingMs = Math.max(0, endTimeMs - now);

        int remainingMin = (int) Math.ceil(remainingMs / 60000.0);
        int totalMin = Math.max(1, (int) (totalTimeMs / 60000));
        int elapsedMin = Math.max(0, totalMin - remainingMin);

        String text = textTemplate.replace("__MIN__", String.valueOf(remainingMin));

        // Launch main app on tap
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 keeps this PendingIntent separate from the alarm notification's, which
        // uses 1.
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dw)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(totalMin, elapsedMin, false)
            .setShowWhen(false)
            .setSilent(true);

        // Chronometer counts down to endTime in the notification
        builder.setUsesChronometer(true)
               .setChronometerCountDown(true)
               .setWhen(endTimeMs);

        return builder.build();
    }

    private void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    // ---------------------------------------------------------------
    // Native Alarm — fires exactly at endTime, works when Activity is dead
    // ---------------------------------------------------------------

    private void fireAlarmNotification() {
        if (alarmFired) return; // prevent double-fire
        alarmFired = true;
        Log.d(TAG, "fireAlarmNotification — timer ended, firing alarm");

        // Clear prefs — timer is truly done, don't restore on next start
        clearPrefs();

        // Ensure the alarm channel exists
        createAlarmChannel();

        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, 1, launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        // The content text depends on whether the title contains "Break" or the escaped marker:
        // the first text is used on a match, otherwise the second.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dw)
            .setContentTitle("Rhythm")
            .setContentText(title.contains("\u041F\u0435\u0440\u0435\u0440\u044B\u0432") || title.contains("Break")
                ? "\u041F\u0435\u0440\u0435\u0440\u044B\u0432 \u043E\u043A\u043E\u043D\u0447\u0435\u043D"
                : "Время вышло — запиши мысль")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(new long[]{ 0, 300, 100, 300, 100, 300 }) // fallback vibration
            .setFullScreenIntent(pi, true);

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // The ongoing countdown notification is removed before the alarm is posted, so both
            // are not shown together.
            nm.cancel(NOTIFICATION_ID);
            nm.notify(ALARM_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Without an end time there is nothing to schedule. Each call replaces the previous alarm, and
     * the title extra is updated through FLAG_UPDATE_CURRENT.
     */
    private void scheduleAlarm() {
        if (endTimeMs <= 0) return;
        Log.d(TAG, "scheduleAlarm at " + endTimeMs + " (in " + ((endTimeMs - System.currentTimeMillis()) / 1000) + "s)");
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.putExtra(EXTRA_TITLE, title);
        PendingIntent pi = PendingIntent.getBroadcast(
            this, ALARM_REQUEST_CODE, alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent showIntent = new Intent(this, MainActivity.class);
        // The alarm-clock info carries this intent as the one for showing the alarm; the system
        // may display that alarm to the user.
        PendingIntent showPI = PendingIntent.getActivity(
            this, 9004, showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;

        // setAlarmClock fires at exactly endTime even in Doze.
        // On Android 12+ (API 31) exact alarms need permission. If not granted, fall back to
        // setAndAllowWhileIdle so the timer still fires (just possibly not exactly on time).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            Log.w(TAG, "Cannot schedule exact alarms — permission not granted, using inexact fallback");
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTimeMs, pi);
            return;
        }

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(endTimeMs, showPI);
        am.setAlarmClock(info, pi);
        Log.d(TAG, "AlarmManager.setAlarmClock OK");
    }

    private void cancelAlarm() {
        Log.d(TAG, "cancelAlarm");
        // No title extra is needed here, because extras are not part of PendingIntent matching;
        // the component and request code must match scheduleAlarm.
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(
            this, ALARM_REQUEST_CODE, alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    private void createAlarmChannel() {
        // Notification channels exist only from API 26; earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Delete old alarm channels
        for (String old : OLD_ALARM_CHANNEL_IDS) {
            nm.deleteNotificationChannel(old);
        }

        // Don't delete/recreate an existing channel
        NotificationChannel existing = nm.getNotificationChannel(ALARM_CHANNEL_ID);
        if (existing != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            ALARM_CHANNEL_ID, "Rhythm Alarm",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alarm when focus session ends");
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        // The channel is silent; the alert comes from vibration, high importance and the
        // full-screen intent.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{ 0, 300, 100, 300, 100, 300 });
        // Lets the end alarm through Do Not Disturb. The system honors this only where the app is
        // permitted to bypass it.
        channel.setBypassDnd(true); // bypass Do Not Disturb
        nm.createNotificationChannel(channel);
    }
}
