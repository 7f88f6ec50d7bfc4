package com.velratro.android.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.velratro.android.security.antitheft.location.TrimmedLocation;

/**
 * Target of the anti-theft location updates (K7Tasks): stores each fix as the tracker's last
 * location.
 */
public class LocationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // The recovery-mode PendingIntent is immutable, so the platform cannot attach the fix:
        // the newest known one stands in.
        if (location == null) {
            location = getLastKnownLocation(context);
        }
        if (location != null) {
            new TrimmedLocation(location).save(context);
        }
    }

    /**
     * The newest last-known fix of the enabled providers, or null. Needs a location grant.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
