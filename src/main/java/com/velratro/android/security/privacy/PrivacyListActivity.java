/*
 * Shows one editable list of phone numbers and keeps it stored. onCreate gets the list through
 * loadNumbers, which subclasses feed by overriding getNumbers (or replace together with
 * saveNumbers), and hands it to NumberListAdapter. Numbers come from the text field or from the
 * contact picker, which goes through the permission request and onActivityResult; both paths end
 * in addNumber. Each add or row delete changes mNumbers in place, then calls saveNumbers and
 * refreshes the adapter, so the list object stays the one the adapter reads.
 */
package com.velratro.android.security.privacy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.util.ApiHelper;
import com.velratro.android.security.util.BFUtils;

import java.util.List;

/**
 * Base of the four number-list screens and of the trusted-numbers screen. Shows one list (kept in
 * PrivacyConfig unless loadNumbers and saveNumbers are overridden), adds a typed number or one
 * picked from the contacts, and removes a number with its row's delete button.
 */
public abstract class PrivacyListActivity extends K7Activity {
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult match, so results for any
     * other code are ignored.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 1003;
    private static final int PICK_CONTACT_REQUEST = 1004;

    private final int mTitleResId;
    private final int mIconResId;
    private final int mHelpTitleResId;
    private final int mHelpMessageResId;
    /**
     * Toast text for a number already on the list; the four-argument constructor passes
     * R.string.number_already_added.
     */
    private final int mDuplicateResId;
    private final boolean mStyled;
    /**
     * Set only by the default loadNumbers; the default saveNumbers writes this object, so
     * loadNumbers must have run first.
     */
    private PrivacyConfig mPrivacyConfig;
    /**
     * The adapter reads this list directly, so it must be set before the adapter is created.
     */
    private List<String> mNumbers;
    private NumberListAdapter mAdapter;
    private EditText mNumberInput;

    protected PrivacyListActivity(int titleResId, int iconResId, int helpTitleResId, int helpMessageResId) {
        this(titleResId, iconResId, helpTitleResId, helpMessageResId, R.string.number_already_added, true);
    }

    /**
     * styled: Roboto fonts, the empty-list cell, row backgrounds, and asking for READ_CONTACTS
     * before the contact picker. The trusted-numbers screen is not styled (its opener asks for it).
     */
    protected PrivacyListActivity(int titleResId, int iconResId, int helpTitleResId, int helpMessageResId,
                                  int duplicateResId, boolean styled) {
        mTitleResId = titleResId;
        mIconResId = iconResId;
        mHelpTitleResId = helpTitleResId;
        mHelpMessageResId = helpMessageResId;
        mDuplicateResId = duplicateResId;
        mStyled = styled;
    }

    /**
     * The list of the config that this screen keeps (not called when loadNumbers is overridden).
     */
    protected List<String> getNumbers(PrivacyConfig config) {
        return null;
    }

    /**
     * Loads the list this screen shows and changes.
     */
    protected List<String> loadNumbers() {
        // The config is kept in a field so saveNumbers can write back the same object the list
        // came from.
        mPrivacyConfig = PrivacyConfig.load(this);
        return getNumbers(mPrivacyConfig);
    }

    /**
     * Stores the list after a number was added or removed.
     */
    protected void saveNumbers(List<String> numbers) {
        // The argument is not read here; the config object kept by loadNumbers is saved as a
        // whole.
        mPrivacyConfig.save(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_filter_list);
        TextView title = (TextView) findViewById(R.id.privacy_list_title);
        title.setText(mTitleResId);
        ((ImageView) findViewById(R.id.privacy_list_icon)).setImageResource(mIconResId);
        mNumberInput = (EditText) findViewById(R.id.privacy_phone_no_to_filter);
        // Loaded before the adapter is built below, since every adapter method reads mNumbers.
        mNumbers = loadNumbers();
        ListView listView = (ListView) findViewById(R.id.phone_filter_list_view);

        // Unstyled screens keep the layout's fonts, get no empty-list cell and, in getView, no row
        // backgrounds.
        if (mStyled) {
            changeDefaultFont((ViewGroup) findViewById(R.id.filter_list_root_view), BFUtils.getTypeFaceRobotoLight(this));
            title.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(this));
            addEmptyCell(listView, R.string.no_phone_number_in_filter);
        }
        mAdapter = new NumberListAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setHelpDialogTexts(mHelpTitleResId, mHelpMessageResId);
    }

    // android:onClick of the add button next to the number field.
    public void onAddClicked(View view) {
        // The field is cleared only when addNumber accepted the number; an empty or duplicate
        // entry leaves the typed text in place.
        if (addNumber(mNumberInput.getText().toString()))
            mNumberInput.setText("");
    }

    // android:onClick of the address-book button. The contacts permission is asked for first.
    public void onAddFromContactsClicked(View view) {
        // The check applies only to styled screens where BFUtils.isAtleastM() holds; an unstyled
        // screen goes straight to the picker.
        if (mStyled && BFUtils.isAtleastM() && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog explains first and Grant sends the request,
            // while Cancel does nothing; otherwise the request goes out at once.
            if (ApiHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.need_permission);
                builder.setMessage(R.string.perm_contact);
                builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestContactsPermission();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                requestContactsPermission();
            }
            // The picker is not opened here; after a grant, onRequestPermissionsResult opens it.
            return;
        }
        pickContact();
    }

    private void requestContactsPermission() {
        ApiHelper.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
    }

    private void pickContact() {
        // Picking from the phone-number table returns the URI of one number row, which
        // onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CONTACTS_PERMISSION_REQUEST)
            return;
        // An empty grantResults, as when the request is interrupted, counts as a refusal and shows
        // the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickContact();
        else
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored without a toast.
        if (requestCode != PICK_CONTACT_REQUEST || resultCode != Activity.RESULT_OK || data == null)
            return;
        String number = null;
        // Only the NUMBER column of the first row is read; a null cursor or an empty result leaves
        // number null.
        Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                number = cursor.getString(0);
            cursor.close();
        }
        if (number == null)
            Toast.makeText(this, R.string.no_phone_found, Toast.LENGTH_SHORT).show();
        else
            addNumber(number);
    }

    /**
     * Adds the number unless it is empty or already on the list (by PhoneNumberUtils.compare).
     */
    private boolean addNumber(String number) {
        // Trimmed first, so "  12345 " is stored as "12345" and a blank entry counts as empty.
        number = number.trim();
        if (number.length() == 0) {
            Toast.makeText(this, R.string.no_phone_found, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A duplicate shows mDuplicateResId and leaves the list and storage unchanged.
        if (BFUtils.phoneNumberInList(number, mNumbers)) {
            Toast.makeText(this, mDuplicateResId, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Appended to the shared list, stored, then the adapter is told so the new row appears
        // last.
        mNumbers.add(number);
        saveNumbers(mNumbers);
        mAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Display name of the contact with this number, or null when there is none or the contacts
     * permission is not granted.
     */
    public static String getContactName(Context context, String number) {
        if (TextUtils.isEmpty(number) || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;
        // Uri.encode keeps characters such as '+' or '#' from breaking the path of the PhoneLookup
        // filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
            return null;
        // Only the first match's display name is used; the cursor is closed before returning.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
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
            // The position serves as the id, so ids shift after a delete.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.phone_filter_list_item, parent, false);
            final String number = mNumbers.get(position);
            // Position 0 is tested first, so a single row gets the top background; three rows get
            // top, middle and bottom.
            if (mStyled)
                convertView.setBackgroundResource(position == 0 ? R.drawable.phone_filter_list_cell_bg_top
                        : position == getCount() - 1 ? R.drawable.phone_filter_list_cell_bg_bottom
                        : R.drawable.phone_filter_list_cell_bg);
            // Looked up again on every bind; null (no match or no contacts grant) shows as an
            // empty name.
            String name = getContactName(PrivacyListActivity.this, number);
            ((TextView) convertView.findViewById(R.id.phone_filter_list_item_contact_name)).setText(name == null ? "" : name);
            ((TextView) convertView.findViewById(R.id.phone_filter_list_item_phone_number)).setText(number);
            // A new listener on each bind makes a recycled row delete the number it now shows, not
            // the one it showed before.
            convertView.findViewById(R.id.phone_filter_list_item_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) drops the first equal string; after the refresh getView
                    // assigns backgrounds again, so the new last row gets the bottom one.
                    mNumbers.remove(number);
                    saveNumbers(mNumbers);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
