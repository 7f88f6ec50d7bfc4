/*
 * Sends the device's location to the anti-theft tracker. onReceive takes the fix from the update
 * intent, or the newest last-known one from getLastKnownLocation. Once registration is complete it
 * posts email, device id and a TrimmedLocation as JSON on a background thread.
 */
package com.velratro.android.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.location.TrimmedLocation;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.network.HTTPManager;

import java.util.HashMap;

/**
 * Target of the anti-theft location updates (K7Tasks): once the device is registered with the
 * tracker, each fix is sent to it as device data.
 */
public class LocationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // No fix attached: the newest known one stands in.
        if (location == null) {
            location = getLastKnownLocation(context);
        }
        AntiTheftConfig config = AntiTheftConfig.load(context);
        // Nothing is sent when there is no fix at all or registration is not complete.
        if (location != null && config.getRegistrationStatus() == RegistrationStatus.RegistrationComplete) {
            final HashMap<String, Object> body = new HashMap<>();
            body.put("EmailId", config.getEmail());
            body.put("deviceid", config.getDeviceId());
            body.put("Location", new TrimmedLocation(location));
            // goAsync keeps the broadcast open after onReceive returns, so the network post can
            // run off the main thread; finish is called once the post returns.
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HTTPManager.getInstance().post(AntiTheftRegistrationService.UPDATE_DEVICE_DATA, new Gson().toJson(body));
                    result.finish();
                }
            }).start();
        }
    }

    /**
     * The newest last-known fix of the enabled providers, or null. Needs a location grant.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // getProviders(true) lists only enabled providers, and the fix with the largest getTime
        // wins: gps at 1000 and network at 2000 gives the network fix, and no fixes gives null.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
