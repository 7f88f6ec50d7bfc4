/*
 * Covers anti-theft registration with the tracker and the hourly DeviceInfoSyncService, from a
 * fresh TrackerServer per test. storeLogin simulates an account login by giving certkey "cert-1"
 * to AccountServer and to the app's "SNLogin" preferences. storePaidLicence stores an active paid
 * licence with an optional email. Registration screens only request AntiTheftRegistrationService;
 * runRegistration runs it by hand from the last requested service intent. Outcomes are read from
 * three places: the status text, whose trailing code in parentheses marks a failure; the reloaded
 * AntiTheftConfig; and the devices and accounts the tracker recorded.
 */
package com.velratro.android.security.antitheft.registration;

import static com.velratro.android.security.antitheft.AntiTheftFixture.EMAIL;
import static com.velratro.android.security.antitheft.AntiTheftFixture.app;
import static com.velratro.android.security.antitheft.AntiTheftFixture.run;
import static com.velratro.android.security.antitheft.AntiTheftFixture.storePaidLicence;
import static com.velratro.android.security.antitheft.AntiTheftFixture.trackerAccount;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.ChangePinActivity;
import com.velratro.android.security.antitheft.TheftProtectionActivity;
import com.velratro.android.security.antitheft.tracker.TrackerService;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.virussecurity.receiver.DeviceSecurityAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;
import standin.StandInServer;
import standin.TrackerServer;

/** Tracker registration, the hourly sync, and the user's way from registering to a changed PIN. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftRegistrationTest {
    /**
     * Reassigned per test; tests read its devices map (by device id) and its accounts map (by
     * email).
     */
    private TrackerServer tracker;

    @Before
    public void setUp() throws Exception {
        tracker = TrackerServer.start();
    }

    private static void storeLogin() {
        AccountServer.CERTKEYS.put(EMAIL, "cert-1");
        // commit() writes the certkey synchronously, so the registration run right after already
        // sees it.
        app().getSharedPreferences("SNLogin", Context.MODE_PRIVATE).edit().putString("SNCertCookie", "cert-1").commit();
    }

    private static AntiTheftConfig config() {
        // Loads anew on each call, so every assertion sees what the service or screens last saved.
        return AntiTheftConfig.load(app());
    }

    private static AntiTheftRegistrationActivity registrationScreen() {
        return Robolectric.buildActivity(AntiTheftRegistrationActivity.class).setup().get();
    }

    private static void runRegistration() {
        // Takes the next started service intent; fails if the screen requested no service.
        run(AntiTheftRegistrationService.class, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void userRegistersTurnsProtectionOnAndChangesThePin() {
        storePaidLicence(EMAIL);
        storeLogin();
        // The push token stored here is sent as the device's PushID.
        BFUtilCommon.setRegistrationId(app(), "push-token-1");
        AntiTheftConfig pin = config();
        pin.setPin("1234");
        pin.save(app());
        ((K7Application) app()).setPinVerified(true);

        ActivityController<TheftProtectionActivity> theft = Robolectric.buildActivity(TheftProtectionActivity.class).setup();
        // Without a completed registration, the theft screen opens the registration screen first.
        Intent registration = shadowOf(theft.get()).getNextStartedActivity();
        assertEquals(AntiTheftRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        AntiTheftRegistrationActivity screen = Robolectric.buildActivity(AntiTheftRegistrationActivity.class, registration).setup().get();
        runRegistration();
        // The registration screen finishes once the service reports success.
        waitUntil(screen::isFinishing);

        // The device id comes back from the tracker and keys its devices map.
        String deviceId = config().getDeviceId();
        assertEquals(RegistrationStatus.RegistrationComplete, config().getRegistrationStatus());
        assertEquals(EMAIL, tracker.devices.get(deviceId).get("EmailId").getAsString());
        assertEquals("push-token-1", tracker.devices.get(deviceId).get("PushID").getAsString());
        // Registering with the login's certkey leaves the tracker account with password "secret1",
        // not the certkey.
        assertEquals("secret1", tracker.accounts.get(EMAIL));

        // Pause and resume make the theft screen refresh with the completed registration before
        // the toggle is used.
        theft.pause().resume();
        ToggleButton toggle = theft.get().findViewById(R.id.antitheft_enable);
        toggle.performClick();
        assertTrue(config().isEnabled());
        assertEquals("Protection is on", ((TextView) theft.get().findViewById(R.id.antitheft_protection_status)).getText().toString());
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Device admin is asked for after the popup.
        Dialog popup = ShadowDialog.getLatestDialog();
        // Turning protection on starts TrackerService and shows a popup explaining that device
        // admin is required.
        assertEquals(app().getString(R.string.DeviceAdminRequiredMessage), ((TextView) popup.findViewById(R.id.k7_popup_message)).getText().toString());
        popup.findViewById(R.id.k7_ok_button).performClick();
        waitUntil(() -> !popup.isShowing());
        // The admin request only starts after OK is pressed and the popup has closed.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(theft.get()).getNextStartedActivity().getAction());
        ComponentName admin = new ComponentName(app(), DeviceSecurityAdminReceiver.class);
        // The shadow marks the admin active and onEnabled is called directly, standing for the
        // user accepting the admin request.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        new DeviceSecurityAdminReceiver().onEnabled(app(), new Intent());
        theft.pause().resume();
        // After resuming with admin granted, the toggle stays on.
        assertTrue(toggle.isChecked());

        theft.get().onChangePinClicked(null);
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class, shadowOf(theft.get()).getNextStartedActivity()).setup().get();
        ((EditText) change.findViewById(R.id.change_pin_old_pin)).setText("1234");
        ((EditText) change.findViewById(R.id.change_pin_new_pin)).setText("5678");
        change.onSavePinClicked(null);
        // The new PIN is saved locally and the screen finishes at once; the tracker's LockPIN is
        // updated later, so it is polled.
        assertEquals("5678", config().getPin());
        assertTrue(change.isFinishing());
        waitUntil(() -> "5678".equals(tracker.devices.get(deviceId).get("LockPIN").getAsString()));
    }

    @Test
    public void trackerRefusalOrAbsenceShowsTheFailure() {
        storePaidLicence(EMAIL);
        BFUtilCommon.setRegistrationId(app(), "push-token-1");
        // No account login: the registration carries no password and the tracker refuses it.
        AntiTheftRegistrationActivity screen = registrationScreen();
        TextView status = screen.findViewById(R.id.registration_status_message);
        runRegistration();
        // Code 100 ends the status when the tracker refuses a registration without a password, and
        // no device is stored.
        waitUntil(() -> status.getText().toString().endsWith("(100)"));
        assertTrue(tracker.devices.isEmpty());

        storeLogin();
        // With the tracker path stopped, a retry fails with the same code 100 even though a login
        // now exists.
        StandInServer.stop("/tracker");
        // Clearing the text makes the wait below see only the retry's message, not the earlier
        // one.
        status.setText("");
        // Retry with the push token already stored runs the registration again.
        screen.onRetryTrackerRegisterClicked(null);
        // With a push token stored, retry requests the registration service again rather than a
        // new token.
        Intent retry = shadowOf(app()).getNextStartedService();
        assertEquals(AntiTheftRegistrationService.class.getName(), retry.getComponent().getClassName());
        run(AntiTheftRegistrationService.class, retry);
        waitUntil(() -> status.getText().toString().endsWith("(100)"));
        assertEquals(RegistrationStatus.Unregistered, config().getRegistrationStatus());
        // After the failure the status stays Unregistered and no device id is kept.
        assertNull(config().getDeviceId());
    }

    @Test
    public void withoutAPushTokenRetryFetchesOneAndRegisters() {
        storePaidLicence(EMAIL);
        storeLogin();
        AntiTheftRegistrationActivity screen = registrationScreen();
        TextView status = screen.findViewById(R.id.registration_status_message);
        runRegistration();
        // With no push token stored, registration stops with code 101.
        waitUntil(() -> status.getText().toString().endsWith("(101)"));

        screen.onRetryTrackerRegisterClicked(null);
        // Without a token, retry first fetches one; the wait ends when the stored token is
        // non-empty.
        waitUntil(() -> !BFUtilCommon.getRegistrationId(app()).isEmpty());
        runRegistration();
        waitUntil(screen::isFinishing);
        // The device is registered with the token the retry fetched.
        assertEquals(BFUtilCommon.getRegistrationId(app()), tracker.devices.get(config().getDeviceId()).get("PushID").getAsString());
    }

    @Test
    public void formAccountIsSignedInByTheHourlySync() {
        // The licence has no email, and the tracker account already exists from "other-phone" with
        // password "secret1".
        storePaidLicence(null);
        trackerAccount("secret1", "other-phone", "0000");
        AntiTheftRegistrationActivity form = registrationScreen();
        ((EditText) form.findViewById(R.id.product_registration_email)).setText(EMAIL);
        ((EditText) form.findViewById(R.id.product_registration_password)).setText("wrong-password");
        ((EditText) form.findViewById(R.id.product_registration_phone_number)).setText("5551234");
        ((EditText) form.findViewById(R.id.product_registration_pin)).setText("123");
        form.onMobiTrackRegisterClicked(null);
        // The three-digit PIN "123" is rejected with a field error, and nothing is saved, so the
        // email stays null.
        assertNotNull(((EditText) form.findViewById(R.id.product_registration_pin)).getError());
        assertNull(config().getEmail());

        ((EditText) form.findViewById(R.id.product_registration_pin)).setText("1234");
        form.onMobiTrackRegisterClicked(null);
        // A valid PIN stores Registered even with a wrong password, and schedules one alarm
        // repeating every hour.
        assertEquals(RegistrationStatus.Registered, config().getRegistrationStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // This is the intent the hourly alarm would deliver to DeviceInfoSyncService.
        Intent sync = shadowOf(alarm.operation).getSavedIntent();

        // Wrong password: nothing is sent and the alarm stays for the next hour.
        DeviceInfoSyncService first = run(DeviceInfoSyncService.class, sync);
        // The service stops itself; with the wrong password the tracker still holds only
        // other-phone's device, and the alarm remains.
        waitUntil(() -> shadowOf(first).isStoppedBySelf());
        assertEquals(RegistrationStatus.Registered, config().getRegistrationStatus());
        assertEquals(1, tracker.devices.size());
        assertEquals(1, alarms.getScheduledAlarms().size());

        ((EditText) form.findViewById(R.id.product_registration_password)).setText("secret1");
        // Resubmitting with the right password keeps one alarm; running its sync completes the
        // registration.
        form.onMobiTrackRegisterClicked(null);
        run(DeviceInfoSyncService.class, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
        waitUntil(() -> config().getRegistrationStatus() == RegistrationStatus.RegistrationComplete);
        assertEquals(EMAIL, tracker.devices.get(config().getDeviceId()).get("EmailId").getAsString());
        // Once the registration completes, the hourly alarm is removed.
        waitUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }
}
