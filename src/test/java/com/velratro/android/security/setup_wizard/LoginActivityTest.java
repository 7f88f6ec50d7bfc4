/*
 * Opens LoginActivity before each test with AccountServer running. signIn replaces the email,
 * password and consent inputs and presses login. error returns a field's error text, or null when
 * it has none. The tests check the refusals made on screen, the server's refusal, a stopped
 * account path, and the two links, which open PrivacyPolicy on different asset pages.
 */
package com.velratro.android.security.setup_wizard;

import static com.velratro.android.security.Screens.open;
import static com.velratro.android.security.Screens.toasted;
import static com.velratro.android.security.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.PrivacyPolicy;
import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;
import java.net.URI;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import standin.AccountServer;
import standin.StandInServer;

/** Sign-in: field checks, consent, the account server's answers, the terms and privacy links. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        // Sign-in requests go to AccountServer, so it is started before each test.
        AccountServer.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String email, String password, boolean consent) {
        ((EditText) login.findViewById(R.id.setup_wizard_login_user_email)).setText(email);
        ((EditText) login.findViewById(R.id.setup_wizard_login_user_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.chkboxagree)).setChecked(consent);
        // The click runs the local checks first; only input that passes them goes on to the
        // account server.
        login.findViewById(R.id.setup_wizard_login_id).performClick();
    }

    private String error(int field) {
        CharSequence error = ((EditText) login.findViewById(field)).getError();
        // Turns a missing error into null, so a test can compare it directly with assertEquals or
        // assertNull.
        return error == null ? null : error.toString();
    }

    @Test
    public void badEmailShortPasswordAndMissingConsentAreRefusedOnTheSpot() {
        // An email without "@" is refused with the email error while the password is valid.
        signIn("user.example.com", "secret1", true);
        assertEquals(app.getString(R.string.user_reg_email_error), error(R.id.setup_wizard_login_user_email));
        // A three-character password is refused, while "secret1" with seven passes the same check.
        signIn("user@example.com", "abc", true);
        assertEquals(app.getString(R.string.user_reg_password_error), error(R.id.setup_wizard_login_user_password));
        signIn("user@example.com", "secret1", false);
        // Missing consent is shown as a toast rather than as a field error.
        assertTrue(toasted(R.string.error_accept_privacypolicy));
        // None of the three refusals may move on to another screen.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedAndAServerThatIsDownIsReported() {
        // A password the server rejects gives the not-successful toast, after a wait because the
        // reply is asynchronous.
        signIn("user@example.com", "wrong-password", true);
        waitUntil(() -> toasted(R.string.setup_wizard_login_not_succuess));
        // The path is derived from K7Application.SN_ACCOUNT_LOGIN_URL, so only the login endpoint
        // goes down.
        StandInServer.stop(URI.create(K7Application.SN_ACCOUNT_LOGIN_URL).getPath());
        signIn("user@example.com", "secret1", true);
        waitUntil(() -> toasted(R.string.update_status_server_not_found));
        // Neither failure may save a login email to the SNLogin store.
        assertNull(BFUtils.loadFromPrefStore(app, "SNLogin", "SNLoginEmailId"));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheTermsAndThePrivacyPolicy() {
        // Each link reacts to a touch-down alone, so touch sends no up event.
        touch(R.id.termsofuse);
        PrivacyPolicy terms = open(login, PrivacyPolicy.class);
        assertEquals("file:///android_asset/terms.html",
                Shadows.shadowOf((WebView) terms.findViewById(R.id.web_privacy)).getLastLoadedUrl());
        touch(R.id.sensitive_policy);
        // The second link opens another PrivacyPolicy, which the test checks loads the privacy
        // page instead of the terms.
        PrivacyPolicy privacy = open(login, PrivacyPolicy.class);
        assertEquals("file:///android_asset/mobileprivacy.html",
                Shadows.shadowOf((WebView) privacy.findViewById(R.id.web_privacy)).getLastLoadedUrl());
    }

    private void touch(int link) {
        // Down time and event time are both now, at point (1, 1) inside the view.
        long now = SystemClock.uptimeMillis();
        login.findViewById(link).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }
}
