/*
 * Keeps a toggle and its label in step with WebProtectionConfig. onResume reads the stored flag
 * and shows it with the listener detached, then reattaches the listener so that only later user
 * changes reach it. The listener refuses to switch on without an activated premium licence;
 * otherwise it stores the new state at once and updates the label.
 */
package com.velratro.android.security.web_protection;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.util.BFUtils;

/**
 * Web protection screen: its toggle turns web protection on and off in WebProtectionConfig, and
 * its label shows the current state. Turning it on needs a premium licence, as on the dashboard.
 */
public class WebProtectionActivity extends K7Activity {

    /**
     * Assigned in onCreate and used by onResume and showStatus, so it is set before either runs.
     */
    private CompoundButton mToggle;

    // Set only for the user's changes; onResume shows the stored state without it.
    private final CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only switching on needs the licence; switching off is stored even without one.
            if (isChecked && !RegistrationStatus.load(WebProtectionActivity.this).isPremiumActivated()) {
                Toast.makeText(WebProtectionActivity.this, R.string.update_to_premium_message, Toast.LENGTH_SHORT).show();
                // Turning the switch back off calls this listener again with false, which passes
                // the check, stores the disabled state and relabels the toggle.
                buttonView.setChecked(false);
                return;
            }
            WebProtectionConfig config = WebProtectionConfig.load(WebProtectionActivity.this);
            config.setEnabled(isChecked);
            // save commits synchronously, so the flag is written before the label changes.
            config.save(WebProtectionActivity.this);
            showStatus(isChecked);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_protection);
        changeDefaultFont((ViewGroup) findViewById(R.id.web_protection_root_view), BFUtils.getTypeFaceRobotoLight(this));
        mToggle = (CompoundButton) findViewById(R.id.web_protection_toggle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_web_protection_title, R.string.help_dlg_web_protection_message);
        boolean enabled = WebProtectionConfig.load(this).isEnabled();
        mToggle.setOnCheckedChangeListener(null);
        mToggle.setChecked(enabled);
        mToggle.setOnCheckedChangeListener(mListener);
        showStatus(enabled);
    }

    private void showStatus(boolean enabled) {
        // The label is the toggle's own text and follows the stored state passed in, not the
        // view's current checked state.
        mToggle.setText(enabled ? R.string.protection_enabled : R.string.protection_disabled);
    }
}
