package com.velratro.android.security.antitheft.registration;

import android.app.Activity;

/**
 * The tracker user registration screen, as ApiHelper's overloads name it. Nothing opens it.
 */
public class RegisterUserActivity extends Activity {
}
