/*
 * Drives the key form, the affiliate link screen, the registration reminder and the MBO page, and
 * checks what reaches LicenceServer and what the user sees. The screens only start
 * ProductRegistrationService. runService builds and runs that service by hand, then returns the
 * next request LicenceServer records. A test must therefore click register, or open the link
 * screen, before it calls runService. Both key tests expect the reply to leave RegistrationStatus
 * unregistered and to show the licence-expired message.
 */
package com.velratro.android.security.registration;

import static com.velratro.android.security.Screens.click;
import static com.velratro.android.security.Screens.toasted;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.velratro.android.security.EULAActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.MBOWebViewActivity;
import com.velratro.android.security.R;
import java.net.URI;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import standin.LicenceServer;
import standin.StandInServer;

/** Licence keys and affiliate links through ProductRegistrationService, the reminder, the MBO page. */
@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Runs before each test, because every test except the reminder one sends a request that
        // LicenceServer has to answer.
        LicenceServer.start();
    }

    /** Runs the service the screen started, as the system would. */
    private Map<String, String> runService() {
        // Takes the intent the screen handed to startService, so the service runs with the extras
        // the screen put in it.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Counts the requests first so the wait sees only this service's request. With 3 already
        // recorded, it waits for a fourth and returns index 3.
        int sent = LicenceServer.REQUESTS.size();
        // Robolectric does not run started services on its own, so the test does create and
        // startCommand in the order the system would.
        Robolectric.buildService(ProductRegistrationService.class, started).create().startCommand(0, 1);
        // The request may not be recorded by the time startCommand returns, so the test polls for
        // it.
        waitUntil(() -> LicenceServer.REQUESTS.size() > sent);
        return LicenceServer.REQUESTS.get(sent);
    }

    @Test
    public void aKeyIsCheckedSentAndItsRefusalShown() {
        ProductRegistrationActivity form = Robolectric.buildActivity(ProductRegistrationActivity.class).setup().get();
        EditText email = form.findViewById(R.id.product_registration_email);
        // An address without "@" is the first input the form must refuse.
        email.setText("user.example.com");
        ((EditText) form.findViewById(R.id.product_registration_key)).setText("KEY-1234");
        ((EditText) form.findViewById(R.id.product_registration_password)).setText("p@ss word");
        // Validation runs on the click, before any service start. The assertions below check both
        // the field error and that nothing was started.
        click(form, R.string.register);
        assertEquals(app.getString(R.string.product_reg_invalid_mail_id), email.getError().toString());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Only the email is corrected; the key and password set above are kept for the second
        // click.
        email.setText("user@example.com");
        click(form, R.string.register);
        Map<String, String> sent = runService();
        assertEquals("KEY-1234", sent.get("SerialNo"));
        assertEquals("p@ss word", sent.get("Password"));
        // The form sends the subscription type as its integer form, PAID here, under "ST".
        assertEquals(String.valueOf(SubscriptionType.PAID.toInteger()), sent.get("ST"));
        TextView answer = form.findViewById(R.id.registration_status_message);
        // The reply comes back asynchronously, so the test polls until the status text shows the
        // expired-licence message.
        waitUntil(() -> app.getString(R.string.reg_license_expire).contentEquals(answer.getText()));
        // A refused key must not mark the app as registered.
        assertFalse(RegistrationStatus.load(app).isRegistered());
    }

    @Test
    public void anAffiliateLinkIsSentAsAnAffiliateRequest() {
        // The same kind of VIEW intent the system delivers when a user taps the affiliate link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("affliatescheme://snaffiliate?serial=AFF-42"));
        ProductAutoRegistrationActivity auto = Robolectric.buildActivity(ProductAutoRegistrationActivity.class, link)
                .setup().get();
        // The link screen starts the service with no user input, so the request can be taken at
        // once.
        Map<String, String> sent = runService();
        assertEquals("AFF-42", sent.get("SerialNo"));
        // The same request as the form sends, but typed AFFILIATE rather than PAID.
        assertEquals(String.valueOf(SubscriptionType.AFFILIATE.toInteger()), sent.get("ST"));
        // The result appears as a toast, because this screen finishes instead of showing text.
        waitUntil(() -> toasted(R.string.reg_license_expire));
        assertTrue(auto.isFinishing());
        // After finishing, the screen hands over to EULAActivity.
        assertEquals(EULAActivity.class.getName(),
                Shadows.shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RegistrationStatus.load(app).isRegistered());
    }

    @Test
    public void theReminderOpensTheChooser() {
        // schedule only sets an alarm. The test pulls the intent saved in the alarm's
        // PendingIntent and delivers it to a new receiver, as the alarm firing would.
        PesterToRegister.schedule(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = Shadows.shadowOf(Shadows.shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new PesterToRegister().onReceive(app, fired);
        // Takes the first posted notification, which the receiver has just posted.
        Notification shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.pester_msg_default), Shadows.shadowOf(shown).getContentText().toString());
        // Tapping the reminder must lead to RegistrationChooserActivity.
        assertEquals(RegistrationChooserActivity.class.getName(),
                Shadows.shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aReplyOfferingMboOpensTheMboPage() throws Exception {
        // Replaces the handler on the licence path, taken from K7Application.LICENSE_SERVER_URL so
        // it matches what the app calls. It adds a hasMBO: 1 header and then lets LicenceServer
        // answer as usual, so the reply differs only by that header.
        StandInServer.serve(URI.create(K7Application.LICENSE_SERVER_URL).getPath(), exchange -> {
            exchange.getResponseHeaders().set("hasMBO", "1");
            new LicenceServer().handle(exchange);
        });
        ProductRegistrationActivity form = Robolectric.buildActivity(ProductRegistrationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.product_registration_email)).setText("user@example.com");
        ((EditText) form.findViewById(R.id.product_registration_key)).setText("KEY-1234");
        // No password is entered here; the request goes out with email and key only.
        click(form, R.string.register);
        // The refusal is not a licence exceeded, so the page opens.
        runService();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds the started page from its intent and checks that it loads K7Application.MBO_URL.
        MBOWebViewActivity mbo = Robolectric.buildActivity(MBOWebViewActivity.class, page).setup().get();
        assertEquals(K7Application.MBO_URL, Shadows.shadowOf((WebView) mbo.findViewById(R.id.mbo_web_view)).getLastLoadedUrl());
    }
}
