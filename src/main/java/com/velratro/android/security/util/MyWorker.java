/*
 * Registers one Wi-Fi receiver with the application context the first time any MyWorker runs in
 * the process. Later runs find the static field set, skip registration and only report success.
 */
package com.velratro.android.security.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velratro.android.security.wifi_protection.MyWifiReceiver;

/**
 * Registers, once per process, the receiver for broadcasts that no longer reach receivers
 * declared in the manifest: the Wi-Fi checker's connection changes.
 */
public class MyWorker extends Worker {

    /**
     * Static, so it outlives each worker instance. Non-null means registration already happened in
     * this process, and nothing here clears it, so the receiver stays registered for the process's
     * life.
     */
    private static MyWifiReceiver wifiReceiver;

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Locking on the class stops two workers running at once from both seeing null and
        // registering twice.
        synchronized (MyWorker.class) {
            if (wifiReceiver == null) {
                wifiReceiver = new MyWifiReceiver();
                IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                Context context = getApplicationContext();
                // When BFUtils.isAtleastT() holds, the receiver is registered as not exported, so
                // only system broadcasts and this app's own can reach it.
                if (BFUtils.isAtleastT()) {
                    ContextCompat.registerReceiver(context, wifiReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(wifiReceiver, filter);
                }
            }
        }
        // Success is returned whether or not this run registered anything.
        return Result.success();
    }
}
