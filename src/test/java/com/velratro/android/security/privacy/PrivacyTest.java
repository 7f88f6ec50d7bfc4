/*
 * Drives call filtering end to end under Robolectric: the settings activity stores toggles and
 * modes in PrivacyConfig, the black-list activity adds numbers, K7CallScreeningService answers
 * incoming calls from that list, and the blocked-history activity lists what was rejected. The
 * shadow role manager, extracted before each test, decides whether the app holds the
 * call-screening role, which the settings screen needs before it enables call filtering. Helpers
 * find buttons by label, read toggle state and run a single incoming call through a fresh service.
 */
package com.velratro.android.security.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velratro.android.security.R;
import com.velratro.android.security.service.K7CallScreeningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;

/** Call filtering: the settings screen, the number lists, the screening service and the history. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private Application app;
    private ShadowRoleManager roles;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Extracting the shadow lets each test grant the call-screening role itself.
        roles = Shadow.extract(app.getSystemService(RoleManager.class));
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /**
     * Depth-first search from v for a Button whose label matches text, returning the first match
     * in child order, or null if there is none.
     */
    private static View byText(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Builds and creates a new service for each call, screens one incoming call from the number
     * and returns the service's response; get() throws if no response was sent.
     */
    private CallScreeningService.CallResponse screen(String number) {
        K7CallScreeningService service = Robolectric.buildService(K7CallScreeningService.class).create().get();
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build());
        ShadowCallScreeningService shadow = Shadow.extract(service);
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void eachToggleAndModeIsSavedAndRestored() {
        // Holding the role up front lets the filter toggle turn on directly instead of asking for
        // it.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ActivityController<PrivacySettingsActivity> first = Robolectric.buildActivity(PrivacySettingsActivity.class).setup();
        Activity a = first.get();
        a.findViewById(R.id.phone_call_filter_toggle).performClick();
        a.findViewById(R.id.call_filter_white_list).performClick();
        a.findViewById(R.id.unknown_phone_call_filter_toggle).performClick();
        a.findViewById(R.id.sms_filter_black_list).performClick();
        // The SMS toggle is clicked last; the screen turns it back off and shows a toast.
        a.findViewById(R.id.phone_sms_filter_toggle).performClick();
        // SMS filtering always falls back off.
        assertEquals(app.getString(R.string.sms_blocking_unavailable_in_kitkat), ShadowToast.getTextOfLatestToast());

        // Loads from storage, so these checks prove each click was saved, not just shown.
        PrivacyConfig stored = PrivacyConfig.load(app);
        assertTrue(stored.isCallFilteringEnabled());
        assertEquals(PrivacyMode.WhiteList, stored.getCallFilteringMode());
        assertTrue(stored.isUnknownCallFilterEnabled());
        assertFalse(stored.isSmsFilteringEnabled());
        assertEquals(PrivacyMode.BlackList, stored.getSmsFilteringMode());

        // Destroying the first screen before building a second makes the checks read state
        // restored from storage.
        first.pause().stop().destroy();
        Activity b = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        assertTrue(checked(b, R.id.phone_call_filter_toggle));
        assertTrue(checked(b, R.id.call_filter_white_list));
        assertTrue(checked(b, R.id.unknown_phone_call_filter_toggle));
        assertFalse(checked(b, R.id.phone_sms_filter_toggle));
        // White-list mode enables its add button.
        assertTrue(b.findViewById(R.id.call_white_list_add_button).isEnabled());
    }

    @Test
    public void callFilteringWithoutTheRoleAsksForItFirst() {
        // Without the role, the click shows a dialog instead of enabling the filter.
        Activity a = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        a.findViewById(R.id.phone_call_filter_toggle).performClick();
        assertFalse(checked(a, R.id.phone_call_filter_toggle));
        assertFalse(PrivacyConfig.load(app).isCallFilteringEnabled());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the posted role request runs before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());

        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // The role is granted before the result arrives, so the screen finds it held and enables
        // the filter.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(checked(a, R.id.phone_call_filter_toggle));
        assertTrue(PrivacyConfig.load(app).isCallFilteringEnabled());
    }

    @Test
    public void callFromABlockedNumberIsRejectedAndListed_othersPass() {
        PrivacyConfig config = PrivacyConfig.load(app);
        config.enableCallFiltering();
        config.setCallFilteringMode(PrivacyMode.BlackList);
        // Black-list mode is saved before the list screen opens.
        config.save(app);

        Activity list = Robolectric.buildActivity(CallBlackListActivity.class).setup().get();
        ((EditText) list.findViewById(R.id.privacy_phone_no_to_filter)).setText("+15550100");
        // The Add button is found by its label in the window's view tree.
        View add = byText(list.getWindow().getDecorView(), app.getString(R.string.add));
        add.performClick();
        assertEquals(1, ((ListView) list.findViewById(R.id.phone_filter_list_view)).getAdapter().getCount());
        // The address-book button next to "Add" asks for the contacts permission first.
        ViewGroup inputRow = (ViewGroup) add.getParent();
        // Clicks the view that follows Add in the same row.
        inputRow.getChildAt(inputRow.indexOfChild(add) + 1).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);

        // The stored number has no spaces but the call's number does, yet the call is disallowed
        // and rejected, so the match ignores those spaces.
        CallScreeningService.CallResponse blocked = screen("+1 555 0100");
        assertTrue(blocked.getDisallowCall());
        assertTrue(blocked.getRejectCall());
        // A number not on the list is let through.
        assertFalse(screen("+15550199").getDisallowCall());

        Activity history = Robolectric.buildActivity(BlockedHistoryActivity.class).setup().get();
        ListView calls = history.findViewById(R.id.blocked_history_list);
        // Only the blocked call is logged; the allowed one leaves no entry.
        assertEquals(1, calls.getAdapter().getCount());
        View row = calls.getAdapter().getView(0, null, calls);
        // The row shows the number as the call gave it, spaces included.
        assertEquals("+1 555 0100", ((TextView) row.findViewById(R.id.blocked_item_name)).getText().toString());
    }
}
