package com.velratro.android.security;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import com.velratro.android.security.registration.RegistrationChooserActivity;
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
    public void storedLoginWithoutLicenceOpensTheRegistrationChooser() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SetupWizard", Context.MODE_PRIVATE).edit()
                .putBoolean("SetupWizardShown", true).commit();
        context.getSharedPreferences("SNLogin", Context.MODE_PRIVATE).edit()
                .putString("SNLoginEmailId", "user@example.com").putString("SNLoginPassword", "certkey").commit();
        assertEquals(RegistrationChooserActivity.class.getName(), opened());
    }
}
