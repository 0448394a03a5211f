/*
 * Launches the app in Robolectric as the launcher does; the other tests take their activity from
 * open, so they run against the manifest's own entry point.
 */
package com.dalterel.rhythm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (not a test; see README): opens the activity that the manifest's launcher
 * intent names, as Android does from the launcher, and prints what it opened and loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Opens the launcher activity through onCreate, onStart and onResume, and returns it. */
    static BridgeActivity open() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest, so changing the launcher activity changes what every
        // test opens; it must extend BridgeActivity for the cast below.
        Class<? extends Activity> activityClass =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (BridgeActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard output, so the run shows what was loaded.
        ShadowLog.stream = System.out;
        System.out.println("Opened " + open().getClass().getName());
    }
}
