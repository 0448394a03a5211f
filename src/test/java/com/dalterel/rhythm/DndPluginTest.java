/*
 * Calls DndPlugin through the launched bridge activity and watches the interruption filter in the
 * NotificationManager shadow. Without notification policy access, both enable and disable reject
 * the call and leave the filter alone. With access, enable lets only alarms through and disable
 * lets everything through again. requestPermission sends the user to the system screen where that
 * access is granted.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DndPluginTest {

    private BridgeActivity activity;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        activity = Launch.open();
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PluginCall call(String method) {
        // Each call goes through the bridge, as from the web app, with empty arguments.
        return activity.callPlugin("DndPlugin", method, new JSObject());
    }

    @Test
    public void enableAndDisableNeedPolicyAccess() {
        // With access denied, the filter must stay at ALL, the shadow's starting value.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        assertFalse(call("isPermissionGranted").getResult().optBoolean("granted"));
        assertEquals("DND permission not granted", call("enableDnd").getErrorMessage());
        assertEquals("DND permission not granted", call("disableDnd").getErrorMessage());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(call("isPermissionGranted").getResult().optBoolean("granted"));
        assertNull(call("enableDnd").getErrorMessage());
        // The ALARMS filter keeps alarms, such as the session's end alarm, audible.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        assertNull(call("disableDnd").getErrorMessage());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void requestPermissionOpensPolicyAccessSettings() {
        assertNull(call("requestPermission").getErrorMessage());
        // Read from the activity shadow, because the settings screen is started from the activity.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
