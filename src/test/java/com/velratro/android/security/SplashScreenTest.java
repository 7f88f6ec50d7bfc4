package com.velratro.android.security;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.telemetry.TelemetryIntentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The launcher routes by stored state. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private static String opened() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensTheLicenceAgreement() {
        assertEquals(EULAActivity.class.getName(), opened());
    }

    @Test
    public void aScanThatDiedOnAFileSinceRemovedIsReportedToTelemetry() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(K7Application.PREF_FILE_LAST_SCANNED, Context.MODE_PRIVATE).edit()
                .putString(K7Application.PREF_KEY_LAST_SCANNED, "/sdcard/Download/gone.apk\u0000").commit();
        assertEquals(EULAActivity.class.getName(), opened());
        Screens.waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> TelemetryIntentService.class.getName().equals(started.getComponent().getClassName())));
    }

    @Test
    public void storedLoginWithoutLicenceOpensTheRegistrationChooser() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SetupWizard", Context.MODE_PRIVATE).edit()
                .putBoolean("SetupWizardShown", true).commit();
        context.getSharedPreferences("SNLogin", Context.MODE_PRIVATE).edit()
                .putString("SNLoginEmailId", "user@example.com").putString("SNLoginPassword", "certkey").commit();
        assertEquals(RegistrationChooserActivity.class.getName(), opened());
    }
}
