/*
 * Bridges the web app to the native timer: start and stop send intents to TimerForegroundService,
 * which runs the countdown, while the two flag setters change the service's static state directly.
 * Pre-end cues are shared with the service through the gradual_exit_prefs file. start clears it,
 * the service and playPreEndCue each record a cue they fired, and each skips a cue the other
 * recorded. The single cue tone lives in a static field guarded by a lock, so AlarmReceiver can
 * stop it through stopPreEndCue when the end alarm rings. The alarm sound itself is queried and
 * stopped in AlarmReceiver.
 */
package com.dalterel.rhythm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// ============================================================
// Запуск и остановка TimerForegroundService, плавный выход
// (pre-end cues) и звук будильника из AlarmReceiver.
// ============================================================
@CapacitorPlugin(name = "TimerServicePlugin")
public class TimerServicePlugin extends Plugin {

    private static final String TAG = "TimerServicePlugin";
    private static final String GRADUAL_EXIT_PREFS = "gradual_exit_prefs";

    // Lock for the cue tone, which AlarmReceiver may stop from another thread
    private static final Object sCueLock = new Object();

    // The tone started by playPreEndCue, kept so that stopPreEndCue can stop it
    private static ToneGenerator sCueTone = null;

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        // A new session: the cue marks of the previous one must not hold back this one's cues.
        context.getSharedPreferences(GRADUAL_EXIT_PREFS, Context.MODE_PRIVATE).edit().clear().apply();

        Intent intent = new Intent(context, TimerForegroundService.class);
        intent.setAction(TimerForegroundService.ACTION_START);
        // A missing endTime or totalTime becomes 0; the tests pass endTime as
        // System.currentTimeMillis() plus a duration, so it is a wall-clock time in milliseconds.
        intent.putExtra(TimerForegroundService.EXTRA_END_TIME, call.getLong("endTime", 0L));
        intent.putExtra(TimerForegroundService.EXTRA_TOTAL_TIME, call.getLong("totalTime", 0L));
        intent.putExtra(TimerForegroundService.EXTRA_TITLE, call.getString("title"));
        intent.putExtra(TimerForegroundService.EXTRA_TEXT_TEMPLATE, call.getString("textTemplate"));
        intent.putExtra("sessionId", call.getString("sessionId"));
        // gradualExit travels as the string "true" or "false", not as a boolean extra.
        intent.putExtra("gradualExit", String.valueOf(call.getBoolean("gradualExit", false)));
        intent.putExtra("timerType", call.getString("timerType"));
        // startForegroundService lets the service start while the app is in the background, on the
        // condition that the service promotes itself with startForeground soon after.
        ContextCompat.startForegroundService(context, intent);
        // The call resolves as soon as the intent is sent, before the service has run.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), TimerForegroundService.class);
        intent.setAction(TimerForegroundService.ACTION_STOP);
        // The sessionId lets the service ignore a stop meant for an earlier session;
        // TimerSessionTest shows such a stop leaving the service running.
        intent.putExtra("sessionId", call.getString("sessionId"));
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void setGradualExit(PluginCall call) {
        // The static flag changes at once, with no intent, and the service's next tick sees it; a
        // missing value turns gradual exit off.
        TimerForegroundService.setGradualExit(call.getBoolean("enabled", false));
        call.resolve();
    }

    @PluginMethod
    public void setAppInForeground(PluginCall call) {
        // A missing value counts as background, where the service is free to fire its own cues; in
        // the foreground it holds them back.
        TimerForegroundService.setAppInForeground(call.getBoolean("foreground", false));
        call.resolve();
    }

    /**
     * The web app's own cue. Plays nothing when the service already fired this cue; otherwise
     * records it, so the service does not repeat it, and plays the service's tone for that level.
     */
    @PluginMethod
    public void playPreEndCue(PluginCall call) {
        // A missing cue means cue 1; any value other than 1 is played as the louder, longer second
        // cue.
        int cue = call.getInt("cue", 1);
        SharedPreferences prefs = getContext().getSharedPreferences(GRADUAL_EXIT_PREFS, Context.MODE_PRIVATE);
        // True when the service has no mark for this cue, that is, it has not fired the cue itself
        // since the last start cleared the file.
        boolean played = prefs.getLong("cue" + cue + "_native_fired_at", 0) == 0;
        if (played) {
            // The mark is written before the tone starts, so it is in place even if ToneGenerator
            // fails.
            prefs.edit().putLong("cue" + cue + "_fired_at", System.currentTimeMillis()).apply();
            synchronized (sCueLock) {
                // Stops any earlier tone first, so only one ToneGenerator is held; Java monitors
                // are reentrant, so the nested lock in stopPreEndCue is taken again by the same
                // thread.
                stopPreEndCue();
                try {
                    // Cue 1 plays at volume 15 of ToneGenerator's 0 to 100 scale for 150 ms, and
                    // cue 2 at 25 for 200 ms, both on the alarm stream.
                    sCueTone = new ToneGenerator(AudioManager.STREAM_ALARM, cue == 1 ? 15 : 25);
                    sCueTone.startTone(ToneGenerator.TONE_PROP_BEEP, cue == 1 ? 150 : 200);
                } catch (Exception e) {
                    Log.w(TAG, "ToneGenerator error in plugin", e);
                    // After a failure there is no tone left to stop, while played still reports
                    // true.
                    sCueTone = null;
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("played", played);
        call.resolve(ret);
    }

    /**
     * Stops and releases the cue tone still sounding, if any.
     */
    public static void stopPreEndCue() {
        synchronized (sCueLock) {
            if (sCueTone != null) {
                sCueTone.stopTone();
                sCueTone.release();
                // The field is cleared under the lock, so a second caller finds null and cannot
                // release the same generator twice.
                sCueTone = null;
            }
        }
    }

    @PluginMethod
    public void stopAlarmSound(PluginCall call) {
        // The alarm sound belongs to AlarmReceiver's static state; this method only forwards the
        // web app's stop.
        AlarmReceiver.stopAlarmSound();
        call.resolve();
    }

    @PluginMethod
    public void isAlarmPlaying(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("playing", AlarmReceiver.isPlaying());
        call.resolve(ret);
    }
}
