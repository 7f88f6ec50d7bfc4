package com.velratro.android.security.antitheft.registration;

/**
 * State of this device's registration with the anti-theft tracker.
 */
public enum RegistrationStatus {
    Unregistered,
    SignedUp,
    Registered,
    RegistrationComplete
}
