/*
 * Activity that checks the typed current PIN against the stored one, requires a four-character new
 * PIN and saves it locally. For a fully registered device it also sends the PIN to the tracker on
 * a background thread, then closes.
 */
package com.velratro.android.security.antitheft;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.antitheft.registration.RegistrationStatus;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.util.BFUtils;

import java.util.HashMap;

/**
 * Changes the anti-theft PIN after checking the current one. The extra "CurrentPIN" fills in the
 * current PIN; "" leaves it to the user.
 */
public class ChangePinActivity extends K7Activity {
    private EditText mOldPin;
    private EditText mNewPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pin);
        mOldPin = (EditText) findViewById(R.id.change_pin_old_pin);
        mNewPin = (EditText) findViewById(R.id.change_pin_new_pin);
        // A missing extra gives null, which the text view shows as empty.
        mOldPin.setText(getIntent().getStringExtra("CurrentPIN"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_change_pin_title, R.string.help_dlg_change_pin_message);
    }

    public void onSavePinClicked(View view) {
        AntiTheftConfig config = AntiTheftConfig.load(this);
        String pin = config.getPin();
        final String newPin = BFUtils.getStringFromEditText(mNewPin);
        // With no stored PIN the current-PIN field is ignored, so the first PIN can be set without
        // one.
        if (pin != null && !pin.equals(BFUtils.getStringFromEditText(mOldPin))) {
            mOldPin.setError(BFUtils.findStringById(this, R.string.lock_screen_pin_mismatch));
            return;
        }
        // Four characters, as at registration.
        if (newPin.length() != 4) {
            mNewPin.setError(BFUtils.findStringById(this, R.string.pin_min_length_error));
            return;
        }
        // The PIN is committed before the network call, so it takes effect locally even if the
        // tracker update does not arrive.
        config.setPin(newPin);
        config.save(this);
        // The tracker keeps the PIN (LockPIN at registration) to mail it on a forgot-PIN request.
        if (config.getRegistrationStatus() == RegistrationStatus.RegistrationComplete) {
            final HashMap<String, String> body = new HashMap<>();
            body.put("EmailId", config.getEmail());
            body.put("deviceid", config.getDeviceId());
            body.put("LockPIN", newPin);
            // The post runs on its own thread because network work is not allowed on the UI
            // thread; its reply is not read, and the activity finishes without waiting.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HTTPManager.getInstance().post(AntiTheftRegistrationService.UPDATE_DEVICE_DATA, new Gson().toJson(body));
                }
            }).start();
        }
        Toast.makeText(this, BFUtils.findStringById(this, R.string.pin_change_success), Toast.LENGTH_SHORT).show();
        finish();
    }
}
