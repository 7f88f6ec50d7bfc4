/*
 * Builds its list in onResume rather than in onCreate. The stored history is read from
 * PrivacyConfig and reversed, then handed to an ArrayAdapter. Its getView fills each row's caller
 * and time views and looks up a contact name for each row through
 * PrivacyListActivity.getContactName.
 */
package com.velratro.android.security.privacy;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists the calls the screening service blocked, newest first: caller (contact name when known)
 * and time.
 */
public class BlockedHistoryActivity extends K7Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_history_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_blocked_list_title, R.string.help_dlg_blocked_list_message);
        // Re-read on every resume, so calls blocked while the screen was hidden show up.
        List<PrivacyConfig.BlockedCall> calls = PrivacyConfig.getBlockedCalls(this);
        // getBlockedCalls parses a new list from preferences on each call, so reversing it in
        // place turns oldest-first into newest-first without changing what is stored.
        Collections.reverse(calls);
        // Built once per resume and shared by every row's getView.
        final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        ListView listView = (ListView) findViewById(R.id.blocked_history_list);
        listView.setAdapter(new ArrayAdapter<PrivacyConfig.BlockedCall>(this, R.layout.blocked_history_list_item, calls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; only a missing row is inflated, and it is not
                // attached to the list.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.blocked_history_list_item, parent, false);
                PrivacyConfig.BlockedCall call = getItem(position);
                // The contact lookup runs every time a row is bound, even for a withheld number,
                // whose looked-up name is then ignored.
                String name = PrivacyListActivity.getContactName(getContext(), call.number);
                // A withheld number is shown as "blocked call".
                String caller = call.number.length() == 0 ? getString(R.string.blocked_call)
                        : name == null ? call.number : name + " (" + call.number + ")";
                ((TextView) convertView.findViewById(R.id.blocked_item_name)).setText(caller);
                ((TextView) convertView.findViewById(R.id.blocked_item_time)).setText(format.format(new Date(call.time)));
                return convertView;
            }
        });
    }
}
