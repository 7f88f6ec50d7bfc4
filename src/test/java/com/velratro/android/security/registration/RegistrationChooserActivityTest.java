/*
 * Opens RegistrationChooserActivity with a login email already saved, then drives the free-trial
 * PIN dialog and the "already purchased" button. enterPins clicks the free-trial button on each
 * call and fills the newest AlertDialog. A test can therefore call it several times, and each call
 * works on a fresh dialog. The tests check which PINs are refused before any request is counted by
 * LicenceServer, and what is reported when the licence path is stopped.
 */
package com.velratro.android.security.registration;

import static com.velratro.android.security.Screens.click;
import static com.velratro.android.security.Screens.open;
import static com.velratro.android.security.Screens.toasted;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.util.BFUtils;
import java.net.URI;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.LicenceServer;
import standin.StandInServer;

/** The free-trial PIN checks, a licence server that is down, and "already purchased". */
@RunWith(RobolectricTestRunner.class)
public class RegistrationChooserActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private RegistrationChooserActivity chooser;

    @Before
    public void openChooser() throws Exception {
        LicenceServer.start();
        // Saved before the activity is built, so the chooser finds a signed-in email from its
        // first create.
        BFUtils.saveInPrefStore(app, "SNLogin", "SNLoginEmailId", "user@example.com");
        chooser = Robolectric.buildActivity(RegistrationChooserActivity.class).setup().get();
    }

    private EditText[] enterPins(String pin, String confirm) {
        click(chooser, R.string.setup_wizard_free_trial);
        // getLatestAlertDialog returns the dialog the click just opened, not one left over from an
        // earlier call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText[] fields = {dialog.findViewById(R.id.txt_pin), dialog.findViewById(R.id.txt_pin_confirm)};
        fields[0].setText(pin);
        fields[1].setText(confirm);
        // Pressing the set-PIN button runs the length and match checks.
        dialog.findViewById(R.id.btn_setpin).performClick();
        return fields;
    }

    @Test
    public void shortOrMismatchedPinsAreRefusedBeforeAnythingIsSent() {
        int sent = LicenceServer.REQUESTS.size();
        // Two digits is below the minimum length, so the error lands on the first field.
        EditText[] fields = enterPins("12", "12");
        assertEquals(app.getString(R.string.pin_min_length_error), fields[0].getError().toString());
        // Both entries are long enough but differ, so the error moves to the confirm field.
        fields = enterPins("1234", "4321");
        assertEquals(app.getString(R.string.pin_mismatch_error), fields[1].getError().toString());
        assertNull(AntiTheftConfig.load(app).getPin());
        // The request count taken at the start is unchanged, which shows both refusals happened
        // locally.
        assertEquals(sent, LicenceServer.REQUESTS.size());
    }

    @Test
    public void aLicenceServerThatIsDownIsReported() {
        // Stops only the licence path, so the free-trial request cannot reach a server.
        StandInServer.stop(URI.create(K7Application.LICENSE_SERVER_URL).getPath());
        enterPins("1234", "1234");
        waitUntil(() -> toasted(R.string.update_status_server_not_found));
        // A request that never reaches the server leaves the registration status at UnKnowStatus.
        assertEquals(RegStatus.UnKnowStatus, RegistrationStatus.load(app).getRegStatus());
    }

    @Test
    public void alreadyPurchasedOpensTheKeyForm() {
        click(chooser, R.string.already_purchased);
        // There is no assertion of its own; the test relies on Screens.open to build the screen
        // started by the click as ProductRegistrationActivity.
        open(chooser, ProductRegistrationActivity.class);
    }
}
