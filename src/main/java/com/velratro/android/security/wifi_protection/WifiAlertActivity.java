/*
 * Shows a warning about the currently connected Wi-Fi network that closes itself once the device
 * is no longer connected or the network is seen as secured. The check reads the network id, BSSID
 * and SSID from WifiManager's connection info and looks up that BSSID's capabilities in the latest
 * scan results. It runs in onResume and again after the Wi-Fi panel opened by Disconnect returns.
 * Trust whitelists the BSSID and SSID read by the last check. onPause starts or stops
 * WifiScanService depending on whether the warning was settled, and the back key is ignored.
 */
package com.velratro.android.security.wifi_protection;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.util.Iterator;

public class WifiAlertActivity extends K7Activity {
    protected Context context = null;
    private WifiDBHelper db;
    private boolean actionTaken = false;
    private WifiManager wifiManager;
    private Bundle bundle = null;
    private TextView wifissid = null;
    /**
     * Filled in by each connection check and read by the Trust button, so the whitelist gets the
     * connection seen last rather than the intent's extras.
     */
    String bssid = "";
    String ssid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_alert);
        context = this;
        db = new WifiDBHelper(context);
        bundle = getIntent().getExtras();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifissid = (TextView) findViewById(R.id.txtbssid);
        TextView settings = (TextView) findViewById(R.id.gotosettings);
        if (settings != null) {
            settings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch event opens the settings, and returning true consumes the event.
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    return true;
                }
            });
        }
        Button disconnect = (Button) findViewById(R.id.btndisconnect);
        if (disconnect != null) {
            disconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When isAtleastQ() is true, the Wi-Fi panel is opened with request code 2351
                    // so its return triggers a re-check in onActivityResult. Otherwise plain
                    // settings open without a result, and the re-check happens in onResume when
                    // the user comes back.
                    if (BFUtils.isAtleastQ()) {
                        startActivityForResult(new Intent(android.provider.Settings.Panel.ACTION_WIFI), 2351);
                    } else {
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });
        }
        Button trust = (Button) findViewById(R.id.wifitrust);
        if (trust != null) {
            trust.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionTaken = true;
                    db.addWifiWL(bssid, ssid);
                    WifiWhiteListActivity.refreshListView();
                    finish();
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2351) {
            // WifiInfo.getNetworkId() returns -1 when no network is connected, which counts as the
            // warning being settled.
            int networkid = wifiManager.getConnectionInfo().getNetworkId();
            bssid = wifiManager.getConnectionInfo().getBSSID();
            ssid = wifiManager.getConnectionInfo().getSSID();
            BFUtilCommon.k7Log("Verbose", "K7Activity", " networkid  :" + networkid + "\nbssid  :" + bssid + "\n ssid  :" + ssid, true);
            if (networkid == -1) {
                actionTaken = true;
                finish();
            }

            if (networkid != -1) {
                // The last scan entry for the connected BSSID decides whether it is secured
                boolean secured = false;
                Iterator<ScanResult> iterator = this.wifiManager.getScanResults().iterator();
                while (iterator.hasNext()) {
                    ScanResult scanResult = iterator.next();
                    if (bssid.equals(scanResult.BSSID)) {
                        String capabilities = scanResult.capabilities;
                        // Capabilities such as "[WPA2-PSK-CCMP][ESS]" contain "WPA" and mark the
                        // network secured, while "[ESS]" alone does not; any string containing
                        // "WPA2" also contains "WPA".
                        if ((!capabilities.contains("WPA")) && (!capabilities.contains("WPA2"))) {
                            secured = false;
                            continue;
                        }
                        secured = true;
                    }
                }
                if (secured) {
                    actionTaken = true;
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the checker turned off, the activity closes with actionTaken set, so onPause stops
        // the scan service.
        boolean wifiCheckerEnabled = BFUtils.loadBooleanFromPrefStore(context, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER);
        if (!wifiCheckerEnabled) {
            actionTaken = true;
            finish();
        }
        int networkid = wifiManager.getConnectionInfo().getNetworkId();
        bssid = wifiManager.getConnectionInfo().getBSSID();
        ssid = wifiManager.getConnectionInfo().getSSID();
        BFUtilCommon.k7Log("Verbose", "K7Activity", " networkid  :" + networkid + "\nbssid  :" + bssid + "\n ssid  :" + ssid, true);

        if (networkid == -1) {
            actionTaken = true;
            finish();
        }

        if (networkid != -1) {
            // The last scan entry for the connected BSSID decides whether it is secured
            boolean secured = false;
            Iterator<ScanResult> iterator = this.wifiManager.getScanResults().iterator();
            while (iterator.hasNext()) {
                ScanResult scanResult = iterator.next();
                if (bssid.equals(scanResult.BSSID)) {
                    String capabilities = scanResult.capabilities;
                    if ((!capabilities.contains("WPA")) && (!capabilities.contains("WPA2"))) {
                        secured = false;
                        continue;
                    }
                    secured = true;
                }
            }
            if (secured) {
                actionTaken = true;
                finish();
            }
        }

        // Uses the SSID extra when the activity was launched with extras; otherwise it shows the
        // SSID from the connection info.
        if (wifissid != null && bundle != null) {
            wifissid.setText(getResources().getString(R.string.wifi_name) + bundle.getString("SSID"));
        } else {
            wifissid.setText(getResources().getString(R.string.wifi_name) + ssid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isWifiScanRunning = isMyServiceRunning(WifiScanService.class);
        System.out.println(actionTaken + " *****onPause******* " + isWifiScanRunning);
        // A settled warning stops a running scan service. Leaving without settling, for example by
        // opening settings from the link, restarts the service if it is not running.
        if (actionTaken) {
            if (isWifiScanRunning) {
                stopService(new Intent(context, WifiScanService.class));
            }
        } else if (!isWifiScanRunning) {
            startService(new Intent(context, WifiScanService.class));
            BFUtilCommon.k7Log("Verbose", "K7Activity", " " + !isWifiScanRunning, true);
        }
    }

    /**
     * Check whether background service running or not
     *
     * @param serviceClass
     * @return true/false
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by fully qualified class name against every service
        // ActivityManager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty override keeps the back key from closing the warning.
     */
    @Override
    public void onBackPressed() {
    }

}
