/*
 * Decides whether the connected Wi-Fi network is secured and alerts the user when it is not and
 * its BSSID is absent from the list kept by WifiDBHelper. checkSecuredNetwork is the entry point.
 * It needs coarse-location permission and an enabled location provider. On isAtleastO releases it
 * starts a scan, and the one-shot receiver then runs checkSecureWifi against the scan entry for
 * the connected BSSID. On older releases it classifies the matching saved WifiConfiguration
 * through getSecurity and getSecurityType. An unsecured result posts a notification and starts
 * WifiScanService, or on older releases opens AlertDialogActivity; the static
 * AlertDialogActivity.dialogClose flag and closeAlerDialogIfOpen coordinate with that dialog.
 */
package com.velratro.android.security.wifi_protection;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.receiver.HeadsUpNotificationReceiver;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

import java.util.List;

public class WifiConfig {
    /**
     * Internal codes produced by getSecurity, which getSecurityType turns into the labels that
     * isSecuredNetwork tests.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;

    /**
     * Put in the args bundle as NotificationId and cancelled by the same id in
     * stopWifiScanService, so both uses must agree.
     */
    public static final int WIFI_NOTIFICATION_ID = 6103;


    /**
     * Checks run in a fixed order. WPA_PSK wins first, then WPA_EAP or IEEE8021X give EAP. Only a
     * config with neither falls back to WEP when the first WEP key slot is set, otherwise NONE. A
     * config allowing both PSK and EAP therefore reports PSK.
     */
    private static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * EAP networks map to "EAP" and open ones to "NONE".
     */
    private static String getSecurityType(WifiConfiguration wifiConfig) {
        int security = getSecurity(wifiConfig);
        String Security = "";
        switch (security) {
            case SECURITY_PSK:
                // PSK with the RSN protocol allowed is labelled WPA2; PSK without it is plain WPA.
                if (wifiConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                    Security = "WPA2";
                } else {
                    Security = "WPA";
                }
                break;
            case SECURITY_WEP:
                Security = "WEP";
                break;
            case SECURITY_EAP:
                Security = "EAP";
                break;
            case SECURITY_NONE:
            default:
                Security = "NONE";
        }
        return Security;
    }

    public static boolean isSecuredNetwork(WifiConfiguration wifiConfig) {
        String Security = getSecurityType(wifiConfig);
        BFUtilCommon.k7Log("Verbose", "WifiConfig", Security,true);
        // "WPA2" also contains "WPA", so both PSK labels count as secured, as does "EAP"; "WEP" and
        // "NONE" return false.
        return (Security.contains("WPA") || Security.contains("WPA2") || Security.contains("EAP")) ? true : false;
    }

    /**
     * Registered by checkSecuredNetwork for SCAN_RESULTS_AVAILABLE_ACTION; it runs the check on
     * the fresh results and then unregisters itself, so each registration handles one broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkSecureWifi(context);
            context.unregisterReceiver(this);
        }
    };

    /**
     * Runs from the receiver after a scan completes, or directly when startScan is refused, in
     * which case getScanResults returns the results the system already holds.
     */
    private void checkSecureWifi(Context context) {
        int networkId = -1;
        String BSSID = "";
        String SSID = "";
        String Security = "";
        boolean networkSecured = true;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        networkId = wifiManager.getConnectionInfo().getNetworkId();
        BSSID = wifiManager.getConnectionInfo().getBSSID();
        SSID = wifiManager.getConnectionInfo().getSSID();

        WifiDBHelper db = new WifiDBHelper(context);

        // A networkId of -1 means nothing is connected, and the SSID carries the platform's
        // unknown-SSID placeholder when it cannot be read; these cases and a listed BSSID end the
        // check and cancel any earlier alert.
        if (networkId == -1 || SSID.contains("unknown ssid") || db.isWifiExistsInTrustedList(BSSID)) {
            stopWifiScanService(context);
            return;
        } else {
            boolean continueScan = true;
            // Deadline is now plus 3 * 1000 ms; each pass re-reads getScanResults until a BSSID
            // match or this time passes.
            long timeout = System.currentTimeMillis() + 3 * 1000;
            // Poll the scan results for the connected access point for up to three seconds
            while (continueScan) {
                List<ScanResult> listScanResult = wifiManager.getScanResults();
                for (final ScanResult result : listScanResult) {
                    // The match is by BSSID. capabilities is a bracketed string such as
                    // "[WPA2-PSK-CCMP][ESS]", or "[RSN-SAE-CCMP][ESS]" for WPA3. If the access point
                    // never appears before the deadline, networkSecured stays true and no alert is
                    // raised.
                    if (BSSID.equals(result.BSSID)) {
                        Security = result.capabilities;
                        // RSN covers WPA2 and WPA3 entries; capabilities such as "[WEP][ESS]" or
                        // "[ESS]" contain none of the three markers and mark the network
                        // unsecured.
                        networkSecured = Security.contains("WPA") || Security.contains("WPA2") || Security.contains("RSN") ? true : false;
                        continueScan = false;
                    }
                }
                if (System.currentTimeMillis() >= timeout) {
                    continueScan = false;
                }
            }

            // Prints the verdict and true if the loop ended before the deadline, false if after
            // it.
            System.out.println(networkSecured + "-checkSecureWifi- " + (System.currentTimeMillis() >= timeout ? false : true));

            if (networkSecured == false) {

                Bundle args = new Bundle();
                args.putString("BSSID", BSSID);
                // Connection SSIDs come back wrapped in double quotes, which are stripped for
                // display; the args let the notification's handlers act on this exact network.
                args.putString("SSID", SSID.replaceAll("\"", ""));
                args.putInt("NetworkId", networkId);
                args.putInt("NotificationId", WIFI_NOTIFICATION_ID);

                Drawable icon = context.getResources().getDrawable(R.drawable.wifi_alert, null);
                BFUtils.showTimeSensitiveNotify(context, args,
                        context.getResources().getString(R.string.wi_fi_checker),
                        context.getResources().getString(R.string.wi_fi_checker_des),
                        icon, context.getResources().getString(R.string.modify),
                        context.getResources().getString(R.string.remind_me_later),
                        WifiAlertActivity.class, HeadsUpNotificationReceiver.class);

                // WifiScanService is started only for an unsecured result; every other outcome of
                // this method stops it.
                Intent wifiScanServiceIntent = new Intent(context, WifiScanService.class);
                context.startService(wifiScanServiceIntent);

            } else {
                stopWifiScanService(context);
            }
        }
    }

    /**
     * closealert matters only on the pre-O branch, where a secured network with closealert true
     * also dismisses an open AlertDialogActivity.
     */
    public void checkSecuredNetwork(final Context context, final boolean closealert) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean neededPermissionsGranted = false;

        // neededPermissionsGranted starts false and is set only when isAtleastM() is true and
        // K7Tasks returns 0, so otherwise the method returns at the check below.
        if (BFUtils.isAtleastM()) {
            if (K7Tasks.checkRequiredPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}) == 0) {
                neededPermissionsGranted = true;
            }
        }

        // The network provider is queried only when GPS is off; either one enabled is enough to
        // continue.
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps_enabled) {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // Scan results depend on location permission and location services, so without them the
        // whole check is skipped.
        if (neededPermissionsGranted == false || (!gps_enabled && !network_enabled)) return;

        int networkId = -1;
        String BSSID = "";
        String SSID = "";

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The receiver is registered before startScan so the completion broadcast of that scan is
        // not missed.
        if (BFUtils.isAtleastO()) {
            if (BFUtils.isAtleastT()) {
                // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and this app.
                ContextCompat.registerReceiver(context, receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            boolean scanSuccess = wifiManager.startScan();
            if (scanSuccess == false) {
                // The receiver stays registered here, so a scan-results broadcast arriving later
                // runs the check again.
                checkSecureWifi(context);
            }
        } else {
            networkId = wifiManager.getConnectionInfo().getNetworkId();
            BSSID = wifiManager.getConnectionInfo().getBSSID();
            SSID = wifiManager.getConnectionInfo().getSSID();

            WifiDBHelper db = new WifiDBHelper(context);
            // A listed BSSID returns without touching the notification, the service or the dialog.
            if (db.isWifiExistsInTrustedList(BSSID)) return;

            List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
            if (networkList != null) {

                WifiConfiguration conf = null;
                for (WifiConfiguration item : networkList) {
                    // The search stops at the first null entry; a config matches only when its
                    // networkId and its SSID string, quotes included, both equal the connection's.
                    if (item == null) break;
                    if (networkId == item.networkId && SSID.equals(item.SSID)) {
                        conf = item;
                        break;
                    }
                }

                // When no saved configuration matches, nothing is shown or closed.
                if (conf != null) {
                    boolean networkSecured = isSecuredNetwork(conf);
                    System.out.println(networkSecured + "-checkWifi- " + closealert);
                    if (networkSecured == true) {
                        stopWifiScanService(context);
                        // The static dialogClose flag is set true before closing the dialog and
                        // false before opening it.
                        if (closealert == true) {
                            AlertDialogActivity.dialogClose = true;
                            closeAlerDialogIfOpen(context);
                        }
                        return;
                    } else {
                        AlertDialogActivity.dialogClose = false;
                        Intent intent = new Intent(context, AlertDialogActivity.class);
                        intent.putExtra("BSSID", BSSID);
                        intent.putExtra("SSID", SSID.replaceAll("\"", ""));
                        intent.putExtra("NetworkId", networkId);
                        // FLAG_ACTIVITY_NEW_TASK is needed because this context need not be an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }

            } else {
                // A null configured-network list closes the dialog, as a secured result with
                // closealert would.
                AlertDialogActivity.dialogClose = true;
                closeAlerDialogIfOpen(context);
            }
        }
    }

    /**
     * Cancels the alert notification every time but stops WifiScanService only when its static
     * unlock_screen_running flag is set.
     */
    private void stopWifiScanService(Context context) {
        NotificationManagerCompat.from(context).cancel(WIFI_NOTIFICATION_ID);
        if (WifiScanService.unlock_screen_running) {
            Intent wifiScanServiceIntent = new Intent(context, WifiScanService.class);
            context.stopService(wifiScanServiceIntent);
        }
    }

    /**
     * Acts only when AlertDialogActivity is the top activity of the most recent task; any null or
     * empty step returns without doing anything.
     */
    public void closeAlerDialogIfOpen(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

        if (runningTaskInfo == null) return;
        if (runningTaskInfo.size() == 0) return;

        ActivityManager.RunningTaskInfo componentInfo = runningTaskInfo.get(0);

        if (componentInfo == null) return;
        if (componentInfo.topActivity == null) return;

        String ComponentName = componentInfo.topActivity.getClassName();
        // The full class name is matched as a literal, so it must follow any rename or move of the
        // activity.
        if (ComponentName.equals("com.velratro.android.security.wifi_protection.AlertDialogActivity")) {
            Intent dialogCloseBroadcastIntent = new Intent(MyWifiReceiver.ALERT_DIALOG_CLOSE_BROADCASE);
            // The broadcast is limited to this package and tells its receiver, through
            // START_SERVICE false, not to start the service.
            dialogCloseBroadcastIntent.setPackage(context.getPackageName());
            dialogCloseBroadcastIntent.putExtra("START_SERVICE", false);
            context.sendBroadcast(dialogCloseBroadcastIntent);
        }
    }
}
