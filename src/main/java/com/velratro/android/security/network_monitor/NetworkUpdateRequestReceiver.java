package com.velratro.android.security.network_monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Target of the 15-minute alarm set by K7Tasks.scheduleNetworkMonitor: reads every installed app's
 * traffic counters and logs them in NetworkLogDBHelper.
 */
public class NetworkUpdateRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<Integer, long[]> totals = new HashMap<Integer, long[]>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            long rx = TrafficStats.getUidRxBytes(app.uid);
            long tx = TrafficStats.getUidTxBytes(app.uid);
            // UNSUPPORTED (-1) where the device keeps no counters for that uid.
            if (rx >= 0 && tx >= 0)
                totals.put(app.uid, new long[]{rx, tx});
        }
        NetworkLogDBHelper db = new NetworkLogDBHelper(context);
        db.addSamples(totals, currentType(context));
        db.close();
    }

    /**
     * The traffic since the previous sample is put down to the network in use now.
     */
    @SuppressWarnings("deprecation")
    private static int currentType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
            return NetworkLogDBHelper.TYPE_WIFI;
        if (info != null && info.isRoaming())
            return NetworkLogDBHelper.TYPE_ROAMING;
        return NetworkLogDBHelper.TYPE_MOBILE;
    }
}
