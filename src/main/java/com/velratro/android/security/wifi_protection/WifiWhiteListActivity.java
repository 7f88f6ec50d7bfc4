package com.velratro.android.security.wifi_protection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.util.ApiHelper;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi checker screen: its on/off switch (K7Application.WIFIPROTECTION / WIFICHECKER) and the
 * list of trusted networks, each removable with its row's delete button.
 */
public class WifiWhiteListActivity extends K7Activity {
    private static final int LOCATION_PERMISSION_REQUEST = 1201;

    // The screen while it exists, so refreshListView can reach it from the alert screens.
    private static WifiWhiteListActivity sOpenList;

    private WifiFilterListAdapter mAdapter;
    private CompoundButton mToggle;

    /**
     * Re-reads the trusted networks into the list when the screen is open; does nothing otherwise.
     */
    public static void refreshListView() {
        if (sOpenList != null)
            sOpenList.loadList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_filter_list);
        TextView title = (TextView) findViewById(R.id.wifi_filter_title);
        title.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(this));

        ListView listView = (ListView) findViewById(R.id.wifi_filter_list_view);
        addEmptyCell(listView, R.string.no_wifi_in_filter);
        mAdapter = new WifiFilterListAdapter(this);
        listView.setAdapter(mAdapter);
        loadList();
        sOpenList = this;

        mToggle = (CompoundButton) findViewById(R.id.wifi_filter_toggle);
        mToggle.setChecked(BFUtils.loadBooleanFromPrefStore(this, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER));
        mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    setChecker(false);
                } else if (BFUtils.isAtleastM() && ActivityCompat.checkSelfPermission(WifiWhiteListActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The checker reads the network's security only with the location permission;
                    // the switch stays off until it is granted.
                    mToggle.setChecked(false);
                    List<String> perms = new ArrayList<String>();
                    perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (BFUtils.isAtleastT())
                        perms.add(Manifest.permission.POST_NOTIFICATIONS);
                    ApiHelper.requestPermissions(WifiWhiteListActivity.this, perms.toArray(new String[0]), LOCATION_PERMISSION_REQUEST);
                } else {
                    setChecker(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_wifi_allowed_list_title, R.string.help_dlg_wifi_allowed_list_message);
    }

    @Override
    protected void onDestroy() {
        if (sOpenList == this)
            sOpenList = null;
        super.onDestroy();
    }

    /**
     * Stores the checker state. Switching on checks the current network at once; switching off
     * stops the checking service.
     */
    private void setChecker(boolean on) {
        BFUtils.saveInPrefStore(this, K7Application.WIFIPROTECTION, K7Application.WIFICHECKER, on);
        if (on)
            BFUtilCommon.startWifiScanServiceComp(this, WifiScanService.class);
        else
            stopService(new Intent(this, WifiScanService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            mToggle.setChecked(true);
        else
            Toast.makeText(this, R.string.perm_denied_location, Toast.LENGTH_LONG).show();
    }

    private void loadList() {
        mAdapter.getItems().clear();
        mAdapter.addItems(new WifiDBHelper(this).getAllWifiWL());
    }

    /**
     * android:onClick of the row's delete button; its tag is the row text "SSID\nBSSID".
     */
    public void onWifiDeleteClicked(View view) {
        String row = (String) view.getTag();
        new WifiDBHelper(this).deleteWifiWLEntry(row.substring(row.lastIndexOf('\n') + 1));
        loadList();
    }
}
