/*
 * Collects tracker account details, starts AntiTheftRegistrationService, and reacts to the
 * service's completion and failure broadcasts. onCreate picks the screen: if RegistrationStatus
 * already holds a non-empty email, it shows the progress layout and starts the service at once;
 * otherwise it shows a form prefilled from RegistrationStatus and AntiTheftConfig. Submitting the
 * form validates the input, saves it to AntiTheftConfig and starts DeviceInfoSyncService and the
 * registration service. The retry button first makes sure an FCM token is stored. The receiver is
 * registered in onStart and unregistered in onStop, so outcomes reach the screen only while it is
 * visible.
 */
package com.velratro.android.security.antitheft.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

public class AntiTheftRegistrationActivity extends Activity {
	
    EditText emailField;
    EditText passwordField;
    EditText phoneNumField;
    EditText pinField;
    /**
     * These four values are read from the fields by onMobiTrackRegisterClicked, and the email is
     * lower-cased; validateFields reads them.
     */
    String mEmail;
    String mPassword;
    String mPhoneNum;
    String mPin;
    AntiTheftConfig mAntiTheftConfig;
    private Context mContext;

    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * Completion closes the screen; the two failure actions show the failed status with code (100)
     * for the general failure or (101) for the FCM failure, and hide the spinner.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Calling equals on the constant keeps a null action from throwing.
            if ( "com.velratro.android.security.ANTI_THEFT_REGISTRATION_COMPLETE".equals(intent.getAction()) ) {
                // close the registration screen as the registration is successful
                finish();
            }
            else if ( "com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED".equals(intent.getAction()) ) {
                if ( statusText != null ) {
                    statusText.setText(getString(R.string.anti_theft_registration_failed_status) + "(100)");
                }
                if (progressBar != null ) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            else if ( "com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED_FCM".equals(intent.getAction()) ) {   //FCM failure handling
                if ( statusText != null ) {
                    statusText.setText(getString(R.string.anti_theft_registration_failed_status) + "(101)");
                }
                if (progressBar != null ) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @SuppressLint({"UnspecifiedRegisterReceiverFlag", "WrongViewCast"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_registration_screen);
        mContext = this;
        RegistrationStatus status = RegistrationStatus.load(this);
        // A stored non-empty email skips the form and goes straight to registration.
        if ( status.getEmail() != null && !status.getEmail().equals("") ) {
            setContentView(R.layout.antitheft_registration_screen);
            startAntiTheftRegistration();
        }
        else {
            // The email field starts blank, while the password comes from RegistrationStatus and
            // the phone number and PIN from AntiTheftConfig.
            setContentView(R.layout.tracker_registration);
            mAntiTheftConfig = AntiTheftConfig.load(mContext);
            emailField = (EditText) findViewById(R.id.product_registration_email);
            if ( emailField != null ) {
                emailField.setText("");
                emailField.setTypeface(BFUtils.getTypeFaceRobotoLight(this));
            }
            passwordField = (EditText) findViewById(R.id.product_registration_password);
            if ( passwordField != null ) {
                passwordField.setText(status.getPassword());
                passwordField.setTypeface(BFUtils.getTypeFaceRobotoLight(this));
            }
            phoneNumField = (EditText) findViewById(R.id.product_registration_phone_number);
            if ( phoneNumField != null ) {
                phoneNumField.setText(mAntiTheftConfig.getPhoneNumber());
                phoneNumField.setTypeface(BFUtils.getTypeFaceRobotoLight(this));
            }
            pinField = (EditText) findViewById(R.id.product_registration_pin);
            if ( pinField != null ) {
                pinField.setText(mAntiTheftConfig.getPin());
                pinField.setTypeface(BFUtils.getTypeFaceRobotoLight(this));
            }
        }
        // Looked up after whichever layout was set, and null-checked wherever used, since each
        // layout may or may not contain these views.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusText = (TextView) findViewById(R.id.registration_status_message);
        if ( statusText != null ) {
            statusText.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(mContext));
        }

    }

    /**
     * Checks the fields in order and stops at the first failure, setting the error on that field
     * only. The password must be 4 to 50 characters inclusive. The PIN is checked only for a
     * length of exactly 4, so "12345" and "123" both fail, while any four characters pass.
     */
    private boolean validateFields() {
        if ( !Patterns.EMAIL_ADDRESS.matcher(mEmail).matches() ) {
            emailField.setError(BFUtils.findStringById(mContext, R.string.product_reg_invalid_mail_id));
            return false;
        }
        if ( mPassword.length() < 4 ) {
            passwordField.setError(BFUtils.findStringById(mContext, R.string.product_reg_password_min_length_error));
            return false;
        }
        if ( mPassword.length() > 50 ) {
            passwordField.setError(BFUtils.findStringById(mContext, R.string.product_reg_password_max_length_error));
            return false;
        }
        if ( !Patterns.PHONE.matcher(mPhoneNum).matches() ) {
            phoneNumField.setError(BFUtils.findStringById(mContext, R.string.product_reg_invalid_phone));
            return false;
        }
        if ( mPin.length() != 4 ) {
            pinField.setError(BFUtils.findStringById(mContext, R.string.product_reg_pin_min_length_error));
            return false;
        }
        return true;
    }

    private void startAntiTheftRegistration() {
        // The spinner stays visible until a failure broadcast hides it or a completion broadcast
        // closes the screen.
        if (progressBar != null ) {
            progressBar.setVisibility(View.VISIBLE);
        }
        startService(new Intent(mContext, AntiTheftRegistrationService.class));
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();

        // These three actions are the ones broadcastReceiver distinguishes.
        IntentFilter intentFilter = new IntentFilter(
                "com.velratro.android.security.ANTI_THEFT_REGISTRATION_COMPLETE");
        intentFilter.addAction("com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED");
        intentFilter.addAction("com.velratro.android.security.ANTI_THEFT_REGISTRATION_FAILED_FCM");

        // When isAtleastT holds, the receiver is registered not exported so only this app can
        // deliver the results; otherwise the plain call is used, whose lint warning the annotation
        // suppresses.
        if(BFUtils.isAtleastT()){
            ContextCompat.registerReceiver(mContext, broadcastReceiver, intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart; results broadcast while stopped are not received.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling: CLEAR_TOP removes activities above an existing
        // DashboardActivity in the task, which closes this screen when it sits above it.
        Intent intent = new Intent(mContext, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Method is available to assign the OnClick property in K7 Logo
     */
    public void onK7LogoClicked(View view) {
        Intent intent = new Intent(this, DashboardActivity.class);
        // REORDER_TO_FRONT brings an existing dashboard forward without clearing the activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    public void onRetryTrackerRegisterClicked(View view){

        initializeFcm(mContext);
    }
    private void initializeFcm(Context context) {

        // A stored, non-empty registration id means a token is already known, so registration
        // starts without asking FCM again.
        String registrationId = BFUtilCommon.getRegistrationId(context);
        if (!registrationId.equals("")) {
            startAntiTheftRegistration();
            return;
        }
        System.out.println("initialize Fcm ....");
        // FirebaseApp is initialized before FirebaseMessaging.getInstance() is used.
        FirebaseApp.initializeApp(context);

        // The token request is asynchronous; registration starts only from the completion
        // listener, after a successful result.
        FirebaseMessaging.getInstance().getToken()
              .addOnCompleteListener(new OnCompleteListener<String>() {
           @Override
            public void onComplete(@NonNull Task<String> task) {
                  // On failure, the exception message is shown in the status text and registration
                  // is not started.
                  if (!task.isSuccessful()) {

                    String msg = "onComplete: " + task.getException().getMessage();
                    statusText.setText(msg);
                      return;
                 }

                  // Get new FCM registration token
                  String token = task.getResult();
                  System.out.println("Received Fcm token");
                  // Persisting the token lets the next retry take the early path above.
                  BFUtilCommon.setRegistrationId(getApplicationContext(), token);
                  startAntiTheftRegistration();
                  }
        })
                .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(@NonNull Exception e) {
                          System.out.println("initialize Fcm error "+ e.getMessage());
                          statusText.setText("onFailure: " + e.getMessage());
                     }
                 });
    }

    public void onMobiTrackRegisterClicked(View view) {
        // A field that is missing or has no text leaves the previous value of its member
        // unchanged.
        if ( emailField != null ) {
            Editable emailEditable = emailField.getText();
            if ( emailEditable != null ) {
                mEmail = emailEditable.toString().toLowerCase();
            }
        }
        if ( passwordField != null ) {
            Editable passwordEditable = passwordField.getText();
            if ( passwordEditable != null ) {
                mPassword = passwordEditable.toString();
            }
        }
        if ( phoneNumField != null ) {
            Editable mPhoneNumEditable = phoneNumField.getText();
            if ( mPhoneNumEditable != null ) {
                mPhoneNum = mPhoneNumEditable.toString();
            }
        }
        if ( pinField != null ) {
            Editable mPinEditable = pinField.getText();
            if ( mPinEditable != null ) {
                mPin = mPinEditable.toString();
            }
        }
        // Nothing is saved or started unless every field passes.
        if ( validateFields() ) {
            AntiTheftConfig config = AntiTheftConfig.load(mContext);
            config.setPin(mPin);
            config.setPhoneNumber(mPhoneNum);
            config.setEmail(mEmail);
            config.setPassword(mPassword);
            // The typed tracker account is stored: the hourly sync signs in with it and registers
            // the device, should the registration below not complete.
            config.setRegistrationStatus(com.velratro.android.security.antitheft.registration.RegistrationStatus.Registered);
            // Saving before the services start lets DeviceInfoSyncService and the registration
            // service load the new account from AntiTheftConfig.
            config.save(mContext);
            DeviceInfoSyncService.start(mContext);
            startAntiTheftRegistration();
        }
    }
    
}
