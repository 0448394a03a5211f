/*
 * When the device finishes booting, this receiver reads the saved session end time and title from
 * the timer service's preferences and re-arms the completion broadcast to AlarmReceiver. There are
 * three outcomes: with no saved session it does nothing, with an expired session it wipes the
 * preferences, and with a session still running it schedules the alarm for that end time. The
 * PendingIntent uses the service's ALARM_REQUEST_CODE constant, so it matches any one built
 * elsewhere with that code and intent.
 */
package com.dalterel.rhythm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * BroadcastReceiver for BOOT_COMPLETED.
 * Restores AlarmManager alarm that was lost after device reboot.
 *
 * Reads active session state from SharedPreferences.
 * If session is still active — re-registers the alarm via AlarmManager.
 * If session already expired — clears prefs.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Log.d(TAG, "BOOT_COMPLETED received");

        SharedPreferences prefs = context.getSharedPreferences(
            TimerForegroundService.PREFS_NAME, Context.MODE_PRIVATE);

        // The default of 0 makes a missing key fall into the no-session branch below.
        long endTime = prefs.getLong(TimerForegroundService.PREF_ACTIVE_END_TIME, 0);
        String title = prefs.getString(TimerForegroundService.PREF_ACTIVE_TITLE, "Rhythm");

        if (endTime <= 0) {
            Log.d(TAG, "No active session in prefs, nothing to restore");
            return;
        }

        long now = System.currentTimeMillis();
        // An end time equal to now counts as expired. clear() removes every key in this
        // preferences file, not only the two session keys.
        if (endTime <= now) {
            // Session already expired while device was off
            Log.d(TAG, "Session already expired (endTime=" + endTime + ", now=" + now + "), clearing prefs");
            prefs.edit().clear().apply();
            return;
        }

        Log.d(TAG, "Restoring alarm: endTime=" + endTime + " (in " + (endTime - now) / 1000 + "s), title=" + title);

        // Re-register alarm
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // AlarmReceiver picks break or work sound and text by looking for a break word in this
        // title.
        alarmIntent.putExtra(AlarmReceiver.EXTRA_TITLE, title);

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
            context, TimerForegroundService.ALARM_REQUEST_CODE, alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This intent is opened when the user taps the system alarm-clock indicator, so it is used
        // only on the setAlarmClock path.
        Intent showIntent = new Intent(context, MainActivity.class);
        PendingIntent showPendingIntent = PendingIntent.getActivity(
            context, 9004, showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            Log.e(TAG, "AlarmManager is null");
            return;
        }

        // On Android 12 and above without exact-alarm permission, setAndAllowWhileIdle is used
        // instead, and it may fire somewhat after endTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            Log.w(TAG, "Cannot schedule exact alarms — using inexact fallback");
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTime, alarmPendingIntent);
            return;
        }

        // setAlarmClock fires at the exact time and wakes the device, even in idle mode.
        AlarmManager.AlarmClockInfo info =
            new AlarmManager.AlarmClockInfo(endTime, showPendingIntent);
        am.setAlarmClock(info, alarmPendingIntent);
        Log.d(TAG, "AlarmManager.setAlarmClock restored OK");
    }
}
