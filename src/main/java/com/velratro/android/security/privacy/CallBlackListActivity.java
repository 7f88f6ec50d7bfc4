package com.velratro.android.security.privacy;

import com.velratro.android.security.R;

import java.util.List;

/**
 * Numbers whose calls are rejected while call filtering is in block-list mode.
 */
public class CallBlackListActivity extends PrivacyListActivity {
    public CallBlackListActivity() {
        super(R.string.CallBlackList, R.drawable.call_filter_icon,
                R.string.help_dlg_call_blocked_list_title, R.string.help_dlg_call_blocked_list_message);
    }

    @Override
    protected List<String> getNumbers(PrivacyConfig config) {
        return config.getCallBlackList();
    }
}
