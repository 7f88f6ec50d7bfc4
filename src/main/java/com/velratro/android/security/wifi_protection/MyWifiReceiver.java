/*
 * Reacts to Wi-Fi broadcasts, but only while the Wi-Fi checker preference is on. A completed
 * supplicant connection or a connectivity change starts WifiScanService. A disconnect, a
 * supplicant scan, or a network state change while Wi-Fi is off closes any open alert, both
 * through WifiConfig.closeAlerDialogIfOpen and by setting AlertDialogActivity.dialogClose.
 */
package com.velratro.android.security.wifi_protection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.util.List;

public class MyWifiReceiver extends BroadcastReceiver {

    /**
     * AlertDialogActivity registers its close receiver for this action.
     */
    public static final String ALERT_DIALOG_CLOSE_BROADCASE = "com.velratro.android.security.ALERT_DIALOG_CLOSE";
    private WifiManager mainWifi;
    private WifiDBHelper db;
    private List<ScanResult> wifiList;
    private boolean wifi_saved_state;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference is read on every broadcast, so turning the checker off takes effect
        // without registering the receiver again.
        wifi_saved_state = BFUtils.loadBooleanFromPrefStore(context, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER);
        BFUtilCommon.k7Log("Verbose", "Is Secure connection", "MyWifiReceiver" + intent.getAction(), true);

        if (!wifi_saved_state) return;

        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            // COMPLETED marks a finished association, which is when the newly joined network is
            // worth scanning.
            if (supl_state.equals(SupplicantState.COMPLETED)) {
                BFUtilCommon.startWifiScanServiceComp(context,WifiScanService.class);

            }
            else if (supl_state.equals(SupplicantState.DISCONNECTED)|| supl_state.equals(SupplicantState.SCANNING)) {
                // Two close paths are used: the helper call, plus the static flag, which
                // AlertDialogActivity checks on its next focus change.
                new WifiConfig().closeAlerDialogIfOpen(context);
                AlertDialogActivity.dialogClose = true;
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            BFUtilCommon.startWifiScanServiceComp(context,WifiScanService.class);
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // NETWORK_STATE_CHANGED closes the alert only when Wi-Fi is disabled; other network
            // states are ignored.
            if (!mainWifi.isWifiEnabled()) {
                new WifiConfig().closeAlerDialogIfOpen(context);
                AlertDialogActivity.dialogClose = true;
            }
        }
    }
}
