package com.velratro.android.security.antitheft.comm;

/**
 * The "status" a tracker server reply carries. Every request has its success status; a refusal
 * is Failed.
 */
public enum APIResponseStatus {
    DeviceRegistrationSuccess,
    LoginSuccess,
    ForgotPINSuccess,
    ForgotPasswordSuccess,
    PasswordChangeSuccess,
    Failed
}
