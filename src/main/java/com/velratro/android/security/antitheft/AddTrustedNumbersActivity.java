package com.velratro.android.security.antitheft;

import com.velratro.android.security.R;
import com.velratro.android.security.privacy.PrivacyListActivity;

import java.util.List;

/**
 * The trusted numbers, the only senders whose SMS commands are accepted. A number is typed or
 * picked from the contacts (READ_CONTACTS is granted before this screen opens) and removed with
 * its row's delete button; each change is saved in AntiTheftConfig at once.
 */
public class AddTrustedNumbersActivity extends PrivacyListActivity {
    private AntiTheftConfig mConfig;

    public AddTrustedNumbersActivity() {
        super(R.string.trusted_numbers, R.drawable.whitelist_icon, R.string.help_dlg_trusted_number_title,
                R.string.help_dlg_trusted_number_message, R.string.anti_theft_trusted_number_already_exists, false);
    }

    @Override
    protected List<String> loadNumbers() {
        mConfig = AntiTheftConfig.load(this);
        return mConfig.getTrustedNumbers();
    }

    @Override
    protected void saveNumbers(List<String> numbers) {
        mConfig.setTrustedNumbers(numbers);
        mConfig.save(this);
    }
}
