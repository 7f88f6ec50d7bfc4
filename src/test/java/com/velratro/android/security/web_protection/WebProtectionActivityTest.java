/*
 * Toggles the web protection switch twice over. With the default licence, the click is refused:
 * the switch stays off, WebProtectionConfig stays disabled and an upgrade toast appears. After a
 * paid, activated and unexpired status is saved, clicks turn protection on and then off again, and
 * both the label and the stored config follow.
 */
package com.velratro.android.security.web_protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import com.velratro.android.security.R;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebProtectionActivityTest {

    @Test
    public void toggleTurnsProtectionOnOnlyWithAPaidLicence() {
        WebProtectionActivity activity = Robolectric.buildActivity(WebProtectionActivity.class).setup().get();
        CompoundButton toggle = activity.findViewById(R.id.web_protection_toggle);
        toggle.performClick();
        // A refused click must put the switch back to unchecked.
        assertFalse(toggle.isChecked());
        assertFalse(WebProtectionConfig.load(activity).isEnabled());
        assertEquals(activity.getString(R.string.update_to_premium_message), ShadowToast.getTextOfLatestToast());

        RegistrationStatus status = RegistrationStatus.load(activity);
        status.setSubscriptionType(SubscriptionType.PAID);
        status.setSubscriptionStatus(SubscriptionStatus.ACTIVATED);
        // Valid for one more day (86,400,000 ms), so the licence counts as unexpired.
        status.setExpires_On(System.currentTimeMillis() + 86400000L);
        // Saved so that a later RegistrationStatus.load sees the paid status.
        status.save(activity);
        toggle.performClick();
        assertTrue(WebProtectionConfig.load(activity).isEnabled());
        // When enabled, the toggle's label changes to the protection-enabled text.
        assertEquals(activity.getString(R.string.protection_enabled), toggle.getText().toString());
        toggle.performClick();
        assertFalse(WebProtectionConfig.load(activity).isEnabled());
    }
}
