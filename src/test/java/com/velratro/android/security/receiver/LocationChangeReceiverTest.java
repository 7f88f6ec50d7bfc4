package com.velratro.android.security.receiver;

import static org.junit.Assert.assertEquals;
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

import androidx.core.content.ContextCompat;

import com.velratro.android.security.antitheft.location.TrimmedLocation;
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

/** Location updates stored for the tracker and reported to the screens that ask. */
@RunWith(RobolectricTestRunner.class)
public class LocationChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void anUpdateIsStoredAndReported() {
        K7Tasks.setupLocationUpdates(app);
        locations.simulateLocation(fix(12.97, 77.59));
        ShadowLooper.idleMainLooper();
        assertEquals(12.97, TrimmedLocation.loadLast(app).getLatitude(), 1e-9);

        final List<TrimmedLocation> reports = new ArrayList<>();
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
        assertEquals(77.59, reports.get(1).getLongitude(), 1e-9);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void inRecoveryModeTheNewestKnownFixIsStored() {
        // The immutable PendingIntent cannot carry the fix.
        K7Tasks.setupLocationUpdateForRecovery(app);
        locations.simulateLocation(fix(28.61, 77.21));
        ShadowLooper.idleMainLooper();
        assertEquals(28.61, TrimmedLocation.loadLast(app).getLatitude(), 1e-9);
    }
}
