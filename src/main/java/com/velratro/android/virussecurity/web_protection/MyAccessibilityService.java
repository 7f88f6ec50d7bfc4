/*
 * Watches browser accessibility events, reads the address-bar text from the view tree of each
 * supported browser, turns it into a normalized ASCII URL and asks a native scanner whether to
 * block it. onAccessibilityEvent filters events by type and timing, then picks one recursive
 * parser by package name and hands it the event's source node. The parsers share curUrl, protocal,
 * last_url_scanned and the captured button nodes as instance state, both across recursion levels
 * and across events. On a block, a parser either reopens the browser on a blank page, clicks a
 * captured control, or goes back. displayAlert then records the block for telemetry and, after a
 * delay, shows an overlay dialog or a deny activity. The static PopupMalwareProtection.allowedURL
 * lets the user's visit choice pass one URL through, and the next clean URL clears it.
 */
package com.velratro.android.virussecurity.web_protection;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Browser;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.db_manager.entities.EventMaster;
import com.velratro.android.security.db_manager.entities.EventURLDetails;
import com.velratro.android.security.telemetry.TeleEnumHelper;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;
import com.velratro.android.security.web_protection.BookmarkColumns;
import com.velratro.android.security.web_protection.PopupMalwareProtection;
import com.velratro.android.security.web_protection.WebProtectionConfig;
import com.velratro.android.security.web_protection.WebprotectionSettings;
import com.velratro.android.security.web_protection.scanner.NativeScanner;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Fields live as long as the bound service, so values read in one event carry into later events
 * and deeper recursion levels. Examples are the scheme taken from a lock icon and the last URL
 * scanned.
 */
public class MyAccessibilityService extends AccessibilityService {

    /**
     * Nodes found by text search during a parse. A later EditText match in the same or a later
     * walk clicks them, and each one is set to null after its click, so every block needs a fresh
     * match.
     */
    private AccessibilityNodeInfo buttonNodeInfo, homebuttonNodeInfo;
    private String TAG = "MyAccessibilityService";
    private String curUrl = "";
    private AlertDialog dialog;
    /**
     * Millisecond timestamps compared in onAccessibilityEvent to skip content changes that come
     * soon after a text change.
     */
    private long txtchangedtime = 0;
    private long windowchangedtime = 0;
    /**
     * Package name of the event's source node, not a browser kind. It is the target package of
     * relaunch intents and is mapped through BrowserType.fromPosition for telemetry labels.
     */
    private String browserType;
    /**
     * Scheme prefix taken from the Chrome/Edge security icon's description. It starts empty, so a
     * bare host read before any icon match gets no scheme and then fails isValidUrl.
     */
    private String protocal = "";
    private int eventPID = 0;
    /**
     * Normalized URL last sent to the scanner by the Chrome/Edge parser. Further matches for the
     * same URL are skipped until it changes, or until the dialog's do-not-visit button resets it.
     */
    private String last_url_scanned = "";
    /**
     * Passed to the telemetry status update. This class never assigns it, so it holds whatever
     * other code sets, or null.
     */
    public String scanStartTime;

    /**
     * Maps browser package names to the labels stored with blocked-URL records.
     */
    public enum BrowserType {
        Chrome,
        FireFox,
        Opera,
        Edge,
        OperaMini,
        DefaultBrowser,
        None;

        /**
         * Label written with each blocked-URL row. None has no case, so it falls through to the
         * empty string.
         */
        public String toPosition() {
            switch (this) {
                case Chrome:
                    return "Chrome";
                case FireFox:
                    return "FireFox";
                case Opera:
                    return "Opera";
                case Edge:
                    return "Edge";
                case OperaMini:
                    return "OperaMini";
                case DefaultBrowser:
                    return "Default Browser";
            }

            return "";
        }

        /**
         * Exact string lookup of a package name, and any other package yields None. A null
         * argument would throw from the string switch.
         */
        public static BrowserType fromPosition(String pcakageName) {
            switch (pcakageName) {

                case "org.mozilla.firefox":
                    return FireFox;
                case "com.android.chrome":
                    return Chrome;
                case "com.microsoft.emmx":
                    return Edge;
                case "com.android.browser":
                    return DefaultBrowser;
                case "com.opera.browser":
                    return Opera;
                case "com.opera.mini.native":
                    return OperaMini;
            }
            return None;
        }
    }

    /**
     * Filters each event before any parsing. Protection must be enabled, the event must have a
     * source node with a package name, and only window-content and view-text changes go on.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Cleared on every event; storeBlockedURL keeps its own id, so each block gets a new
        // EventMaster row.
        eventPID = 0;

        // The config is loaded on each event, so turning protection off takes effect with the next
        // event.
        if (!WebProtectionConfig.load(this.getApplicationContext()).isEnabled())
            return;

        if (event == null)
            return;

        AccessibilityNodeInfo rootNodeInfo = event.getSource();
        if (rootNodeInfo == null) {
            return;
        }

        if (rootNodeInfo.getPackageName() == null) {
            return;
        } else {
            // Set before the type filter, so even event types that are then ignored update
            // browserType.
            browserType = rootNodeInfo.getPackageName().toString();
        }

        //checking event type for processing further
        int eventType = event.getEventType();
        if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            return;
        }

        // Text changes only record their time and never start a parse.
        if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            txtchangedtime = System.currentTimeMillis();
            return;
        } else if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            windowchangedtime = System.currentTimeMillis();
            // windowchangedtime has just been set, so only txtchangedtime can be zero here. A
            // content change less than 600 ms after the last text change is skipped. For example,
            // text at 1000 and content at 1500 is a gap of 500 and returns, while content at 1700
            // is parsed.
            if (windowchangedtime != 0 && txtchangedtime != 0) {
                if (txtchangedtime < windowchangedtime) {
                    if (Math.abs(windowchangedtime - txtchangedtime) < 2 * 300) {
                        return;
                    }
                }
            }
        }

        // Chrome and Edge share one parser, and Opera and the stock browser share another. Any
        // package not listed is left unparsed.
        if ("com.android.chrome".equals(browserType) || "com.microsoft.emmx".equals(browserType)) {
            newUrlParser(rootNodeInfo);

        } else if ("org.mozilla.firefox".equals(browserType)) {
            parseFirefoxUrl(rootNodeInfo, 0);

        } else if ("com.opera.mini.native".equals(browserType)) {
            operaminiUrlParser(rootNodeInfo, 0);

        } else if ("com.opera.browser".equals(browserType) || "com.android.browser".equals(browserType)) {
            operaUrlParser(rootNodeInfo, 0);

        }
    }

    /**
     * Depth-first walk of the Chrome/Edge tree. It gathers the scheme from an image node and the
     * address from an EditText into fields, then scans when it reaches a View or WebView node.
     * Because it depends on visit order, the icon and EditText have to come before the content
     * node for the URL to be complete.
     */
    private void newUrlParser(AccessibilityNodeInfo rootNodeInfo) {

        if (rootNodeInfo == null) {
            return;
        }

        // The image's description is checked against localized secure and not-secure strings.
        // contains is called on the resource string, so any description that is a substring of it
        // matches. An empty description matches the secure strings first and sets https.
        if (rootNodeInfo.getClassName().equals("android.widget.ImageButton") || rootNodeInfo.getClassName().equals("android.widget.ImageView")) {
            String ChromeSecureText = getResources().getString(R.string.chrome_secure);
            String EdgeSecureText = getResources().getString(R.string.edge_secure);
            String ChromenotSecureText = getResources().getString(R.string.chrome_not_secure);
            String EdgenotScureText = getResources().getString(R.string.edge_not_secure);

            String contentDesc = "NA";
            if (rootNodeInfo.getContentDescription() != null) {
                contentDesc = rootNodeInfo.getContentDescription().toString();

            }
            if (ChromeSecureText.contains(contentDesc) || EdgeSecureText.contains(contentDesc)) {
                protocal = "https://";
            } else if (ChromenotSecureText.contains(contentDesc) || EdgenotScureText.contains(contentDesc)) {
                protocal = "http://";
            }
        }

        if (rootNodeInfo.getClassName().equals("android.widget.EditText")) {

            if (rootNodeInfo.getText() != null) {
                curUrl = rootNodeInfo.getText().toString();

                // about:blank is the page displayChromeDenyPage opens, so it is never scanned.
                if (curUrl.equals("about:blank")) {
                    return;


                }
                if (!curUrl.contains("http://") && !curUrl.contains("https://")) {

                    if (curUrl.contains("www")) {
                        curUrl = protocal + curUrl;
                    } else {
                        curUrl = protocal + "www." + curUrl;
                    }
                }

            }
        }

        // Content nodes start the scan using whatever curUrl earlier nodes in the walk left
        // behind.
        if (rootNodeInfo.getClassName().equals("android.view.View")) {
            if (isValidUrl(curUrl)) {
                String normalized = "";
                URI asciiUrl = null;
                boolean isASCII;
                try {
                    // ASCII input is parsed directly, and other input goes through
                    // toAsciiFromUnicode so the host is converted before normalization. Any parse
                    // failure is logged and leaves normalized empty, which ends this branch.
                    isASCII = CharMatcher.ascii().matchesAllOf(curUrl);
                    if (isASCII) {
                        asciiUrl = URI.create(curUrl);
                    } else {
                        asciiUrl = toAsciiFromUnicode(curUrl);
                    }
                    if (asciiUrl != null) {
                        normalized = asciiUrl.normalize().toASCIIString();
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }

                if (normalized.equals("")) {
                    return;
                }
                // Only a URL different from the last one scanned reaches the scanner, so repeated
                // content events on one page cost a single scan.
                if (!last_url_scanned.equals(normalized)) {
                    last_url_scanned = normalized;
                    boolean result = shouldBlockUrl(normalized);
                    Log.v(TAG, normalized + "  *** " + result);
                    if (!result) {
                        // A clean result clears the user's one-time allowance, so the allowed URL
                        // is blocked again the next time it is reached.
                        PopupMalwareProtection.allowedURL = "";
                        return;
                    } else {
                        // Block the URL
                        if (isAllowed(PopupMalwareProtection.allowedURL, normalized)) {
                            return;
                        }

                        // The raw curUrl is passed on. If the user picks visit, it becomes the
                        // stored allowance.
                        displayChromeDenyPage(curUrl);
                    }
                }
            }

        } else if (rootNodeInfo.getClassName().equals("android.webkit.WebView")) {

            // Same steps as the View branch, for pages whose content node is a WebView.
            if (isValidUrl(curUrl)) {
                String normalized = "";
                URI asciiUrl = null;
                boolean isASCII;
                try {
                    isASCII = CharMatcher.ascii().matchesAllOf(curUrl);
                    if (isASCII) {
                        asciiUrl = URI.create(curUrl);
                    } else {
                        asciiUrl = toAsciiFromUnicode(curUrl);
                    }
                    if (asciiUrl != null) {
                        normalized = asciiUrl.normalize().toASCIIString();
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }

                if (normalized.equals("")) {
                    return;
                }
                if (!last_url_scanned.equals(normalized)) {
                    last_url_scanned = normalized;
                    boolean result = shouldBlockUrl(normalized);
                    Log.v(TAG, normalized + "  *** " + result);
                    if (!result) {
                        PopupMalwareProtection.allowedURL = "";
                        return;
                    } else {
                        // Block the URL

                        if (isAllowed(PopupMalwareProtection.allowedURL, normalized)) {
                            return;
                        }

                        displayChromeDenyPage(curUrl);
                    }
                }
            }


        }

        // Children are visited in order, and each child is recycled after its subtree returns. The
        // node passed in is left for the caller to recycle.
        for (int i = 0; i < rootNodeInfo.

                getChildCount();

             i++) {
            AccessibilityNodeInfo nodeInfo = rootNodeInfo.getChild(i);
            newUrlParser(nodeInfo);

            if (nodeInfo != null)
                nodeInfo.

                        recycle();
        }
    }

    /**
     * Recursive walk of the Firefox tree. At each node it searches the subtree for a node carrying
     * the stop label and keeps the last match. Any layout, EditText or TextView with a description
     * or text is treated as the address and scanned on every visit, with no last-URL check. On a
     * block it clicks the captured control or, failing that, performs a global back, then raises
     * the alert.
     */
    private void parseFirefoxUrl(AccessibilityNodeInfo rootNodeInfo, int level) {

        if (rootNodeInfo == null) {
            return;
        }

        // The search repeats at every level. A non-empty result at a deeper level replaces the
        // stored node, and an empty result keeps the previous one.
        Iterator<AccessibilityNodeInfo> itr = rootNodeInfo
                .findAccessibilityNodeInfosByText(getString(R.string.stop)).iterator();
        while (itr.hasNext()) {
            buttonNodeInfo = itr.next();
        }

        if (rootNodeInfo.getClassName() == null) {
            return;
        }

        String className = rootNodeInfo.getClassName().toString();

        // A matching node with neither description nor text returns at once, so its children are
        // not walked.
        if (className.equals("android.widget.LinearLayout")
                || className.equals("android.widget.EditText")
                || className.equals("android.widget.TextView")) {

            if ((rootNodeInfo.getContentDescription() != null)
                    || (rootNodeInfo.getText() != null)) {
                // When both are set, the content description wins over the text.
                if (rootNodeInfo.getContentDescription() != null) {
                    curUrl = rootNodeInfo.getContentDescription().toString();
                } else {
                    curUrl = rootNodeInfo.getText().toString();
                }

                if (!curUrl.equals("")) {

                    // Add www. in url if it is not having, and only before a host typed without
                    // a scheme
                    if (!curUrl.contains("www") && !curUrl.contains("http://") && !curUrl.contains("https://")) {
                        curUrl = "www." + curUrl;
                    }

                    if (!curUrl.contains("http://") && !curUrl.contains("https://")) {
                        curUrl = "http://" + curUrl;
                    }

                    String normalized = "";
                    URI asciiUrl = null;
                    boolean isASCII;
                    try {
                        isASCII = CharMatcher.ascii().matchesAllOf(curUrl);
                        if (!isASCII) {
                            asciiUrl = toAsciiFromUnicode(curUrl);
                        } else {
                            asciiUrl = URI.create(curUrl);
                        }
                        if (asciiUrl != null) {
                            normalized = asciiUrl.normalize().toASCIIString();
                        }
                    } catch (URISyntaxException e) {
                        BFUtilCommon.k7Log("Error", TAG, e.getMessage(), true);
                    } catch (Exception ex) {
                        BFUtilCommon.k7Log("Error", TAG, ex.getMessage(), true);
                    }

                    // No isValidUrl check comes first here, so the scanner is called even when
                    // normalized is empty after a parse failure.
                    boolean result = shouldBlockUrl(normalized);
                    if (!result) {
                        PopupMalwareProtection.allowedURL = "";
                        return;
                    } else {
                        // Exact string match against the allowance, unlike the scheme-insensitive
                        // isAllowed check in the Chrome/Edge parser.
                        if (PopupMalwareProtection.allowedURL.equals(normalized)) {
                            return;
                        }
                        // The captured control is clicked once and cleared. Without one, the
                        // global back action is the only way this parser leaves the page.
                        if (buttonNodeInfo != null) {
                            buttonNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            BFUtilCommon.k7Log("Verbose", TAG, " Button Tapped", true);
                            buttonNodeInfo = null;
                            displayAlert(normalized);

                        } else {

                            {
                                performGlobalAction(GLOBAL_ACTION_BACK);
                                displayAlert(normalized);

                            }

                        }
                    }
                }
            } else {
                return;
            }
        }

        for (int i = 0; i < rootNodeInfo.

                getChildCount();

             i++) {
            AccessibilityNodeInfo nodeInfo = rootNodeInfo.getChild(i);
            if (nodeInfo != null) {
                parseFirefoxUrl(nodeInfo, level + 1);
                nodeInfo.
                        recycle();
            }
        }
    }

    private void operaUrlParser(AccessibilityNodeInfo rootNodeInfo, int level) {

        if (rootNodeInfo == null) {
            return;
        }

        // Logs every visited node, so each event writes one log line for each node in the tree.
        BFUtilCommon.k7Log("Verbose", TAG, rootNodeInfo.toString(), true);
        if (rootNodeInfo.getClassName() == null) {
            return;
        }

        String className = rootNodeInfo.getClassName().toString();
        if (className.equals("android.widget.ImageView")) {
            String home = getResources().getString(R.string.home);

            Iterator<AccessibilityNodeInfo> itr = rootNodeInfo
                    .findAccessibilityNodeInfosByText(home).iterator();
            while (itr.hasNext()) {
                buttonNodeInfo = itr.next();
            }
        }
        // An EditText with null text returns before its children are walked.
        if (className.equals("android.widget.EditText")) {

            if (rootNodeInfo.getText() == null) {
                return;
            }
            curUrl = rootNodeInfo.getText().toString();

            if (!curUrl.equals("")) {

                // Add http in url if it is not having
                if (!curUrl.contains("http://") && !curUrl.contains("https://")) {
                    curUrl = "http://" + curUrl;
                }
                if (isValidUrl(curUrl)) {
                    String normalized = "";
                    URI asciiUrl = null;
                    boolean isASCII;
                    try {
                        isASCII = CharMatcher.ascii().matchesAllOf(curUrl);
                        if (!isASCII) {
                            asciiUrl = toAsciiFromUnicode(curUrl);
                        } else {
                            asciiUrl = URI.create(curUrl);
                        }
                        if (asciiUrl != null) {
                            normalized = asciiUrl.normalize().toASCIIString();
                        }
                    } catch (URISyntaxException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    boolean result = shouldBlockUrl(normalized);
                    if (!result) {
                        PopupMalwareProtection.allowedURL = "";
                        return;
                    } else {
                        if (PopupMalwareProtection.allowedURL.equals(normalized)) {
                            return;
                        }
                        if (buttonNodeInfo != null) {
                            buttonNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);

                            Log.v(TAG, " Button Tapped");
                            buttonNodeInfo = null;

                            displayAlert(normalized);

                        }
                    }
                }
            }
        }

        for (int i = 0; i < rootNodeInfo.

                getChildCount();

             i++) {
            AccessibilityNodeInfo nodeInfo = rootNodeInfo.getChild(i);
            if (nodeInfo != null) {
                operaUrlParser(nodeInfo, level + 1);
                nodeInfo.
                        recycle();
            }
        }
    }

    /**
     * Same flow as operaUrlParser, but ImageView nodes supply two controls, one labelled back and
     * one labelled speed dial. On a block it clicks back, then speed dial if that was captured,
     * then alerts. The speed-dial click happens only inside the back branch, so it needs the back
     * control to have been found.
     */
    private void operaminiUrlParser(AccessibilityNodeInfo rootNodeInfo, int level) {

        if (rootNodeInfo == null) {
            return;
        }

        if (rootNodeInfo.getClassName() == null) {
            return;
        }

        String className = rootNodeInfo.getClassName().toString();
        if (className.equals("android.widget.ImageView")) {

            String Back = getResources().getString(R.string.back);
            String speedDial = getResources().getString(R.string.speed_dial);
            Iterator<AccessibilityNodeInfo> itr = rootNodeInfo
                    .findAccessibilityNodeInfosByText(Back).iterator();
            while (itr.hasNext()) {
                buttonNodeInfo = itr.next();
            }
            Iterator<AccessibilityNodeInfo> itr2 = rootNodeInfo
                    .findAccessibilityNodeInfosByText(speedDial).iterator();
            while (itr2.hasNext()) {
                homebuttonNodeInfo = itr2.next();
            }
        }
        if (className.equals("android.widget.EditText")) {

            if (rootNodeInfo.getText() == null) {
                return;
            }
            curUrl = rootNodeInfo.getText().toString();

            if (!curUrl.equals("")) {

                // Add http in url if it is not having
                if (!curUrl.contains("http://") && !curUrl.contains("https://")) {
                    curUrl = "http://" + curUrl;
                }
                if (isValidUrl(curUrl)) {
                    String normalized = "";
                    URI asciiUrl = null;
                    boolean isASCII;
                    try {
                        isASCII = CharMatcher.ascii().matchesAllOf(curUrl);
                        if (!isASCII) {
                            asciiUrl = toAsciiFromUnicode(curUrl);
                        } else {
                            asciiUrl = URI.create(curUrl);
                        }
                        if (asciiUrl != null) {
                            normalized = asciiUrl.normalize().toASCIIString();
                        }
                    } catch (URISyntaxException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    boolean result = shouldBlockUrl(normalized);
                    if (!result) {
                        PopupMalwareProtection.allowedURL = "";
                        return;
                    } else {
                        if (PopupMalwareProtection.allowedURL.equals(normalized)) {
                            return;
                        }
                        if (buttonNodeInfo != null) {
                            buttonNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            Log.v(TAG, " Button Tapped");
                            buttonNodeInfo = null;
                            if (homebuttonNodeInfo != null) {
                                homebuttonNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                Log.v(TAG, "Home Button Tapped");
                                homebuttonNodeInfo = null;
                            }

                            displayAlert(normalized);

                        }
                    }
                }
            }
        }

        for (int i = 0; i < rootNodeInfo.

                getChildCount();

             i++) {
            AccessibilityNodeInfo nodeInfo = rootNodeInfo.getChild(i);
            if (nodeInfo != null) {
                operaminiUrlParser(nodeInfo, level + 1);
                nodeInfo.
                        recycle();
            }
        }
    }

    /**
     * Runs only when the shown flag is false. It sets the flag, then opens the web protection
     * settings screen if the setup wizard flag is unset, or the dashboard if it is set. onDestroy
     * clears the flag, so the next connection repeats this.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        boolean is_setup_done = BFUtils.loadBooleanFromPrefStore(this, "SetupWizard",
                "SetupWizardShown");
        boolean isAccessibilityTurn_on = BFUtils.loadBooleanFromPrefStore(this, DashboardActivity.WEB_PROTECTION_SETTINGS,
                DashboardActivity.WEB_PROTECTION_SHOWN);
        Log.v(TAG, "is_setup_done " + is_setup_done);
        Log.v(TAG, "isAccessibilityTurn_on " + isAccessibilityTurn_on);
        if (!isAccessibilityTurn_on) {
            BFUtils.saveInPrefStore(this, DashboardActivity.WEB_PROTECTION_SETTINGS,
                    DashboardActivity.WEB_PROTECTION_SHOWN, true);

            if (!is_setup_done) {
                Intent k7Intent = new Intent(this, WebprotectionSettings.class);
                // A service has no activity task, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                k7Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                k7Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(k7Intent);
            } else {
                Intent k7Intent = new Intent(this, DashboardActivity.class);
                k7Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                k7Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(k7Intent);
            }

        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Resetting the shown flag here makes onServiceConnected open a screen again the next time the
     * service is bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "OnDEstroy");
        BFUtils.saveInPrefStore(this, DashboardActivity.WEB_PROTECTION_SETTINGS,
                DashboardActivity.WEB_PROTECTION_SHOWN, false);

    }

    /**
     * Any nonzero result from the native scanner means block, and 0 means allow.
     */
    private boolean shouldBlockUrl(String url){

        if(NativeScanner.K7UrlScn_scan_url(url) == 0){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Asks any browsable app to open the access-denied file as a web archive.
     */
    private void displayDeniedChromePage() {
        Uri deniedPageUri = Uri.fromFile(K7Application.getAccessDeniedPage(this));
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setDataAndType(Uri.fromFile(K7Application.getAccessDeniedPage(this)), "application/x-webarchive-xml");
        startActivity(i);
    }

    /**
     * Points the same browser package at about:blank to replace the flagged page, then records the
     * block and alerts. setPackage limits the intent to that browser, and the new-task flag is
     * needed because the intent starts from a service.
     */
    private void displayChromeDenyPage(final String denyUrl) {

        Uri deniedPageUri = Uri.fromFile(K7Application.getAccessDeniedPage(this));


        Intent k7Intent = new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"));
        k7Intent.putExtra(Browser.EXTRA_APPLICATION_ID, browserType);
        k7Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        k7Intent.setPackage(browserType);
        startActivity(k7Intent);
        displayAlert(denyUrl);

    }

    //to display alert with cancel and visit option
    private void displayAlert(final String denyUrl) {
        // The block is stored at once. The UI work runs 500 ms later on a Handler bound to the
        // calling thread's looper.
        storeBlockedURL(denyUrl, BrowserType.fromPosition(browserType).toPosition(), scanStartTime);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Settings.canDrawOverlays exists from API 23, so older versions go straight to
                // the deny activity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    displayDenyPage(denyUrl);

                } else {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        // Without overlay permission, the deny activity is used only when
                        // isAtleastQ is false. Otherwise nothing is shown.
                        if (!BFUtils.isAtleastQ()) {
// To bypass the malicious url and show denied page.
                            displayDenyPage(denyUrl);

                        }

                    } else {

                        // Only one dialog shows at a time. A second block while it is visible is
                        // still stored, but shows no new dialog.
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                return;
                            }
                        }

                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        View item_view = inflater.inflate(R.layout.webprotection_alert, null);

                        TextView malwareUrl = (TextView) item_view
                                .findViewById(R.id.malwareurl);
                        malwareUrl.setText(denyUrl);

                        // Built on the service's base context. Its window is given an overlay type
                        // below, because a service has no activity window. setCancelable(false)
                        // means only one of the two buttons can close it.
                        dialog = new AlertDialog.Builder(getBaseContext())
                                .setView(item_view)
                                .setCancelable(false)
                                .setNegativeButton(getResources().getString(R.string.dotvisit), new DialogInterface.OnClickListener()

                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing last_url_scanned lets the same URL be scanned
                                        // and blocked again on the next content event.
                                        last_url_scanned = "";
                                        dialog.dismiss();

                                    }
                                }

                                )
                                .setPositiveButton(getResources().getString(R.string.visit), new DialogInterface.OnClickListener()

                                {
                                    @Override
                                    public void onClick(DialogInterface
                                                                dialog, int which) {
                                        // The allowance is set before the URL is reopened in the
                                        // same browser, so the parser's next block of this URL
                                        // returns early.
                                        PopupMalwareProtection.allowedURL = denyUrl;
                                        Intent k7Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(denyUrl));
                                        k7Intent.putExtra(Browser.EXTRA_APPLICATION_ID, browserType);
                                        k7Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        k7Intent.setPackage(browserType);
                                        startActivity(k7Intent);
                                    }
                                }

                                )

                                .create();
                        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY.
                        // Earlier versions use TYPE_PHONE.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            dialog.getWindow().setType(
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            );
                        } else {
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                        }

                        dialog.show();
                    }

                }
            }
        }, 500);

    }

    /**
     * Starts the deny activity 500 ms later with the URL and browser package. Called from
     * displayAlert's delayed task, that makes 1000 ms after the block. The clear-task flags start
     * it in a fresh task.
     */
    private void displayDenyPage(final String curUrl) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mIntent = new Intent(getApplication(), PopupMalwareProtection.class);
                mIntent.putExtra("URL", curUrl);
                mIntent.putExtra("PackageName", browserType);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getApplication().startActivity(mIntent);
            }
        }, 500);
    }

    /**
     * Reports whether the top activity of the most recent running task belongs to this app's
     * package. A null list, task or component gives false.
     */
    private boolean isOurAppOnTop() {
        ActivityManager mAM = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mAM.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task = null;
        if (taskList != null) {
            task = taskList.get(0);
        }
        if (task != null) {
            if (task.topActivity != null) {
                String s = task.topActivity.getPackageName();
                if (s != null) {
                    if (s.equals(getApplicationContext().getPackageName())) {
                        return true;
                    } else {
                        return false;
                    }
                }

            }
        }
        return false;


    }


    /**
     * Starts Chrome's main activity on the access-denied file with flags that reorder and clear
     * its task, then sends the same intent four times in a row.
     */
    private void displayAccessDeniedChromePage() {
        Uri deniedPageUri = Uri.fromFile(K7Application.getAccessDeniedPage(this));
        Intent accessibilityIntent = new Intent(Intent.ACTION_VIEW);
        accessibilityIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
        accessibilityIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        accessibilityIntent.setData(deniedPageUri);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        Log.v(TAG, "Displaying the static page after removing malicious web page from browser.");
    }


    /**
     * Deletes rows whose url column equals the given string exactly, through Chrome's bookmarks
     * provider URI. The returned count only picks the log message.
     */
    private void deleteUrlFromChromeHistory(String denyUrl) {
        ContentResolver resolver = getContentResolver();
        final String historyUri = "content://com.android.chrome.browser/bookmarks";
        final String SEL_BY_URL = "url=?";
        int rowsDeleted = resolver.delete(Uri.parse(historyUri), SEL_BY_URL, new String[]{denyUrl});
        if (rowsDeleted == 0) {
            Log.v(TAG, "Could not remove URL from history. URL: " + denyUrl);
        } else {
            Log.v(TAG, "Removed URL from history. URL: " + denyUrl);
        }

    }

    /**
     * Same exact-match delete as for Chrome, against the URI in BookmarkColumns.
     */
    private void deleteUrlFromBrowserHistory(String denyUrl) {

        int rowsDeleted = getContentResolver().delete(BookmarkColumns.BOOKMARKS_URI, "url=?", new String[]{denyUrl});
        if (rowsDeleted == 0) {
            Log.v(TAG, "Could not remove URL from history. URL: " + denyUrl);
        } else {
            Log.v(TAG, "Removed URL from history. URL: " + denyUrl);
        }

    }

    /**
     * Same as displayAccessDeniedChromePage, but aimed at the stock browser's activity and tagged
     * with its application id.
     */
    private void displayAccessDeniedBrowserPage() {
        Uri deniedPageUri = Uri.fromFile(K7Application.getAccessDeniedPage(this));
        Intent accessibilityIntent = new Intent(Intent.ACTION_VIEW);
        accessibilityIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        accessibilityIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        accessibilityIntent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        accessibilityIntent.setData(deniedPageUri);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        startActivity(accessibilityIntent);
        Log.v(TAG, "Displaying the static page after removing malicious web page from browser.");
    }


    private URI toAsciiFromUnicode(String url) throws URISyntaxException {
        URI ret = null;
        if (url != null) {
            url = url.trim();
            boolean defaulted = false;
            // URI.create reports bad input with IllegalArgumentException, which the callers'
            // general Exception branch catches.
            URI uri = URI.create(url);
            if (uri.getScheme() == null) {
                uri = new URI("http://" + url);
                defaulted = true;
            }
            String scheme = uri.getScheme() != null ?
                    uri.getScheme() + "://" : null;
            String authority = uri.getRawAuthority() != null ?
                    uri.getRawAuthority() : "";
            String path = uri.getRawPath() != null ?
                    uri.getRawPath() : "";
            String query = uri.getRawQuery() != null ?
                    "?" + uri.getRawQuery() : "";
            uri = URI.create((defaulted ? "" : scheme) +
                    IDN.toASCII(authority) + path + query);
            ret = uri;

        }


        return ret;
    }

    private boolean isValidUrl(String url) {
        if (!url.equals("https://www.") && !url.equals("http://www.")) {
            try {
                URL u = new URL(url);
                u.toURI();
            } catch (MalformedURLException e) {
                return false;
            } catch (URISyntaxException e) {
                return false;

            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes telemetry only when TELEMETRY_TRIGGER is set. A worker thread inserts an in-progress
     * master row, then a detail row linked to it with the URL, time and browser label, then marks
     * the master row complete.
     */
    private void storeBlockedURL(final String denyUrl, final String position, final String scanStartTime) {

        if(K7Application.TELEMETRY_TRIGGER){
            new Thread(new Runnable() {
                @Override public void run() {
                    DatabaseHelper mDatabaseHelper = new DatabaseHelper(getApplicationContext());
                    // Each block's thread keeps its own id, so blocks in quick succession or new
                    // events cannot change it. Each block gets its own master row marked in
                    // progress, then its detail row, then a status change to complete.
                    int eventPID = 0;
                    if (eventPID == 0) {
                        long pid = mDatabaseHelper.insertIntoEventMaster(new EventMaster(TeleEnumHelper.RealTimeURLSCan.toPosition(), "", TeleEnumHelper.ScanInprogressStatus.toPosition(), "url", "", "", "1"));
                        eventPID = (int) pid;
                    }

                    mDatabaseHelper.insertEventsBlockedURL(new EventURLDetails(eventPID, TeleEnumHelper.RealTimeURLSCan.toPosition(), denyUrl, BFUtils.getCurrentDateTime(), position));
                    // If the master insert returned 0, the status update is skipped and the detail
                    // row is left tied to id 0.
                    if (eventPID != 0) {
                        mDatabaseHelper.updateEventStatusHelp(TeleEnumHelper.ScanCompleteStatus.toPosition(), eventPID, scanStartTime, BFUtils.getCurrentDateTime());
                        eventPID = 0;
                    }

                }
            }).start();

            // Requested on the calling thread right after the worker starts, without waiting for
            // the rows to be written.
            K7Tasks.callTelemetryIntendService(getApplicationContext(), "RTURL", false);

        }

    }

    private boolean isAllowed(String t1, String t2) {
        int index;

        String url1 = "";
        String url2 = "";

        index = t1.indexOf(":");
        if (index != -1) {
            url1 = t1.substring(index + 1);

            if (url1.startsWith("//"))
                url1 = url1.substring(2);
        }

        index = t2.indexOf(":");
        if (index != -1) {
            url2 = t2.substring(index + 1);
            if (url2.startsWith("//"))
                url2 = url2.substring(2);
        }

        if (url2.equals(url1))
            return true;
        else
            return false;
    }
}
