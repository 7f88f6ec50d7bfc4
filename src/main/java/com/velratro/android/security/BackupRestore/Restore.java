/*
 * Restores contacts and inbox SMS from a backup fetched through ApiCall, after showing the
 * device's current counts of both. onCreate fills the count labels and makes each row layout
 * toggle its checkbox. doRestore builds a request in the shared json field from the product key,
 * account email and the optional backup label passed in the launching intent, and sets a type code
 * from the checkboxes. Callback then merges the inbox with the backed-up messages, rewrites the
 * inbox, adds contacts that are not already present, stores result texts through BFUtils and
 * closes the activity.
 */
package com.velratro.android.security.BackupRestore;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restore extends K7Activity {

	private CheckBox contact;

	private CheckBox sms;

	TextView restoreContacts;
	LinearLayout contact_layout;
	LinearLayout sms_layout;

	TextView restoreSms;
	
	Context context;
	RegistrationStatus registrationStatus;
	
	
	/**
	 * Reset for each backed-up contact and passed to updateContact; they stay empty when the
	 * backup has no phone number or email for that contact.
	 */
	String jsoncntNumber = "";
	String jsoncntEmail = "";
	
	/**
	 * Kept across calls, so keys from an earlier doRestore on the same instance stay in the
	 * request unless they are overwritten; for example, backupLabel remains once it has been set.
	 */
	JSONObject json = new JSONObject();
	
	/**
	 * A TreeSet orders and de-duplicates by SMS.compareTo, which compares the first constructor
	 * argument as a string, then the number and body. Two messages with the same id, number and
	 * body count as one, and ordering is textual, so "10" sorts before "9".
	 */
	Set<SMS> SMSRestore = new TreeSet<SMS>();
	

    private String mHelpDialogTitle = "";
    private String mHelpDialogMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);
		contact = (CheckBox) findViewById(R.id.contact);
		sms = (CheckBox) findViewById(R.id.sms);

		restoreContacts = (TextView) findViewById(R.id.restoreContacts);
		restoreSms = (TextView) findViewById(R.id.restoreSms);

		contact_layout = (LinearLayout) findViewById(R.id.contact_layout);
		sms_layout = (LinearLayout) findViewById(R.id.sms_layout);
		


		registrationStatus = RegistrationStatus.load(this);
		
		context = this;
		// for contacts count

		ContentResolver cr = this.getContentResolver();
		// A null projection and selection count every row under Contacts.CONTENT_URI, and that
		// count is shown in front of the backup_contacts label.
		Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, null);

		restoreContacts.setText(Integer.toString(contactsCursor.getCount())+" "+getResources().getString(R.string.backup_contacts));
		contactsCursor.close();

		// for messages count
		Uri uriSms = Uri.parse("content://sms/inbox");
		// Only the inbox is counted, so sent messages do not appear in this number.
		Cursor smsCursor = cr.query(uriSms, null, null, null, null);

		restoreSms.setText(Integer.toString(smsCursor.getCount())+" "+getResources().getString(R.string.backup_sms));
		smsCursor.close();

		// Tapping anywhere in the row flips the checkbox; the SMS row below works the same way.
		contact_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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

	/**
	 * Takes a View so it can serve as a click handler. A JSONException from the type puts below is
	 * passed on to the caller.
	 */
	public void doRestore(View view) throws JSONException {
		// Selecting SMS without contacts only shows the help_dlg_backup_5line toast and sends
		// nothing. In the else branch, SMS is therefore always paired with contacts.
		if(sms.isChecked() && !contact.isChecked()){
			Toast.makeText(this, getResources().getString(R.string.help_dlg_backup_5line),
					Toast.LENGTH_SHORT).show();
		} else {
			Bundle extras = getIntent().getExtras();
			String restoreFile = "";
			// Without intent extras nothing happens at all, not even the select-one toast.
			if (extras != null) {
				restoreFile = extras.getString("RestoreFile");
				try {
					String productKey = "";
					// backupLabel is sent only for a non-null, non-empty RestoreFile; otherwise
					// the request carries just the product key and email.
					if(restoreFile!=null&&!restoreFile.equals("")) {
						if(BFUtils.getProductKey(this)!=null){
							productKey = BFUtils.getProductKey(this);
						}
						else{
							// "Trial" stands in whenever BFUtils.getProductKey returns null.
							productKey = "Trial";
						}
						json.put("ProductKey", productKey);
						json.put("backupLabel", restoreFile);
						json.put("email", registrationStatus.getEmail());
					}
					else {
						if(BFUtils.getProductKey(this)!=null){
							productKey = BFUtils.getProductKey(this);
						}
						else{
							productKey = "Trial";
						}
						json.put("ProductKey", productKey);
						json.put("email", registrationStatus.getEmail());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Contacts alone gives type "1". With both boxes ticked, "0" is written first and
				// then replaced by "2".
				if (contact.isChecked()) {
					json.put("type", "1");
				}
				if (sms.isChecked()) {
					json.put("type", "0");
				}
				if (contact.isChecked() && sms.isChecked()) {
					json.put("type", "2");
				}
				if (!contact.isChecked() && !sms.isChecked()) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.backup_toast_select_one),
							Toast.LENGTH_LONG).show();
				} else {
					// The Callback instance is handed to ApiCall to receive the response for the
					// RESTORE request.
					new ApiCall(Restore.this, new Callback(), json)
					.execute(K7Application.RESTORE);
				}
			}
		}
	}

	/**
	 * Inner class, so it reads this activity's checkboxes and SMSRestore and calls its helpers
	 * directly.
	 */
	public class Callback implements OnTaskCompleted {

		@Override
		public void onTaskCompleted(JSONObject result) {
			String restoreStatus = " ";
			
			//Clear the restoring SMS every time
			SMSRestore.clear();
			//Get existing SMS
			getSMSDetails();
			
			JSONObject final_result = null;
			try {
				// Round-trips the result through its string form. A null result throws
				// NullPointerException here, which is caught below while final_result is still
				// null, so nothing is restored or recorded.
				result = new JSONObject(result.toString());
				restoreStatus = result.getString("status");
				// Any status other than "Not-OK" counts as success. A missing status key throws
				// JSONException and skips straight to finish.
				if (restoreStatus.equals("Not-OK")) {
					Toast.makeText(getApplicationContext(), result.getString("message"),
							Toast.LENGTH_SHORT).show();
				} else {
					final_result = result.getJSONObject("message");
					
					JSONObject backupcontent = final_result.getJSONObject("backupcontent");
					

					// optJSONArray gives null when "Sms" is absent; the loop condition guards
					// against that, so only the existing inbox messages are rewritten.
					JSONArray getjsonSMS = backupcontent.optJSONArray("Sms");
					for (int i = 0; getjsonSMS != null && i < getjsonSMS.length(); i++) {
				        JSONObject jsonobject = getjsonSMS.getJSONObject(i);
				        String id = jsonobject.optString("SMSId").toString();
				        String body = jsonobject.optString("SMSBody").toString();
				        String smstype = jsonobject.optString("SMSType").toString();
				        String number = jsonobject.optString("SMSNumber").toString();
				        SMS smscnt = new SMS(id,number,body);
				        // If a backup message equals one already read from the inbox in id, number
				        // and body, TreeSet.add keeps the earlier entry and drops this one.
				        SMSRestore.add(smscnt);
				    }
					// Runs after both the inbox read and the backup merge, so every message is
					// held in SMSRestore before the inbox is emptied.
					DeleteAllSMS();
					// A single ContentValues is reused; each put overwrites address and body, so
					// each insert carries only the current message's two columns. Ids are not
					// inserted.
					ContentValues values = new ContentValues();
					for (SMS s : SMSRestore) {
					    values.put("address", s.getNumber());
					    values.put("body", s.getBody());
					    getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
					}
					
					JSONArray JSONcontact = backupcontent.optJSONArray("Contact");
					// When "Contact" is absent, length() on null throws NullPointerException. The
					// catch below still calls DisplayCount because final_result is set, and the
					// SMS rewrite above stays in place.
					for (int i = 0; i < JSONcontact.length(); i++) {
						jsoncntNumber= "";
						jsoncntEmail = "";
				        JSONObject contactobject = JSONcontact.getJSONObject(i);
				        String contactid = contactobject.optString("ContactId").toString();
				        String contactname = contactobject.optString("ContactName").toString();
				        // Only the first phone number and the first email of each contact are
				        // restored.
				        JSONArray phonejson = contactobject.optJSONArray("PhoneNumbers");
				        JSONArray emailjson = contactobject.optJSONArray("Email(s)");
				        // optJSONArray returns null when the key is absent; such a contact is
				        // restored without that field, as with an empty list.
				        if(phonejson!=null && phonejson.length()!=0){
				        	jsoncntNumber = phonejson.getString(0);
				        }
				        if(emailjson!=null && emailjson.length()!=0){
				        	jsoncntEmail = emailjson.getString(0);
				        }
				        updateContact(contactname,jsoncntNumber,jsoncntEmail);
					}
					DisplayCount(final_result);
				}

			} catch (JSONException e) {
				// Counts are recorded only if the failure came after "message" was read; earlier
				// failures record nothing.
				if (final_result != null)
					DisplayCount(final_result);
				e.printStackTrace();

			} catch (NullPointerException e) {
				if (final_result != null)
					DisplayCount(final_result);
				e.printStackTrace();
			}
			
			// Reached on every path, including "Not-OK" and caught exceptions.
			finish();

		}

	}

	/**
	 * The outcome depends on the checkboxes. With both ticked and contactCount "12", the first
	 * block sets "12 Contacts" and "Nil"; the second sets contacts to "Nil" and writes the SMS
	 * count; the third sets "12 Contacts" again and SMS to "N/A with 4.4+ devices ".
	 */
	private void DisplayCount(JSONObject final_result) {
		// optString yields an empty string when last_backup_date is absent.
		BFUtils.setBackupDate(this,final_result.optString("last_backup_date"));
		if (contact.isChecked()) {

			if(final_result.optString("contactCount").equals("")){
				BFUtils.setBackupContacts(this,"No Contacts available to get restored");
			}
			else{
				BFUtils.setBackupContacts(this,final_result.optString("contactCount")+" Contacts");
				
			}
			BFUtils.setBackupSms(this,"Nil");
		}
		if (sms.isChecked()) {
			BFUtils.setBackupContacts(this,"Nil");
			
			if(final_result.optString("SMSCount").equals("")){
				BFUtils.setBackupSms(this,"No SMS available to get restored");
			}
			else{
				BFUtils.setBackupSms(this,final_result.optString("SMSCount")+" SMS");
				
			}
		}
		if (contact.isChecked() && sms.isChecked()) {
			if(final_result.optString("contactCount").equals("")){
				BFUtils.setBackupContacts(this,"No Contacts available to get restored");
			}
			else{
				BFUtils.setBackupContacts(this,final_result.optString("contactCount")+" Contacts");
				
			}
			BFUtils.setBackupSms(this,"N/A with 4.4+ devices ");

		}
		// Shown whenever this method runs, whatever the counts were.
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.restore_toast_success),
				Toast.LENGTH_SHORT).show();
	}

	private int DeleteAllSMS(){
		Uri uriSMSURI = Uri.parse("content://sms/inbox");
		Cursor cur = getContentResolver().query(uriSMSURI, null,null, null,null);
		int i = 0;
		while (cur.moveToNext()) {
		    try {
		        String pid = cur.getString(0);
		        String uriStr = "content://sms/"+pid;
		        i = getContentResolver().delete(Uri.parse(uriStr), null, null);
		    }
		    catch (Exception e) {}
		}
		cur.close();
		return i;
	}
	
	
	/**
	 * Scans every contact. For each one whose display name equals contactName, it reads that
	 * contact's phone rows and stops as soon as one equals contactNumber exactly. Example: an
	 * existing "Ann" with "123" means a backup "Ann"/"123" adds nothing, while "Ann"/"456" creates
	 * a second "Ann".
	 */
	private void updateContact(String contactName, String contactNumber,String contactEmail) {
		
	     boolean flag = false;
		 ContentResolver resContacts = this.getContentResolver();
		 Cursor cursor = resContacts.query(ContactsContract.Contacts.CONTENT_URI,null, null, null,null);
		 // With no contacts on the device, each backed-up contact is created without any
		 // comparison.
		 if(cursor.getCount() == 0 ){
		 	 createContact(contactName,contactNumber,contactEmail);	
		 }
		 else if(cursor.getCount() > 0 ){
			 for(int i=0;i<cursor.getCount();i++){
				 cursor.moveToNext();
				 String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				 
				 if(contactName.equals(name)){
					 String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));			 
					 
					 Cursor phones = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{contactId}, null);
					 for(int j=0;j<phones.getCount();j++){
						 phones.moveToNext();
						 String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						 if(contactNumber.equals(number)){
							 flag = true;
							 break;
						 }
					 }
					 phones.close();
				 }
				 if(flag==true){
					 break;
				 }
				 // Creation happens only once the last row has been checked without a match,
				 // because a match breaks out first.
				 if((i+1) == cursor.getCount()){
					 createContact(contactName,contactNumber,contactEmail);
				 }
					
			 }
			 
		 } else {
			 Toast.makeText(getApplicationContext(), "No Contacts right now..",Toast.LENGTH_SHORT).show();
		 }
		 cursor.close();
	}

	// Creating a contact in contacts database
	private void createContact(String Name, String Number, String email) {

		// Operation 0 inserts a raw contact with null account type and name. Each later data row
		// uses withValueBackReference to index 0 to take that raw contact's id.
		ArrayList <ContentProviderOperation> ops =  new ArrayList < ContentProviderOperation > ();
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (Name != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, Name).build());
		}
		// The checks are against null only, so an empty number or email from the backup still
		// produces a data row with an empty value.
		if (Number != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
		}
		try {
			// A failure is logged and reported to the user in a toast with the exception message.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds each inbox row to SMSRestore using its _id as the key, so these ids are compared as
	 * strings with the backup's SMSId values.
	 */
	private void getSMSDetails(){
		Uri uriSms = Uri.parse("content://sms/inbox");
		Cursor cursorSms = this.getContentResolver().query(uriSms, null, null, null,
		null);
		// moveToFirst returns false for an empty inbox, and the loop is then skipped.
		if ( cursorSms.moveToFirst()) { // must check the result to prevent exceptions
		
for(int i=0;i<cursorSms.getCount();i++){
	String smsId = cursorSms.getString(cursorSms.getColumnIndexOrThrow("_id")).toString();
	String smsNumber = cursorSms.getString(cursorSms.getColumnIndexOrThrow("address")).toString();
	String smsBody = cursorSms.getString(cursorSms.getColumnIndexOrThrow("body")).toString();
	
	SMS smscnt = new SMS(smsId,smsNumber,smsBody);
	SMSRestore.add(smscnt);
	cursorSms.moveToNext();
}
	}
cursorSms.close();		
	}
	
	
	/**
	 * compareTo orders by the message id, then by number and body, and toString returns the id.
	 */
	class SMS implements Comparable<SMS> {

		  /**
		   * The _id or SMSId string; compareTo checks it first.
		   */
		  private String id;
		  private String number;
		  private String body;
		  
		  public SMS(String id, String number, String body) {
		    this.id = id;
		    this.number = number;
		    this.body = body;
		  }
		  
		  public String getId() {
		    return id;
		  }
		  
		  public String getNumber() {
		    return number;
		  }
		  
		  public String getBody() {
		    return body;
		  }
		  
		  @Override
		  public int compareTo(SMS another) {
		    int order = this.id.compareTo(another.getId());
		    if (order == 0)
		      order = this.number.compareTo(another.getNumber());
		    return order != 0 ? order : this.body.compareTo(another.getBody());
		  }
		  
		  @Override
		  public String toString(){
		    return this.id;
		  }
	}
	
	
	@Override
	public void onK7LogoClicked(View view) {
		
		// REORDER_TO_FRONT brings an existing DashboardActivity in the task forward instead of
		// stacking a new one.
		Intent intent = new Intent(this, DashboardActivity.class) ; 
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) ; 
		startActivity(intent) ; 
		
	}
	
	public void setHelpDialogTexts(String helpDialogTitle, String helpDialogMessage){
		mHelpDialogTitle = helpDialogTitle;
		mHelpDialogMessage = helpDialogMessage;
	}
	
    private String getHelpDialogTitle() {
        return mHelpDialogTitle;
    }
    private String getHelpDialogMessage() {
        return mHelpDialogMessage;
    }
	
	@Override
	public void onHelpClicked(View view) {

		// The texts are stored in fields and read back through the getters to build the dialog;
		// the OK button has no listener and just dismisses it.
		setHelpDialogTexts(getResources().getString(R.string.backup_restore), getResources().getString(R.string.help_dlg_restore_line1));
		
        new AlertDialog.Builder(this)
        .setTitle(getHelpDialogTitle())
        .setMessage(getHelpDialogMessage())
        .setPositiveButton(R.string.ok, null)
        .create()
        .show();
	}
}
