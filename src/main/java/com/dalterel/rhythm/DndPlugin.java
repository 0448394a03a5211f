/*
 * Exposes Do Not Disturb control to the web layer as a Capacitor plugin, with methods to check
 * notification-policy access, open the screen that grants it, and switch the interruption filter.
 * enableDnd and disableDnd reject when access is missing, so JavaScript should call
 * isPermissionGranted and, if needed, requestPermission first.
 */
package com.dalterel.rhythm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// ============================================================
// Управление режимом "Не беспокоить" (Do Not Disturb) на Android.
// ============================================================
@CapacitorPlugin(name = "DndPlugin")
public class DndPlugin extends Plugin {

    @PluginMethod
    public void isPermissionGranted(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        JSObject ret = new JSObject();
        ret.put("granted", nm.isNotificationPolicyAccessGranted());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // The call resolves as soon as the settings screen opens, without waiting for the user's
        // choice, so the result must be checked again with isPermissionGranted.
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void enableDnd(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!nm.isNotificationPolicyAccessGranted()) {
            call.reject("DND permission not granted");
            return;
        }
        // The alarms-only filter still lets USAGE_ALARM sounds through, such as the player in
        // AlarmReceiver.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        call.resolve();
    }

    @PluginMethod
    public void disableDnd(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (!nm.isNotificationPolicyAccessGranted()) {
            call.reject("DND permission not granted");
            return;
        }
        // This sets the filter to ALL rather than to whatever mode was active before enableDnd.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        call.resolve();
    }
}
