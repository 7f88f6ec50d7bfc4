/*
 * Each start puts the service in the foreground, reports the last known fix, then asks each
 * enabled provider once for a current fix. mPending counts the requests still waiting, and the
 * callback that brings it to zero stops the service. Every request shares one CancellationSignal,
 * which onDestroy fires. Callbacks run on the main executor, like onStartCommand, so mPending is
 * only touched on the main thread.
 */
package com.velratro.android.security.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;

import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.location.TrimmedLocation;
import com.velratro.android.security.receiver.LocationChangeReceiver;
import com.velratro.android.security.util.BFUtils;

/**
 * Reports where the device is to the screens that listen: the newest known fix at once, then a
 * fresh one from GPS and from the network, each as the LOCATION_REPORT broadcast with a
 * TrimmedLocation "location" extra. Started only with the location grant; it stops once every
 * provider has answered.
 */
public class LocationFetchingService extends Service {
    private static final int NOTIFICATION_ID = 1050;

    /**
     * One signal for all requests of this instance, so a single cancel drops every request still
     * outstanding.
     */
    private final CancellationSignal mCancel = new CancellationSignal();
    /**
     * Stays above zero while a round of requests is in flight; a later start uses this to avoid
     * starting a second round.
     */
    private int mPending = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start, including repeats, so the foreground call is made before
        // the early return below.
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                BFUtils.displayNotification(this, getString(R.string.channel_title_tracker), getString(R.string.Location_report_service_progress)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // A repeat start during a round adds no requests, and the pending answers will still stop
        // the service.
        if (mPending > 0) {
            return START_NOT_STICKY;
        }
        // Example: GPS on and network off gives mPending 1. The last fix is reported at once, then
        // the GPS answer arrives, the count goes from 1 to 0 and the service stops.
        Location last = LocationChangeReceiver.getLastKnownLocation(this);
        if (last != null) {
            report(last);
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                mPending++;
                LocationManagerCompat.getCurrentLocation(manager, provider, mCancel, ContextCompat.getMainExecutor(this),
                        new Consumer<Location>() {
                            @Override
                            public void accept(Location location) {
                                // null when the provider found no fix in time
                                if (location != null) {
                                    report(location);
                                }
                                // This decrement also runs for a null answer, so a provider that
                                // finds no fix still counts as having answered.
                                if (--mPending == 0) {
                                    stopSelf();
                                }
                            }
                        });
            }
        }
        // With no provider enabled no callback will come, so the service stops here after
        // reporting only the last known fix, if there is one.
        if (mPending == 0) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void report(Location location) {
        TrimmedLocation trimmed = new TrimmedLocation(location);
        Intent intent = new Intent("com.velratro.android.security.LOCATION_REPORT");
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("location", trimmed);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops callbacks for unanswered requests from running after the service is
        // gone.
        mCancel.cancel();
        super.onDestroy();
    }
}
