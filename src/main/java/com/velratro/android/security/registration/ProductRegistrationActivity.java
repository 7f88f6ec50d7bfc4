/*
 * Registers a licence key from a form. onCreate registers statusReceiver and then calls
 * createView; onRegisterClicked checks the fields, and sendRequest starts
 * ProductRegistrationService. The service's status broadcast reaches statusReceiver, which hides
 * the progress bar and hands the intent to showAnswer. createView, sendRequest, showAnswer and
 * answerText are protected, so a subclass such as ProductAutoRegistrationActivity can send without
 * the form and show the answer its own way.
 */
package com.velratro.android.security.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers a purchased licence key: the form starts ProductRegistrationService and the answer
 * comes back in its PRODUCT_REGISTRATION_STATUS broadcast.
 */
public class ProductRegistrationActivity extends Activity {

    protected Context mContext;
    /**
     * Set by findStatusViews; findViewById gives null when a layout lacks the view, so every use
     * checks for null.
     */
    protected ProgressBar progressBar;
    protected TextView statusText;
    private EditText emailField;
    private EditText passwordField;
    private EditText keyField;
    private EditText phoneField;

    /**
     * Runs on the main thread for each status broadcast that arrives between onCreate and
     * onDestroy.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            showAnswer(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered before any request goes out, so no answer is missed.
        IntentFilter filter = new IntentFilter(ProductRegistrationService.PRODUCT_REGISTRATION_STATUS_BROADCAST);
        if (BFUtils.isAtleastT()) {
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
            ContextCompat.registerReceiver(this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        createView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /** The form, filled with the stored email and key (or the signed-in email). */
    protected void createView() {
        setContentView(R.layout.product_registration);
        findStatusViews();
        RegistrationStatus status = RegistrationStatus.load(this);
        // The stored registration email comes first; the signed-in email from the SNLogin store is
        // used only when that is null.
        String email = status.getEmail() != null ? status.getEmail()
                : BFUtils.loadFromPrefStore(this, "SNLogin", "SNLoginEmailId");
        emailField = (EditText) findViewById(R.id.product_registration_email);
        emailField.setText(email);
        keyField = (EditText) findViewById(R.id.product_registration_key);
        keyField.setText(status.getKey());
        passwordField = (EditText) findViewById(R.id.product_registration_password);
        phoneField = (EditText) findViewById(R.id.product_registration_phone_number);
    }

    protected void findStatusViews() {
        progressBar = (ProgressBar) findViewById(R.id.registration_progress_bar);
        statusText = (TextView) findViewById(R.id.registration_status_message);
    }

    public void onRegisterClicked(View view) {
        String email = BFUtils.getStringFromEditText(emailField).trim();
        String key = BFUtils.getStringFromEditText(keyField).trim();
        String phone = BFUtils.getStringFromEditText(phoneField).trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.product_reg_invalid_mail_id));
        } else if (key.length() == 0) {
            keyField.setError(getString(R.string.product_reg_invalid_key));
        } else if (phone.length() > 0 && !Patterns.PHONE.matcher(phone).matches()) {
            phoneField.setError(getString(R.string.product_reg_invalid_phone));
        } else {
            // A request from the form is always sent as PAID.
            sendRequest(email, BFUtils.getStringFromEditText(passwordField), key, phone, SubscriptionType.PAID);
        }
    }

    /** Starts the service with the extras it reads; the password must not be null. */
    protected void sendRequest(String email, String password, String key, String phone, SubscriptionType type) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (statusText != null) {
            // Clears the previous answer so a new request starts without stale text.
            statusText.setText("");
        }
        Intent intent = new Intent(this, ProductRegistrationService.class);
        intent.putExtra(ProductRegistrationService.EXTRA_KEY_EMAIL, email);
        intent.putExtra(ProductRegistrationService.EXTRA_KEY_PASSWORD, password);
        intent.putExtra(ProductRegistrationService.EXTRA_KEY_KEY, key);
        intent.putExtra(ProductRegistrationService.EXTRA_KEY_PHONE_NUM, phone);
        // The type goes as the string of its integer value, not as the enum itself.
        intent.putExtra(ProductRegistrationService.EXTRA_SUB_TYPE, String.valueOf(type.toInteger()));
        intent.putExtra(ProductRegistrationService.EXTRA_KEY_SHOULD_DEREGISTER, false);
        startService(intent);
    }

    /** A registered answer opens the success screen; any other answer is shown under the form. */
    protected void showAnswer(Intent intent) {
        // A registered answer replaces the whole form with the success layout.
        if (intent.getBooleanExtra(ProductRegistrationService.EXTRA_KEY_REGISTERED, false)) {
            loadSuccessScreen();
        } else if (statusText != null) {
            statusText.setText(answerText(intent));
        }
    }

    /** The text for an answer. A reply other than 200 comes without the license_exceeds extra. */
    protected int answerText(Intent intent) {
        // Order of checks: a missing license_exceeds extra gives the server-not-found text
        // whatever else is set, then the registered flag is checked, then the reg status.
        if (!intent.hasExtra(ProductRegistrationService.EXTRA_KEY_LICENSE_EXCEEDS)) {
            return R.string.update_status_server_not_found;
        }
        if (intent.getBooleanExtra(ProductRegistrationService.EXTRA_KEY_REGISTERED, false)) {
            return R.string.reg_successful;
        }
        switch ((RegStatus) intent.getSerializableExtra(ProductRegistrationService.EXTRA_KEY_REG_STATUS)) {
            case LicenseExceededForSingleUser:
            case LicenseExceededForMultiUser:
                return R.string.license_exceed;
            case LicenseExpired:
                return R.string.reg_license_expire;
            case MultipleSerialNumbers:
                return R.string.multiple_key_alert_message;
            // A success status that arrives with registered false yields the not-activated text.
            case SuccessOnFirstTime:
            case SuccessOnMultiple:
                return R.string.update_status_product_not_activated;
            default:
                return R.string.unable_to_register;
        }
    }

    private void loadSuccessScreen() {
        setContentView(R.layout.product_registered);
        TextView expiry = (TextView) findViewById(R.id.product_registration_expiry_date);
        if (expiry != null) {
            // Expires_On is taken as milliseconds by Date and printed as four-digit year, month
            // and day in the device's default time zone.
            expiry.setText(new SimpleDateFormat("yyyy/MM/dd")
                    .format(new Date(RegistrationStatus.load(this).getExpires_On())));
        }
        findViewById(R.id.btnhome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DashboardActivity.class);
                // NEW_TASK with CLEAR_TASK leaves the dashboard as the only activity in the task,
                // so Back does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
