/*
 * Exercises TheftProtectionMoreSettingsActivity with anti-theft enabled in setUp. open() keeps the
 * ActivityController so that each test can drive pause and resume on the same screen. Switch and
 * text changes are only checked after controller.pause(), because the assertions read a freshly
 * loaded AntiTheftConfig. Trusted numbers are managed on AddTrustedNumbersActivity, built from the
 * intent the settings screen started. The location switch is driven through the permission request
 * it starts for a result and the result handed back to it.
 */
package com.velratro.android.security.antitheft;

import static com.velratro.android.security.antitheft.AntiTheftFixture.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.service.AppInstallService;
import com.velratro.android.security.util.BFUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** More anti-theft settings, trusted numbers and the location service. */
@RunWith(RobolectricTestRunner.class)
public class TheftProtectionMoreSettingsActivityTest {
    /**
     * Replaced by every open(); tests keep it to pause and resume the same screen instance.
     */
    private ActivityController<TheftProtectionMoreSettingsActivity> controller;
    private TheftProtectionMoreSettingsActivity settings;

    @Before
    public void setUp() {
        // Enabled before any screen is built, so the settings screen always opens with anti-theft
        // on.
        AntiTheftConfig config = AntiTheftConfig.load(app());
        config.setEnabled(true);
        config.save(app());
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so it is on screen before
        // the tests touch it.
        controller = Robolectric.buildActivity(TheftProtectionMoreSettingsActivity.class).setup();
        settings = controller.get();
    }

    /**
     * Reads a text view by id in the most recent dialog; fails if no dialog was shown.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedOnLeaving() {
        open();
        ((EditText) settings.findViewById(R.id.custom_lock_screen_msg)).setText("Please call 555 1234");
        settings.findViewById(R.id.lock_on_restart_toggle).performClick();
        settings.findViewById(R.id.wipe_on_wrong_password).performClick();
        settings.findViewById(R.id.anti_theft_pin_prompt_status).performClick();
        // Only this switch is marked pressed before its click; that click starts AppInstallService
        // and shows the draw-over-other-apps dialog.
        View simChange = settings.findViewById(R.id.lock_on_sim_change_toggle);
        simChange.setPressed(true);
        simChange.performClick();
        assertEquals(AppInstallService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(app().getString(R.string.can_draw_other_app_alert_title), dialogText(R.id.k7_dialog_title));
        // Pausing is what stores the edits; the assertions below read a newly loaded config.
        controller.pause();

        AntiTheftConfig saved = AntiTheftConfig.load(app());
        assertEquals("Please call 555 1234", saved.getLockScreenMsg());
        assertTrue(saved.shouldLockOnRestart());
        assertTrue(saved.shouldWipeDeviceOnRepeatedWrongPIN());
        assertTrue(saved.shouldLockOnSIMChange());
        // Every switch was clicked once: the other three end on and the PIN prompt ends off.
        assertFalse(saved.shouldAskForPIN());
    }

    @Test
    public void smsCommandsNeedATrustedNumber() {
        open();
        ToggleButton sms = settings.findViewById(R.id.toggle_sms_commands);
        // With no trusted number stored, the SMS switch stays off and shows the SMS command alert
        // instead.
        sms.performClick();
        assertFalse(sms.isChecked());
        assertEquals(app().getString(R.string.sms_command_alert_title), dialogText(R.id.k7_dialog_title));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // READ_CONTACTS is granted first so the trusted-number screen opens with contact access
        // already allowed.
        settings.onAddTrustedNumberClicked(null);
        AddTrustedNumbersActivity trusted = Robolectric.buildActivity(AddTrustedNumbersActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText number = trusted.findViewById(R.id.privacy_phone_no_to_filter);
        // "555-1234" counts as the same number as "5551234": of three entries, two are stored in
        // entry order, and the duplicate raises the already-exists toast.
        for (String typed : new String[]{"5551234", "555-1234", "5559876"}) {
            number.setText(typed);
            trusted.onAddClicked(null);
        }
        assertEquals(app().getString(R.string.anti_theft_trusted_number_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("5551234", "5559876"), AntiTheftConfig.load(app()).getTrustedNumbers());
        ListView list = trusted.findViewById(R.id.phone_filter_list_view);
        // Row 0's view is taken straight from the adapter; its delete button removes "5551234"
        // from the stored list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.phone_filter_list_item_delete).performClick();
        assertEquals(Arrays.asList("5559876"), AntiTheftConfig.load(app()).getTrustedNumbers());

        // With one trusted number present, the switch now turns on, and pausing stores the enabled
        // state.
        sms.performClick();
        assertTrue(sms.isChecked());
        controller.pause();
        assertTrue(AntiTheftConfig.load(app()).isSMSCommandsEnabled());

        settings.onViewCommandClicked(null);
        assertEquals(app().getString(R.string.sms_command_with_description), dialogText(R.id.k7_dialog_body));
        settings.onGoToWebsiteClicked(null);
        // The website button opens an intent whose data is the k7_tracker_url resource parsed as a
        // Uri.
        assertEquals(Uri.parse(app().getString(R.string.k7_tracker_url)), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void locationServiceAsksForThePermissionAndWarnsOfARefusal() {
        // The permission slider records a refused permission.
        BFUtils.saveInPrefStore(app(), K7Application.PERMISSIONS_STATUS, Manifest.permission.CAMERA, true);
        // The refusal stored for CAMERA makes the screen show its permission warning as soon as it
        // opens.
        open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_permission_warning).getVisibility());
        settings.onGoSettingsClicked(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        ToggleButton location = settings.findViewById(R.id.location_service_toggle);
        location.performClick();
        // Turning location on starts the permission slider for a result with request code 112,
        // asking for coarse and background location.
        ShadowActivity.IntentForResult slider = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(112, slider.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                slider.intent.getStringArrayExtra("required_permissions"));
        // The screen gets result code 200 with coarse location denied; it turns the switch back
        // off, and that off state is stored on pause.
        shadowOf(settings).receiveResult(slider.intent, 200,
                new Intent().putExtra(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED));
        assertFalse(location.isChecked());
        controller.pause();
        assertFalse(AntiTheftConfig.load(app()).isLocationServiceEnable());

        // Granted in the system settings instead: back on the screen, the switch turned on stays on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Both location permissions are granted and the GPS provider is on before the screen
        // resumes and the switch is clicked on.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.resume();
        location.performClick();
        // The switch and the stored flag must both survive a further pause and resume.
        controller.pause().resume();
        assertTrue(location.isChecked());
        assertTrue(AntiTheftConfig.load(app()).isLocationServiceEnable());
    }
}
