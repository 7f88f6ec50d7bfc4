/*
 * Builds DashboardActivity under Robolectric and checks what it shows and starts for different
 * stored states. Helpers write that state before the screen opens: the licence, the anti-theft and
 * web protection configs, the definitions' update time, accessibility settings, overlay and
 * battery exemptions, and granted permissions. secureState combines them into a state that raises
 * no alert. open builds the activity through onResume, and resume pauses and resumes it so the
 * screen re-reads changed state. Started activities are read from the shadow's queue, so drain
 * empties it before a tap whose target next then reads.
 */
package com.velratro.android.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.TheftProtectionActivity;
import com.velratro.android.security.malware_protection.ScheduledScanConfig;
import com.velratro.android.security.malware_protection.scan.ScanNowActivity;
import com.velratro.android.security.malware_protection.settings.MalwareProtectionActivity;
import com.velratro.android.security.malware_protection.threat.Threat;
import com.velratro.android.security.malware_protection.threat.ThreatDBHelper;
import com.velratro.android.security.malware_protection.threat.ThreatListActivity;
import com.velratro.android.security.malware_protection.update.MalwareUpdateActivity;
import com.velratro.android.security.malware_protection.update.UpdateInfo;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.privacy.PrivacyConfig;
import com.velratro.android.security.privacy.PrivacySettingsActivity;
import com.velratro.android.security.registration.RegistrationChooserActivity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;
import com.velratro.android.security.setup_wizard.LoginActivity;
import com.velratro.android.security.type.FileType;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.virussecurity.web_protection.MyAccessibilityService;
import com.velratro.android.security.web_protection.WebProtectionActivity;
import com.velratro.android.security.web_protection.WebProtectionConfig;
import com.velratro.android.security.web_protection.WebprotectionSettings;
import com.velratro.android.virussecurity.receiver.DeviceSecurityAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The dashboard with its real layout: status, indicators, buttons. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * One day in milliseconds, 86,400,000, used for licence expiry and for the age of the
     * definitions.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;

    /**
     * Expiry 30 days ahead keeps the given subscription type activated throughout a test.
     */
    private void paid(SubscriptionType type) {
        RegistrationStatus status = RegistrationStatus.load(app);
        status.setSubscriptionType(type);
        status.setSubscriptionStatus(SubscriptionStatus.ACTIVATED);
        status.setExpires_On(System.currentTimeMillis() + 30 * DAY);
        status.save(app);
    }

    /**
     * Admin rights are always recorded as held, so only the enabled flag varies between tests.
     */
    private void antiTheft(boolean enabled) {
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setEnabled(enabled);
        config.setAdminRights(true);
        config.save(app);
    }

    private void definitionsUpdated(long at) {
        UpdateInfo info = new UpdateInfo();
        info.setLastUpdated_On(at);
        info.save(app);
    }

    private void webProtection(boolean enabled) {
        WebProtectionConfig config = WebProtectionConfig.load(app);
        config.setEnabled(enabled);
        config.save(app);
    }

    // Paid, popup already shown, and every check of enableAlerts passes.
    private void secureState() {
        paid(SubscriptionType.PAID);
        // Marks the device-admin popup as already shown, so opening the dashboard does not queue
        // it ahead of other started activities.
        BFUtils.saveInPrefStore(app, "SetupWizard", "DeviceAdminShown", true);
        antiTheft(true);
        // The current time makes the definitions fresh; the status test later sets them 8 days old
        // to make them outdated.
        definitionsUpdated(System.currentTimeMillis());
        webProtection(true);
        // Grants the permission set that the theft protection button checks before it opens its
        // screen.
        shadowOf(app).grantPermissions(K7Application.TRACKER_PERMISSION_Q_ABOVE);
    }

    private void accessibilityOn() {
        // Writes both the global accessibility switch and the service's "package/class" entry,
        // since Android reads enabled services from these secure settings.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName());
    }

    private void setupFinished() {
        // The indicators test shows that without overlay permission, theft and web protection show
        // as disabled.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private DashboardActivity open() {
        // setup runs create, start and resume, so the returned screen has already read the stored
        // state once.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        return controller.get();
    }

    private void resume() {
        // Pausing and resuming makes the dashboard re-read state without recreating it, so views
        // found earlier remain valid.
        controller.pause().resume();
    }

    /**
     * Pops the next started activity from the shadow's queue and returns its class name, or null
     * when nothing was started.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Empties the queue so a later next() sees only what the following tap starts.
     */
    private static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    private void assertDrawable(int resId, Drawable drawable) {
        // Drawables are compared by constant state, which drawables loaded from the same resource
        // share.
        assertEquals(app.getDrawable(resId).getConstantState(), drawable.getConstantState());
    }

    private void assertIndicators(Activity a, int malware, int theft, int web, int privacy) {
        assertDrawable(malware, ((ImageView) a.findViewById(R.id.dashboard_malware_protection_indicator)).getDrawable());
        assertDrawable(theft, ((ImageView) a.findViewById(R.id.dashboard_theft_protection_indicator)).getDrawable());
        assertDrawable(web, ((ImageView) a.findViewById(R.id.dashboard_web_protection_indicator)).getDrawable());
        assertDrawable(privacy, ((ImageView) a.findViewById(R.id.dashboard_privacy_indicator)).getDrawable());
    }

    // Asserts the banner text, its red background, the alert line and where a tap on it leads.
    private void assertNotSecure(Activity a, int alertRes, Class<?> target) {
        TextView status = a.findViewById(R.id.dashboard_status_message_text);
        assertEquals(app.getString(R.string.NotSecureMessage), status.getText().toString());
        assertDrawable(R.drawable.dashboard_message_bg_red, status.getBackground());
        assertEquals(app.getString(alertRes), ((TextView) a.findViewById(R.id.dashboard_alert_message)).getText().toString());
        // Draining first means the class read after the tap is the one the banner started.
        drain(a);
        status.performClick();
        assertEquals(target.getName(), next(a));
    }

    private static void click(Activity a, int textRes) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // the loop picks the first Button among them.
        a.findViewById(R.id.dashboard_root_layout).findViewsWithText(found, a.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + a.getString(textRes));
    }

    @Test
    public void staleThreatsAreDroppedAndTheRestReported() throws Exception {
        secureState();
        // The temp file gives one threat a path that exists. The other two point at a missing file
        // and at a missing file with an unknown package, and only the first survives opening the
        // dashboard.
        File kept = File.createTempFile("threat", ".apk");
        ThreatDBHelper db = new ThreatDBHelper(app);
        db.addThreat(new Threat("Trojan.A", kept.getPath(), FileType.File, ""));
        db.addThreat(new Threat("Trojan.B", kept.getPath() + ".gone", FileType.File, ""));
        db.addThreat(new Threat("Trojan.C", "/data/app/gone.apk", FileType.Application, "com.example.gone"));
        DashboardActivity a = open();
        List<Threat> left = db.getAllThreats();
        assertEquals(1, left.size());
        assertEquals(kept.getPath(), left.get(0).getFile());
        assertNotSecure(a, R.string.alert_msg_undeleted_malwares, ThreatListActivity.class);
    }

    @Test
    public void statusNamesTheFirstProblemUntilSecure() {
        secureState();
        // Four problems at once, each revealed in turn as the previous one is fixed and the screen
        // resumed: malware protection off, then definitions 8 days old, then web protection off,
        // then the camera permission denied.
        ScheduledScanConfig.getInstance(app).setMalwareProtectionEnabled(false);
        webProtection(false);
        definitionsUpdated(System.currentTimeMillis() - 8 * DAY);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        DashboardActivity a = open();
        assertNotSecure(a, R.string.alert_msg_malware_protection_off, MalwareProtectionActivity.class);

        ScheduledScanConfig.getInstance(app).setMalwareProtectionEnabled(true);
        resume();
        assertNotSecure(a, R.string.alert_msg_av_def_outdated, MalwareUpdateActivity.class);

        definitionsUpdated(System.currentTimeMillis());
        resume();
        assertNotSecure(a, R.string.alert_msg_web_protection_off, WebProtectionActivity.class);

        webProtection(true);
        resume();
        assertNotSecure(a, R.string.alert_msg_antitheft_permission_off, PermissionSliderActivity.class);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        resume();
        TextView status = a.findViewById(R.id.dashboard_status_message_text);
        assertEquals(app.getString(R.string.SecureMessage), status.getText().toString());
        assertDrawable(R.drawable.dashboard_message_bg_green, status.getBackground());
        // Once secure, the banner is green, cannot be tapped and the alert line is empty.
        assertFalse(status.isClickable());
        assertEquals("", ((TextView) a.findViewById(R.id.dashboard_alert_message)).getText().toString());
    }

    @Test
    public void antiTheftOffShowsTheTrackerPrompt() {
        secureState();
        // An affiliate with anti-theft off gets the tracker prompt on a plain grey colour, which
        // is compared by colour because it is a ColorDrawable, and a tap leads to login.
        paid(SubscriptionType.AFFILIATE);
        antiTheft(false);
        DashboardActivity a = open();
        TextView status = a.findViewById(R.id.dashboard_status_message_text);
        assertEquals(app.getString(R.string.TrackerEnableAffiliate), status.getText().toString());
        assertEquals(app.getColor(R.color.grey), ((ColorDrawable) status.getBackground()).getColor());
        drain(a);
        status.performClick();
        assertEquals(LoginActivity.class.getName(), next(a));

        // With tracker credentials stored the prompt reads "not secure" and leads to theft protection.
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setEmail("user@example.com");
        config.setPassword("secret");
        config.save(app);
        resume();
        assertNotSecure(a, R.string.alert_msg_theft_protection_off, TheftProtectionActivity.class);
    }

    @Test
    public void trackerPromptReenablesAntiTheftAndItStaysOn() {
        secureState();
        setupFinished();
        antiTheft(false);
        AntiTheftConfig config = AntiTheftConfig.load(app);
        // Tracker registration complete and DeviceSecurityAdminReceiver active as admin: tapping
        // the banner then switches anti-theft back on in place instead of starting a screen.
        config.setRegistrationStatus(com.velratro.android.security.antitheft.registration.RegistrationStatus.RegistrationComplete);
        config.save(app);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceSecurityAdminReceiver.class));
        DashboardActivity a = open();
        ImageView theft = a.findViewById(R.id.dashboard_theft_protection_indicator);
        assertDrawable(R.drawable.config_indicator_off, theft.getDrawable());
        drain(a);
        a.findViewById(R.id.dashboard_status_message_text).performClick();
        assertNull(next(a));
        assertDrawable(R.drawable.config_indicator_on, theft.getDrawable());
        resume();
        // The indicator still shows on after resume, and the stored config confirms the change was
        // saved.
        assertDrawable(R.drawable.config_indicator_on, theft.getDrawable());
        assertTrue(AntiTheftConfig.load(app).isEnabled());
    }

    @Test
    public void unregisteredUserGetsThePremiumPrompt() {
        DashboardActivity a = open();
        TextView status = a.findViewById(R.id.dashboard_status_message_text);
        // With no licence stored, the banner asks for premium. Malware shows on, theft and web
        // off, and privacy disabled.
        assertEquals(app.getString(R.string.update_to_premium), status.getText().toString());
        assertDrawable(R.drawable.dashboard_message_bg_red, status.getBackground());
        assertIndicators(a, R.drawable.config_indicator_on, R.drawable.config_indicator_off,
                R.drawable.config_indicator_off, R.drawable.config_indicator_disabled);
        drain(a);
        status.performClick();
        assertEquals(RegistrationChooserActivity.class.getName(), next(a));
    }

    @Test
    public void indicatorsFollowTheStoredState() {
        secureState();
        setupFinished();
        accessibilityOn();
        PrivacyConfig privacy = PrivacyConfig.load(app);
        // For the privacy indicator to show on, call filtering must be enabled, contacts readable
        // and the call screening role held.
        privacy.enableCallFiltering();
        privacy.save(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        DashboardActivity a = open();
        assertIndicators(a, R.drawable.config_indicator_on, R.drawable.config_indicator_on,
                R.drawable.config_indicator_on, R.drawable.config_indicator_on);

        // No overlay permission: web and theft protection cannot fully work (setup unfinished).
        ShadowSettings.setCanDrawOverlays(false);
        // With malware protection off and the call screening role dropped, all four indicators
        // change after resume.
        ScheduledScanConfig.getInstance(app).setMalwareProtectionEnabled(false);
        shadowOf(app.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_CALL_SCREENING);
        resume();
        assertIndicators(a, R.drawable.config_indicator_off, R.drawable.config_indicator_disabled,
                R.drawable.config_indicator_disabled, R.drawable.config_indicator_disabled);
    }

    @Test
    public void premiumButtonsNeedALicence() {
        DashboardActivity a = open();
        drain(a);
        // Without a licence, each premium button shows the upgrade toast and opens the
        // registration chooser. Backup and restore instead reports it is unsupported and starts
        // nothing.
        for (int button : new int[]{R.string.scan_now, R.string.malware_protection, R.string.theft_protection,
                R.string.web_protection, R.string.call_sms_blocking}) {
            click(a, button);
            assertEquals(app.getString(R.string.update_to_premium_message), ShadowToast.getTextOfLatestToast());
            assertEquals(RegistrationChooserActivity.class.getName(), next(a));
        }
        click(a, R.string.back_up_restore);
        assertEquals(app.getString(R.string.not_supported_in_this_version), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    @Test
    public void paidButtonsOpenTheirScreensAskingForPermissionsFirst() {
        paid(SubscriptionType.PAID);
        BFUtils.saveInPrefStore(app, "SetupWizard", "DeviceAdminShown", true);
        DashboardActivity a = open();
        drain(a);
        click(a, R.string.scan_now);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanNowActivity.class.getName(), scan.getComponent().getClassName());
        // Scan now brings an existing scan screen to the front rather than stacking a new one.
        assertTrue((scan.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        click(a, R.string.malware_protection);
        assertEquals(MalwareProtectionActivity.class.getName(), next(a));
        click(a, R.string.web_protection);
        // Without accessibility enabled, web protection opens its settings screen; after
        // accessibilityOn, the same button opens WebProtectionActivity.
        assertEquals(WebprotectionSettings.class.getName(), next(a));

        click(a, R.string.theft_protection);
        // Missing permissions open the permission slider for a result: request 112 with the
        // tracker set for theft protection, 113 with contacts for call blocking.
        ShadowActivity.IntentForResult slider = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(112, slider.requestCode);
        assertArrayEquals(K7Application.TRACKER_PERMISSION_Q_ABOVE, slider.intent.getStringArrayExtra("required_permissions"));
        click(a, R.string.call_sms_blocking);
        slider = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(113, slider.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, slider.intent.getStringArrayExtra("required_permissions"));

        // The slider reports contacts access refused: privacy settings open after a warning.
        Intent result = new Intent().putExtra(Manifest.permission.READ_CONTACTS, -1);
        // The result maps READ_CONTACTS to -1, the value of PackageManager.PERMISSION_DENIED,
        // which the dashboard reads as refused.
        shadowOf(a).receiveResult(slider.intent, Activity.RESULT_OK, result);
        assertEquals(app.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(PrivacySettingsActivity.class.getName(), next(a));

        // With the permissions granted and accessibility on, the same buttons open their screens
        // directly.
        shadowOf(app).grantPermissions(K7Application.TRACKER_PERMISSION_Q_ABOVE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        accessibilityOn();
        resume();
        click(a, R.string.theft_protection);
        assertEquals(TheftProtectionActivity.class.getName(), next(a));
        click(a, R.string.call_sms_blocking);
        assertEquals(PrivacySettingsActivity.class.getName(), next(a));
        click(a, R.string.web_protection);
        assertEquals(WebProtectionActivity.class.getName(), next(a));
    }

    @Test
    public void alertPopupIsShownOnceToAPaidUser() {
        paid(SubscriptionType.PAID);
        DashboardActivity a = open();
        // On a paid user's first open, the popup is queued and the shown flag saved. The next
        // resume does not queue it again and starts the web protection settings instead.
        assertEquals(K7AlertPopup.class.getName(), next(a));
        assertTrue(BFUtils.loadBooleanFromPrefStore(app, "SetupWizard", "DeviceAdminShown"));
        resume();
        assertEquals(WebprotectionSettings.class.getName(), next(a));

        K7AlertPopup popup = Robolectric.buildActivity(K7AlertPopup.class).setup().get();
        assertEquals(app.getString(R.string.DeviceAdminRequiredMessage),
                ((TextView) popup.findViewById(R.id.popup_message_text)).getText().toString());
        // Ok asks the system to add the device admin and closes the popup.
        popup.findViewById(R.id.popup_ok_button).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(popup).getNextStartedActivity().getAction());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void backSendsTheTaskBackAndForgetsThePin() {
        DashboardActivity a = open();
        ((K7Application) app).setPinVerified(true);
        // Back clears the verified PIN but leaves the activity unfinished.
        a.onBackPressed();
        assertFalse(((K7Application) app).isPinVerified());
        assertFalse(a.isFinishing());
    }
}
