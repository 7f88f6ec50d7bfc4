/*
 * Lets the user pick contacts, inbox SMS or both, packs them with the product key, email and a
 * timestamp into one JSON object, and posts it to K7Application.BACKUP through ApiCall. onCreate
 * shows the current contact and inbox counts and makes each row toggle its checkbox. doBackup
 * re-queries the same providers, fills the shared json field and hands it to ConditionCheck, which
 * starts the request only for a non-zero count. Callback receives the parsed reply, records
 * BackupTime on success, shows the server message and closes the activity.
 */
package com.velratro.android.security.BackupRestore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.util.BFUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backup extends K7Activity {
	/**
	 * json is created once per activity and reused by each doBackup, so a key set by an earlier
	 * attempt, such as backupLabel, stays in the request until a later put replaces it.
	 */
	JSONObject json = new JSONObject(), ContactAndSmsObject;
	private CheckBox contact, sms;
	JSONObject ContactObject,SMSObject;

	TextView noOfContacts, noOfSms;
	RegistrationStatus registrationStatus;
	/**
	 * Set by doBackup and read later by Callback, so the saved backup status carries the time the
	 * request was built, not the time the reply arrived.
	 */
	String BackupTime;

	LinearLayout contact_layout, sms_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);

		contact = (CheckBox) findViewById(R.id.contact);
		sms = (CheckBox) findViewById(R.id.sms);

		noOfContacts = (TextView) findViewById(R.id.noOfContacts);
		noOfSms = (TextView) findViewById(R.id.noOfSms);
		contact_layout = (LinearLayout) findViewById(R.id.contact_layout);
		sms_layout = (LinearLayout) findViewById(R.id.sms_layout);
		// Loaded once here; doBackup reads its email for every request it builds.
		registrationStatus = RegistrationStatus.load(this);

		// get Contacts

		Cursor contactsCursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		// The count is the number of rows the contacts provider returns; the cursor is closed
		// right after because only the count is needed.
		noOfContacts.setText(Integer.toString(contactsCursor.getCount()) + " "
				+ getResources().getString(R.string.backup_contacts));
		contactsCursor.close();

		// get SMS

		Uri uri = Uri.parse("content://sms/inbox");
		// Only the inbox URI is read, so sent messages are not counted, matching what BackupSms
		// later collects.
		Cursor smsCursor = getContentResolver().query(uri, null, null, null,
				null);
		noOfSms.setText(Integer.toString(smsCursor.getCount()) + " "
				+ getResources().getString(R.string.backup_sms));
		smsCursor.close();

		// Tapping anywhere on the row flips the checkbox; doBackup reads only the checkbox states.
		contact_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (contact.isChecked()) {
					contact.setChecked(false);
				} else {
					contact.setChecked(true);
				}
			}
		});

		sms_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sms.isChecked()) {
					sms.setChecked(false);
				} else {
					sms.setChecked(true);
				}

			}
		});
	}

	public void doBackup(View v) throws JSONException {

		// Both cursors are queried again so the counts sent and checked reflect the providers now,
		// not at onCreate; they stay open until the closes at the end of the method.
		Cursor contactsCursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor smsCursor = getContentResolver().query(uri, null, null, null,
				null);

		// get BackupTime
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BackupTime = sdf.format(new Date(System
				.currentTimeMillis()));

		// Cleared so a content object from an earlier run is not carried into this one.
		ContactObject = null;
		SMSObject= null;
		ContactAndSmsObject = null;

		// if user enable sms and disable conatct then whole backup should not
		// stored in server

		if (sms.isChecked() && !contact.isChecked()) {
			// SMS without contacts is refused outright: only this toast is shown and nothing is
			// built or sent.
			Toast.makeText(this,
					getResources().getString(R.string.help_dlg_backup_5line),
					Toast.LENGTH_SHORT).show();

		} else {

			Bundle bundle = getIntent().getExtras();

			// Without extras none of the identity fields are put, so the request carries only the
			// content keys plus whatever an earlier run left in json.
			if (bundle != null) {

				String userlabel = bundle.getString("UserLabel");
				if (userlabel.equals("")) {

					// A null product key is sent as the literal "Trial".
					json.put("ProductKey", BFUtils.getProductKey(this) != null ? BFUtils
							.getProductKey(this) : "Trial");
					json.put("email", registrationStatus.getEmail());
					json.put("last_backup_date", BackupTime);

				} else {
					json.put("backupLabel", userlabel);

					json.put("ProductKey", BFUtils.getProductKey(this) != null ? BFUtils
							.getProductKey(this) : "Trial");
					json.put("email", registrationStatus.getEmail());
					json.put("last_backup_date", BackupTime);
				}
			}

			Log.v("K7Activity", "******json ***** " + json);

			// These blocks overwrite each other's keys. With both boxes checked, type becomes "1",
			// then "0", then "2", and backupcontent ends as the combined object; with only
			// contacts checked it stays "1" with the contacts object.
			if (contact.isChecked()) {
				ContactObject = BackupContacts();
				json.put("type", "1");
				json.put("backupcontent", ContactObject);
				json.put("contactCount", contactsCursor.getCount());
				
			}

			if (sms.isChecked()) {
				SMSObject = BackupSms();
				json.put("type", "0");
				json.put("backupcontent", SMSObject);
				json.put("SMSCount", smsCursor.getCount());
			}

			// Runs last so its "2" and combined content replace what the two single-source blocks
			// wrote.
			if (contact.isChecked() && sms.isChecked()) {

				ContactAndSmsObject = BackupContactsAndSms();
				json.put("type", "2");
				json.put("backupcontent", ContactAndSmsObject);

				json.put("contactCount", contactsCursor.getCount());
				json.put("SMSCount", smsCursor.getCount());
				
			}

			if (!contact.isChecked() && !sms.isChecked()) {

				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.backup_toast_select_one), Toast.LENGTH_LONG).show();

			} else {
				// Each selected source calls ConditionCheck on its own. The SMS check is skipped when
				// both sources are non-empty, since the contacts check has already started the one
				// ApiCall for the json.
				if (contact.isChecked()) {
					
					ConditionCheck(contactsCursor.getCount(),getResources().getString(R.string.backup_toast_no_contacts));
				}

				// Worked case: 0 contacts and 12 messages gives a no-contacts toast from the first
				// check, then an ApiCall from this one; 30 contacts and 0 messages gives an
				// ApiCall from the first check and a no-SMS toast here.
				if (sms.isChecked() && (contactsCursor.getCount() == 0 || smsCursor.getCount() == 0)) {
						ConditionCheck(smsCursor.getCount(),getResources().getString(R.string.backup_toast_no_sms));
				}
			}
		}
		contactsCursor.close();
		smsCursor.close();
	}
	
	/**
	 * Starts one ApiCall with the shared json when count is non-zero, otherwise shows str.
	 * ApiCall.onPreExecute shows its dialog inside execute on this thread, so a BadTokenException
	 * from that dialog lands here and is dropped, as is an IllegalArgumentException.
	 */
	public void ConditionCheck(int count, String str){
		
		try {
			if (count != 0) {
				
				new ApiCall(Backup.this, new Callback(),
						json).execute(K7Application.BACKUP);

			} else {
				Toast.makeText(getApplicationContext(), str,
						Toast.LENGTH_SHORT).show();
			}
		} catch (IllegalArgumentException e) {
		} catch (WindowManager.BadTokenException e) {
		}
	}
	
	public class Callback implements OnTaskCompleted {

		@Override
		public void onTaskCompleted(JSONObject jsonObj) {
			// pDialog is static on ApiCall, so this checks the dialog the latest ApiCall created;
			// ApiCall has normally dismissed it before calling here.
			if (ApiCall.pDialog.isShowing())
				ApiCall.pDialog.dismiss();

			try {

				if (jsonObj.getString("status").equals("OK")) {

					// Only an "OK" status stores BackupTime as the backup status; any other
					// status, including ApiCall's fallback object, just shows the message.
					BFUtils.setBackupStatus(Backup.this, BackupTime);

					Toast.makeText(getApplicationContext(),
							jsonObj.getString("message"), Toast.LENGTH_SHORT)
							.show();

				} else {
					Toast.makeText(getApplicationContext(),
							jsonObj.getString("message"), Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Reached on success, failure and caught exceptions alike, so the activity closes
			// after every reply.
			finish();

		}

	}

	/**
	 * Walks the inbox cursor getCount times from the first row, turning each row's _id, address,
	 * body and type into one object. Example: three inbox messages give {"Sms":[three
	 * objects],"Contact":""}; an empty inbox skips the loop and returns an empty "Sms" array.
	 */
	private JSONObject BackupSms() {

		JSONArray smsArray = new JSONArray();

		Uri uri = Uri.parse("content://sms/inbox");
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {

				JSONObject smsJson = new JSONObject();

				String msgID = cursor.getString(
						cursor.getColumnIndexOrThrow("_id")).toString();
				String body = cursor.getString(
						cursor.getColumnIndexOrThrow("body")).toString();
				String number = cursor.getString(
						cursor.getColumnIndexOrThrow("address")).toString();
				String type = cursor.getString(
						cursor.getColumnIndexOrThrow("type")).toString();

				try {

					smsJson.put("SMSId", msgID);
					smsJson.put("SMSNumber", number);
					smsJson.put("SMSBody", body);
					smsJson.put("SMSType", type);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// Added even if a put above failed, so the array length equals the cursor count.
				smsArray.put(smsJson);

				// Advancing at the end of each pass keeps the cursor row in step with i.
				cursor.moveToNext();

			}
		}

		JSONObject json = new JSONObject();
		try {
			json.put("Sms", smsArray);
			// "Contact" is a string, not an array, so the object has the same two keys as the
			// result of BackupContacts.
			json.put("Contact", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();
		return json;
	}

	/**
	 * For each contact row it runs two more queries, on phone rows and on email rows filtered by
	 * CONTACT_ID equal to that id, so N contacts cost 2N+1 queries. Each contact becomes an object
	 * with ContactId, ContactName and PhoneNumbers and "Email(s)" arrays, empty when the contact
	 * has none. A JSONException from the puts inside the loop propagates to doBackup.
	 */
	private JSONObject BackupContacts() throws JSONException {

		// get Contacts

		JSONObject json = null;
		JSONArray contactArray = new JSONArray();

		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);

		if (cur.getCount() > 0) {

			while (cur.moveToNext()) {
				json = new JSONObject();
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				json.put("ContactId", id);
				json.put("ContactName", name);

				JSONArray jsonPhoneNumber = new JSONArray();
				JSONArray jsonEmailId = new JSONArray();

				// get Phone Numbers

				Cursor pCur = getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
				while (pCur.moveToNext()) {
					String phoneNo = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					jsonPhoneNumber.put(phoneNo);
				}
				pCur.close();
				json.put("PhoneNumbers", jsonPhoneNumber);

				// get Email Id's

				Cursor emailCur = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = ?", new String[] { id }, null);
				while (emailCur.moveToNext()) {
					// This would allow you get several email addresses
					// if the email addresses were stored in an array
					String email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					jsonEmailId.put(email);

				}
				emailCur.close();

				json.put("Email(s)", jsonEmailId);

				contactArray.put(json);

			}
		}
		cur.close();

		// json is reused as the wrapper; with no contacts the result is {"Contact":[],"Sms":""}.
		json = new JSONObject();
		try {
			json.put("Contact", contactArray);
			json.put("Sms", "");
		} catch (JSONException e) {
			e.printStackTrace();

		}

		return json;

	}

	/**
	 * Same contact listing as BackupContacts, used when both boxes are checked. Here "Sms" is the
	 * array of inbox messages that BackupSms builds.
	 */
	private JSONObject BackupContactsAndSms() throws JSONException {

		JSONObject json = null;
		JSONArray contactArray = new JSONArray();

		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		// Both are reassigned for each row before use, so no value carries from one contact to the
		// next.
		String email = null, phoneNo = null;

		if (cur.getCount() > 0) {

			while (cur.moveToNext()) {
				json = new JSONObject();
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				json.put("ContactId", id);
				json.put("ContactName", name);

				JSONArray jsonPhoneNumber = new JSONArray();
				JSONArray jsonEmailId = new JSONArray();

				// get Phone Numbers

				Cursor pCur = getApplicationContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = ?", new String[] { id }, null);
				while (pCur.moveToNext()) {
					phoneNo = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					jsonPhoneNumber.put(phoneNo);
				}
				pCur.close();
				json.put("PhoneNumbers", jsonPhoneNumber);

				// get Email Id's

				Cursor emailCur = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = ?", new String[] { id }, null);
				while (emailCur.moveToNext()) {
					// This would allow you get several email addresses
					// if the email addresses were stored in an array
					email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					jsonEmailId.put(email);

				}
				emailCur.close();

				json.put("Email(s)", jsonEmailId);

				contactArray.put(json);

			}
		}
		cur.close();

		// SMS content is sent as the inbox messages
		JSONArray smsArray = BackupSms().getJSONArray("Sms");

		// Here both keys hold arrays, for example {"Contact":[2 objects],"Sms":[5 objects]} for
		// two contacts and five inbox messages.
		json = new JSONObject();
		try {
			json.put("Contact", contactArray);
			json.put("Sms", smsArray);
		} catch (JSONException e) {
			e.printStackTrace();

		}

		return json;

	}
	
	
	@Override
	public void onK7LogoClicked(final View objButton)
	{
		Intent newIntent = new Intent(this, DashboardActivity.class);
		// REORDER_TO_FRONT brings an existing DashboardActivity in this task to the front instead
		// of creating another; this activity stays in the stack.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		startActivity(newIntent);
	}
	
	
	
	/**
	 * Filled by setHelpDialogTexts and read only when the help dialog is built.
	 */
	private String mHelpDialogTitle = "";
	private String mHelpDialogMessage = "";
	

	public void setHelpDialogTexts(String pTitle, String pMessage)
	{
		mHelpDialogTitle = pTitle;
		mHelpDialogMessage = pMessage;
	}
	
	
	private String getHelpDialogTitle()
	{
		return mHelpDialogTitle;
	}

	private String getHelpDialogMessage()
	{
		return mHelpDialogMessage;
	}
	@Override
	public void onHelpClicked(final View objButton)
	{
		// The message starts with a newline and puts a blank line between the two help lines; the
		// OK button has no listener, so it only dismisses.
		setHelpDialogTexts(getResources().getString(R.string.backup_backup), "\n" + getResources().getString(R.string.help_dlg_backup_page_1line) + "\n\n" + getResources().getString(R.string.help_dlg_backup_page_2line));
		new AlertDialog.Builder(this)
		.setTitle(getHelpDialogTitle())
		.setMessage(getHelpDialogMessage())
		.setPositiveButton(R.string.ok, null)
		.create().show();
		
	}

}
