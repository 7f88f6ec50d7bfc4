/*
 * Drives a new install through the app's screens under Robolectric, reading each next activity
 * from the one before it with Screens.open and pressing buttons by their shown text with
 * Screens.click. The main test chains agreement, accessibility setup, a permission slide per
 * permission, the wizard, sign-in and the free-trial PIN dialog, checking stored preferences and
 * server requests at the end. The two short tests cover the agreement's refusal paths and a setup
 * screen with every permission already granted. Before each test AccountServer and LicenceServer
 * are started and WorkManager is brought up, so background sign-in and licence work have something
 * to answer them.
 */
package com.velratro.android.security;

import static com.velratro.android.security.Screens.click;
import static com.velratro.android.security.Screens.open;
import static com.velratro.android.security.Screens.shown;
import static com.velratro.android.security.Screens.toasted;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.registration.PesterToRegister;
import com.velratro.android.security.registration.RegStatus;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.setup_wizard.LoginActivity;
import com.velratro.android.security.setup_wizard.SetupWizardActivity;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.web_protection.WebprotectionSettings;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AccountServer;
import standin.LicenceServer;

/** A new install walked from the launcher: agreement, setup, permissions, sign-in, free trial. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Application context used for string lookups and for reading the preference stores the
     * screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        // Started before each test so the network calls made by sign-in and the free-trial request
        // are answered.
        AccountServer.start();
        LicenceServer.start();
        // Safe to repeat per test: the startup provider is set up only when
        // WorkManager.getInstance throws because it is not started yet.
        Screens.startWorkManager();
    }

    @Test
    public void newInstallIsSignedInAndRefusedAFreeTrial() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        EULAActivity eula = open(splash, EULAActivity.class);
        // The box must be ticked first; without it accept only toasts an error and starts nothing,
        // as the agreement test checks.
        eula.findViewById(R.id.chkboxagree).performClick();
        click(eula, R.string.accept);

        WebprotectionSettings setup = open(eula, WebprotectionSettings.class);
        assertTrue(shown(setup.getWindow().getDecorView()).contains(app.getString(R.string.accessibility_header)));
        click(setup, R.string.skip);

        // Each permission gets its slide; the first is granted, the others refused.
        PermissionSliderActivity slider = open(setup, PermissionSliderActivity.class);
        // Kept so the slider's result can be handed back to the setup screen once every permission
        // is answered.
        Intent askFor = slider.getIntent();
        String[] asked = askFor.getStringArrayExtra("required_permissions");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        assertTrue(shown(slider.getWindow().getDecorView()).contains(app.getString(R.string.slide_notification_title)));
        // One grant click per asked permission; each click must request exactly asked[i], checked
        // through requested[0].
        for (int i = 0; i < asked.length; i++) {
            click(slider, R.string.grant);
            String[] requested = Shadows.shadowOf(slider).getLastRequestedPermission().requestedPermissions;
            assertEquals(asked[i], requested[0]);
            // The system's answer, delivered the way the platform does.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", requested)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{i == 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            // Routed through dispatchActivityResult with the platform's permission-request key,
            // request code 1 and result code -1, so the slider's onRequestPermissionsResult runs
            // as on a device.
            Shadows.shadowOf(slider).internalCallDispatchActivityResult("@android:requestPermissions:", 1, -1, answer);
        }
        Intent answers = Shadows.shadowOf(slider).getResultIntent();
        // Result code 200 with one extra per permission: 0 is PERMISSION_GRANTED and -1
        // PERMISSION_DENIED, and the default 9 would show a missing extra.
        assertEquals(200, Shadows.shadowOf(slider).getResultCode());
        assertEquals(0, answers.getIntExtra(asked[0], 9));
        assertEquals(-1, answers.getIntExtra(asked[1], 9));
        // The stored flag is false for the granted notification permission and true for the
        // refused one.
        assertFalse(BFUtils.loadBooleanFromPrefStore(app, K7Application.PERMISSIONS_STATUS, asked[0]));
        assertTrue(BFUtils.loadBooleanFromPrefStore(app, K7Application.PERMISSIONS_STATUS, asked[1]));
        // Feeding the answers back is what makes setup go on to start the wizard.
        Shadows.shadowOf(setup).receiveResult(askFor, 200, answers);

        SetupWizardActivity wizard = open(setup, SetupWizardActivity.class);
        click(wizard, R.string.next);

        LoginActivity login = open(wizard, LoginActivity.class);
        ((EditText) login.findViewById(R.id.setup_wizard_login_user_email)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.setup_wizard_login_user_password)).setText("secret1");
        login.findViewById(R.id.chkboxagree).performClick();
        login.findViewById(R.id.setup_wizard_login_id).performClick();
        // Sign-in finishes off the main thread, so the looper is idled until the success toast is
        // the latest one.
        waitUntil(() -> toasted(R.string.sn_login_succuess));
        System.out.println("Sign-in answer: " + ShadowToast.getTextOfLatestToast());
        // The stored cookie must equal the cert key AccountServer holds for this address.
        assertEquals(AccountServer.CERTKEYS.get("user@example.com"),
                BFUtils.loadFromPrefStore(app, "SNLogin", "SNCertCookie"));

        RegistrationChooserActivity chooser = open(login, RegistrationChooserActivity.class);
        click(chooser, R.string.setup_wizard_free_trial);
        // Choosing the free trial first asks for an anti-theft PIN in a dialog.
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("PIN dialog shows:" + shown(pinDialog.getWindow().getDecorView()));
        ((EditText) pinDialog.findViewById(R.id.txt_pin)).setText("1234");
        ((EditText) pinDialog.findViewById(R.id.txt_pin_confirm)).setText("1234");
        pinDialog.findViewById(R.id.btn_setpin).performClick();
        // The trial request is refused in this run, so the expected answer is the licence-expired
        // toast.
        waitUntil(() -> toasted(R.string.licence_expired_alert_message));
        System.out.println("Free trial answer: " + ShadowToast.getTextOfLatestToast());

        // The last request LicenceServer recorded is the trial request; it carries the signed-in
        // address and an ST field of 2.
        Map<String, String> sent = LicenceServer.REQUESTS.get(LicenceServer.REQUESTS.size() - 1);
        assertEquals("user@example.com", sent.get("EmailId"));
        assertEquals("2", sent.get("ST"));
        RegistrationStatus status = RegistrationStatus.load(app);
        // The refused trial leaves the licence expired and unregistered, yet the PIN from the
        // dialog is still saved.
        assertEquals(RegStatus.LicenseExpired, status.getRegStatus());
        assertFalse(status.isRegistered());
        assertEquals("1234", AntiTheftConfig.load(app).getPin());
    }

    @Test
    public void theAgreementMustBeTickedAndDecliningClosesTheApp() {
        // Built directly, without the splash screen, so it is the only activity.
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        click(eula, R.string.accept);
        assertTrue(toasted(R.string.error_accept_privacypolicy));
        // Accepting with the box unticked must not start the next screen.
        assertNull(Shadows.shadowOf(eula).getNextStartedActivity());
        click(eula, R.string.decline);
        assertTrue(eula.isFinishing());
    }

    @Test
    public void setupWithNothingToAskSchedulesTheTasksAndOpensTheWizard() {
        // Granting every permission the slides could ask for leaves setup nothing to request, so
        // skip goes straight to the wizard.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        WebprotectionSettings setup = Robolectric.buildActivity(WebprotectionSettings.class).setup().get();
        click(setup, R.string.accessibility_set);
        // The set button opens the system accessibility settings rather than an app screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Shadows.shadowOf(setup).getNextStartedActivity().getAction());
        click(setup, R.string.skip);
        open(setup, SetupWizardActivity.class);
        // Opening the wizard records that it was shown, which the launcher reads on later starts.
        assertTrue(BFUtils.loadBooleanFromPrefStore(app, "SetupWizard", "SetupWizardShown"));
        // scheduleAllTasks arms, among others, the reminder to register.
        boolean reminder = false;
        // Alarms set with a listener rather than a PendingIntent have no operation and are
        // skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            // The OR keeps the flag true once any alarm targets PesterToRegister.
            reminder |= fired != null && fired.getComponent() != null
                    && PesterToRegister.class.getName().equals(fired.getComponent().getClassName());
        }
        assertTrue(reminder);
    }
}
