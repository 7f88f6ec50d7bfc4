/*
 * Activity that checks the new password locally, then, off the UI thread, signs in to the tracker
 * with the stored email and the typed current password and asks for the change on the same User.
 * The stored password is replaced only when both calls succeed, and the result is shown as a
 * toast.
 */
package com.velratro.android.security.antitheft;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.comm.APIResponseStatus;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.util.BFUtils;

/**
 * Changes the tracker account password on the tracker server: the current password signs in and
 * the new one is sent in that session. The config keeps the new password only once the server
 * took it.
 */
public class ChangePasswordActivity extends K7Activity {
    private EditText mOldPassword;
    private EditText mNewPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_passsword);
        mOldPassword = (EditText) findViewById(R.id.change_password_old_password);
        mNewPassword = (EditText) findViewById(R.id.change_password_new_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_change_password_title, R.string.help_dlg_change_password_message);
    }

    public void onSavePasswordClicked(View view) {
        // The current password is not checked here; the server sign-in is what verifies it.
        String oldPassword = BFUtils.getStringFromEditText(mOldPassword);
        String newPassword = BFUtils.getStringFromEditText(mNewPassword);
        // 4 to 50 characters, as at registration.
        if (newPassword.length() < 4) {
            mNewPassword.setError(BFUtils.findStringById(this, R.string.product_reg_password_min_length_error));
            return;
        }
        if (newPassword.length() > 50) {
            mNewPassword.setError(BFUtils.findStringById(this, R.string.product_reg_password_max_length_error));
            return;
        }
        // The connectivity check comes after validation, so length errors show even offline.
        if (!BFUtils.isConnectedToInternet(this)) {
            Toast.makeText(this, BFUtils.findStringById(this, R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        new ChangePasswordTask().execute(oldPassword, newPassword);
    }

    private class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... passwords) {
            AntiTheftConfig config = AntiTheftConfig.load(ChangePasswordActivity.this);
            User user = User.getInstance();
            // Short-circuit: changePassword runs only after a LoginSuccess sign-in, and a failure
            // in either call returns false without touching the config.
            if (user.signIn(config.getEmail(), passwords[0]).getStatus() != APIResponseStatus.LoginSuccess
                    || !user.changePassword(passwords[1])) {
                return false;
            }
            config.setPassword(passwords[1]);
            config.save(ChangePasswordActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            Toast.makeText(ChangePasswordActivity.this, BFUtils.findStringById(ChangePasswordActivity.this,
                    changed ? R.string.password_change_success_message : R.string.password_change_failure_message),
                    Toast.LENGTH_SHORT).show();
            // On failure the screen stays open with the typed values, so the user can try again.
            if (changed) {
                finish();
            }
        }
    }
}
