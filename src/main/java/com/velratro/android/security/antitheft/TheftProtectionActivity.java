/*
 * Screen that switches anti-theft protection on and off and offers PIN and password recovery. Each
 * resume reloads the saved configuration. If registration is not complete, it opens the
 * registration screen; otherwise it sets the toggle from the stored enabled and admin-rights
 * flags. Turning the toggle on saves the setting, starts the tracker, and may ask for device admin
 * or finished phone setup; turning it off first asks for confirmation. Forgot-PIN shares one
 * callable across taps to check an earlier request; forgot-password runs a background reset for
 * the stored email.
 */
package com.velratro.android.security.antitheft;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velratro.android.security.K7AlertDialog;
import com.velratro.android.security.K7Popup;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationActivity;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.antitheft.tracker.TrackerService;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.settings.GeneralSettings;
import com.velratro.android.security.util.BFUtils;

public class TheftProtectionActivity extends K7Activity {
    /**
     * Replaced on every onResume; the toggle handler and the reset task both read it, so they rely
     * on onResume having run first.
     */
    AntiTheftConfig mConfig;

    TextView mProtectionStatus;

    private Dialog mPasswordResetInfoPopup = null;

    /**
     * Zero means forgot-PIN has not been tapped yet in this activity instance; after any tap it
     * holds that tap's time, so later taps check the callable instead of always starting a new
     * task.
     */
    private long mForgotPinClickedOn = 0;

    ToggleButton mEnableAntitheft;

    private Context mContext;

    private ForgotPINTaskCallable mForgotPINTaskCallable;

    private LocationManager mLocationManager;
    /**
     * Request code checked in onActivityResult; a cancelled result with this code closes the
     * screen.
     */
    private static final int REGISTRATION_STATUS = 1001;

    /**
     * Updates the status text, stores the flag on the config, saves it, then starts or stops the
     * tracker service to match.
     */
    private void setAntiTheft(Boolean enable) {
        if (enable) {
            mProtectionStatus.setText(BFUtils.findStringById(mContext, R.string.protection_enabled));
            mConfig.setEnabled(true);
            mConfig.save(mContext);
            TrackerService.start(mContext);

        } else {
            mProtectionStatus.setText(BFUtils.findStringById(mContext,R.string.protection_disabled));
            mConfig.setEnabled(false);
            mConfig.save(mContext);
            TrackerService.stop(mContext);
        }
    }

    /**
     * The popup's dismiss listener calls enableAdminMode, so the admin request follows however the
     * popup is closed.
     */
    private void showDialog() {
        K7Popup k7Popup = new K7Popup(this, R.style.Theme_PopUpDialog);
        k7Popup.setMessageText(getResources().getString(R.string.DeviceAdminRequiredMessage));
        k7Popup.setTitleText(BFUtils.findStringById(mContext, R.string.anti_theft));
        k7Popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                enableAdminMode();
            }
        });
        k7Popup.show();
    }

    /**
     * Turning on is saved at once, even before admin rights are granted, and only then does it
     * check them. Turning off changes nothing until the user picks Yes.
     */
    private CompoundButton.OnCheckedChangeListener enableCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean enable) {
            if (enable) {
                setAntiTheft(true);
                if (!isAppDeviceAdmin()) {
                    showDialog();

                } else {
                    // On Android M or later, with phone setup unfinished, the user is sent to
                    // general settings with extra setup=1.
                    if (BFUtils.isAtleastM() && !BFUtils.isSetupFinished(mContext)) {
                        Toast.makeText(mContext, getResources().getString(R.string.complete_phone_settings), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(mContext, GeneralSettings.class);
                        intent.putExtra("setup", 1);
                        startActivity(intent);
                    }
                }
            } else {
                K7AlertDialog dialog = K7AlertDialog.createK7AlertDialog(mContext);
                dialog.setTitle(BFUtils.findStringById(mContext, R.string.anti_theft_alert_title));
                dialog.setMessage(BFUtils.findStringById(mContext, R.string.anti_theft_alert_message));
                View.OnClickListener yesClicked = new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        setAntiTheft(false);
                    }
                };
                dialog.setPositiveButton(BFUtils.findStringById(mContext, R.string.yes), yesClicked);

                // No puts the toggle back on. Because the state changes, this listener runs again
                // with enable true, which calls setAntiTheft(true) and repeats the admin check.
                View.OnClickListener noClicked = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mEnableAntitheft != null) {
                            mEnableAntitheft.setChecked(true);
                        }
                    }
                };
                dialog.setNegativeButton(BFUtils.findStringById(mContext,R.string.no), noClicked);

                // Cancelling by back or an outside tap counts as No and restores the toggle.
                DialogInterface.OnCancelListener noCanceled = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mEnableAntitheft != null) {
                            mEnableAntitheft.setChecked(true);
                        }
                    }
                };
                dialog.setOnCancelListener(noCanceled);
                dialog.show();
            }
        }
    };

    /**
     * Finds the views and builds the popup and callable. The config is not loaded and the listener
     * is not attached until onResume.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.theft_protection);
        changeDefaultFont((ViewGroup) findViewById(R.id.theft_protection_root_view), BFUtils.getTypeFaceRobotoBoldCondensed(this));
        mContext = this;
        mEnableAntitheft = (ToggleButton) findViewById(R.id.antitheft_enable);
        mProtectionStatus = (TextView) findViewById(R.id.antitheft_protection_status);
        mPasswordResetInfoPopup = new Dialog(mContext,R.style.Theme_PopUpDialog);

        mForgotPINTaskCallable = new ForgotPINTaskCallable();

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void onResume() {
        super.onResume();

        setHelpDialogTexts(R.string.help_dlg_anti_theft_title, R.string.help_dlg_anti_theft_message);
        //registration
        mConfig = AntiTheftConfig.load(this);

        // An incomplete registration opens the registration screen and skips the rest of the
        // resume work.
        if (mConfig.getRegistrationStatus() != RegistrationStatus.RegistrationComplete) {

            startActivity(new Intent(mContext, AntiTheftRegistrationActivity.class));
        } else {

            // If the app holds device admin but the config says disabled, only the in-memory flag
            // is turned on and a toast is shown; this value then drives the toggle below.
            if (isAppDeviceAdmin() && mConfig != null && !mConfig.isEnabled()) {
                mConfig.setEnabled(true);
                Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.anti_theft_turned_on_alert_message), Toast.LENGTH_SHORT)
                        .show();
            }

            if (mEnableAntitheft != null && mConfig != null) {
                // The listener is attached before setChecked, so a state change here runs the
                // handler. For example, toggle off, enabled and admin rights both true:
                // setChecked(true) calls setAntiTheft(true), which saves the config and starts the
                // tracker. A change from on to off opens the confirmation dialog.
                mEnableAntitheft.setOnCheckedChangeListener(enableCheckChanged);
                // Shown as on only when both the enabled flag and the admin-rights flag are true.
                mEnableAntitheft.setChecked(mConfig.isEnabled() && mConfig.isAdminRights());
            }

            if(checkPIN() && mConfig.getRegistrationStatus() != RegistrationStatus.RegistrationComplete) {
                // The service gets a register request plus the username, email and password stored
                // in the config.
                Intent serviceIntent = new Intent(this,AntiTheftRegistrationService.class);
                serviceIntent.putExtra(AntiTheftRegistrationService.EXTRA_KEY_REGISTER_USER,true);
                serviceIntent.putExtra(AntiTheftRegistrationService.EXTRA_KEY_USERNAME, mConfig.getUsername());
                serviceIntent.putExtra(AntiTheftRegistrationService.EXTRA_KEY_EMAIL,mConfig.getEmail());
                serviceIntent.putExtra(AntiTheftRegistrationService.EXTRA_KEY_PASSWORD,mConfig.getPassword());
                startService(serviceIntent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the registration request code is handled here; any other code goes to the
        // superclass.
        if (requestCode == REGISTRATION_STATUS) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode,data);
        }
    }

    public void onChangePinClicked(View view) {
        Intent intent = new Intent(mContext, ChangePinActivity.class);
        // The current PIN is passed as an empty string.
        intent.putExtra("CurrentPIN", "");
        startActivity(intent);
    }

    public void onForgotPinClicked(View view) {
        if (mForgotPinClickedOn == 0) {
            // First tap: start a request. Its state goes through the shared callable.
            new ForgotPinTask(mContext, null, null, mForgotPINTaskCallable).execute();
        } else {
            if (mForgotPINTaskCallable != null) {
                try {
                    // The callable reports the earlier request: InProgress shows "request sent",
                    // Success shows "already sent to mail", and Failed starts a new task.
                    switch (mForgotPINTaskCallable.call()) {
                        case InProgress:
                            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.forgot_pin_request_sent_msg), Toast.LENGTH_SHORT).show();
                            break;

                        case Success:
                            Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.pin_already_sent_to_mail_id), Toast.LENGTH_SHORT).show();
                            break;

                        case Failed:
                            new ForgotPinTask(mContext, null, null, mForgotPINTaskCallable).execute();
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from call() is printed and dropped, and the timestamp below is
                    // still updated.
                    e.printStackTrace();
                }
            }
        }

        mForgotPinClickedOn = System.currentTimeMillis();
    }

    public void onChangePasswordClicked(View view) {
        Intent intent = new Intent(mContext, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void onForgotPasswordClicked(View view) {
        // Without internet, only a toast is shown and no reset task starts.
        if (BFUtils.isConnectedToInternet(this)) {
            new ResetPasswordTask().execute();
        } else {
            Toast.makeText(this, BFUtils.findStringById(this, R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public void onMoreSettingsClicked(View view) {
        Intent intent = new Intent(this, TheftProtectionMoreSettingsActivity.class);
        startActivity(intent);
    }

    public void onCloseDialogClicked(View view) {
        // The popup is built in onCreate, so it is non-null after creation; dismissing it is
        // harmless if it is not showing.
        if (mPasswordResetInfoPopup != null) {
            mPasswordResetInfoPopup.dismiss();
        }
    }

    /**
     * doInBackground runs the reset request for the config's email off the main thread;
     * onPostExecute, on the main thread, shows a confirmation dialog on true or a failure toast on
     * false.
     */
    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return User.getInstance().resetPassword(mConfig.getEmail());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                K7AlertDialog dialog = K7AlertDialog.createK7AlertDialog(mContext);
                dialog.setTitle(BFUtils.findStringById(mContext, R.string.PasswordReset));
                dialog.setMessage(BFUtils.findStringById(mContext, R.string.PasswordResetMsg));
                dialog.setPositiveButton(BFUtils.findStringById(mContext, R.string.ok), null);
                dialog.show();
            }else {
                Toast.makeText(mContext, BFUtils.findStringById(mContext, R.string.password_reset_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
