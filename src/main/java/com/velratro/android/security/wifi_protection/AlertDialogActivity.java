/*
 * Shows a dialog-style warning about a Wi-Fi network whose "NetworkId", "SSID" and "BSSID" come
 * from the launching intent's extras. Disconnect removes and disables that network, and Trust adds
 * its BSSID and SSID to the whitelist held by WifiDBHelper. The dialog can also be closed from
 * outside in two ways: through the static dialogClose flag, which is checked when window focus
 * changes, and through the ALERT_DIALOG_CLOSE broadcast, which is registered in onResume and
 * unregistered in onPause. When onPause runs, it starts or stops WifiScanService depending on what
 * ended the dialog.
 */
package com.velratro.android.security.wifi_protection;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

public class AlertDialogActivity extends Activity {

    Context context;
    private WifiDBHelper db;
    /**
     * Set by either button, so onPause stops the scan service instead of keeping it alive.
     */
    private boolean actionTaken = false;
    /**
     * Overwritten by the close broadcast's "START_SERVICE" extra; false makes onPause stop the
     * scan service even when no button was pressed.
     */
    private boolean startService = true;
    private WifiManager wifiManager;
    private Bundle bundle = null;
    private TextView wifissid = null;
    /**
     * Static and set by MyWifiReceiver, so it can reach an instance it has no reference to.
     * onCreate resets it, so a value left from an earlier close cannot finish a new dialog at
     * once.
     */
    public static boolean dialogClose = false;
    private String TAG = "AlertDialogActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_security_alert);

        context = this;
        dialogClose = false;

        // Touching outside the window does not dismiss the dialog, so it ends only through a
        // button, a close signal or a finish call.
        setFinishOnTouchOutside(false);
        db = new WifiDBHelper(context);
        bundle = getIntent().getExtras();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifissid = (TextView) findViewById(R.id.txtbssid);

        TextView settings = (TextView) findViewById(R.id.gotosettings);
        if (settings != null) {
            settings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // One tap brings a down, moves and an up; the settings open on the up alone.
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return true;
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // NEW_TASK lets the Wi-Fi settings screen start in a separate task from this
                    // dialog.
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
                    actionTaken = true;
                    // The network id is read from the bundle when the button is clicked, and
                    // onResume refreshes that bundle, so a reused dialog acts on the network from
                    // its latest intent.
                    wifiManager.removeNetwork(bundle.getInt("NetworkId"));
                    wifiManager.disableNetwork(bundle.getInt("NetworkId"));
                    wifiManager.saveConfiguration();

                    // When isAtleastN() is true, Wi-Fi is also switched off after the network is
                    // removed.
                    if (BFUtils.isAtleastN()) {
                        wifiManager.setWifiEnabled(false);
                    }
                    finish();
                }
            });

        }
        Button trust = (Button) findViewById(R.id.wifitrust);
        if (trust != null) {

            trust.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionTaken = true;
                    // The whitelist is refreshed through a static call on WifiWhiteListActivity,
                    // so an open whitelist screen shows the new entry.
                    db.addWifiWL(bundle.getString("BSSID"), bundle.getString("SSID"));
                    WifiWhiteListActivity.refreshListView();
                    finish();


                }
            });

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null) {
            // Replacing the stored intent lets the next onResume read the new extras, so a reused
            // dialog shows the SSID of the newest alert.
            setIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes give this instance a point at which to see a dialogClose value set by the
        // receiver while the dialog was already open.
        if(dialogClose) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bundle = getIntent().getExtras();
        if(wifissid != null) {
            wifissid.setText(getResources().getString(R.string.wifi_name) + bundle.getString("SSID"));
        }
        // The receiver is registered on each resume and unregistered on each pause, so it listens
        // only while the dialog is in the foreground. When isAtleastT() is true it is registered
        // as not exported.
        IntentFilter intentFilter = new IntentFilter(MyWifiReceiver.ALERT_DIALOG_CLOSE_BROADCASE);
        if (BFUtils.isAtleastT()) {
            ContextCompat.registerReceiver(this, alertCloseReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(alertCloseReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isWifiScanRunning = isMyServiceRunning(WifiScanService.class);

        // If a button was pressed or the broadcast sent START_SERVICE=false, a running scan
        // service is stopped. Otherwise a stopped service is restarted, for example when the user
        // leaves through the settings link without choosing an action.
        if (actionTaken || !startService) {
            if (isWifiScanRunning) {
                stopService(new Intent(context, WifiScanService.class));
            }
        }  else if (!isWifiScanRunning) {
            startService(new Intent(context, WifiScanService.class));
            BFUtilCommon.k7Log("Verbose",TAG," "+!isWifiScanRunning,true);
        }
        // Pairs with the registration in onResume; each pause must follow a resume, or this call
        // has no registration to undo.
        unregisterReceiver(alertCloseReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Check whether background service running or not
     *
     * @param serviceClass
     * @return true/false
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name of every running service that ActivityManager
        // reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    BroadcastReceiver alertCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The flag is stored before finish() so that the onPause that follows sees it.
            startService = intent.getExtras().getBoolean("START_SERVICE");
            finish();
        }
    };

}
