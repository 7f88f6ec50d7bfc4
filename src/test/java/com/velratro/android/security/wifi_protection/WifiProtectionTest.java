/*
 * Covers the Wi-Fi checker from the dashboard button to the trusted list. The checker flag sits in
 * the WIFIPROTECTION preferences. A supplicant COMPLETED broadcast leads to WifiScanService
 * starts, and an open network raises notification WIFI_NOTIFICATION_ID. WifiAlertActivity and
 * WifiWhiteListActivity read and change trusted networks through WifiDBHelper. connect fakes the
 * connection and scan results for BSSID, sends the broadcast and runs each service start by hand;
 * alert reads the notification back. setUp grants location and notification access, which every
 * connect relies on.
 */
package com.velratro.android.security.wifi_protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.Screens;
import com.velratro.android.security.receiver.HeadsUpNotificationReceiver;
import com.velratro.android.security.util.BFUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi checker: dashboard button, switch, receiver, scan service, heads-up alert, trusted list. */
@RunWith(RobolectricTestRunner.class)
public class WifiProtectionTest {
    /**
     * One BSSID is shared by the connection, the scan result and the trusted list, so they refer
     * to the same network.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android ties Wi-Fi scan results and the connected BSSID to location permission and
        // location being on, so both are set up here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setChecker(boolean on) {
        // Writes the checker flag straight to preferences, bypassing the switch on screen.
        BFUtils.saveInPrefStore(app, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER, on);
    }

    /** Joins a network as the system would, then runs each service start the broadcast caused. */
    private void connect(String capabilities) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setNetworkId(7);
        // The connection info is what the check uses to find the current network in the scan
        // results.
        shadowOf(wm).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.BSSID = BSSID;
        result.SSID = "Cafe";
        // The capabilities string decides the result: "[ESS]" has no security flag and counts as
        // open, while WPA2 or WPA3 flags count as secured.
        result.capabilities = capabilities;
        shadowOf(wm).setScanResults(Collections.singletonList(result));
        // The cast picks the Parcelable overload of putExtra, which SupplicantState needs.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        // Idling the main looper delivers the broadcast to the registered receivers.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Loops until no start is left, since the broadcast may start the service more than once.
        // Each start gets its own instance, which is created, started, idled and destroyed before
        // the next.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<WifiScanService> service = Robolectric.buildService(WifiScanService.class, started).create();
            service.startCommand(0, 1);
            ShadowLooper.idleMainLooper();  // the scan-results broadcast runs the check
            service.destroy();
        }
    }

    private Notification alert() {
        // Returns null when no alert is posted or the alert has been cancelled.
        return shadowOf(notifications).getNotification(WifiScanService.WIFI_NOTIFICATION_ID);
    }

    @Test
    public void switchedOnFromTheDashboard_openNetworkAlerts_andTrustingSilencesTheNext() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Setup may start other activities. The empty loop drains them, so the next started
        // activity is the one from the click.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
        }
        Screens.click(dashboard, R.string.wifi_protection);
        WifiWhiteListActivity screen = Screens.open(dashboard, WifiWhiteListActivity.class);
        // The switch on the whitelist screen turns the checker on, which the next assert reads
        // back from preferences.
        screen.findViewById(R.id.wifi_filter_toggle).performClick();
        assertTrue(BFUtils.loadBooleanFromPrefStore(app, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER));

        connect("[ESS]");
        Notification alert = alert();
        assertNotNull(alert);
        // An open network with the checker on posts an alert titled with the Wi-Fi checker text.
        assertEquals(app.getString(R.string.wi_fi_checker), shadowOf(alert).getContentTitle().toString());

        // The notification opens the alert screen; "trust" stores the network and refreshes the open list.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        WifiAlertActivity alertScreen = Robolectric.buildActivity(WifiAlertActivity.class, open).setup().get();
        // The screen shows the wifi_name text followed directly by the SSID.
        assertEquals(app.getString(R.string.wifi_name) + "Cafe", ((TextView) alertScreen.findViewById(R.id.txtbssid)).getText().toString());
        alertScreen.findViewById(R.id.wifitrust).performClick();
        // Trusting a network closes the alert screen.
        assertTrue(alertScreen.isFinishing());
        assertTrue(new WifiDBHelper(app).isWifiExistsInTrustedList(BSSID));
        ListView list = screen.findViewById(R.id.wifi_filter_list_view);
        // The whitelist screen is still open and its list is refreshed; each item reads as SSID, a
        // newline, then BSSID.
        assertEquals("Cafe\n" + BSSID, list.getAdapter().getItem(0));

        connect("[ESS]");
        // Connecting again to the now-trusted network raises no alert.
        assertNull(alert());
    }

    @Test
    public void securedNetworkRaisesNoAlert() {
        setChecker(true);
        connect("[WPA2-PSK-CCMP][ESS]");
        assertNull(alert());
        // A WPA3-only network must also count as secured.
        connect("[RSN-SAE-CCMP][ESS][MFPR]");  // WPA3 only
        assertNull(alert());
    }

    @Test
    public void removingATrustedNetworkTakesItOut() {
        // The SSID is stored with quotes, as Android reports it; the row below shows it without
        // them.
        new WifiDBHelper(app).addWifiWL(BSSID, "\"Home\"");
        WifiWhiteListActivity screen = Robolectric.buildActivity(WifiWhiteListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.wifi_filter_list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Home\n" + BSSID, ((TextView) row.findViewById(R.id.phone_filter_list_item_phone_number)).getText().toString());

        // The delete button both removes the database row and empties the list.
        row.findViewById(R.id.phone_filter_list_item_delete).performClick();
        assertFalse(new WifiDBHelper(app).isWifiExistsInTrustedList(BSSID));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void checkerOffMakesTheReceiverDoNothing() {
        // With the checker off, the supplicant broadcast must not lead to any service start.
        setChecker(false);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // A scan service still running does not check an open network when the screen turns on.
        connect("[ESS]");
        // Built and created but never started, so only the screen-on broadcast could make it
        // check.
        ServiceController<WifiScanService> service = Robolectric.buildService(WifiScanService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // The open network joined above must still raise no alert.
        assertNull(alert());
        service.destroy();
    }

    @Test
    public void oneTapOnGoToSettingsOpensWifiSettingsOnce() {
        // The extras carry the network the alert is about.
        Intent open = new Intent(app, AlertDialogActivity.class).putExtra("SSID", "Cafe").putExtra("BSSID", BSSID).putExtra("NetworkId", 7);
        AlertDialogActivity alertScreen = Robolectric.buildActivity(AlertDialogActivity.class, open).setup().get();
        View settings = alertScreen.findViewById(R.id.gotosettings);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same moment make one tap, and the second read below shows it opened
        // Wi-Fi settings only once.
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(alertScreen).getNextStartedActivity().getAction());
        assertNull(shadowOf(alertScreen).getNextStartedActivity());
    }

    @Test
    public void remindMeLaterClearsTheNotification() throws Exception {
        setChecker(true);
        connect("[ESS]");
        // The alert's first action is "remind me later".
        Notification.Action later = alert().actions[0];
        assertEquals(app.getString(R.string.remind_me_later), later.title.toString());
        // Sending the action's PendingIntent and idling the looper delivers it, which must cancel
        // the alert.
        later.actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(alert());
    }

    @Test
    public void anAlertWithAnAdaptiveIconOfNoBitmapIsShown() {
        Bundle args = new Bundle();
        args.putInt("NotificationId", WifiScanService.WIFI_NOTIFICATION_ID);
        // The small icon is an AdaptiveIconDrawable built from two ColorDrawables, which have no
        // bitmap. The notification must still be posted.
        BFUtils.showTimeSensitiveNotify(app, args, "Open network", "Cafe",
                new AdaptiveIconDrawable(new ColorDrawable(), new ColorDrawable()), "Modify", "Later",
                WifiAlertActivity.class, HeadsUpNotificationReceiver.class);
        assertNotNull(alert());
    }
}
