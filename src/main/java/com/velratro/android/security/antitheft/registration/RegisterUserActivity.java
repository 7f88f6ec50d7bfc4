package com.velratro.android.security.antitheft.registration;

import android.app.Activity;
import android.os.Bundle;

import com.velratro.android.security.R;

/**
 * The tracker user registration screen.
 */
public class RegisterUserActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_user);
    }
}
