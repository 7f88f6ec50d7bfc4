/*
 * Checks the app profile screen against an installed package whose traffic comes from a fake
 * system network-stats service built from dynamic proxies. The test installs a package with a 3 MB
 * APK in the shadow package manager, fills the traffic table, registers the proxy service, then
 * launches the activity with a profile extra and reads its views. The daily, weekly and monthly
 * tabs each rebuild the first child of the network container, whose rows the cell helper reads. A
 * second test lowers the reported SDK level and puts it back in a finally block, so later tests
 * see the real value.
 */
package com.velratro.android.security.app_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velratro.android.security.R;
import com.velratro.android.security.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;

/** The app profile of an installed app: name, size, process figures and traffic per period. */
@RunWith(RobolectricTestRunner.class)
public class AppProfileActivityTest {
    /**
     * The uid given to the installed package; entries with any other uid must not reach its
     * figures.
     */
    private static final int UID = 10123;
    /**
     * A day in milliseconds, used both as the history bucket width and to place entries back in
     * time; MB is 1,048,576 bytes, so 3 * MB prints as 3.0 MB.
     */
    private static final long DAY = 24L * 60 * 60 * 1000, MB = 1024 * 1024;

    // {time, uid, matchRule, rx, tx}: what the system's traffic store holds.
    private long[][] traffic;

    /** The system's traffic store: answers each query with the entries of that uid, network kind and time span. */
    private INetworkStatsService statsService() {
        // The session answers only getHistoryIntervalForUid; every other method returns null.
        final INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INetworkStatsSession.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getHistoryIntervalForUid"))
                        return null;
                    // The capacity is the table length, the most entries the filter below can add.
                    NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(DAY, traffic.length);
                    // An entry passes only if its uid matches args[1], its network kind matches
                    // the template in args[0], and its time lies in the inclusive span args[5] to
                    // args[6]; the mobile row three days back reaches the weekly figures but not
                    // today's, as the asserts below show.
                    for (long[] t : traffic)
                        if (t[1] == (int) args[1] && t[2] == ((NetworkTemplate) args[0]).getMatchRule()
                                && t[0] >= (long) args[5] && t[0] <= (long) args[6])
                            history.addEntry(new NetworkStatsHistory.Entry(t[0], 0, t[3], 1, t[4], 1, 0));
                    return history.build();
                });
        // The outer service hands back the session for openSessionForUsageStats and null for
        // anything else.
        return (INetworkStatsService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
    }

    /**
     * Reads the text of a view in one row of a period section; rows are children of the section's
     * item list, in the order mobile, roaming, Wi-Fi, total.
     */
    private static String cell(ViewGroup section, int row, int id) {
        ViewGroup rows = section.findViewById(R.id.app_profile_network_section_item);
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnInstalledAppWithItsTrafficPerPeriod() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real file set to 3 MB gives the package an APK whose size the screen reports.
        File apk = File.createTempFile("notes", ".apk");
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.setLength(3 * MB);
        }
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.processName = installed.packageName;
        installed.applicationInfo.uid = UID;
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.applicationInfo.nonLocalizedLabel = "Notes";
        // Registers the package with the shadow package manager so getPackageInfo below finds it.
        shadowOf(app.getPackageManager()).installPackage(installed);

        // Entries are timed from now so each lands in today's, this week's or this month's span.
        long now = System.currentTimeMillis();
        // Rows: today's Wi-Fi with 3 MB down and half a MB up; 2 MB of mobile three days back; 4
        // MB of Wi-Fi twenty days back; and a row for another uid that must never be counted.
        traffic = new long[][]{
                {now, UID, NetworkTemplate.MATCH_WIFI, 3 * MB, MB / 2},
                {now - 3 * DAY, UID, NetworkTemplate.MATCH_MOBILE, 2 * MB, 0},
                {now - 20 * DAY, UID, NetworkTemplate.MATCH_WIFI, 4 * MB, 0},
                {now, UID + 1, NetworkTemplate.MATCH_WIFI, 9 * MB, 9 * MB}};
        // Registered under the network-stats service name so the activity's lookup of that service
        // reaches the proxy.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, statsService());

        K7AppProfile profile = new K7AppProfile();
        profile.setPackageInfo(app.getPackageManager().getPackageInfo(installed.packageName, 0));
        ActivityController<AppProfileActivity> controller = Robolectric.buildActivity(AppProfileActivity.class,
                new Intent(app, AppProfileActivity.class).putExtra("app_profile", profile)).setup();
        AppProfileActivity screen = controller.get();
        assertEquals("Notes", ((TextView) screen.findViewById(R.id.app_profile_title)).getText().toString());
        assertEquals("3.0 MB", ((TextView) screen.findViewById(R.id.app_profile_size)).getText().toString());

        ViewGroup container = screen.findViewById(R.id.app_profile_network_container);
        TextView memory = screen.findViewById(R.id.app_profile_mem_usage);
        // Traffic and memory figures fill in asynchronously, so the test polls until both are
        // present.
        Screens.waitUntil(() -> container.getChildCount() != 0 && memory.length() != 0);
        // The package was only installed, not started, so it has no running process to report.
        assertEquals(app.getString(R.string.not_running), memory.getText().toString());
        // Rows: mobile data, roaming, Wi-Fi, total.
        ViewGroup today = (ViewGroup) container.getChildAt(0);
        // Wi-Fi row today: 3 MB received and 512 KB sent, which is MB / 2.
        assertEquals("3.0 MB", cell(today, 2, R.id.network_rx_value));
        assertEquals("512.0 KB", cell(today, 2, R.id.network_tx_value));
        // No mobile traffic today, so the mobile total is zero.
        assertEquals("0.0 B", cell(today, 0, R.id.network_total_value));
        // Today's total is 3 MB plus 0.5 MB.
        assertEquals("3.5 MB", cell(today, 3, R.id.network_total_value));

        screen.findViewById(R.id.app_info_tab_weekly).performClick();
        // The tab click rebuilds the section, so the first child is fetched again.
        ViewGroup week = (ViewGroup) container.getChildAt(0);
        assertEquals("2.0 MB", cell(week, 0, R.id.network_rx_value));
        // The week adds the 2 MB mobile entry: 3.5 + 2.0 = 5.5 MB.
        assertEquals("5.5 MB", cell(week, 3, R.id.network_total_value));

        screen.findViewById(R.id.app_info_tab_monthly).performClick();
        // The month adds the 4 MB Wi-Fi entry from twenty days back: 5.5 + 4.0 = 9.5 MB, and the
        // other uid's 18 MB stays out of it.
        assertEquals("9.5 MB", cell((ViewGroup) container.getChildAt(0), 3, R.id.network_total_value));

        // A refresh under way when the screen pauses schedules no next one; resuming starts them again.
        controller.pause();
        // Clearing the memory text lets the wait below see when this run has written it again.
        memory.setText("");
        // Runs one refresh by hand while the screen is paused.
        screen.appInfoFetcher.run();
        Screens.waitUntil(() -> memory.length() != 0);
        assertFalse(screen.handler.hasCallbacks(screen.appInfoFetcher));
        controller.resume();
        Screens.waitUntil(() -> screen.handler.hasCallbacks(screen.appInfoFetcher));
    }

    @Test
    public void olderReleasesShowTheLoggedTraffic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        K7AppProfile profile = new K7AppProfile();
        profile.setPackageInfo(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the same JVM, hence the restore in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            AppProfileActivity screen = Robolectric.buildActivity(AppProfileActivity.class,
                    new Intent(app, AppProfileActivity.class).putExtra("app_profile", profile)).create().get();
            // Only create runs here, and at this level the container holds a single section.
            assertEquals(1, ((ViewGroup) screen.findViewById(R.id.app_profile_network_container)).getChildCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
