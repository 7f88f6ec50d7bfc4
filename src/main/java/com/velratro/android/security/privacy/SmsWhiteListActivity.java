/*
 * Screen for the SMS allow list: passes its title, icon and help texts to PrivacyListActivity and
 * picks getSmsWhiteList from the loaded PrivacyConfig as the list to show and change.
 */
package com.velratro.android.security.privacy;

import com.velratro.android.security.R;

import java.util.List;

/**
 * Numbers on the SMS allow list.
 */
public class SmsWhiteListActivity extends PrivacyListActivity {
    public SmsWhiteListActivity() {
        super(R.string.SMSWhiteList, R.drawable.sms_filter_icon,
                R.string.help_dlg_sms_allowed_list_title, R.string.help_dlg_sms_allowed_list_message);
    }

    @Override
    protected List<String> getNumbers(PrivacyConfig config) {
        return config.getSmsWhiteList();
    }
}
