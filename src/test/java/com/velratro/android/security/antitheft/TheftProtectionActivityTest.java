/*
 * Drives TheftProtectionActivity for a device whose tracker registration is already complete,
 * under Robolectric, against a TrackerServer started before each test. setUp registers a tracker
 * device for EMAIL with lock PIN "1234" and stores a matching AntiTheftConfig: registration
 * complete, device id "1", PIN "1234". It also marks the PIN as verified and reports a connected
 * Wi-Fi network, so every test starts from a registered, unlocked state. Tests press buttons or
 * call the screen's click handlers, wait with waitUntil for the resulting toast, dialog or finish,
 * and then check the reloaded config and what the tracker recorded.
 */
package com.velratro.android.security.antitheft;

import static com.velratro.android.security.antitheft.AntiTheftFixture.EMAIL;
import static com.velratro.android.security.antitheft.AntiTheftFixture.app;
import static com.velratro.android.security.antitheft.AntiTheftFixture.run;
import static com.velratro.android.security.antitheft.AntiTheftFixture.trackerAccount;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.comm.APIResponseStatus;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.antitheft.tracker.TrackerService;
import com.velratro.android.virussecurity.receiver.DeviceSecurityAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;
import standin.TrackerServer;

/** The theft protection screen of a registered device: off, forgot PIN or password, change password. */
@RunWith(RobolectricTestRunner.class)
public class TheftProtectionActivityTest {
    /**
     * Reassigned in every setUp; the tests read the mails it recorded and the passwords it holds
     * per account.
     */
    private TrackerServer tracker;

    @Before
    public void setUp() throws Exception {
        tracker = TrackerServer.start();
        // The map entry has to exist before trackerAccount runs, because the device is registered
        // with "cert-1" as its password.
        AccountServer.CERTKEYS.put(EMAIL, "cert-1");  // as the account login issued it
        // The tracker device gets UID "this-phone" and lock PIN "1234"; the forgot-PIN test
        // expects that PIN in the mail.
        trackerAccount("cert-1", "this-phone", "1234");
        AntiTheftConfig config = AntiTheftConfig.load(app());
        config.setRegistrationStatus(RegistrationStatus.RegistrationComplete);
        config.setEmail(EMAIL);
        // Id "1" is the device the tracker knows; the forgot-PIN test switches to "9" to get the
        // not-found case.
        config.setDeviceId("1");
        config.setPin("1234");
        config.save(app());
        ((K7Application) app()).setPinVerified(true);
        // Robolectric's ConnectivityManager shadow reports Wi-Fi as connected before any screen is
        // built in the tests.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns null when no toast has been shown yet, so equals is called on the expected string
     * rather than on this value.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Assumes a dialog is showing; with none, getLatestDialog gives null and the click throws.
     */
    private static void click(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /**
     * Protection is turned off only after confirmation: cancel keeps the toggle and the stored
     * flag on, and confirm clears the flag and stops TrackerService.
     */
    @Test
    public void turningProtectionOffIsAskedFirst() {
        AntiTheftConfig config = AntiTheftConfig.load(app());
        config.setEnabled(true);
        config.setAdminRights(true);
        config.save(app());
        // Marks the admin receiver active so the screen opens with admin rights actually held, in
        // line with setAdminRights(true) above.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), DeviceSecurityAdminReceiver.class));
        TheftProtectionActivity theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup().get();
        ToggleButton toggle = theft.findViewById(R.id.antitheft_enable);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // The first click opens the confirmation dialog; its negative button must leave everything
        // unchanged.
        click(R.id.k7_dialog_negative_button);
        assertTrue(toggle.isChecked());
        assertTrue(AntiTheftConfig.load(app()).isEnabled());

        toggle.performClick();
        click(R.id.k7_dialog_positive_button);
        assertFalse(AntiTheftConfig.load(app()).isEnabled());
        assertEquals("Protection is off", ((TextView) theft.findViewById(R.id.antitheft_protection_status)).getText().toString());
        // The stopped service is read from Robolectric's record of service stops, and it must be
        // TrackerService.
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void forgotPinMailsThePinOnceTheTrackerKnowsTheDevice() {
        AntiTheftConfig config = AntiTheftConfig.load(app());
        // The tracker has no device "9", so the first request ends in the pin_server_not_found
        // toast and sends no mail.
        config.setDeviceId("9");
        config.save(app());
        TheftProtectionActivity theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup().get();
        theft.onForgotPinClicked(null);
        waitUntil(() -> app().getString(R.string.pin_server_not_found).equals(toast()));

        config.setDeviceId("1");
        config.save(app());
        // The same screen is reused with the known id; the PIN mail is recorded as "EMAIL: PIN
        // 1234".
        theft.onForgotPinClicked(null);
        waitUntil(() -> app().getString(R.string.pin_sent_to_mail_id).equals(toast()));
        assertEquals("[" + EMAIL + ": PIN 1234]", tracker.mails.toString());
        // A third press shows the already-sent toast at once, with no wait, and the mail count
        // stays at 1.
        theft.onForgotPinClicked(null);
        assertEquals(app().getString(R.string.pin_already_sent_to_mail_id), toast());
        assertEquals(1, tracker.mails.size());
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        AntiTheftConfig config = AntiTheftConfig.load(app());
        // No tracker account exists for this address, so the reset fails with a toast and no
        // dialog opens.
        config.setEmail("nobody@example.com");
        config.save(app());
        TheftProtectionActivity theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup().get();
        theft.onForgotPasswordClicked(null);
        waitUntil(() -> app().getString(R.string.password_reset_failed).equals(toast()));
        assertNull(ShadowDialog.getLatestDialog());

        config.setEmail(EMAIL);
        config.save(app());
        theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup().get();
        // Once the request succeeds, the dialog titled PasswordReset appears, which is why the
        // test waits for a dialog rather than a toast.
        theft.onForgotPasswordClicked(null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app().getString(R.string.PasswordReset),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.k7_dialog_title)).getText().toString());
        // The mail log holds only the reset link, so the failed attempt above mailed nothing.
        assertEquals("[" + EMAIL + ": password reset link]", tracker.mails.toString());
    }

    @Test
    public void passwordIsChangedOnTheTrackerWithTheAccountsOwn() {
        TheftProtectionActivity theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup().get();
        theft.onChangePasswordClicked(null);
        // ChangePasswordActivity is built from the intent the theft screen started, as the system
        // would launch it.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(theft).getNextStartedActivity()).setup().get();
        ((EditText) change.findViewById(R.id.change_password_old_password)).setText("wrong");
        ((EditText) change.findViewById(R.id.change_password_new_password)).setText("newpass1");
        // The old password "wrong" is refused with the failure toast, and the tracker's password
        // for EMAIL stays "secret1".
        change.onSavePasswordClicked(null);
        waitUntil(() -> app().getString(R.string.password_change_failure_message).equals(toast()));
        assertEquals("secret1", tracker.accounts.get(EMAIL));

        // Registered with the login's certkey, the account keeps its own password.
        ((EditText) change.findViewById(R.id.change_password_old_password)).setText("secret1");
        change.onSavePasswordClicked(null);
        // Polls until the change screen calls finish, which marks the save as successful.
        waitUntil(change::isFinishing);
        assertEquals("newpass1", AntiTheftConfig.load(app()).getPassword());
        // Signing in with the new password through User confirms that the tracker now accepts it.
        assertEquals(APIResponseStatus.LoginSuccess, User.getInstance().signIn(EMAIL, "newpass1").getStatus());
    }

    @Test
    public void trackerServiceRunsOnlyWhileAntiTheftIsOn() {
        // AntiTheftConfig is not enabled in this test yet, so TrackerService stops itself right
        // after startCommand.
        assertTrue(shadowOf(run(TrackerService.class, new Intent(app(), TrackerService.class))).isStoppedBySelf());
        AntiTheftConfig config = AntiTheftConfig.load(app());
        config.setEnabled(true);
        config.save(app());
        TrackerService on = run(TrackerService.class, new Intent(app(), TrackerService.class));
        assertFalse(shadowOf(on).isStoppedBySelf());
        // With anti-theft on, the service keeps running and has posted a foreground notification.
        assertNotNull(shadowOf(on).getLastForegroundNotification());
    }
}
