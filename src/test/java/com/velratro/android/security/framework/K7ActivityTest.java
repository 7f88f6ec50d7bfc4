/*
 * Checks that a K7Activity subclass sends the user to the lock screen until the PIN is entered,
 * then lets checkPIN pass without a new prompt until the application's verified flag is cleared.
 * The PIN and the prompt switch are saved in the anti-theft config before the screen is built.
 */
package com.velratro.android.security.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.lock.LockScreenActivity;
import com.velratro.android.security.antitheft.lock.LockScreenActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A screen behind the PIN asks for it once per session. */
@RunWith(RobolectricTestRunner.class)
public class K7ActivityTest {

    /**
     * An empty subclass, so only K7Activity's own behaviour is under test.
     */
    public static class PinScreen extends K7Activity {
    }

    @Test
    public void thePinIsAskedOncePerSession() {
        K7Application app = (K7Application) RuntimeEnvironment.getApplication();
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setPin("1234");
        config.setPINPromptStatus(true);
        config.save(app);
        PinScreen screen = Robolectric.buildActivity(PinScreen.class).setup().get();

        // Not yet verified, so checkPIN returns false and starts the lock screen.
        assertFalse(screen.checkPIN());
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), ask.getComponent().getClassName());
        // Entering the matching PIN on a lock screen built from that intent marks the session
        // verified.
        LockScreenActivityTest.enterPin(Robolectric.buildActivity(LockScreenActivity.class, ask).setup().get(), "1234");

        assertTrue(screen.checkPIN());
        // Once verified, no second lock screen is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A new session (Dashboard's Back clears the flag) asks again.
        app.setPinVerified(false);
        assertFalse(screen.checkPIN());
    }
}
