package com.velratro.android.security.antitheft.tracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

/**
 * The tracker, running in the foreground while anti-theft is on: it keeps the location updates
 * registered (LocationChangeReceiver sends each fix to the tracker) and reads the SIM, which
 * SIMInfoReceiver checks against the trusted SIMs. It stops itself when anti-theft is off.
 */
public class TrackerService extends Service {
    private static final int NOTIFICATION_ID = 1049;

    private boolean mSIMRead = false;

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, TrackerService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackerService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceCompat.startForeground(this, NOTIFICATION_ID,
                BFUtils.displayNotification(this, getString(R.string.channel_title_tracker), getString(R.string.tracker_service_explanation)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (!AntiTheftConfig.load(this).isEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        K7Tasks.resetLocationUpdates(this);
        // Once per run: readSIMInfo registers a receiver each time it is called.
        if (!mSIMRead) {
            mSIMRead = true;
            K7Tasks.readSIMInfo(getApplicationContext());
        }
        return START_STICKY;
    }
}
