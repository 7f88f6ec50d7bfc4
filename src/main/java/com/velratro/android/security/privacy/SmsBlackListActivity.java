/*
 * Screen for the SMS block list: passes its title, icon and help texts to PrivacyListActivity and
 * picks getSmsBlackList from the loaded PrivacyConfig as the list to show and change.
 */
package com.velratro.android.security.privacy;

import com.velratro.android.security.R;

import java.util.List;

/**
 * Numbers on the SMS block list.
 */
public class SmsBlackListActivity extends PrivacyListActivity {
    public SmsBlackListActivity() {
        super(R.string.SMSBlackList, R.drawable.sms_filter_icon,
                R.string.help_dlg_sms_blocked_list_title, R.string.help_dlg_sms_blocked_list_message);
    }

    @Override
    protected List<String> getNumbers(PrivacyConfig config) {
        return config.getSmsBlackList();
    }
}
