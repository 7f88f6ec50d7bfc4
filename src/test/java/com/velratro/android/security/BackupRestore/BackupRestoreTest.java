/*
 * Drives the backup and restore screens under Robolectric, against an in-process contacts and SMS
 * provider (PhoneStore) and a local backup server (BackupServer, StandInServer). The server keeps
 * backups keyed by email, a subscription word and the label. setUp starts the server, empties its
 * store, installs PhoneStore for both the contacts and sms authorities, grants contact reading and
 * saves an activated paid licence, so each test starts with an empty phone and an empty server.
 * Tests reach the screens through their real buttons and dialogs. They wait for background work
 * with Screens.waitUntil or by idling the main looper, then assert on toasts, started intents, the
 * server's stored JSON and PhoneStore's rows.
 */
package com.velratro.android.security.BackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.android.security.R;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.registration.SubscriptionStatus;
import com.velratro.android.security.registration.SubscriptionType;
import com.velratro.android.security.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BackupServer;
import standin.StandInServer;

/** Back up contacts to the backup stand-in, list the backups and restore one into an emptied phone. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /** The phone's contacts (one raw contact per contact) and its SMS inbox. */
    public static class PhoneStore extends ContentProvider {
        /**
         * A flat table in insertion order, which rows() keeps, so assertions can compare whole
         * lists.
         */
        final List<String[]> data = new ArrayList<String[]>(); // raw contact id, mimetype, data1
        final List<String[]> sms = new ArrayList<String[]>(); // _id, address, body
        /**
         * Last raw contact id handed out, shared by add and by raw_contacts inserts. Clearing data
         * does not reset it, so ids never repeat within a test.
         */
        int rawContacts;

        /**
         * Stores one contact as three rows under a fresh id: on a new store the first call gives
         * id "1" to its name, phone and email rows.
         */
        void add(String name, String number, String email) {
            String id = String.valueOf(++rawContacts);
            data.add(new String[] {id, StructuredName.CONTENT_ITEM_TYPE, name});
            data.add(new String[] {id, Phone.CONTENT_ITEM_TYPE, number});
            data.add(new String[] {id, Email.CONTENT_ITEM_TYPE, email});
        }

        List<String> rows(String mimetype) {
            List<String> out = new ArrayList<String>();
            for (String[] row : data) {
                if (row[1].equals(mimetype)) out.add(row[2]);
            }
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any sms URI returns the whole inbox with every row typed "1"; projection, selection
            // and order are ignored.
            if ("sms".equals(uri.getAuthority())) {
                MatrixCursor inbox = new MatrixCursor(new String[] {"_id", "address", "body", "type"});
                for (String[] m : sms) inbox.addRow(new Object[] {m[0], m[1], m[2], "1"});
                return inbox;
            }
            // Path /contacts lists display names; another path ending in phones lists numbers, and
            // everything else lists emails. Those two need the raw contact id as the first
            // selection argument.
            boolean contacts = uri.getPath().equals("/contacts");
            String mimetype = contacts ? StructuredName.CONTENT_ITEM_TYPE
                    : uri.getPath().endsWith("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
            // Both result shapes carry the raw contact id as _id next to the value.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", contacts ? "display_name" : "data1"});
            for (String[] row : data) {
                if (row[1].equals(mimetype) && (contacts || row[0].equals(args[0]))) cursor.addRow(new Object[] {row[0], row[2]});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if ("sms".equals(uri.getAuthority())) {
                // New messages get ids built from the list size with an "n" prefix, so they differ
                // from the numeric ids the tests set directly.
                sms.add(new String[] {"n" + sms.size(), values.getAsString("address"), values.getAsString("body")});
                return uri;
            }
            // A raw contact insert only hands out the next id; its data rows arrive later through
            // the generic branch, carrying raw_contact_id.
            if (uri.getPath().equals("/raw_contacts")) return ContentUris.withAppendedId(uri, ++rawContacts);
            data.add(new String[] {values.getAsString("raw_contact_id"), values.getAsString("mimetype"), values.getAsString("data1")});
            // The returned row id is data.size(), the 1-based position of the row just added.
            return ContentUris.withAppendedId(uri, data.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Deletes SMS rows whose _id equals the URI's last path segment, and reports 1 if any
         * matched.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return sms.removeIf(m -> m[0].equals(uri.getLastPathSegment())) ? 1 : 0; }
        /**
         * Updates are accepted but change nothing.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStore phone;

    @Before
    public void setUp() throws Exception {
        // Clearing after start empties the store, so backups saved by earlier tests are never
        // listed.
        BackupServer.start();
        BackupServer.BACKUPS.clear();
        // The next line registers the same PhoneStore for sms, so contacts and messages live in
        // one object the tests inspect.
        phone = Robolectric.setupContentProvider(PhoneStore.class, "com.android.contacts");
        ShadowContentResolver.registerProviderInternal("sms", phone);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RegistrationStatus licence = RegistrationStatus.load(app);
        licence.setEmail("user@example.com");
        licence.setSubscriptionType(SubscriptionType.PAID);
        licence.setSubscriptionStatus(SubscriptionStatus.ACTIVATED);
        // Expiry one day ahead keeps the licence activated for the whole test.
        licence.setExpires_On(System.currentTimeMillis() + 86400000L);
        licence.save(app);
    }

    /** Opens the label prompt from the Backup button and taps Ok with the given label. */
    private AlertDialog enterLabel(Activity screen, String label) {
        // The Backup button opens the label prompt, which is the newest dialog the shadow has
        // seen.
        screen.findViewById(R.id.backup_layout).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.label)).setText(label);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    /** Ticks contacts and taps the screen's button; returns once the screen has closed. */
    private static void run(final Activity screen) throws InterruptedException {
        screen.findViewById(R.id.contact_layout).performClick();
        screen.findViewById(R.id.btnok).performClick();
        // Polls until the screen finishes itself, because the upload or download completes
        // asynchronously before it closes.
        Screens.waitUntil(screen::isFinishing);
    }

    @Test
    public void backUpTwoContactsListTheBackupAndRestoreItIntoAnEmptiedPhone() throws Exception {
        phone.add("Ann", "111", "ann@example.com");
        phone.add("Bob", "222", "bob@example.com");
        ActivityController<BackupRestoreActivity> main = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
        enterLabel(main.get(), "My phone");
        // The label passed on is derived from the typed one: "My phone" loses its space and gets
        // "_" plus the device model, giving "Myphone_" + Build.MODEL.
        String label = "Myphone_" + Build.MODEL;
        Intent toBackup = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(label, toBackup.getStringExtra("UserLabel"));

        Backup backup = Robolectric.buildActivity(Backup.class, toBackup).setup().get();
        // The backup screen counts PhoneStore's two contacts before anything is sent.
        assertEquals("2 contacts", ((TextView) backup.findViewById(R.id.noOfContacts)).getText().toString());
        run(backup);
        assertEquals("Backup saved: 2 contacts", ShadowToast.getTextOfLatestToast());
        // The key joins the licence email, "Trial" and the label, separated by newlines.
        JSONObject stored = BackupServer.BACKUPS.get("user@example.com\nTrial\n" + label);
        assertEquals(2, stored.getJSONObject("backupcontent").getJSONArray("Contact").length());

        main.get().findViewById(R.id.restore_layout).performClick();
        // The backup list arrives asynchronously, so the test waits until the chooser dialog has a
        // list view.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        // Each entry is the label, a newline, then a detail in parentheses.
        assertTrue(chooser.getListView().getAdapter().getItem(0).toString().startsWith(label + "\n("));
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the Ok tap before the started intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent toRestore = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(label, toRestore.getStringExtra("RestoreFile"));

        // Only data rows are cleared, so rawContacts stays at 2 and any raw contact the restore
        // inserts gets id 3 onward.
        phone.data.clear();
        run(Robolectric.buildActivity(Restore.class, toRestore).setup().get());
        assertEquals(app.getString(R.string.restore_toast_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann", "Bob"), phone.rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(List.of("111", "222"), phone.rows(Phone.CONTENT_ITEM_TYPE));
        assertEquals(List.of("ann@example.com", "bob@example.com"), phone.rows(Email.CONTENT_ITEM_TYPE));

        // Pausing and resuming the main screen makes it refresh its count line, now showing the
        // two restored contacts.
        main.pause().resume();
        assertEquals(": 2 Contacts", ((TextView) main.get().findViewById(R.id.nContacts)).getText().toString());
    }

    @Test
    public void listWithoutBackupsShowsTheServerMessage() throws Exception {
        Activity main = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        main.findViewById(R.id.restore_layout).performClick();
        // With nothing stored, the server's message is shown as a toast and no chooser opens.
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No backups found for this account", ShadowToast.getTextOfLatestToast());

        // Now /backup answers OK with an empty labelList, itself a JSON string inside message. A
        // dialog still opens, but tapping Ok starts no restore screen.
        StandInServer.serve("/backup", exchange -> StandInServer.reply(exchange, 200, "application/json",
                "{\"status\":\"OK\",\"code\":200,\"message\":\"{\\\"labelList\\\":[]}\"}"));
        main.findViewById(R.id.restore_layout).performClick();
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void serverDownOrAnErrorPageGivesTheServerIssueMessage() throws Exception {
        phone.add("Ann", "111", "ann@example.com");
        // Stopping /backup makes the request fail outright. The next case answers 200 with an HTML
        // page, and both must end in the server_issue toast.
        StandInServer.stop("/backup");
        run(Robolectric.buildActivity(Backup.class, new Intent(app, Backup.class).putExtra("UserLabel", "x")).setup().get());
        assertEquals(app.getString(R.string.server_issue), ShadowToast.getTextOfLatestToast());

        StandInServer.serve("/backup", exchange -> StandInServer.reply(exchange, 200, "text/html", "<html>Service Unavailable</html>"));
        // Reset so the second assertion cannot pass on the first toast's text.
        ShadowToast.reset();
        run(Robolectric.buildActivity(Backup.class, new Intent(app, Backup.class).putExtra("UserLabel", "x")).setup().get());
        assertEquals(app.getString(R.string.server_issue), ShadowToast.getTextOfLatestToast());

        // A reply without a status still closes the restore screen.
        StandInServer.serve("/backup", exchange -> StandInServer.reply(exchange, 200, "application/json", "{\"message\":\"Busy\"}"));
        run(Robolectric.buildActivity(Restore.class, new Intent(app, Restore.class).putExtra("RestoreFile", "x")).setup().get());
    }

    @Test
    public void contactsAndSmsGoUpOnceAndComeBackBesideTheInbox() throws Exception {
        phone.add("Ann", "111", "ann@example.com");
        phone.add("Bob", "222", "bob@example.com");
        phone.sms.add(new String[] {"1", "333", "See you at six"});
        Backup backup = Robolectric.buildActivity(Backup.class, new Intent(app, Backup.class).putExtra("UserLabel", "x")).setup().get();
        backup.findViewById(R.id.sms_layout).performClick();
        run(backup);
        AtomicBoolean uploadsDone = new AtomicBoolean();
        // A task on AsyncTask's serial executor runs only after everything queued before it, so
        // once the flag is set the backup's uploads have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> uploadsDone.set(true));
        Screens.waitUntil(uploadsDone::get);
        ShadowLooper.idleMainLooper();
        // Exactly one toast covers contacts and SMS together.
        assertEquals(1, ShadowToast.shownToastCount());
        JSONObject content = BackupServer.BACKUPS.get("user@example.com\nTrial\nx").getJSONObject("backupcontent");
        assertEquals("See you at six", content.getJSONArray("Sms").getJSONObject(0).getString("SMSBody"));

        // Restored into a phone whose inbox has another message under the same id; Ann's backup has no phone list.
        content.getJSONArray("Contact").getJSONObject(0).remove("PhoneNumbers");
        phone.data.clear();
        // The inbox's only message is replaced by a different one under the same _id "1".
        phone.sms.set(0, new String[] {"1", "444", "New number"});
        Restore restore = Robolectric.buildActivity(Restore.class, new Intent(app, Restore.class).putExtra("RestoreFile", "x")).setup().get();
        restore.findViewById(R.id.sms_layout).performClick();
        run(restore);
        assertEquals(List.of("Ann", "Bob"), phone.rows(StructuredName.CONTENT_ITEM_TYPE));
        // Both messages remain afterwards, the restored one listed ahead of the one already in the
        // inbox.
        assertEquals(List.of("See you at six", "New number"), phone.sms.stream().map(m -> m[2]).toList());
    }

    @Test
    public void emptyLabelIsRefusedAndThePromptStaysOpen() {
        Activity main = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // A label of only spaces counts as empty.
        AlertDialog prompt = enterLabel(main, "  ");
        assertEquals(app.getString(R.string.backup_lable), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        // The prompt cannot be dismissed by touching outside it.
        assertFalse(Shadows.shadowOf(prompt).isCancelableOnTouchOutside());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }
}
