/*
 * Runs as a foreground service that checks whether the connected Wi-Fi network is secured and
 * alerts the user when it is not. onStartCommand promotes the service to the foreground, sets the
 * static unlock_screen_running flag and calls checkSecuredNetwork, and screen-on and user-present
 * broadcasts repeat that check. From O upward checkSecuredNetwork requests a scan, and
 * checkSecureWifi runs when the scan-results broadcast arrives or at once if the scan is refused,
 * then shows a heads-up notification for an open network. Older versions inspect the saved
 * WifiConfiguration and open AlertDialogActivity instead. Several exit paths call
 * stopWifiScanService, which stops the service only while unlock_screen_running is set.
 */
package com.velratro.android.security.wifi_protection;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.velratro.android.security.BackupRestore.OnTaskCompleted;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.receiver.HeadsUpNotificationReceiver;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

import java.util.List;

import org.json.JSONObject;

public class WifiScanService extends Service implements OnTaskCompleted {
    /**
     * Id of the foreground notification; it differs from WIFI_NOTIFICATION_ID, so the cancel in
     * stopWifiScanService removes only the unsecured-network alert.
     */
    private static final int NOTIFICATION_ID = 1045;
    /**
     * Id of the unsecured-network heads-up alert, put into the notification bundle and cancelled
     * by stopWifiScanService.
     */
    public static final int WIFI_NOTIFICATION_ID = 6103;
    ScreenLockReceiver screenLockReceiver;
    private WifiManager wifiManager;
    /**
     * Static, so shared by every instance: it is true from onStartCommand until onDestroy, and
     * stopWifiScanService calls stopSelf only while it is true.
     */
    public static boolean unlock_screen_running;

    @Override
    public void onCreate() {
        super.onCreate();
        BFUtilCommon.k7Log("Verbose", "WifiScanService", "onCreate", true);
        screenLockReceiver = new ScreenLockReceiver();
        // Below O neither receiver is registered, so screen events and scan-result broadcasts are
        // not handled, and onDestroy skips unregistering to match.
        if(BFUtils.isAtleastO()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // From T the receivers are registered as not exported, so they accept broadcasts only
            // from the system and this app.
            if(BFUtils.isAtleastT()) {
                ContextCompat.registerReceiver(this,screenLockReceiver,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(screenLockReceiver, intentFilter);
            }
            if(BFUtils.isAtleastT()){
                ContextCompat.registerReceiver(this,receiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BFUtilCommon.k7Log("Verbose", "WifiScanService", "onStartCommand", true);

        // This is called on every start command, so repeated starts post the foreground
        // notification again under NOTIFICATION_ID.
        declareServiceType();
        unlock_screen_running = true;
        checkSecuredNetwork(this, true);
        // Not sticky: if the process is killed, the system does not restart the service until it
        // is started again.
        return START_NOT_STICKY;
    }

    private void declareServiceType(){
        Notification noti = BFUtilCommon.displayNotificationUnsecureWifi(this, getString(R.string.channel_Name), getString(R.string.real_time_wifi_checker));
        // From R the call passes a foreground service type, here connected-device only. Between O
        // and Q the plain startForeground is used, and below O the service is not promoted.
        if (BFUtils.isAtleastR()) {
            int type = 0;
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            ServiceCompat.startForeground(this, NOTIFICATION_ID, noti, type);
        } else if(BFUtils.isAtleastO()){
            startForeground(NOTIFICATION_ID, noti);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BFUtilCommon.k7Log("Verbose", "WifiScanService", "Service Stopped in onDestroy", true);
        unlock_screen_running = false;
        if (BFUtils.isAtleastO()) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. It is caught and printed so that destruction continues.
            try {
                if(screenLockReceiver!=null) {
                    unregisterReceiver(screenLockReceiver);
                }
                if(receiver!=null) {
                    unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskCompleted(JSONObject result) {
        // Any completed task stops the service, and the JSON result is ignored.
        this.stopSelf();
    }

    private class ScreenLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("****ScreenLockReceiver********* " + intent.getAction());
            // stopSelf does not return early, so the checker-off case returns itself; after the
            // no-network stopSelf below, the rest of onReceive still runs in this pass.
            if (!BFUtils.loadBooleanFromPrefStore(getBaseContext(), K7Application.WIFIPROTECTION, K7Application.WIFICHECKER)) {
                stopSelf();
                return;
            }
            // Each broadcast replaces the service's wifiManager field with the system service.
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            BFUtilCommon.k7Log("Verbose", "WifiScanReceiver", "WifiScanReceiver :" + wifiManager.getConnectionInfo().getNetworkId(), true);
            // A network id of -1 means no network is currently connected.
            if (wifiManager.getConnectionInfo().getNetworkId() == -1) {
                stopSelf();
            }
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            BFUtilCommon.k7Log("Verbose", "WifiScanReceiver", " ssid  :" + wifiManager.getConnectionInfo().getSSID(), true);
            // A null BSSID skips the check. Otherwise the full check runs again with closealert
            // set.
            if (bssid != null) {
                checkSecuredNetwork(context,true);
            }
        }
    }

    /**
     * Called on O and later, either by the scan-results receiver or directly when startScan is
     * refused. It reports an unsecured network only when the connected BSSID appears in the scan
     * results with capabilities that lack WPA and RSN. A missing permission, or a BSSID not found
     * before the deadline, counts as secured.
     */
    private void checkSecureWifi(final Context context) {
        boolean isWPAnetwork = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        String ssid = wifiManager.getConnectionInfo().getSSID();
        final WifiDBHelper wifiAlertsDb = new WifiDBHelper(context);
        boolean isWifiExist = wifiAlertsDb.isWifiExistsInTrustedList(bssid);
        // A disconnected network, an SSID containing "unknown ssid", or a trusted BSSID ends the
        // check without an alert.
        if(networkId == -1 || ssid.contains("unknown ssid") || isWifiExist){
            stopWifiScanService(context);
            return;
        }
        // This is a three-second deadline: getScanResults is read repeatedly until the BSSID is
        // found or the clock passes maxTime.
        long maxTime = System.currentTimeMillis() + 3000;
        int coarseLocationPermission = K7Tasks.checkRequiredPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
        if(coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // a network missing from the scan results is treated as secured
            isWPAnetwork = true;
            boolean scanState = true;
            // The body runs at least once even if the deadline has passed, and it polls again
            // without sleeping.
            do {
                List<ScanResult> list = wifiManager.getScanResults();
                for (ScanResult result : list) {
                    if (bssid.equals(result.BSSID)) {
                        String capabilities = result.capabilities;
                        // A capability string without "WPA" or "RSN" (the WPA3 label, as in
                        // "[RSN-SAE-CCMP]") counts as unsecured. This includes one advertising only
                        // WEP or no security at all.
                        isWPAnetwork = capabilities.contains("WPA") || capabilities.contains("WPA2") || capabilities.contains("RSN");
                        scanState = false;
                    }
                }
                // The break happens only after the whole list is walked, so if several results
                // share the BSSID, the last one decides isWPAnetwork.
                if(!scanState){
                    break;
                }
            }while(System.currentTimeMillis() < maxTime);
        }else{
            isWPAnetwork = true;
        }
        // The second value printed is true when the check finished before the deadline.
        System.out.println(isWPAnetwork+ "-checkSecureWifi- "+(System.currentTimeMillis() < maxTime));
        if (isWPAnetwork) {
            stopWifiScanService(context);
            return;
        }
        // The bundle carries the network identity plus WIFI_NOTIFICATION_ID, the same id that
        // stopWifiScanService cancels.
        Bundle b = new Bundle();
        b.putString("BSSID", bssid);
        // getSSID wraps UTF-8 names in double quotes, and these are stripped for display: a
        // returned value of Cafe in quotes becomes Cafe.
        b.putString("SSID", ssid.replaceAll("\"",""));
        b.putInt("NetworkId", networkId);
        b.putInt("NotificationId", WIFI_NOTIFICATION_ID);
        Drawable largeIcon = context.getResources().getDrawable(R.drawable.wifi_alert, null);
        BFUtils.showTimeSensitiveNotify(context, b, context.getResources().getString(R.string.wi_fi_checker),
                context.getResources().getString(R.string.wi_fi_checker_des), largeIcon, context.getResources().getString(R.string.modify),
                context.getResources().getString(R.string.remind_me_later), WifiAlertActivity.class, HeadsUpNotificationReceiver.class);
    }

    /**
     * Entry point from onStartCommand and the screen receiver. It stops the service unless coarse
     * location is granted and a location provider is on. Below M the permission flag stays false,
     * so it always stops there. closealert matters only on the pre-O path, where it closes an open
     * AlertDialogActivity for a secured network.
     */
    public void checkSecuredNetwork(Context context,boolean closealert) {
        boolean permissionAccessCoarseLocationApproved = false;
        if (BFUtils.isAtleastM()) {
            permissionAccessCoarseLocationApproved = K7Tasks.checkRequiredPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}) == PackageManager.PERMISSION_GRANTED;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either GPS or network location being enabled is enough.
        boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!permissionAccessCoarseLocationApproved || !isLocationEnabled) {
            stopWifiScanService(context);
            return;
        }

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// From O the result arrives asynchronously: a scan that starts ends in a
		// SCAN_RESULTS_AVAILABLE_ACTION broadcast handled by receiver, which calls
		// checkSecureWifi. If startScan returns false, the existing results are checked
		// immediately.
		if(BFUtils.isAtleastO()){
            if (!wifiManager.startScan()) {
                checkSecureWifi(context);
            }
			return;
		}
        // Below O the check uses the saved configuration of the connected network instead of scan
        // results. A trusted BSSID skips everything, including stopping the service.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        String ssid = (wifiManager.getConnectionInfo().getSSID());
        WifiDBHelper wifiAlertsDb = new WifiDBHelper(context);
        boolean isWifiExists = wifiAlertsDb.isWifiExistsInTrustedList(bssid);
        if (!isWifiExists) {
            List<WifiConfiguration> mWifiList = wifiManager.getConfiguredNetworks();
            if (mWifiList != null) {
                WifiConfiguration config = null;
                for (WifiConfiguration configuration : mWifiList) {
                    // A null entry ends the search, so configurations after it are never examined.
                    if (configuration == null) {
                        break;
                    }
                    // Both the id and the SSID must match, and the SSID is compared as getSSID
                    // returned it, quotes included.
                    if (networkId == configuration.networkId && ssid.equals(configuration.SSID)) {
                        config = configuration;
                        break;
                    }
                }
                if (config != null) {
                    boolean isSecured = WifiConfig.isSecuredNetwork(config);
                    System.out.println(isSecured+ "-checkWifi- "+closealert);
                    if (!isSecured) {
                        // dialogClose is cleared before launching and set to true on the paths
                        // that close the dialog.
                        AlertDialogActivity.dialogClose=false;
                        Intent intent=new Intent(context,AlertDialogActivity.class);
                        intent.putExtra("BSSID",bssid);
                        intent.putExtra("SSID",ssid.replaceAll("\"",""));
                        intent.putExtra("NetworkId",networkId);
                        // NEW_TASK is needed because the activity is started from a service
                        // context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        stopWifiScanService(context);
                        if (closealert) {
                            AlertDialogActivity.dialogClose=true;
                            WifiConfig wifiConfig = new WifiConfig();
                            wifiConfig.closeAlerDialogIfOpen(context);
                        }
                    }
                }
            } else {
                // With no configured-network list, any open alert dialog is closed and the service
                // keeps running.
                AlertDialogActivity.dialogClose=true;
                WifiConfig wifiConfig = new WifiConfig();
                wifiConfig.closeAlerDialogIfOpen(context);
            }
        }
    }

    /**
     * Registered in onCreate for scan-results broadcasts on O and later, and each delivery runs
     * checkSecureWifi.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkSecureWifi(context);
        }
    };
    /**
     * It cancels the unsecured-network alert every time, but calls stopSelf only after
     * onStartCommand has run and before onDestroy clears the flag.
     */
    private void stopWifiScanService(Context context){
        NotificationManagerCompat.from(context).cancel(WIFI_NOTIFICATION_ID);
        if (WifiScanService.unlock_screen_running)
            stopSelf();
    }

}
