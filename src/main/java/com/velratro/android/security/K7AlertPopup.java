/*
 * Activity with a fixed anti-theft message. Its OK button starts the admin request through
 * BFUtils.enableAdminMode and its close button only leaves; either way the activity finishes.
 */
package com.velratro.android.security;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velratro.android.security.util.BFUtils;

/**
 * Shown once to a premium user: asks to make the app a device administrator, which anti-theft
 * needs.
 */
public class K7AlertPopup extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_alert);
        ((TextView) findViewById(R.id.popup_title)).setText(R.string.anti_theft);
        ((TextView) findViewById(R.id.popup_message_text)).setText(R.string.DeviceAdminRequiredMessage);
        ((TextView) findViewById(R.id.popup_ok_button)).setText(R.string.allow_admin_dialog);
        findViewById(R.id.popup_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started first, and finish then removes this prompt from the back
                // stack.
                BFUtils.enableAdminMode(K7AlertPopup.this);
                finish();
            }
        });
        findViewById(R.id.popup_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining changes no setting; the prompt just closes.
                finish();
            }
        });
    }
}
