package com.velratro.android.security.antitheft;

import java.util.concurrent.Callable;

/**
 * State of the last forgot-PIN request of one screen, set by ForgotPinTask.
 */
public class ForgotPINTaskCallable implements Callable<ForgotPINTaskCallable.State> {

    public enum State {
        InProgress,
        Success,
        Failed
    }

    // No request has succeeded yet, so one may be sent.
    private volatile State mState = State.Failed;

    @Override
    public State call() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }
}
