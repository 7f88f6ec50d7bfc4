/*
 * Checks WebEngageUtil against what the WebEngage SDK records. setActivationEvent logs one
 * "License Activated" event with a masked key and sets the user's id and subscription attribute. A
 * second call adds no event. maskLicenseKey keeps only the last four characters of the key it is
 * given.
 */
package com.velratro.android.security.web_engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import com.velratro.android.security.R;
import com.velratro.android.security.registration.RegistrationStatus;
import com.webengage.sdk.android.Analytics;
import com.webengage.sdk.android.WebEngage;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebEngageUtilTest {

    @Test
    public void activationIsTrackedOnceWithItsAttributes() {
        Context context = RuntimeEnvironment.getApplication();
        // The fields are set on the loaded object only, with no save, and that object is passed
        // straight in.
        RegistrationStatus status = RegistrationStatus.load(context);
        status.setEmail("user@example.com");
        status.setKey("ABCDE-1234-5678-9012-WXYZ");
        status.setActivated_On(System.currentTimeMillis());
        // Expiry is one day after activation: 86,400,000 ms.
        status.setExpires_On(System.currentTimeMillis() + 86400000L);
        WebEngageUtil.getInstance(context).setActivationEvent(status);

        List<Analytics.Event> events = WebEngage.get().analytics().getEvents();
        // The newest event is the last one in the list.
        Analytics.Event event = events.get(events.size() - 1);
        assertEquals("License Activated", event.name);
        // From "ABCDE-1234-5678-9012-WXYZ" only "WXYZ" survives; the rest becomes a fixed pattern
        // of X groups.
        assertEquals("XXXXX-XXXX-XXXX-XXXX-WXYZ", event.attributes.get("License Key"));
        assertEquals(context.getString(R.string.app_name), event.attributes.get("Product Name"));
        assertEquals("Mobile", event.attributes.get("Device"));
        assertEquals("user@example.com", WebEngage.get().user().getCuid());
        // The attribute is "Paid" even though no subscription type was set on this status.
        assertEquals("Paid", WebEngage.get().user().getAttributes().get("Subscribed Type"));

        // A freshly loaded status triggers no second event, so the count taken before is
        // unchanged.
        WebEngageUtil.getInstance(context).setActivationEvent(RegistrationStatus.load(context));
        assertEquals(events.size(), WebEngage.get().analytics().getEvents().size());
    }

    @Test
    public void aKeyShorterThanFourCharactersCannotBeMasked() {
        WebEngageUtil util = WebEngageUtil.getInstance(RuntimeEnvironment.getApplication());
        // A bare four-character key gives the same mask, so the result depends only on the last
        // four characters.
        assertEquals("XXXXX-XXXX-XXXX-XXXX-WXYZ", util.maskLicenseKey("WXYZ"));
        // With fewer than four characters the substring falls out of range and throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> util.maskLicenseKey("XYZ"));
    }
}
