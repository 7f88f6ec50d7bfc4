/*
 * Runs as a started foreground service that owns one package-added receiver for its whole life:
 * the receiver is registered in onCreate and unregistered in onDestroy. onStartCommand only puts
 * the service in the foreground, and binding is refused by returning null.
 */
package com.velratro.android.security.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.receiver.AppInstallReceiver;
import com.velratro.android.security.util.ApiHelper;
import com.velratro.android.security.util.BFUtils;

/**
 * Keeps running in the foreground so that newly installed apps are scanned: apps cannot receive
 * PACKAGE_ADDED through the manifest from O on, so the receiver is registered here.
 */
public class AppInstallService extends Service {
    private static final int NOTIFICATION_ID = 1047;

    private final AppInstallReceiver mAppInstallReceiver = new AppInstallReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED carries a package: URI, so without this data scheme the filter would match
        // no broadcast.
        filter.addDataScheme("package");
        if (BFUtils.isAtleastO()) {
            // System broadcasts still reach a receiver that is not exported.
            ApiHelper.registerReceiver(this, mAppInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAppInstallReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built on every start; below O neither branch runs, so the service is not put in the
        // foreground.
        Notification noti = BFUtils.displayNotification(this, getString(R.string.channel_Name),
                getString(R.string.scan_while_installing));
        if (BFUtils.isAtleastR()) {
            // From R the foreground type is passed explicitly, and it has to be one of the types
            // declared for this service in the manifest.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (BFUtils.isAtleastO()) {
            startForeground(NOTIFICATION_ID, noti);
        }
        // After a kill the system recreates the service and may pass a null intent, which this
        // method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mAppInstallReceiver);
        super.onDestroy();
    }
}
