/*
 * Sits between the tests and TimerForegroundService. It calls the plugin through the bridge, then
 * hands the intent the plugin started to one Robolectric-built service. The service is created on
 * the first delivery and reused afterwards, and each delivery gets a new start id. A sequence of
 * starts and stops therefore behaves like repeated onStartCommand calls on one running service.
 */
package com.dalterel.rhythm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The web app's calls of TimerServicePlugin, each followed by what Android does: the service
 * intent that the plugin sent is delivered to the one TimerForegroundService.
 */
class TimerServiceRunner {

    private final BridgeActivity activity;
    /**
     * Null until the first start or stop, so service() needs that first delivery.
     */
    private ServiceController<TimerForegroundService> controller;
    private int startId = 0;

    TimerServiceRunner(BridgeActivity activity) {
        this.activity = activity;
    }

    PluginCall call(String method, JSObject data) {
        return activity.callPlugin("TimerServicePlugin", method, data);
    }

    void start(long endTime, long totalTime, String title, String sessionId, boolean gradualExit,
               String timerType) throws JSONException {
        JSObject data = new JSObject();
        data.put("endTime", endTime);
        data.put("totalTime", totalTime);
        data.put("title", title);
        // The service replaces __MIN__ with the minutes left; with 25 minutes left,
        // TimerSessionTest expects "Left 25 min".
        data.put("textTemplate", "Left __MIN__ min");
        data.put("sessionId", sessionId);
        data.put("gradualExit", gradualExit);
        data.put("timerType", timerType);
        call("start", data);
        deliver();
    }

    void stop(String sessionId) throws JSONException {
        JSObject data = new JSObject();
        data.put("sessionId", sessionId);
        call("stop", data);
        deliver();
    }

    TimerForegroundService service() {
        return controller.get();
    }

    private void deliver() {
        // Takes the intent that the last plugin call recorded with the application shadow; each
        // such call needs exactly one deliver, or a later deliver would get an older intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create() runs onCreate only once, on the first intent.
        if (controller == null) controller = Robolectric.buildService(TimerForegroundService.class, intent).create();
        // Each delivery uses flags 0 and a start id counting up from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
