package com.velratro.android.security.privacy;

import com.velratro.android.security.R;

import java.util.List;

/**
 * The only numbers whose calls get through while call filtering is in allow-list mode.
 */
public class CallWhiteListActivity extends PrivacyListActivity {
    public CallWhiteListActivity() {
        super(R.string.CallWhiteList, R.drawable.call_filter_icon,
                R.string.help_dlg_call_allowed_list_title, R.string.help_dlg_call_allowed_list_message);
    }

    @Override
    protected List<String> getNumbers(PrivacyConfig config) {
        return config.getCallWhiteList();
    }
}
