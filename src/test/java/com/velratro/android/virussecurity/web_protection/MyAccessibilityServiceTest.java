/*
 * Drives MyAccessibilityService under Robolectric with made-up browser accessibility trees, and
 * checks what the service does with addresses that the scan engine lists. setUp switches web
 * protection on, writes two entries to urls.txt, loads them into NativeScanner, grants overlays,
 * clears PopupMalwareProtection.allowedURL and creates the service. Each test then calls browse,
 * which hands the service one content-changed event and runs the main looper. The tests check the
 * about:blank redirect, the warning dialog, telemetry delivery, and the one-time allowance kept in
 * allowedURL.
 */
package com.velratro.android.virussecurity.web_protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.Screens;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.telemetry.TeleEnumHelper;
import com.velratro.android.security.telemetry.TelemetryIntentService;
import com.velratro.android.security.web_protection.PopupMalwareProtection;
import com.velratro.android.security.web_protection.WebProtectionConfig;
import com.velratro.android.security.web_protection.scanner.NativeScanner;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import standin.TelemetryServer;

/** Chrome (and one Firefox) address-bar events fed to the service, with urls.txt listing two addresses. */
@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    private static final String LISTED = "https://www.malware.example.com/login";
    private Application app;
    private ShadowApplication shadowApp;
    private MyAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = org.robolectric.Shadows.shadowOf(app);
        // Saved through the app's config so that the service under test finds protection switched
        // on.
        WebProtectionConfig config = WebProtectionConfig.load(app);
        config.setEnabled(true);
        config.save(app);
        String dir = K7Application.getAvdefsDirectory(app);
        try (FileWriter out = new FileWriter(new File(dir, "urls.txt"))) {
            out.write("malware.example.com\nphish.example.net/login\n");
        }
        // Initialising must come first; otherwise load_dats returns -1 and loads nothing, and its
        // result is not checked here.
        NativeScanner.K7UrlScn_initialize();
        NativeScanner.K7UrlScn_load_dats(dir);
        // Makes Settings.canDrawOverlays report true, so that the service can show its warning
        // over the browser.
        ShadowSettings.setCanDrawOverlays(true);
        // Reset because this static field is set by the tests below.
        PopupMalwareProtection.allowedURL = "";
        // Only onCreate runs; the service is never bound, and each event is passed straight to
        // onAccessibilityEvent.
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    private void browse(String addressBar) {
        browse("com.android.chrome", addressBar);
    }

    /** A browser tree laid out as Chrome's: lock icon, address bar, page. */
    private void browse(String browser, String addressBar) {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout");
        root.setPackageName(browser);
        AccessibilityNodeInfo lock = node("android.widget.ImageButton");
        // The lock's description is taken from the app's own chrome_secure string, so that it
        // matches whatever text the service looks for.
        lock.setContentDescription(app.getString(R.string.chrome_secure));
        AccessibilityNodeInfo bar = node("android.widget.EditText");
        bar.setText(addressBar);
        for (AccessibilityNodeInfo child : new AccessibilityNodeInfo[]{lock, bar, node("android.view.View")}) {
            child.setSealed(true);
            org.robolectric.Shadows.shadowOf(root).addChild(child);
        }
        root.setSealed(true);  // as the system hands nodes to the service
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
        // Runs 500 ms of main-looper time, so that the dialog and activity starts the service
        // posts have happened before the assertions.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static AccessibilityNodeInfo node(String className) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        return node;
    }

    /**
     * Counts stored telemetry events not yet sent, under the scan-complete status position, and
     * turns a JSONException into an AssertionError so that lambdas can call it.
     */
    private static int unsentEvents(DatabaseHelper db) {
        try {
            return db.getUnsentEvents(TeleEnumHelper.ScanCompleteStatus.toPosition()).length();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listedUrlIsBlockedWarnedAndReachesTelemetry() throws Exception {
        TelemetryServer.start();
        TelemetryServer.clear();
        browse("malware.example.com/login");

        // Blocking reopens about:blank in Chrome's own package, which moves the browser off the
        // listed page.
        Intent blank = shadowApp.getNextStartedActivity();
        assertEquals("about:blank", blank.getDataString());
        assertEquals("com.android.chrome", blank.getPackage());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(LISTED, ((TextView) alert.findViewById(R.id.malwareurl)).getText().toString());

        // The service starts the sender without waiting for its worker thread to store the event.
        final DatabaseHelper db = new DatabaseHelper(app);
        Screens.waitUntil(() -> unsentEvents(db) == 1);
        Intent send = shadowApp.getNextStartedService();
        assertEquals(TelemetryIntentService.class.getName(), send.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the sender is built from the
        // recorded intent and given one start command. Stopping itself marks the end of its send.
        ServiceController<TelemetryIntentService> sender = Robolectric.buildService(TelemetryIntentService.class, send);
        sender.create().startCommand(0, 1);
        Screens.waitUntil(() -> org.robolectric.Shadows.shadowOf(sender.get()).isStoppedBySelf());

        JSONObject report = TelemetryServer.reports().get(0);
        assertEquals("RTURL", report.getString("TriggerType"));
        JSONObject blocked = report.getJSONArray("Events").getJSONObject(0).getJSONArray("urls").getJSONObject(0);
        assertEquals(LISTED, blocked.getString("url"));
        assertEquals("Chrome", blocked.getString("browser"));
        // The sent event is no longer counted as unsent.
        assertEquals(0, unsentEvents(db));
    }

    @Test
    public void firefoxAddressWithSchemeIsWarnedAsShown() {
        browse("org.mozilla.firefox", "https://malware.example.com/login");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://malware.example.com/login", ((TextView) alert.findViewById(R.id.malwareurl)).getText().toString());
    }

    @Test
    public void cleanUrlPassesAndClearsTheAllowance() {
        // A stale allowance for a listed address must be dropped once a clean address is seen.
        PopupMalwareProtection.allowedURL = LISTED;
        browse("news.example.org");

        assertNull(shadowApp.getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", PopupMalwareProtection.allowedURL);
    }

    @Test
    public void visitOnceInTheWarningLetsTheUrlThrough() {
        browse("malware.example.com/login");
        // Takes the about:blank redirect from the first browse, so that the next started activity
        // is the one that reopens LISTED.
        shadowApp.getNextStartedActivity();
        // The positive button is the warning's visit-once choice: it records LISTED as allowed and
        // reopens it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LISTED, PopupMalwareProtection.allowedURL);
        assertEquals(LISTED, shadowApp.getNextStartedActivity().getDataString());

        // The prefix entry is still blocked while LISTED is allowed. Browsing LISTED again then
        // starts nothing, so a different blocked address leaves the allowance in place.
        browse("phish.example.net/login");
        assertEquals("about:blank", shadowApp.getNextStartedActivity().getDataString());
        browse("malware.example.com/login");
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void visitOnceInThePopupLetsTheUrlThrough() {
        // The popup is started directly with the URL and PackageName extras it reads.
        Intent intent = new Intent(app, PopupMalwareProtection.class)
                .putExtra("URL", LISTED).putExtra("PackageName", "com.android.chrome");
        Activity popup = Robolectric.buildActivity(PopupMalwareProtection.class, intent).setup().get();
        assertEquals(LISTED, ((TextView) popup.findViewById(R.id.malwareurl)).getText().toString());
        popup.findViewById(R.id.visit_button).performClick();

        assertEquals(LISTED, PopupMalwareProtection.allowedURL);
        Intent reopened = shadowApp.getNextStartedActivity();
        assertEquals(LISTED, reopened.getDataString());
        assertEquals("com.android.chrome", reopened.getPackage());
        // The popup finishes itself after reopening the address in the browser.
        assertTrue(popup.isFinishing());
        browse("malware.example.com/login");
        assertNull(shadowApp.getNextStartedActivity());
    }
}
