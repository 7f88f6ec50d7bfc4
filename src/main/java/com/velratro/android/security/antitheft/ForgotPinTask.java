/*
 * AsyncTask for the forgot-PIN request. On the UI thread, onPreExecute marks the shared callable
 * InProgress and shows the spinner. doInBackground posts the account email and device id to the
 * tracker, and onPostExecute records Success or Failed and reports the result in the text view or
 * a toast.
 */
package com.velratro.android.security.antitheft;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.comm.APIResponse;
import com.velratro.android.security.antitheft.comm.APIResponseStatus;
import com.velratro.android.security.antitheft.registration.AntiTheftRegistrationService;
import com.velratro.android.security.network.HTTPManager;
import com.velratro.android.security.util.BFUtils;

import java.util.HashMap;

/**
 * Asks the tracker to mail the PIN to the account's email. The callable is InProgress from
 * execute() on, then Success or Failed. The spinner and the text view may be null; without a text
 * view the result is a toast.
 */
public class ForgotPinTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final ProgressBar mProgressBar;
    private final TextView mMessageView;
    private final ForgotPINTaskCallable mCallable;

    public ForgotPinTask(Context context, ProgressBar progressBar, TextView messageView, ForgotPINTaskCallable callable) {
        mContext = context;
        mProgressBar = progressBar;
        mMessageView = messageView;
        mCallable = callable;
    }

    @Override
    protected void onPreExecute() {
        // Set on the UI thread before the background work starts, so anything reading the callable
        // sees InProgress for the whole request.
        mCallable.setState(ForgotPINTaskCallable.State.InProgress);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AntiTheftConfig config = AntiTheftConfig.load(mContext);
        HashMap<String, String> body = new HashMap<>();
        body.put("EmailId", config.getEmail());
        body.put("deviceid", config.getDeviceId());
        HTTPManager.Response response = HTTPManager.getInstance().post(AntiTheftRegistrationService.FORGOT_PIN_PATH,
                new Gson().toJson(body));
        // Any status other than ForgotPINSuccess counts as a failure.
        return APIResponse.of(response).getStatus() == APIResponseStatus.ForgotPINSuccess;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // The callable leaves InProgress only here, so it stays InProgress if the task is
        // cancelled, since a cancelled AsyncTask skips onPostExecute.
        mCallable.setState(sent ? ForgotPINTaskCallable.State.Success : ForgotPINTaskCallable.State.Failed);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // Every failure shows the same server-not-found text, whatever the status was.
        String message = BFUtils.findStringById(mContext, sent ? R.string.pin_sent_to_mail_id : R.string.pin_server_not_found);
        if (mMessageView != null) {
            mMessageView.setText(message);
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }
}
