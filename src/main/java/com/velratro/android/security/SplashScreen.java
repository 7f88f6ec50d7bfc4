package com.velratro.android.security;

import android.app.Activity;
import android.os.Bundle;

import com.velratro.android.security.util.BFUtils;

/**
 * Launcher: opens the screen the stored state calls for and closes.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BFUtils.loadMainActivity(this);
        finish();
    }
}
