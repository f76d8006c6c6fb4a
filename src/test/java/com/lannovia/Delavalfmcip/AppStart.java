package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraServer;
import standin.PushServer;

/**
 * The start: mvn -B test -Dtest=AppStart. Starts the stand-in camera and push server, launches the
 * manifest's LAUNCHER activity under Robolectric, lets it run, prints what is on screen and saves
 * a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Both servers close at the end of the try, after the screenshot is saved.
        try (CameraServer camera = StandIn.camera(); PushServer push = StandIn.push()) {
            System.out.println("Stand-in camera at " + System.getProperty("iotc.server") + ": UID " + StandIn.UID
                    + ", account admin, password " + StandIn.PWD);
            System.out.println("Stand-in push server at " + push.baseUrl());
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class comes from the manifest's launch intent, so the test follows whichever
            // activity is marked LAUNCHER.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            long end = System.currentTimeMillis() + 3000;
            // Lets the app run for 3 s. The 5000 ms limit sits above that, so the wait ends by the
            // clock rather than by failing.
            StandIn.waitFor("the start", 5000, () -> System.currentTimeMillis() > end);
            System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + StandIn.texts(activity));
            StandIn.screenshot(activity, "target/start.png");
            System.out.println("Screenshot: target/start.png");
        }
    }
}
