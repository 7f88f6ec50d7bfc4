/*
 * Checks anti-theft locking on a SIM change and on boot, with the anti-theft config enabled, a PIN
 * set and both lock options on before each test. A SIM listed as trusted is read and announced by
 * broadcast without locking the device. The older read path logs null when no SIM is present, and
 * with a ready SIM sends the SIM broadcast addressed to this package. A boot broadcast locks the
 * device and starts the lock service and then the tracker service.
 */
package com.velratro.android.security.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.velratro.android.security.Screens;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TrustedSIMConfig;
import com.velratro.android.security.antitheft.lock.LockScreenActivityTest;
import com.velratro.android.security.antitheft.lock.ScreenLockService;
import com.velratro.android.security.antitheft.tracker.TrackerService;
import com.velratro.android.security.util.K7Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Locking on a SIM change and on restart. */
@RunWith(RobolectricTestRunner.class)
public class SIMInfoReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setEnabled(true);
        config.setPin("1234");
        config.setLockOnSIMChange(true);
        config.setLockOnRestart(true);
        config.save(app);
    }

    @Test
    public void aTrustedSimDoesNotLock() {
        TrustedSIMConfig trusted = TrustedSIMConfig.load(app);
        trusted.addToTrustedSIMs(new TrustedSIMConfig.SIMInfo("7"));
        trusted.save(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The inserted SIM's id matches the trusted entry.
        LockScreenActivityTest.insertSim(app, 7);
        K7Tasks.readSIMInfo(app);
        // The SIM_CHANGED broadcast shows the read has finished, so the lock state checked next is
        // final.
        Screens.waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.k7.android.SIM_CHANGED".equals(intent.getAction())));
        assertFalse(AntiTheftConfig.load(app).isDeviceLocked());
    }

    @Test
    public void theOldReadStopsWithoutASim_andSendsASimOnlyToThisApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // With the SIM absent, the wait below watches for the log line that reports a null result.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        K7Tasks.readSIMInfoOld(app);
        Screens.waitUntil(() -> ShadowLog.getLogsForTag("K7Tasks").stream()
                .anyMatch(log -> "readSIMInfo() called. null".equals(log.msg)));

        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // A ready SIM with a serial lets the second read send the broadcast.
        phone.setSimSerialNumber("89910000000000000007");
        K7Tasks.readSIMInfoOld(app);
        Screens.waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.k7.android.SIM_CHANGED".equals(intent.getAction())));
        // The SIM's serial and number go to this app alone.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.k7.android.SIM_CHANGED".equals(intent.getAction())).findFirst().get().getPackage());
    }

    @Test
    public void aRestartLocksAndStartsTheTracker() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot handling posted on the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(AntiTheftConfig.load(app).isDeviceLocked());
        // Started services are taken in start order: the lock service first, then the tracker.
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
