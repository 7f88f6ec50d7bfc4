/*
 * Settings screen for anti-theft options, backed by an AntiTheftConfig loaded in onCreate.
 * onResume copies the config into the toggles and the lock-screen message field, and onPause
 * writes them back and saves, but only while protection is enabled. Some toggles act at once: the
 * SIM-change toggle saves and restarts AppInstallService, the SMS-command toggle needs trusted
 * numbers, and the location toggle starts a permission flow through PermissionSliderActivity
 * (request 112) or a GPS dialog. The foreground and background flags, refreshed by
 * checkPermission, decide which location path runs. Adding trusted numbers asks for contacts
 * permission first.
 */
package com.velratro.android.security.antitheft;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.velratro.android.security.K7AlertDialog;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.service.AppInstallService;
import com.velratro.android.security.service.LocationFetch;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

import java.util.ArrayList;

public class TheftProtectionMoreSettingsActivity extends K7Activity {

    /**
     * Stays null until onCreate loads it, so onPause and the SMS listener return early on null.
     */
    private AntiTheftConfig mConfig = null;
    private Context mContext;
    private Activity mActivity;
    private ToggleButton mLockOnRestartToggle;
    private ToggleButton mToggleSMSCommand;
    private ToggleButton mToggleLocationService;
    private ToggleButton mWipeDeviceOnTenWrongPIN;
    private ToggleButton mLockOnSIMChangeToggle;
    private ToggleButton mPINPromptStatus;
    private EditText mLockScreenMsg;
    private LocationManager mLocationManager;

    /**
     * Request codes 101, 102 and 103 are matched in onRequestPermissionsResult and
     * onActivityResult. The slider (112) and overlay (1121) codes are written as literals where
     * they are used.
     */
    private final int PERMISSION_REQ_CODE, PERMISSION_REQ_CODE_SMS, GPS_REQ_CODE;
    /**
     * Location permissions checked below Android Q; permissionsQ adds background location for Q
     * and later.
     */
    private final String[] permissionP;
    private final String[] permissionsQ;
    /**
     * Holds only READ_CONTACTS, which is requested before the trusted-numbers screen opens.
     */
    private final String[] smspermissions;
    private int locationPermission;
    /**
     * foreground means coarse location is granted. background means background location is granted
     * on Q+, or is simply true below Q once foreground holds. checkPermission updates background
     * only while foreground is true, so otherwise it keeps its last value.
     */
    private boolean foreground, background;

    public TheftProtectionMoreSettingsActivity() {
        PERMISSION_REQ_CODE = 101;
        PERMISSION_REQ_CODE_SMS = 102;
        GPS_REQ_CODE = 103;
        permissionP = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        permissionsQ = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };
        smspermissions = new String[]{
                Manifest.permission.READ_CONTACTS
        };
        foreground = false;
        background = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theft_protection_more_settings);

        mContext = this;
        mActivity = this;
        // Every listener and lifecycle method below reads and writes this one config instance.
        mConfig = AntiTheftConfig.load(this);

        mPINPromptStatus = (ToggleButton) findViewById(R.id.anti_theft_pin_prompt_status);
        mLockScreenMsg = (EditText) findViewById(R.id.custom_lock_screen_msg);
        mLockOnRestartToggle = (ToggleButton) findViewById(R.id.lock_on_restart_toggle);
        mWipeDeviceOnTenWrongPIN = (ToggleButton) findViewById(R.id.wipe_on_wrong_password);
        mLockOnSIMChangeToggle = (ToggleButton) findViewById(R.id.lock_on_sim_change_toggle);
        mToggleSMSCommand = findViewById(R.id.toggle_sms_commands);
        mToggleLocationService = (ToggleButton) findViewById(R.id.location_service_toggle);

        // Each view lookup is null-checked because the layout may not contain every toggle.
        if (mToggleSMSCommand != null){
            mToggleSMSCommand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (mConfig == null) {
                        return;
                    }
                    // The flag is set before the trusted-number check. When none exist,
                    // setChecked(false) re-enters this listener with false and clears the flag
                    // again. Nothing is saved here; onPause persists it. This listener is attached
                    // before onResume calls setChecked, so a restored true value with no numbers
                    // also brings up the alert.
                    mConfig.setSMSCommandsStatus(isChecked);
                    if (isChecked && mConfig.isTrustedNumbersAvailable() == false){
                        final K7AlertDialog dialog = K7AlertDialog.createK7AlertDialog(mContext);
                        dialog.setTitle(BFUtils.findStringById(mContext, R.string.sms_command_alert_title));
                        dialog.setMessage(BFUtils.findStringById(mContext, R.string.sms_command_alert_message));
                        dialog.setNeutralButton(BFUtils.findStringById(mContext, R.string.ok), null);
                        dialog.show();
                        mToggleSMSCommand.setChecked(false);
                    }
                }
            });
        }

        checkPermission();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            if (mToggleLocationService != null) {
                mToggleLocationService.setChecked(false);
            }
        } else {
            // Without coarse location permission the toggle keeps its layout default here;
            // onResume sets it again afterwards.
            if (mToggleLocationService != null && foreground) {
                mToggleLocationService.setChecked(mConfig.isLocationServiceEnable());
            }
        }

        if (mLockOnSIMChangeToggle != null) {
            mLockOnSIMChangeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Saves at once rather than waiting for onPause, then stops and restarts
                    // AppInstallService so it reads the new value. Android O and later require
                    // startForegroundService. setChecked in onResume fires this only when the
                    // value actually changes.
                    mConfig.setLockOnSIMChange(mLockOnSIMChangeToggle.isChecked());
                    mConfig.save(mContext);
                    Intent intent = new Intent(mContext, AppInstallService.class);
                    stopService(intent);
                    if (BFUtils.isAtleastO()) {
                        mContext.startForegroundService(intent);
                    } else {
                        mContext.startService(intent);
                    }
                    // isPressed separates a user tap from a programmatic setChecked, so the
                    // overlay prompt appears only for real taps.
                    if (buttonView.isPressed()) {
                        showDrawoverotherapp(isChecked);
                    }
                }
            });
        }
        // Only prompts for the overlay permission; the restart-lock value itself is written in
        // onPause.
        if (mLockOnRestartToggle != null) {
            mLockOnRestartToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        showDrawoverotherapp(isChecked);
                    }
                }
            });
        }
        if (mToggleLocationService != null) {
            mToggleLocationService.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The config is enabled optimistically. permissionSlider,
                            // onRequestPermissionsResult or onActivityResult clear it again if
                            // permission or GPS turns out to be missing. Unchecking just stores
                            // false.
                            mConfig.setLocationServiceEnable(isChecked);
                            if (isChecked) {
                                // Without background access the permission slider runs. With it,
                                // only GPS still needs checking, and the GPS dialog opens if it is
                                // off.
                                if (!background) {
                                    permissionSlider();
                                } else {
                                    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        GpsAlert();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Q+ checks background location and camera, older versions coarse location and camera. When
     * BFUtils reports a warning is due, the warning layout and its icon are both shown; otherwise
     * both are hidden.
     */
    private void showPermissionWarning() {
        final String[] permissions;
        final String[] Q_permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA};
        final String[] P_permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
        if (BFUtils.isAtleastQ()) {
            permissions = Q_permissions;
        } else {
           permissions = P_permissions;
        }
        LinearLayout permissionWarningLayout = (LinearLayout) findViewById(R.id.layout_permission_warning);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutautoreset);
        ImageView imageView = (ImageView) findViewById(R.id.img_permission_warning);
        boolean display = BFUtils.isShowPermissionWarning(mContext, permissions);
        if (!display) {
            permissionWarningLayout.setVisibility(View.GONE);
        } else {
            permissionWarningLayout.setVisibility(View.VISIBLE);
        }
        if (display) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens this app's system details page so the user can grant permissions that can no longer be
     * requested in-app.
     */
    public void onGoSettingsClicked(View v) {
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns without a dialog when the toggle was turned off, the device is below Q, or overlay
     * permission is already held. Request code 1121 matches no branch in onActivityResult, so
     * coming back from the overlay settings triggers nothing here.
     */
    private void showDrawoverotherapp(boolean isChecked) {
        if (!isChecked) {
            return;
        }
        if (!BFUtils.isAtleastQ()) {
            return;
        }
        if (Settings.canDrawOverlays(mContext)) {
            return;
        }


        final K7AlertDialog dialog = K7AlertDialog.createK7AlertDialog(mContext);
        dialog.setTitle(BFUtils.findStringById(mContext, R.string.can_draw_other_app_alert_title));
        dialog.setMessage(BFUtils.findStringById(mContext, R.string.can_draw_other_app_alert_message));
        dialog.setNegativeButton(BFUtils.findStringById(mContext, R.string.cancel), null);
        dialog.setPositiveButton(BFUtils.findStringById(mContext, R.string.setting), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1121);
            }
        });
        dialog.show();
    }

    /**
     * foreground stays true or false according to the check, but background is written only inside
     * the foreground branch.
     */
    private void checkPermission() {
        foreground = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? true : false;
        if (foreground) {
            if (BFUtils.isAtleastQ()) {
                background = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ? true : false;
            } else {
                background = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or GPS being off clears both the toggle and the config. The setChecked(false)
        // also runs the location listener with false.
        if (requestCode == PERMISSION_REQ_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED || !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mToggleLocationService.setChecked(false);
                    mConfig.setLocationServiceEnable(false);

                    // After a denial, shouldShowRequestPermissionRationale returning false means
                    // the system will not ask again, so the toast points the user to settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        Toast.makeText(mContext, getString(R.string.go_to_settings_granted_location), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == PERMISSION_REQ_CODE_SMS) {
            if (grantResults.length > 0) {
                // Every result must be granted. For example, results {GRANTED, DENIED} give
                // granted == false.
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                // Only a full grant opens the trusted-numbers screen. Permanent denial gets the
                // settings toast, and any other denial gets a generic grant request.
                if (granted) {
                    // permission was granted
                    Intent intent = new Intent(mContext, AddTrustedNumbersActivity.class);
                    startActivity(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Toast.makeText(mContext, getString(R.string.go_to_settings_granted_lock), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, getString(R.string.grant_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the GPS request starts location updates without checking whether GPS was
        // actually enabled.
        if (requestCode == GPS_REQ_CODE) {
            new LocationFetch(mContext, this).startLocationUpdate();
        } else if (requestCode == 112) {//permission
            if (data == null) {
                return;
            }
            // The slider returns each result as an int extra keyed by permission name. A missing
            // extra yields -1, which counts as not granted. Only foreground is updated here;
            // background is refreshed by checkPermission in the onResume that follows.
            foreground = data.getIntExtra(Manifest.permission.ACCESS_COARSE_LOCATION, -1) == PackageManager.PERMISSION_GRANTED ? true : false;

            if (foreground) {
                new LocationFetch(mContext, mActivity).startLocationUpdate();
            }
            // Either a denial or GPS being off turns the feature off in both the toggle and the
            // config.
            if (!foreground || !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mToggleLocationService.setChecked(false);
                mConfig.setLocationServiceEnable(false);
            }
        }
    }

    /**
     * Collects the permissions that are not granted and whose stored PERMISSIONS_STATUS flag is
     * false. For example, on Q with coarse granted, background not granted and its flag false, the
     * list is [ACCESS_BACKGROUND_LOCATION] and the slider opens.
     */
    private void permissionSlider() {
        ArrayList<String> reqPermissions = new ArrayList<String>();
        String[] requiredPermissions;

        if (BFUtils.isAtleastQ()) {
            requiredPermissions = permissionsQ;
        } else {
            requiredPermissions = permissionP;
        }
        for (String perm : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(mContext, perm) != PackageManager.PERMISSION_GRANTED) {
                if ((BFUtils.loadBooleanFromPrefStore(mContext, K7Application.PERMISSIONS_STATUS, perm)) == false) {
                    reqPermissions.add(perm);
                }
            }
        }
        // Overall result for the full required set, used only when the slider is not launched.
        int result = K7Tasks.checkRequiredPermission(mContext, requiredPermissions);
        boolean stat = (result == PackageManager.PERMISSION_GRANTED) ? true : false;
        // Below M, or with an empty list (for instance every ungranted permission has its flag
        // set), no slider opens. If the set is still not fully granted, a toast shows and the
        // feature is switched off.
        if (BFUtils.isAtleastM() && reqPermissions.size() != 0) {
            requiredPermissions = new String[reqPermissions.size()];
            requiredPermissions = reqPermissions.toArray(requiredPermissions);
            Intent intentPermissionslider = new Intent(this, PermissionSliderActivity.class);
            intentPermissionslider.putExtra("required_permissions", requiredPermissions);
            startActivityForResult(intentPermissionslider, 112);
        } else {
            if (!stat) {
                Toast.makeText(mContext, getResources().getString(R.string.perm_denied_location), Toast.LENGTH_LONG).show();
                mToggleLocationService.setChecked(false);
                mConfig.setLocationServiceEnable(false);
            }
        }
    }

    /**
     * Reloads the UI from the config on each resume, so edits saved elsewhere, and changes made in
     * system settings, show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mConfig != null) {
            if (mLockScreenMsg != null) {
                mLockScreenMsg.setText(mConfig.getLockScreenMsg());
            }
            if (mLockOnRestartToggle != null) {
                mLockOnRestartToggle.setChecked(mConfig.shouldLockOnRestart());
            }
            if (mWipeDeviceOnTenWrongPIN != null) {
                mWipeDeviceOnTenWrongPIN.setChecked(mConfig.shouldWipeDeviceOnRepeatedWrongPIN());
            }
            if (mLockOnSIMChangeToggle != null) {
                mLockOnSIMChangeToggle.setChecked(mConfig.shouldLockOnSIMChange());
            }
            if (mToggleSMSCommand != null) {
                mToggleSMSCommand.setChecked(mConfig.isSMSCommandsEnabled());
            }
            if (mPINPromptStatus != null) {
                mPINPromptStatus.setChecked(mConfig.shouldAskForPIN());
            }

            // Permissions may have been granted or revoked in the system settings meanwhile.
            checkPermission();
            // This repeats the onCreate GPS check. Here the toggle also needs foreground
            // permission, and it is set in every case because the listener is already attached.
            boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                if (mToggleLocationService != null) {
                    mToggleLocationService.setChecked(false);
                }
            } else {
                if (mToggleLocationService != null) {
                    // If this turns the toggle on, its listener runs too, and it starts the
                    // permission slider when background is false. GPS is known to be on in this
                    // branch, so the GPS dialog is not shown from here.
                    mToggleLocationService.setChecked(mConfig.isLocationServiceEnable() && foreground ? true : false);
                }
            }
        }
        /* show a warning when a required permission is denied by user */
        showPermissionWarning();
        // Sets the help dialog title and message for this screen each time it resumes.
        setHelpDialogTexts(R.string.help_dlg_theft_protection_more_settings_title,
                R.string.help_dlg_theft_protection_more_settings_message);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With no config loaded there is nothing to write back.
        if (mConfig == null) {
            return;
        }

        // Fields are written back only when anti-theft is enabled. Otherwise edits made on this
        // screen are dropped, except the SIM-change value, which its listener already saved.
        if (mConfig.isEnabled()) {
            if (mLockScreenMsg != null) {
                mConfig.setLockScreenMsg(BFUtils.getStringFromEditText(mLockScreenMsg));
            }
            if (mLockOnRestartToggle != null) {
                mConfig.setLockOnRestart(mLockOnRestartToggle.isChecked());
            }
            if (mWipeDeviceOnTenWrongPIN != null) {
                mConfig.setWipeOnRepeatedWrongPIN(mWipeDeviceOnTenWrongPIN.isChecked());
            }
            if (mToggleSMSCommand != null) {
                mConfig.setSMSCommandsStatus(mToggleSMSCommand.isChecked());
            }
            if (mLockOnSIMChangeToggle != null) {
                mConfig.setLockOnSIMChange(mLockOnSIMChangeToggle.isChecked());
            }
            if (mPINPromptStatus != null) {
                mConfig.setPINPromptStatus(mPINPromptStatus.isChecked());
            }

            mConfig.save(mContext);
        }
    }

    /**
     * Contacts permission is a runtime permission only from M on. Older versions open the
     * trusted-numbers screen directly.
     */
    public void onAddTrustedNumberClicked(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int sum = 0;
            for (String p : smspermissions) {
                int result = ActivityCompat.checkSelfPermission(mContext, p);
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // every entry is granted. For example, one denied permission gives -1.
                sum = sum + result;
            }
            if (sum != PackageManager.PERMISSION_GRANTED) {
                // A rationale is shown if the system asks for one on any of the permissions.
                boolean showRationale = false;
                for (String p : smspermissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                        showRationale = true;
                    }
                }
                if (showRationale) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    AlertDialog.Builder builder;
                    // A plain AlertDialog explains the request. Grant sends it through
                    // PERMISSION_REQ_CODE_SMS, whose result arrives in onRequestPermissionsResult.
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.need_permission));
                    builder.setMessage(getString(R.string.grant_permission_contacts));

                    builder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(TheftProtectionMoreSettingsActivity.this,
                                        smspermissions,
                                        PERMISSION_REQ_CODE_SMS);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(TheftProtectionMoreSettingsActivity.this,
                            smspermissions,
                            PERMISSION_REQ_CODE_SMS);
                }
            } else {
                // Permission has already been granted
                Intent intent = new Intent(mContext, AddTrustedNumbersActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(mContext, AddTrustedNumbersActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the tracker URL string resource in whatever app handles ACTION_VIEW for it.
     */
    public void onGoToWebsiteClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(BFUtils.findStringById(mContext, R.string.k7_tracker_url)));
        startActivity(intent);
    }

    /**
     * Shows the SMS command list and their descriptions in the app's alert dialog, with a single
     * OK button.
     */
    public void onViewCommandClicked(View view) {
        final K7AlertDialog k7AlertDialog = K7AlertDialog.createK7AlertDialog(mContext);
        k7AlertDialog.setTitle(BFUtils.findStringById(mContext, R.string.sms_commands));
        k7AlertDialog.setMessage(BFUtils.findStringById(mContext, R.string.sms_command_with_description));
        k7AlertDialog.setPositiveButton(BFUtils.findStringById(mContext, R.string.ok), null);
        k7AlertDialog.show();
    }

    /**
     * Shows the location-service popup layout on a transparent window. Its cancel listener
     * unchecks the toggle, and through the toggle's listener clears the config flag. Both buttons
     * call cancel, so going to settings clears the toggle too; the user has to turn it on again
     * after enabling GPS.
     */
    public void GpsAlert() {
        final AlertDialog GpsAlertDialog = new AlertDialog.Builder(mContext).create();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.k7_locationservice_pop_up, null, false);
        GpsAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        GpsAlertDialog.setInverseBackgroundForced(false);
        GpsAlertDialog.setView(layout, 0, 0, 0, 0);
        GpsAlertDialog.show();
        // Attached after show(); it still covers back-press and outside-touch cancels, as well as
        // the cancel() calls made by both buttons.
        GpsAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mToggleLocationService != null) {
                    mToggleLocationService.setChecked(false);
                }
            }
        });
        // Buttons are looked up in the inflated layout, and each is wired only if it is present.
        if (layout != null) {
            Button settingsButton = layout.findViewById(R.id.k7_settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GpsAlertDialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
            Button ignoreButton = layout.findViewById(R.id.k7_ignore_button);
            if (ignoreButton != null) {
                ignoreButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mToggleLocationService != null) {
                            mToggleLocationService.setChecked(false);
                        }
                        GpsAlertDialog.cancel();
                    }
                });
            }
        }
    }
}
