/*
 * Checks that location fixes reach a tracker server only once device registration is complete, and
 * that LocationFetchingService broadcasts fixes to in-app receivers. Setup starts the tracker,
 * creates a tracker account through the fixture, grants the location permissions and leaves only
 * the network provider on, so every simulated fix comes from it. registered writes the email,
 * device id and status into AntiTheftConfig, and trackedLatitude reads back what the server holds
 * for device 1. Uploads finish asynchronously, so the tests poll with Screens.waitUntil.
 */
package com.velratro.android.security.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.velratro.android.security.Screens;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.AntiTheftFixture;
import com.velratro.android.security.antitheft.location.TrimmedLocation;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.service.LocationFetchingService;
import com.velratro.android.security.util.K7Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.TrackerServer;

/** Location updates sent to the tracker and reported to the screens that ask. */
@RunWith(RobolectricTestRunner.class)
public class LocationChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;
    private TrackerServer tracker;

    @Before
    public void setUp() throws Exception {
        tracker = TrackerServer.start();
        AntiTheftFixture.trackerAccount("secret1", "this-phone", "1234");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // GPS off and network on, to match the provider set on each fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a network-provider fix stamped with the current time in both wall-clock and
     * elapsed-realtime terms.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void registered(RegistrationStatus status) {
        AntiTheftConfig config = AntiTheftConfig.load(app);
        config.setEmail(AntiTheftFixture.EMAIL);
        // Device id 1 is the key that trackedLatitude looks up in the server's device map.
        config.setDeviceId("1");
        config.setRegistrationStatus(status);
        config.save(app);
    }

    /** The latitude of the fix the tracker keeps for the device, or null. */
    private Double trackedLatitude() {
        JsonObject location = tracker.devices.get("1").getAsJsonObject("Location");
        // Null until a fix has been posted for the device.
        return location == null ? null : location.get("latitude").getAsDouble();
    }

    @Test
    public void aRegisteredDeviceSendsEachFixToTheTracker_andReportsToScreens() {
        registered(RegistrationStatus.RegistrationComplete);
        K7Tasks.setupLocationUpdates(app);
        locations.simulateLocation(fix(12.97, 77.59));
        // Polls until the first fix shows up on the server.
        Screens.waitUntil(() -> Double.valueOf(12.97).equals(trackedLatitude()));
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);  // updates come every 30 minutes
        locations.simulateLocation(fix(13.01, 77.62));
        Screens.waitUntil(() -> Double.valueOf(13.01).equals(trackedLatitude()));
        // The second fix's longitude arrived as well, so the stored location was replaced as a
        // whole.
        assertEquals(77.62, tracker.devices.get("1").getAsJsonObject("Location").get("longitude").getAsDouble(), 1e-9);

        final List<TrimmedLocation> reports = new ArrayList<>();
        // The receiver is registered before the service starts so no report is missed; being not
        // exported, it takes only this app's broadcasts.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add((TrimmedLocation) intent.getSerializableExtra("location"));
            }
        }, new IntentFilter("com.velratro.android.security.LOCATION_REPORT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ServiceController<LocationFetchingService> service =
                Robolectric.buildService(LocationFetchingService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The newest known fix, then the network's current one; then the service stops.
        assertEquals(2, reports.size());
        // The current network fix is the last one simulated, at longitude 77.62.
        assertEquals(77.62, reports.get(1).getLongitude(), 1e-9);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void inRecoveryModeTheFixIsSent() {
        registered(RegistrationStatus.RegistrationComplete);
        // Recovery mode sets up its own location updates.
        K7Tasks.setupLocationUpdateForRecovery(app);
        locations.simulateLocation(fix(28.61, 77.21));
        Screens.waitUntil(() -> Double.valueOf(28.61).equals(trackedLatitude()));
        // The fix comes with the update.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)));
    }

    @Test
    public void beforeTheRegistrationCompletesNothingIsSent() throws Exception {
        // Registered but not complete, so no fix may be posted.
        registered(RegistrationStatus.Registered);
        K7Tasks.setupLocationUpdates(app);
        locations.simulateLocation(fix(12.97, 77.59));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);  // time for a post, were one started
        // The server still holds no location for the device.
        assertNull(trackedLatitude());
    }
}
