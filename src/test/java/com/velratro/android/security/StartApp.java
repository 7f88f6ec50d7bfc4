package com.velratro.android.security;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start command (see README): launches SplashScreen under Robolectric as the launcher does,
 * with the stand-in servers up, opens the screen it routes to and prints what that screen shows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws java.io.IOException {
        standin.AccountServer.start();
        standin.LicenceServer.start();
        standin.TrackerServer.start();
        standin.BackupServer.start();
        standin.UpdateServer.start();
        standin.TelemetryServer.start();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen opened: " + next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        System.out.println("It shows:" + Screens.shown(screen.getWindow().getDecorView()));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
