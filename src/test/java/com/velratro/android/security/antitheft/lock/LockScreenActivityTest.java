/*
 * Covers the locked device: ScreenLockService started as the receivers do, the LockScreenActivity
 * it launches, PIN entry, the wrong-PIN count with optional wipe, and the trusted SIM list. setUp
 * stores an active paid licence and turns anti-theft on with PIN "1234", lock on SIM change and a
 * lock message. It also grants READ_PHONE_STATE and inserts SIM 7. lock() runs the requested
 * service by hand, checks that it started the lock screen, and builds that screen from the
 * service's own intent. enterPin and error work on any lock screen instance, including ones
 * recreated by a controller.
 */
package com.velratro.android.security.antitheft.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TrustedSIMConfig;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;
import com.velratro.android.security.util.K7Tasks;
import com.velratro.android.virussecurity.receiver.DeviceSecurityAdminReceiver;
import com.velratro.android.security.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The locked device: lock screen, PIN, wipe, trusted SIM. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    /**
     * The cast fails unless the test application is a K7Application; isPinVerified needs it.
     */
    private final K7Application app = (K7Application) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Anti-theft is a premium feature: a paid licence, anti-theft on with a PIN.
        RegistrationStatus licence = RegistrationStatus.load(app);
        licence.setSubscriptionType(SubscriptionType.PAID);
        licence.setSubscriptionStatus(SubscriptionStatus.ACTIVATED);
        licence.setExpires_On(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        licence.save(app);
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setEnabled(true);
        config.setPin("1234");
        config.setLockOnSIMChange(true);
        config.setLockScreenMsg("Please call 555 0100");
        config.save(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // SIM 7 is the one present when the device is locked, and it becomes trusted after the
        // right PIN.
        insertSim(app, 7);
    }

    public static void insertSim(Context context, int id) {
        // The active subscription list is replaced, not extended, so inserting SIM 8 later leaves
        // SIM 7 absent.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    /** Locks the device as the receivers do; returns the lock screen the service brings up. */
    private ActivityController<LockScreenActivity> lock() {
        // start only requests the service; Robolectric records the intent without running it,
        // hence the manual build and startCommand below.
        ScreenLockService.start(app);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ScreenLockService.class, service).create().startCommand(0, 1);
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Fails the test unless the service's next started activity is the lock screen.
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(LockScreenActivity.class, shown).setup();
    }

    public static void enterPin(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin_verification_pin)).setText(pin);
        // The OK button is found by its localized text, not by id; the first match is clicked, and
        // with none, get(0) throws.
        ArrayList<View> ok = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(ok, screen.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
    }

    private static String error(Activity screen) {
        return ((TextView) screen.findViewById(R.id.pin_verification_error)).getText().toString();
    }

    /**
     * Reloads the config each time so it sees lock state saved by the service or the screen.
     */
    private boolean locked() {
        return AntiTheftConfig.load(app).isDeviceLocked();
    }

    @Test
    public void rightPinUnlocksTrustsTheSimAndAnotherSimLocksAgain() {
        LockScreenActivity shown = lock().get();
        assertTrue(locked());
        assertEquals("Please call 555 0100", ((TextView) shown.findViewById(R.id.lock_screen_message)).getText().toString());
        // The screen brought back after leaving it takes the PIN; the CLOSE broadcast closes the first one.
        LockScreenActivity again = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        enterPin(again, "1234");
        // Idling the main looper delivers pending work, including the CLOSE broadcast, so the
        // first screen finishes as well.
        ShadowLooper.idleMainLooper();
        assertFalse(locked());
        assertTrue(app.isPinVerified());
        assertTrue(again.isFinishing());
        assertTrue(shown.isFinishing());
        // The trusted list stores the subscription id as the string "7".
        assertTrue(TrustedSIMConfig.load(app).contains(new TrustedSIMConfig.SIMInfo("7")));
        assertEquals(app.getString(R.string.sim_added_to_trusted_list_msg), ShadowToast.getTextOfLatestToast());

        // A SIM that is not trusted goes in: the tracker's SIM read locks the device again.
        insertSim(app, 8);
        // SIM 8 is not trusted, so reading SIM info locks the device again; waitUntil polls
        // because the lock is not checked synchronously.
        K7Tasks.readSIMInfo(app);
        Screens.waitUntil(this::locked);
        // The relock also asks for ScreenLockService again.
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tenWrongPinsWipeTheDeviceWhenWipeIsOn() {
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setWipeOnRepeatedWrongPIN(true);
        config.save(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // An active device admin is needed here: the service locks the keyguard, and the wipe goes
        // through this DevicePolicyManager.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceSecurityAdminReceiver.class));
        ActivityController<LockScreenActivity> controller = lock();
        // With admin rights the service also locks the keyguard.
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        // Nine wrong PINs with a recreate after the fifth (i == 4) leave 10 − 9 = 1 attempt, so
        // the count survives recreation.
        for (int i = 0; i < 9; i++) {
            enterPin(controller.get(), "0000");
            if (i == 4) {
                controller.recreate();  // the phone is turned: the count goes on
            }
        }
        // controller.get() returns the recreated instance, not the screen from before the turn.
        LockScreenActivity screen = controller.get();
        assertEquals("Wrong PIN (1 attempts left)", error(screen));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // The tenth wrong PIN wipes exactly once and shows the wipe toast, and the device stays
        // locked.
        enterPin(screen, "0000");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertEquals(app.getString(R.string.wipe_on_ten_wrong_password_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(locked());
    }

    @Test
    public void withWipeOffWrongPinsOnlyWarnAndTheLockScreenStays() {
        ActivityController<LockScreenActivity> controller = lock();
        LockScreenActivity screen = controller.get();
        // Twelve wrong PINs, past the ten that would wipe, only show the wipe-off message, clear
        // the PIN field and never call wipe.
        for (int i = 0; i < 12; i++) {
            enterPin(screen, "9999");
        }
        assertEquals(app.getString(R.string.lock_screen_wipe_off), error(screen));
        assertEquals("", ((EditText) screen.findViewById(R.id.pin_verification_pin)).getText().toString());
        assertEquals(0, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
        assertTrue(locked());
        // Back is ignored; leaving the screen brings it back.
        screen.onBackPressed();
        // Back does not finish the lock screen.
        assertFalse(screen.isFinishing());
        // Pausing the screen makes it start itself again, so the device cannot be left unlocked by
        // switching away.
        controller.pause();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
