/*
 * Screen for backing up and restoring phone data: it shows the stored summary of the last backup
 * and starts a Backup or Restore screen once a name has been chosen and contact access is granted.
 * The backup path runs doBackupActivity, then labelPrompt, askingPermission(true), and finally
 * Backup with the "UserLabel" extra. The restore path runs doRestoreActivity, then the ApiCall
 * request, Callback, restorePrompt, askingPermission(false), and finally Restore with the
 * "RestoreFile" extra. The chosen name is kept in backupLable or restoreLable so that
 * onRequestPermissionsResult can still read it after the system permission dialog returns.
 */
package com.velratro.android.security.BackupRestore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.util.BFUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreActivity extends K7Activity {

    /**
     * Set to the activity itself in onCreate. The dialog builders, LayoutInflater, ApiCall and
     * permission checks all use it as their Context.
     */
    Context context;
    TextView nContacts, nSms, title, backupdt, backupdt_key, nContacts_key, nSms_key;
    String lbl = null;
    JSONObject BackupList;
    /**
     * Display entries for the restore list, each written as "Name\n(date time)". Callback clears
     * and refills it on every server reply.
     */
    ArrayList<String> bck_lbl = new ArrayList<String>();
    ArrayList<String> bck_dt = new ArrayList<String>();
    /**
     * Array copy of bck_lbl made by restorePrompt. The OK handler indexes into it using the
     * position checked in the list.
     */
    String[] backup_lbl;
    RegistrationStatus registrationStatus;

    /**
     * Backup name set in labelPrompt's OK handler as the typed label, an underscore and the device
     * model. It is read by askingPermission and by the permission callback.
     */
    private String backupLable;

    private ProgressDialog pDialog;

    //Permission work
    private final int PERMISSION_BACKUP_REQ_CODE = 100;
    private final int PERMISSION_RESTORE_REQ_CODE = 101;
    /**
     * Backup name picked in restorePrompt, with the date line removed. It is sent as the
     * "RestoreFile" extra.
     */
    private String restoreLable;

    /**
     * Runtime permissions needed before either screen starts. askingPermission sums their check
     * results, and the rationale checks only look at index 0.
     */
    private final String[] permissions=new String[]{
            Manifest.permission.READ_CONTACTS
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The summary views are looked up only after setContentView, because findViewById returns
        // null until the layout is inflated.
        setContentView(R.layout.backuprestore);

        context = this;
        registrationStatus = RegistrationStatus.load(this);
        BackupList = new JSONObject();

        backupdt = findViewById(R.id.backupdt);
        nContacts = findViewById(R.id.nContacts);
        nSms = findViewById(R.id.nSms);
        title = findViewById(R.id.title);

        backupdt_key = findViewById(R.id.backupdt_key);
        nContacts_key = findViewById(R.id.nContacts_key);
        nSms_key = findViewById(R.id.nSms_key);

        try {
            // The summary rows stay hidden unless BFUtils holds a non-empty backup date. A null
            // date throws NullPointerException here, which the catch below only logs.
            if (!(BFUtils.getBackupDate(this).equals(""))){
                backupdt_key.setVisibility(View.VISIBLE);
                nContacts_key.setVisibility(View.VISIBLE);
                nSms_key.setVisibility(View.VISIBLE);
                backupdt.setVisibility(View.VISIBLE);
                nContacts.setVisibility(View.VISIBLE);
                nSms.setVisibility(View.VISIBLE);

                // Each value is shown after a ": " prefix, so the rows read like "key : value".
                backupdt.setText(Html.fromHtml(": ") + BFUtils.getBackupDate(this));
                nContacts.setText(Html.fromHtml(": ") + BFUtils.getBackupContacts(this));
                nSms.setText(Html.fromHtml(": ") + BFUtils.getBackupSms(this));
            }
            // Stores 1 as the check key during onCreate. doBackupActivity and doRestoreActivity
            // compare against 1 to decide whether to skip the prompt or server step.
            BFUtils.setCheckKey(this,1);

        } catch (NullPointerException e) {
            Log.v("BackupRestore", "NullPointerException.." + e);
        } catch (RuntimeException e) {
            Log.v("BackupRestore", "Runtime exception.." + e);
        }
    }

    /**
     * Branches on the stored check key. A value of 1 opens Backup with an empty label. The values
     * 1111, 2222 and 3333 each show the matching error toast. Any other value asks for a backup
     * name through labelPrompt.
     */
    public void doBackupActivity(View view) throws JSONException {

        if (1 == BFUtils.getCheckKey(getApplicationContext())){
            Intent mIntent = new Intent(this, Backup.class);
            mIntent.putExtra("UserLabel", "");
            startActivity(mIntent);

        } else if (1111 == BFUtils.getCheckKey(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Invalid Parameter Or Parameter is Empty", Toast.LENGTH_SHORT).show();

        } else if (2222 == BFUtils.getCheckKey(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_SHORT).show();

        } else if (3333 == BFUtils.getCheckKey(getApplicationContext())){
            Toast.makeText(getApplicationContext(), "Invalid Serial Key", Toast.LENGTH_SHORT).show();

        } else {
            labelPrompt();
        }

    }

    /**
     * A check key of 1 opens Restore with an empty file name. Otherwise the activity asks the
     * server for the saved backups, and Callback handles the reply.
     */
    public void doRestoreActivity(View view)  throws  JSONException {

        try {
            if (1 == BFUtils.getCheckKey(getApplicationContext())){
                Intent mIntent = new Intent(this, Restore.class);
                mIntent.putExtra("RestoreFile","");
                startActivity(mIntent);
            } else {
                // A null product key is sent as "Trial". Calling put again on the shared
                // BackupList replaces the earlier values, so repeated taps send the current key
                // and email.
                BackupList.put("ProductKey", BFUtils.getProductKey(this) == null ? "Trial" : BFUtils.getProductKey(this));
                BackupList.put("email", registrationStatus.getEmail());
                new ApiCall(context, new Callback(), BackupList).execute(K7Application.BACKUP_LIST);
            }

        } catch (NullPointerException e){
            Toast.makeText(getApplicationContext(), "Please do Backup initially before Restore", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives the JSON reply to the BACKUP_LIST request. It turns each server entry into a list
     * line and then opens the picker.
     */
    public class Callback implements OnTaskCompleted{

        @Override
        public void onTaskCompleted(JSONObject objData) {
            // Cleared first so that entries from an earlier reply never reach restorePrompt.
            bck_lbl.clear();
            try {
                if (objData.getString("status").equals("OK")) {

                    // With status "OK", code 463 means the server message is shown as a toast
                    // instead of a list. The code is parsed with Integer.parseInt, so a
                    // non-numeric code throws NumberFormatException, which neither catch below
                    // handles.
                    if(Integer.parseInt(objData.getString("code"))==463)
                    {
                        Toast.makeText(getApplicationContext(), objData.getString("message").toString(), Toast.LENGTH_SHORT).show();
                    } else {

                        // The "message" field holds a nested JSON string that carries the
                        // labelList array. If that array is missing, optJSONArray returns null,
                        // and the loop's NullPointerException is caught and printed.
                        JSONObject value = new JSONObject(objData.getString("message"));
                        JSONArray labelList = value.optJSONArray("labelList");

                        for (int i = 0; i < labelList.length(); i++) {
                            JSONObject data = labelList.getJSONObject(i);
                            // last_backup_date is read as epoch milliseconds. Both formatters use
                            // the device's default time zone and locale.
                            Date date = new Date(Long.parseLong(data.optString("last_backup_date").toString()));
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                            String dateString = formatter.format(date);

                            SimpleDateFormat times = new SimpleDateFormat("a hh:mm");
                            String timeString = times.format(date);

                            // Builds the list line as the name, a newline, then the date and time
                            // in brackets, for example "home\n(yyyy/MM/dd a hh:mm)". restorePrompt
                            // later keeps only the part before the newline.
                            bck_lbl.add(data.optString("Name").toString() + "\n(" + dateString + " " + timeString + ")");
                        }

                        restorePrompt();

                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows the backup names as a single-choice list with the first entry preselected. OK passes
     * the checked name on to the permission step.
     */
    public void restorePrompt() {
        backup_lbl = null;
        backup_lbl = bck_lbl.toArray(new String[bck_lbl.size()]);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.restore_availbackup))
                .setSingleChoiceItems(backup_lbl, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is restored when no valid item is checked, for example when the
                        // list is empty and the position is out of range.
                        int val = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (val < 0 || val >= backup_lbl.length) {
                            return;
                        }

                        String userLable = backup_lbl[val];
                        String[] lines = userLable.split("\n");

                        // The label is the first line of the list entry, before the date
                        restoreLable=lines[0].trim();
                        askingPermission(false);

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();

    }

    /**
     * Asks for a backup name. If a name was saved earlier, the text box is hidden, and the saved
     * name together with the device model is shown instead.
     */
    public void labelPrompt() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.prompts, null);

        final CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(context);
        alertDialogBuilder.setView(promptsView);

        final RelativeLayout labelInputLayer = (RelativeLayout) promptsView.findViewById(R.id.layer1);
        final FrameLayout storedLabelLayer = (FrameLayout) promptsView.findViewById(R.id.layer2);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.label);
        final TextView modelView = (TextView) promptsView.findViewById(R.id.dName);
        final TextView deviceNameView = (TextView) promptsView
                .findViewById(R.id.deviceName);

        // The model is shown in the dialog and read back from this view when the final backup name
        // is built.
        modelView.setText(android.os.Build.MODEL);

        lbl = BFUtils.getBackupLabel(getApplicationContext());

        try {
            if (lbl != null && !lbl.equals("")){
                labelInputLayer.setVisibility(View.GONE);
                storedLabelLayer.setVisibility(View.VISIBLE);
                deviceNameView.setText(lbl + "_" +android.os.Build.MODEL);
                // Filling the hidden text box with the saved name means the OK handler works the
                // same way whether the name was typed or remembered.
                userInput.setText(lbl);
            } else {
                userInput.setClickable(true);
                userInput.setFocusable(true);
                userInput.setFocusableInTouchMode(true);
            }
        } catch (NullPointerException e){

        }

        alertDialogBuilder.setPositiveButton("Ok",

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // All spaces are stripped, so "my phone" becomes "myphone". An empty
                        // result keeps the dialog flow from continuing and shows the backup_lable
                        // message instead.
                        String label = userInput.getText().toString().replace(" ", "").replaceAll(" ", "%20").trim();

                        if (!label.equals("")) {

                            // The bare name is saved without the model, so the next prompt shows
                            // it as the stored label.
                            BFUtils.setBackupLabel(getApplicationContext(), label);

                            dialogInterface.dismiss();

                            // For example, the name "home" on model "X1" gives "home_X1" as the
                            // "UserLabel" extra.
                            backupLable=label + "_" + modelView.getText().toString();
                            askingPermission(true);

                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.backup_lable), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);

        alertDialogBuilder.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });

        // With this set, only the buttons close the prompt; a touch outside it does nothing.
        alertDialogBuilder.setCanceledOnTouchOutside(false);
        alertDialogBuilder.show();

    }

    /**
     * Second half of askingPermission: the system calls this after its permission dialog closes.
     * The request code tells backup apart from restore, and the name comes from the field set
     * before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case PERMISSION_BACKUP_REQ_CODE:

                // An empty grantResults array means the request was interrupted, so nothing
                // happens and the user can tap again.
                if (grantResults.length > 0){

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        Intent mIntent = new Intent(this, Backup.class);
                        mIntent.putExtra("UserLabel", backupLable);
                        startActivity(mIntent);

                    } else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M &&
                            !shouldShowRequestPermissionRationale(permissions[0])) {

                        Toast.makeText(context,"Go to App Settings and grant Permission for Backup your phone.",Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context,"You can not use this feature as Permission not granted!",Toast.LENGTH_LONG).show();

                    }
                }

                break;

            case PERMISSION_RESTORE_REQ_CODE:

                if (grantResults.length > 0){

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        Intent mIntent = new Intent(this, Restore.class);
                        mIntent.putExtra("RestoreFile", restoreLable);
                        startActivity(mIntent);

                    } else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M &&
                            !shouldShowRequestPermissionRationale(permissions[0])) {

                        Toast.makeText(context,"Go to App Settings and grant Permission for Restore your phone.",Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context,"You can not use this feature as Permission not granted!",Toast.LENGTH_LONG).show();

                    }
                }

                break;
        }

    }

    /**
     * Starts Backup or Restore, depending on isBackup, once every entry in permissions is granted.
     * Below API 23, permissions are granted at install, so the screen starts right away.
     */
    private void askingPermission(final boolean isBackup){

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            int result=0;
            for(String str:permissions){
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // every permission is granted. With the single contacts permission, a denial gives
                // -1.
                result+= ActivityCompat.checkSelfPermission(context,str);
            }

            if(result!= PackageManager.PERMISSION_GRANTED){

                // After an earlier denial, an explanation dialog is shown first, and the system
                // request is made only if the user taps grant. Otherwise the request is made at
                // once.
                if(shouldShowRequestPermissionRationale(permissions[0])){

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(getString(R.string.need_permission));
                    alertBuilder.setMessage("Please Grant Permissions to Backup your Phone");
                    alertBuilder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                                if (isBackup){
                                    // The request code carries the backup or restore choice into
                                    // onRequestPermissionsResult.
                                    BackupRestoreActivity.this.requestPermissions(permissions,PERMISSION_BACKUP_REQ_CODE);
                                } else {
                                    BackupRestoreActivity.this.requestPermissions(permissions,PERMISSION_RESTORE_REQ_CODE);

                                }
                            }
                        }
                    });
                    alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

                    alertBuilder.show();

                } else {

                    if (isBackup){
                        requestPermissions(permissions,PERMISSION_BACKUP_REQ_CODE);
                    } else {
                        requestPermissions(permissions,PERMISSION_RESTORE_REQ_CODE);

                    }
                }

            } else {

                // Access is already held, so the screen starts without a system dialog, passing
                // the same extras that the permission callback would pass.
                if (isBackup){
                    Intent mIntent = new Intent(this, Backup.class);
                    mIntent.putExtra("UserLabel", backupLable);
                    startActivity(mIntent);

                } else {
                    Intent mIntent = new Intent(this, Restore.class);
                    mIntent.putExtra("RestoreFile",restoreLable);
                    startActivity(mIntent);
                }
            }

        } else {

            if (isBackup){
                Intent mIntent = new Intent(this, Backup.class);
                mIntent.putExtra("UserLabel", backupLable);
                startActivity(mIntent);

            } else {
                Intent mIntent = new Intent(this, Restore.class);
                mIntent.putExtra("RestoreFile",restoreLable);
                startActivity(mIntent);
            }
        }

    }

    /**
     * Refreshes the summary when the user returns, for example after a Backup screen has stored a
     * new date and new counts.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (!(BFUtils.getBackupDate(this).equals(""))){
                backupdt_key.setVisibility(View.VISIBLE);
                nContacts_key.setVisibility(View.VISIBLE);
                nSms_key.setVisibility(View.VISIBLE);
                backupdt.setVisibility(View.VISIBLE);
                nContacts.setVisibility(View.VISIBLE);
                nSms.setVisibility(View.VISIBLE);
                backupdt.setText(Html.fromHtml(": ") + BFUtils.getBackupDate(this));
                nContacts.setText(Html.fromHtml(": ") + BFUtils.getBackupContacts(this));
                nSms.setText(Html.fromHtml(": ") + BFUtils.getBackupSms(this));
            }
        } catch (NullPointerException e){

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling so that the activity is closed.
        finish();
    }

    /**
     * REORDER_TO_FRONT brings an existing dashboard instance to the front instead of stacking a
     * new one.
     */
    @Override
    public void onK7LogoClicked(View mView) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);;
        startActivity(intent);
    }

    // Help Stuffs
    private String mHelpDialogTitle = "";
    private String mHelpDialogMessage = "";
    /**
     * Stores the help title and message that onHelpClicked reads back through the private getters.
     */
    public void setHelpDialogTexts(String helpDialogTitle, String helpDialogMessage){
        mHelpDialogTitle = helpDialogTitle;
        mHelpDialogMessage = helpDialogMessage;
    }
    private String getHelpDialogTitle(){return mHelpDialogTitle;}
    private String getHelpDialogMessage(){return  mHelpDialogMessage;}

    @Override
    public void onHelpClicked(View mView) {
        // The title joins the backup and restore strings with an ampersand. The message joins the
        // help lines with blank lines between them.
        setHelpDialogTexts(getResources().getString(R.string.backup_backup) + Html.fromHtml("&")
                        + getResources().getString(R.string.backup_restore),
                getResources().getString(R.string.backup_backup) + "\n\n"
                        + getResources().getString(R.string.help_dlg_backup_2line) + "\n\n"
                        + getResources().getString(R.string.backup_restore) + "\n\n"
                        + getResources().getString(R.string.help_dlg_backup_4line) + "\n\n"
                        + getResources().getString(R.string.help_dlg_backup_5line));
        new android.app.AlertDialog.Builder(this)
                .setTitle(getHelpDialogTitle())
                .setMessage(getHelpDialogMessage())
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
