/*
 * Checks that the launcher intent opens MainActivity and that DndPlugin and TimerServicePlugin are
 * both registered with its bridge: a call to each resolves with no error.
 */
package com.dalterel.rhythm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensMainActivityWithBothPlugins() throws Exception {
        BridgeActivity activity = Launch.open();

        assertTrue(activity instanceof MainActivity);
        assertNull(activity.callPlugin("DndPlugin", "isPermissionGranted", new JSObject()).getErrorMessage());
        assertNull(activity.callPlugin("TimerServicePlugin", "isAlarmPlaying", new JSObject()).getErrorMessage());
    }
}
