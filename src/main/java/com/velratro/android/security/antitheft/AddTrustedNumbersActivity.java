package com.velratro.android.security.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.privacy.PrivacyListActivity;
import com.velratro.android.security.util.BFUtils;

import java.util.List;

/**
 * The trusted numbers, the only senders whose SMS commands are accepted. A number is typed or
 * picked from the contacts (READ_CONTACTS is granted before this screen opens) and removed with
 * its row's delete button; each change is saved in AntiTheftConfig at once.
 */
public class AddTrustedNumbersActivity extends K7Activity {
    private static final int PICK_CONTACT_REQUEST = 1005;

    private AntiTheftConfig mConfig;
    private List<String> mNumbers;
    private NumberListAdapter mAdapter;
    private EditText mNumberInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_filter_list);
        ((TextView) findViewById(R.id.privacy_list_title)).setText(R.string.trusted_numbers);
        ((ImageView) findViewById(R.id.privacy_list_icon)).setImageResource(R.drawable.whitelist_icon);
        mNumberInput = (EditText) findViewById(R.id.privacy_phone_no_to_filter);
        mConfig = AntiTheftConfig.load(this);
        mNumbers = mConfig.getTrustedNumbers();
        mAdapter = new NumberListAdapter();
        ((ListView) findViewById(R.id.phone_filter_list_view)).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(R.string.help_dlg_trusted_number_title, R.string.help_dlg_trusted_number_message);
    }

    // android:onClick of the add button next to the number field.
    public void onAddClicked(View view) {
        if (addNumber(BFUtils.getStringFromEditText(mNumberInput))) {
            mNumberInput.setText("");
        }
    }

    // android:onClick of the address-book button.
    public void onAddFromContactsClicked(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        String number = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        addNumber(number);
    }

    // Adds the number unless it is empty or already trusted (PhoneNumberUtils.compare).
    private boolean addNumber(String number) {
        number = number.trim();
        if (number.length() == 0) {
            Toast.makeText(this, R.string.no_phone_found, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (BFUtils.phoneNumberInList(number, mNumbers)) {
            Toast.makeText(this, R.string.anti_theft_trusted_number_already_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        mNumbers.add(number);
        save();
        return true;
    }

    private void save() {
        mConfig.setTrustedNumbers(mNumbers);
        mConfig.save(this);
        mAdapter.notifyDataSetChanged();
    }

    private class NumberListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return mNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.phone_filter_list_item, parent, false);
            }
            final String number = mNumbers.get(position);
            String name = PrivacyListActivity.getContactName(AddTrustedNumbersActivity.this, number);
            ((TextView) convertView.findViewById(R.id.phone_filter_list_item_contact_name)).setText(name == null ? "" : name);
            ((TextView) convertView.findViewById(R.id.phone_filter_list_item_phone_number)).setText(number);
            convertView.findViewById(R.id.phone_filter_list_item_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNumbers.remove(number);
                    save();
                }
            });
            return convertView;
        }
    }
}
