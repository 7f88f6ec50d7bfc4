/*
 * Shows a PIN prompt while the device is held locked and keeps it up until the right PIN is
 * entered or a close broadcast arrives. onCreate fills the views from AntiTheftConfig and
 * registers a receiver for the close action, which onDestroy unregisters. onPause relaunches the
 * activity while the config still reports a lock, and the back key does nothing. An accepted PIN
 * resets the wrong-entry count, signals ScreenLockService, marks the application as verified,
 * trusts the current SIM and finishes. A mismatch counts toward a data wipe when the config asks
 * for one, and the count survives recreation through the saved-instance bundle.
 */
package com.velratro.android.security.antitheft.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.ForgotPINTaskCallable;
import com.velratro.android.security.antitheft.ForgotPinTask;
import com.velratro.android.security.antitheft.TrustedSIMConfig;
import com.velratro.android.security.util.BFUtils;

public class LockScreenActivity extends Activity {

    private EditText mPinField;
    private TextView mErrorField;
    private TextView mLockMessage;
    private Context mContext;
    private ProgressBar mProgressBar;
    private ForgotPINTaskCallable mForgotPINTaskCallable;
    /**
     * Zero means forgot-PIN has not been pressed in this instance; only that zero test is ever
     * made on it.
     */
    private long mForgotPinClickedOn = 0;   // forget pin clicked date & time
    /**
     * Only rises while wipe-on-wrong-PIN is enabled, and is reset to zero by a correct PIN.
     */
    private int mWrongPINCount = 0;

    /**
     * The wipe fires when the wrong-entry count reaches exactly this value, and the attempts-left
     * text is computed from it.
     */
    private static final int MAX_PIN_ATTEMPT_COUNT = 10;
    private static final String KEY_WRONG_PIN_COUNT = "wrong_pin_count";
    private static final String LOG_TAG = "LockScreenActivity";

    BroadcastReceiver closeLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check keeps a broadcast without an action from throwing in equals.
            if ( intent.getAction() != null &&
                    intent.getAction().equals("com.velratro.android.security.CLOSE_LOCK_SCREEN") ) {
                finish();
            }
        }
    };

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_verification);
        mContext = this;
        // Restoring the count keeps a rotation or recreation from giving back attempts before the
        // wipe.
        if (savedInstanceState != null) {
            mWrongPINCount = savedInstanceState.getInt(KEY_WRONG_PIN_COUNT);
        }
        mPinField = (EditText) findViewById(R.id.pin_verification_pin);
        mErrorField = (TextView) findViewById(R.id.pin_verification_error);
        mLockMessage = (TextView) findViewById(R.id.lock_screen_message);
        // The message view is optional in the layout, so it is filled only when found.
        if ( mLockMessage != null ) {
            mLockMessage.setText(AntiTheftConfig.load(mContext).getLockScreenMsg());
        }

        mProgressBar = (ProgressBar) findViewById(R.id.pin_verification_spinner);

        mForgotPINTaskCallable = new ForgotPINTaskCallable();

        // When isAtleastT holds, ContextCompat registers with RECEIVER_NOT_EXPORTED so other apps
        // cannot send the close action; otherwise the plain call is used, whose lint warning the
        // annotation suppresses.
        if(BFUtils.isAtleastT()){
            ContextCompat.registerReceiver(this, closeLockScreenReceiver,
                    new IntentFilter("com.velratro.android.security.CLOSE_LOCK_SCREEN"),ContextCompat.RECEIVER_NOT_EXPORTED);

        }else {
            registerReceiver(closeLockScreenReceiver, new IntentFilter("com.velratro.android.security.CLOSE_LOCK_SCREEN"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_WRONG_PIN_COUNT, mWrongPINCount);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; skipping it would leak the receiver.
        unregisterReceiver(closeLockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Swallows the back key so the prompt cannot be dismissed without the PIN.
        return;
    }

    //to start the same activity when pressed home
    @Override
    protected void onPause() {
        super.onPause();

        // Once the config no longer reports a lock, the screen may be left normally.
        if (!AntiTheftConfig.load(mContext).isDeviceLocked())
            return;

        Intent intent = new Intent(this, LockScreenActivity.class);
        // The activity is started from itself, so the flags bring the lock screen back to the
        // front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    public void onSubmitPinClicked(View view) {

        String pin;
        Editable pinText;

        // A missing field or text yields an empty string, so pin is never null in the comparison
        // below.
        if (mPinField != null) {
            pinText = mPinField.getText();
            if (pinText != null) {
                pin = pinText.toString();
            }
            else {
                pin = "";
            }
        }
        else {
            pin = "";
        }
        String actualPin = AntiTheftConfig.load(mContext).getPin();
        // Counts as a wrong entry only when a PIN is stored; with no stored PIN, any input takes
        // the success branch.
        if (!pin.equals(actualPin) && actualPin != null) {
            boolean doWipe = AntiTheftConfig.load(mContext).shouldWipeDeviceOnRepeatedWrongPIN();
            // With wipe off, the count is left unchanged and the message has no countdown.
            if (!doWipe) {
                setErrorMessage(doWipe);
            }
            else {
                // Pre-increment: at a count of 9 the entry becomes 10, which still shows a message
                // (0 attempts left); from 11 on, no message is set.
                if (++mWrongPINCount <= MAX_PIN_ATTEMPT_COUNT) {
                    setErrorMessage(doWipe);
                }
                // Equality means the wipe is requested once, on the tenth wrong entry; later wrong
                // entries do not request it again.
                if (doWipe && mWrongPINCount == MAX_PIN_ATTEMPT_COUNT) {
                    Toast.makeText(mContext, getResources().getString(R.string.wipe_on_ten_wrong_password_msg), Toast.LENGTH_SHORT).show();
                    // Show toast message and wipe data at the same time:
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // The app must be an active device admin holding the wipe policy, or
                    // DevicePolicyManager throws SecurityException.
                    dpm.wipeData(0);
                }
            }
        }
        else {
            mWrongPINCount = 0;
            ScreenLockService.stoppedByPIN(this);
            ((K7Application)getApplication()).setPinVerified(true);
            addTrustedSIM();
            finish();
        }
    }

    /**
     * Adds the current SIM as a trusted SIM after the user enters the correct PIN
     * in LockScreenActivity, if it is not trusted yet.
     */
    private void addTrustedSIM() {
        TrustedSIMConfig config = TrustedSIMConfig.load(mContext);
        TrustedSIMConfig.SIMInfo currentSIM = config.getCurrentSIM();
        // Nothing is saved when no current SIM is returned, and an already listed SIM is skipped,
        // so repeated unlocks add no duplicates and show no second toast.
        if ( currentSIM != null ) {
            if ( !config.contains(currentSIM) ) {
                Log.v(LOG_TAG, "Saving current SIM to trusted SIM list. Sl.No:" + currentSIM.getSerialNumber());
                config.addToTrustedSIMs(currentSIM);
                config.save(mContext);
                Toast.makeText(mContext, getResources().getString(R.string.sim_added_to_trusted_list_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setErrorMessage(boolean doWipe) {
        if (mErrorField != null) {
            if(doWipe) {
                // With 3 wrong entries this reads the mismatch text, then " (7", then the
                // attempts-left text and ")"; there is no space between the number and that text.
                mErrorField.setText(BFUtils.findStringById(mContext, R.string.lock_screen_pin_mismatch) + " (" + (MAX_PIN_ATTEMPT_COUNT - mWrongPINCount) + BFUtils.findStringById(mContext, R.string.lock_screen_attempts_left) + ")");
            }
            else {
                mErrorField.setText(BFUtils.findStringById(mContext, R.string.lock_screen_wipe_off));
            }
        }
        if (mPinField != null) {
            // Clearing the field makes each attempt start from an empty entry.
            mPinField.setText("");
        }
    }

    public void onForgotPinClicked(View view) {

        // The first press always starts ForgotPinTask; later presses ask the shared callable for
        // the state of the earlier request and start a new task only when it reports Failed.
        if (mForgotPinClickedOn != 0) {
            if (mForgotPINTaskCallable != null) {
                try {
                    switch (mForgotPINTaskCallable.call()) {
                        case InProgress:
                            mErrorField.setText(BFUtils.findStringById(mContext, R.string.forgot_pin_request_sent_msg));
                            break;
                        case Success:
                            mErrorField.setText(BFUtils.findStringById(mContext, R.string.pin_already_sent_to_mail_id));
                            break;
                        case Failed:
                            // The same callable instance is handed to the task, so the next press
                            // reads its state from it.
                            new ForgotPinTask(mContext, mProgressBar, mErrorField, mForgotPINTaskCallable).execute();
                            break;
                    }
                } catch (Exception e) {
                    // An exception from call() is only printed, and the error text is left as it
                    // was.
                    e.printStackTrace();
                }


            }
        }
        else {
            new ForgotPinTask(mContext, mProgressBar, mErrorField, mForgotPINTaskCallable).execute();
        }
        // Set after every press, so from the second press on the status branch is used.
        mForgotPinClickedOn = System.currentTimeMillis();
    }
}
